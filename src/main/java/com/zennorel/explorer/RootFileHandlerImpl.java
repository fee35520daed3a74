/*
 * Performs file operations by writing shell commands to one root shell that lives as long as the
 * object. Every command goes through exec, which clears both reader buffers, writes the commands
 * plus an end marker and returns the trimmed stdout. Most operations append "echo $?", so the
 * output is the exit status and "0" means success. buildFile turns ls -l lines into MyFile objects
 * for getFiles and listFilesRecursively. Copy and move report progress through the Handler and, on
 * a name clash, block on ExplorerActivity.LOCK until the user answers.
 */
package com.zennorel.explorer;

import android.os.Handler;
import android.os.Message;

import com.zennorel.utils.DirInfo;
import com.zennorel.utils.MyFile;
import com.zennorel.utils.ThreadedStreamHandler;
import com.zennorel.utils.Utils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class RootFileHandlerImpl implements FileHandler {
    private OutputStreamWriter stdin;
    private Process process;
    private ThreadedStreamHandler stdoutReader;
    private ThreadedStreamHandler errorReader;
    /**
     * Matches buildFile's date and time fields, which are joined with no space between them.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-ddHH:mm");

    @SuppressWarnings("resource")
    public RootFileHandlerImpl() throws IOException {
        // Every later command runs in this same process, so shell state such as the working
        // directory persists between calls.
        process = Runtime.getRuntime().exec(new String[] { "su", "-c", "/system/bin/sh" });

        stdin = new OutputStreamWriter(process.getOutputStream());
        stdoutReader = new ThreadedStreamHandler(process.getInputStream(), "StdoutReader", true);
        errorReader = new ThreadedStreamHandler(process.getErrorStream(), "ErrorReader", false);

        stdoutReader.start();
        errorReader.start();

        IOException io = new IOException("Error executing a su test shell command.\nIs your device rooted properly?");

        // Check that the root shell answers
        try {
            // A working shell echoes the word back. Any other answer, or an exception, is treated
            // as missing root access.
            String result = exec("echo hello\n");
            if (!result.equals("hello")) {
                throw io;
            }
        } catch (Exception io2) {
            // The shell and both readers are released before the failure is reported.
            destroy();
            throw io;
        }
    }

    /**
     * Wraps a value in single quotes so the shell takes it literally.
     */
    private static String shellQuote(String s) {
        // Closes the quote, adds an escaped quote and reopens it, so it's becomes 'it'\''s' and
        // spaces or $ in paths reach the command unchanged.
        return "'" + s.replace("'", "'\\''") + "'";
    }

    public boolean copyToFolder(File fileName, File folder, Handler handler) throws IOException {
        int i = 1;
        boolean result = true;
        File dest;

        // Checked at every level of the recursion, so a cancel stops the walk before the next
        // entry.
        if (ExplorerActivity.cancelled) {
            result = false;
        } else {
            if (fileName.isDirectory()) {
                // A separator is appended to both paths, so /a/bc is not taken as inside /a/b.
                // Copying /a/b into /a/b/c is refused, because "/a/b/c/" starts with "/a/b/".
                if ((folder.getCanonicalPath() + File.separator).startsWith(fileName.getCanonicalPath() + File.separator)) {
                    throw new IOException("Unable to copy " + fileName + " into itself");
                }
                /*
                 * Copying a folder into its own parent: pick the name with the
                 * first free "_Copy" index.
                 */
                if (folder.getCanonicalFile().equals(fileName.getParentFile().getCanonicalFile())) {
                    String prefix = fileName.getName();
                    // Checking for a free suffix for the folder name.
                    do {
                        int j = i++;
                        dest = new File(folder, prefix + "_Copy" + j);
                    } while (exists(dest));
                } else {
                    dest = new File(folder, fileName.getName());
                }

                // An existing folder also makes mkDir return true through its cd-based fallback,
                // so copying into it merges the contents.
                if (mkDir(dest)) {
                    Message msg = handler.obtainMessage(1);
                    msg.getData().putString("fileName", fileName.getName());
                    handler.sendMessage(msg);
                } else if (!isDirectory(dest)) {
                    throw new IOException("Error creating destination directory.");
                }

                for (File file : getFiles(fileName)) {
                    // false means cancelled, which the caller must see.
                    if (!copyToFolder(file, dest, handler)) {
                        return false;
                    }
                }
            } else if (fileName.isFile()) {
                // Progress is sent before the clash check, so the name shows even when the file is
                // later skipped.
                Message msg = handler.obtainMessage(1);
                msg.getData().putString("fileName", fileName.getName());
                handler.sendMessage(msg);
                boolean doCopy = true;

                dest = new File(folder, fileName.getName());
                // Ask only when the destination is a different, existing file.
                if (exists(dest) && !dest.getCanonicalPath().equals(fileName.getCanonicalPath())) {
                    /*
                     * The destination file exists. Check for FILE_EXIST_ACTION
                     */
                    if (ExplorerActivity.FILE_EXIST_ACTION == null
                            || ExplorerActivity.FILE_EXIST_ACTION.equals(ExplorerActivity.FileExist.OVERWRITE)
                            || ExplorerActivity.FILE_EXIST_ACTION.equals(ExplorerActivity.FileExist.SKIP)) {
                        // Only null, OVERWRITE or SKIP trigger a prompt; any other value, such as
                        // SKIP_ALL, is reused for later clashes without asking. Message 2 asks the
                        // UI to prompt and this thread then waits on LOCK, so the method must run
                        // off the Handler's thread.
                        msg = handler.obtainMessage(2);
                        msg.getData().putString("fileName", fileName.getName());
                        handler.sendMessage(msg);

                        // Block here until the user choose an option
                        synchronized (ExplorerActivity.LOCK) {
                            try {
                                ExplorerActivity.LOCK.wait();
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                    // Read without a null check, so FILE_EXIST_ACTION must be set by the time the
                    // wait ends. Either skip value cancels this copy, and every other value copies
                    // over the existing file.
                    doCopy = !ExplorerActivity.FILE_EXIST_ACTION.equals(ExplorerActivity.FileExist.SKIP)
                            && !ExplorerActivity.FILE_EXIST_ACTION.equals(ExplorerActivity.FileExist.SKIP_ALL);
                }
                // A file copied onto itself gets the first free "_Copy<n>" name, as cat would
                // otherwise truncate the source.
                if (dest.getCanonicalPath().equals(fileName.getCanonicalPath())) {
                    String name = fileName.getName();
                    do {
                        int j = i++;
                        // _Copy<n> is inserted where Utils.getBasename's result ends. If the
                        // basename of "photo.jpg" is "photo", the first free name is
                        // photo_Copy1.jpg, then photo_Copy2.jpg.
                        dest = new File(folder, Utils.getBasename(name) + "_Copy" + j + name.substring(Utils.getBasename(name).length()));
                    } while (exists(dest));
                }

                if (doCopy) {
                    try {
                        // The copy is a shell redirect that replaces any existing content of the
                        // destination. Only echo's exit status reaches stdout.
                        String c1 = "cat " + shellQuote(fileName.getAbsolutePath()) + " > "
                                + shellQuote(dest.getAbsolutePath()) + "\n";
                        String c2 = "echo $?\n";
                        result = exec(c1, c2).equals("0");
                        if (!result) {
                            throw new IOException("failed to copy file. Error:" + errorReader.getOutputBuffer());
                        }
                    } catch (Exception e) {
                        // Every failure, including the one just thrown with the shell's error
                        // output, leaves wrapped in an IOException.
                        throw new IOException(e);
                    }
                }
            }
        }
        // Stays true when the entry is neither a folder nor a regular file; nothing is copied
        // then.
        return result;
    }

    public ArrayList<File> getFiles(File f) throws IOException {
        String[] results;
        ArrayList<File> files = new ArrayList<File>();

        try {
            results = exec("ls -l " + (ExplorerActivity.SHOW_HIDDEN ? "-a" : "") + " "
                    + shellQuote(f.getAbsolutePath()) + "\n").split("\n");
            for (String line : results) {
                if (line.length() > 0) {
                    try {
                        // Lines buildFile cannot parse are dropped silently. For example, "total
                        // 8" carries no type letter, so its date string stays empty and the parse
                        // throws.
                        MyFile file = buildFile(f.getAbsolutePath(), line);
                        // "-a" also lists "." and "..", which are no entries of the folder.
                        if (!file.getName().equals(".") && !file.getName().equals("..")) {
                            files.add(file);
                        }
                    } catch (Exception e) {
                    }
                }
            }

            return files;
        } catch (Exception ex) {
            throw new IOException(ex);
        }
    }

    public boolean delete(File f, Handler handler) throws Exception {
        boolean result;

        // Removes folders together with their contents in one command. The Handler is not used,
        // and exec errors propagate to the caller.
        String c1 = "rm -r " + shellQuote(f.getAbsolutePath()) + "\n";
        String c2 = "echo $?\n";
        result = exec(c1, c2).equals("0");

        return result;
    }

    public void getFolderDetails(File f, DirInfo info) {
        String[] result;

        try {
            // The trailing slash makes ls list the contents of a linked folder rather than the
            // link itself. Each recursive section starts with a "path:" header that counts as one
            // folder, the top folder included. Entries not starting with d count as files, and
            // regular files add their size field, parts[3].
            result = exec("ls -l -R -a " + shellQuote(f.getAbsolutePath() + "/") + "\n").split("\n");
            for (String line : result) {
                if (!line.trim().equals("")) {
                    if (line.trim().endsWith(":")) {
                        info.numOfDirs++;
                    } else {
                        String[] parts = line.trim().split("\\s+");

                        if (!parts[0].startsWith("d")) {
                            info.numOfFiles++;
                            if (parts[0].startsWith("-")) {
                                info.totalSize += Long.parseLong(parts[3]);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Both counts become -1 while totalSize keeps what was already summed. Because the
            // counts are incremented, info must start at zero.
            info.numOfDirs = -1;
            info.numOfFiles = -1;
        }
    }

    public void destroy() {
        try {
            // Asks the shell to exit before killing the process. Errors, such as a closed stream
            // on a second call, are ignored.
            stdin.write("exit\n");
            stdin.flush();
            process.destroy();
        } catch (Exception ex) {
        }
    }

    public boolean mkDir(File f) {
        boolean result;
        try {
            String c1 = "mkdir " + shellQuote(f.getAbsolutePath()) + "\n";
            String c2 = "echo $?\n";
            result = exec(c1, c2).equals("0");

        // The fallback walks the path from the root, making and entering each part in turn; for
        // /data/a/b it runs mkdir and cd for data, a and b. The final echo reports the last cd, so
        // the result is success whenever the full path exists afterwards, even if it existed
        // before. Every other command uses absolute paths, so the shell's changed working
        // directory does not affect them.
        if (!result) {
            StringBuilder cBuilder = new StringBuilder();

            String[] parts = f.getAbsolutePath().split("/");
            cBuilder.append("cd /\n");
            for (String s : parts) {
              if (!s.equals("")) {
                cBuilder.append("mkdir " + shellQuote(s) + "\n");
                cBuilder.append("cd " + shellQuote(s) + "\n");
              }
            }
            cBuilder.append("echo $?\n");
            result = exec(cBuilder.toString()).equals("0");
            }
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    public boolean rename(File oldFile, File newFile) {
        boolean result = false;
        String c1;
        String c2;
        String res;

        try {
            c1 = "mv " + shellQuote(oldFile.getAbsolutePath()) + " " + shellQuote(newFile.getAbsolutePath()) + "\n";
            c2 = "echo $?\n";
            res = exec(c1, c2);
            result = res.trim().equals("0");
        } catch (Exception ex) {}

        return result;
    }

    public boolean move(File f, File directory, Handler handler) {
        boolean result = false;

        Message msg = handler.obtainMessage(1);
        msg.getData().putString("fileName", f.getName());
        handler.sendMessage(msg);

        /*
         * This method should be called in a secondary thread different than the message handler
         * thread
        */

        File dest = new File(directory, f.getName());

        if (exists(dest)) {
            /*
             * The destination file exists. Check for FILE_EXIST_ACTION
            */
            if (ExplorerActivity.FILE_EXIST_ACTION == null
                || ExplorerActivity.FILE_EXIST_ACTION.equals(ExplorerActivity.FileExist.OVERWRITE)
                    || ExplorerActivity.FILE_EXIST_ACTION.equals(ExplorerActivity.FileExist.SKIP)) {
                // Prompts under the same rules as copyToFolder: only null, OVERWRITE or SKIP ask,
                // and this thread blocks on LOCK until the answer arrives.
                msg = handler.obtainMessage(2);
                msg.getData().putString("fileName", f.getName());
                handler.sendMessage(msg);

                // Wait for the user response
                synchronized (ExplorerActivity.LOCK) {
                    try {
                        ExplorerActivity.LOCK.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }

            // A skipped entry returns true, so callers count it as handled rather than failed.
            if (ExplorerActivity.FILE_EXIST_ACTION.equals(ExplorerActivity.FileExist.SKIP)
                || ExplorerActivity.FILE_EXIST_ACTION.equals(ExplorerActivity.FileExist.SKIP_ALL)) {
                return true;
            }
        }

        try {
            // The target is the folder, not dest, so mv places the entry inside it under its own
            // name.
            String c1 = "mv " + shellQuote(f.getAbsolutePath()) + " " + shellQuote(directory.getAbsolutePath()) + "\n";
            String c2 = "echo $?\n";
            String res = exec(c1, c2);
            result = res.trim().equals("0");
        } catch (Exception ex) {
        }

        return result;
    }

    private boolean isDirectory(File f) {
        boolean result;

        try {
            // ls -d lists the path itself, and the mode string starts with d only for a folder.
            // Any error counts as not a folder.
            result = exec("ls -d -l " + shellQuote(f.getAbsolutePath()) + "\n").startsWith("d");
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    public boolean exists(File f) {
        try {
            String result = exec("ls -d -l " + shellQuote(f.getAbsolutePath()) + "\n");
            // A missing path yields only an error message on stderr and leaves stdout empty, so
            // any stdout output means the path exists.
            return (result.length() > 0);
        } catch (Exception ex) {
            return false;
        }
    }

    public List<File> listFilesRecursively(File directory, FilenameFilter filenameFilter) throws Exception {
        List<File> files = new ArrayList<File>();

        // A linked top folder is not followed, and the result is then empty.
        if (!Utils.isSymlink(directory)) {
            try {
                String[] results = exec("ls -R -a -l " + shellQuote(directory.getAbsolutePath() + "/") + "\n")
                        .split("\n");
                String parentDir = "";

                for (String line : results) {
                    if (ExplorerActivity.cancelled) {
                        break;
                    }
                    line = line.trim();

                    if (!line.equals("")) {
                        // A header names the folder whose entries follow and becomes their parent;
                        // only regular-file and folder lines are parsed. The filter is given the
                        // top folder as its dir argument, not the entry's own parent.
                        if (line.endsWith(":")) {
                            parentDir = line.substring(0, line.length() - 1);
                        } else if (line.startsWith("-") || line.startsWith("d")) {
                            try {
                                MyFile f = buildFile(parentDir, line);
                                if (filenameFilter.accept(directory, f.getName())) {
                                    files.add(f);
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

        // A cancel or an ls error returns whatever was collected so far, which is empty if ls
        // itself failed.
        return files;
    }

    private MyFile buildFile(String parent, String line) throws Exception {
        MyFile f;
        boolean isDir = false, isFile = false, symLink = false, device = false;
        String name;
        String[] parts;
        int limit = 0;
        String dateString = "";
        String linkTarget = null;

        // The split limit depends on the type letter, so the last field keeps the rest of the
        // line, spaces in names included. Folder and link lines have no size field, while device
        // lines have two number fields before the date.
        if (line.startsWith("d")) {
            isDir = true;
            limit = 6;
        }

        if (line.startsWith("-")) {
            isFile = true;
            limit = 7;
        } else if (line.startsWith("c")) {
            device = true;
            limit = 8;
        } else if (line.startsWith("l")) {
            symLink = true;
            limit = 6;
        }

        // A regular-file line splits into mode, owner, group, size, date and time, then "my
        // file.txt" as one field. A line with any other type letter splits without limit, leaves
        // dateString empty and fails the date parse, so callers drop it.
        parts = line.split("\\s+", limit);
        name = parts[parts.length - 1];

        if (symLink) {
            String[] linkParts = name.split("\\->");
            name = linkParts[0].trim();
            // A link line without "->" throws here, and callers drop it as unparsable.
            linkTarget = linkParts[1].trim();
        }
        f = new MyFile(parent, name);
        f.setIsDirectory(isDir);
        f.setIsFile(isFile);

        if (f.isFile()) {
            f.setLength(Long.parseLong(parts[3]));
        }

        if (isFile) {
            // The date and time fields are joined with no space to match dateFormat.
            dateString = parts[4] + parts[5];
        } else if (isDir) {
            dateString = parts[3] + parts[4];
        } else if (device) {
            dateString = parts[5] + parts[6];
        } else if (symLink) {
            dateString = parts[3] + parts[4];
            f.setSymbolicLinkTarget(linkTarget);
        }

        f.setLastModified(dateFormat.parse(dateString).getTime());

        // Owner read and write bits of the mode string.
        f.setCanRead(parts[0].charAt(1) == 'r');
        f.setCanWrite(parts[0].charAt(2) == 'w');
        return f;
    }

    public String getSymbolicLinkTarget(File f) {
        // Only a MyFile built from a link line carries a target; plain File objects give null.
        return f instanceof MyFile ? ((MyFile) f).getSymbolicLinkTarget() : null;
    }

    /**
     * Synchronized so that commands from different threads never interleave and each caller reads
     * only its own output. Both buffers are cleared first so no earlier output mixes in. The
     * END_OF_COMMAND echo follows the commands, and the result is whatever the stdout reader's
     * buffer then returns, trimmed.
     */
    private synchronized String exec(String... commands) throws Exception {
        errorReader.emptyOutputBuffer();
        stdoutReader.emptyOutputBuffer();

        for (String c : commands) {
            stdin.write(c);
        }
        stdin.write("echo END_OF_COMMAND\n");
        stdin.flush();

        String result = stdoutReader.getOutputBuffer();

        return result.trim();
    }

}
