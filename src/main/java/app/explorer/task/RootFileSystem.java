/*
 * Runs file operations as root through one long-lived "su" shell rather than a new process per
 * call. Every operation builds a shell command with quoted paths and sends it through execute(),
 * which clears both output readers, writes the commands plus an end marker, and returns the
 * trimmed stdout. Exit status is usually read by appending "echo $?", so success means the output
 * is exactly "0". Listing methods parse "ls -l" lines into RemoteFile objects with parseLsLine.
 * Copies record their results in addedFiles and copiedCount until the caller collects them.
 */
package app.explorer.task;

import android.os.Message;

import com.zennorel.explorer.ExplorerActivity;
import com.zennorel.explorer.ExplorerActivity.ProgressHandler;

import com.zennorel.utils.FileUtils;

import util.FlagChecker;

import files.FolderStats;
import files.RemoteFile;
import files.StreamReader;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Class that will handle any operation that needs to be done as root. Instead of having a separate
 * executeable that is called every time, this class keeps a shell open and feeds it commands to
 * execute.
 *
 */
public final class RootFileSystem implements FileOperations {
  public final Process process;
  public final OutputStreamWriter shellWriter;
  public final StreamReader stdoutReader;
  public final StreamReader stderrReader;
  /**
   * Files written by copyFile since the last getFileList call.
   */
  public final ArrayList<File> addedFiles = new ArrayList<>();
  /**
   * Files copied since the last getCount call.
   */
  public int copiedCount = 0;
  /**
   * No space between date and time because parseLsLine joins the two ls columns directly.
   */
  public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-ddHH:mm");

  public RootFileSystem() throws Exception {
    process = Runtime.getRuntime().exec(new String[]{"su", "-c", "/system/bin/sh"});
    shellWriter = new OutputStreamWriter(process.getOutputStream());
    // Both readers are started before any command is written, so the shell's output is consumed
    // from the start.
    stdoutReader = new StreamReader(process.getInputStream(), "StdoutReader", true);
    stderrReader = new StreamReader(process.getErrorStream(), "ErrorReader", false);
    stdoutReader.start();
    stderrReader.start();

    final IOException ioException =
        new IOException("Error executing a su test shell command.\nIs your device rooted properly?");

    try {
      String testStart = "echo hello\n";
      // A working root shell must echo back exactly "hello"; any other output, or an exception,
      // fails construction.
      if (!execute(testStart).equals("hello")) {
        throw ioException;
      }
    } catch (Exception e) {
      // The shell and both readers are released before the failure is reported.
      destroy();
      throw ioException;
    }
  }

  @Override
  public ArrayList<File> getFileList() {
    // Hands over the recorded files and clears the list, so each copied file is reported once.
    ArrayList<File> fileList = new ArrayList<>(addedFiles);
    addedFiles.clear();
    return fileList;
  }

  @Override
  public boolean isAccessible(File file) {
    try {
      // mkdir exits 0 only when it created the folder; an existing folder falls through to the
      // walk below.
      final String mkdirResult = execute("mkdir " + quote(file.getAbsolutePath()) + "\n", "echo $?\n");
      if (mkdirResult.equals("0")) {
        return true;
      }

      // Walks the path from the root, creating and entering each component in turn. For "/a/b"
      // this sends cd /, mkdir 'a', cd 'a', mkdir 'b', cd 'b', echo $?. The reported status is
      // that of the last cd, so an existing folder also gives "0".
      StringBuilder cd = new StringBuilder();
      String[] dirs = file.getAbsolutePath().split("/");
      cd.append("cd /\n");
      for (String dir : dirs) {
        if (!dir.equals("")) {
          cd.append("mkdir ").append(quote(dir)).append("\n");
          cd.append("cd ").append(quote(dir)).append("\n");
        }
      }
      String mkdirResult2 = execute(cd.append("echo $?\n").toString());
      return mkdirResult2.equals("0");
    } catch (Exception e) {
      return false;
    }
  }

  @Override
  public String getDisplayName(File file) {
    if (file instanceof RemoteFile) {
      return ((RemoteFile) file).linkTarget;
    } else {
      return null;
    }
  }

  @Override
  public int getCount() {
    // Returns the count and resets it, like getFileList.
    int temp = copiedCount;
    copiedCount = 0;
    return temp;
  }

  @Override
  public void destroy() {
    try {
      String exitCommand = "exit\n";
      // Asks the shell to exit before killing the process; failures here are ignored so destroy
      // can also run from the constructor's error path.
      shellWriter.write(exitCommand);
      shellWriter.flush();

      process.destroy();
    } catch (Exception ignored) {
    }
  }

  @Override
  public boolean canWrite(File file) {
    try {
      String result = execute("ls -d -l " + quote(file.getAbsolutePath()) + "\n");
      // ls reports a missing path on stderr, which execute does not return, so any stdout output
      // means ls found the path.
      return result.length() > 0;
    } catch (Exception e) {
      return false;
    }
  }

  @Override
  public void loadIntoList(File file, FolderStats stats) {
    try {
      String lsCommand = "ls -l -R -a " + quote(file.getAbsolutePath() + "/") + "\n";

      // Recursive listing: a line ending in ":" is the header of a subfolder section. Every other
      // non-empty line that does not start with "d" counts as a file, and regular files ("-") add
      // their size column.
      for (String line : execute(lsCommand).split("\n")) {
        if (line.trim().equals(""))
          continue;

        if (line.trim().endsWith(":")) {
          stats.dirCount++;
        } else {
          final String[] split = line.trim().split("\\s+");
          if (!split[0].startsWith("d")) {
            stats.fileCount++;
            if (split[0].startsWith("-")) {
              stats.totalSize += Long.parseLong(split[3]);
            }
          }
        }
      }
    } catch (Exception e) {
      // -1 in both counts marks a failed scan.
      stats.dirCount = -1;
      stats.fileCount = -1;
    }
  }

  @Override
  public boolean renameFile(File file, File dest) {
    try {
      final String result =
          execute("mv " + quote(file.getAbsolutePath()) + " " + quote(dest.getAbsolutePath()) + "\n",
              "echo $?\n");
      return result.trim().equals("0");
    } catch (Exception e) {
      return false;
    }
  }

  @Override
  public boolean deleteFile(File file, ProgressHandler progressHandler) {
    // Unlike the other operations, exceptions from execute are not caught here and reach the
    // caller.
    return execute("rm -r " + quote(file.getAbsolutePath()) + "\n", "echo $?\n").equals("0");
  }

  @Override
  public ArrayList<File> listFiles(File file) throws IOException {
    ArrayList<File> list = new ArrayList<>();
    try {

      for (String line : execute("ls -l " + (ExplorerActivity.showHidden ? "-a" : "") + " " + quote(file.getAbsolutePath()) + "\n").split("\n")) {
        if (line.length() > 0) {
          try {
            // Lines that do not parse as an entry are skipped by the empty catch below.
            RemoteFile remoteFile = parseLsLine(file.getAbsolutePath(), line);
            // "-a" also lists "." and "..", which are no entries of the folder.
            if (!remoteFile.getName().equals(".") && !remoteFile.getName().equals("..")) {
              list.add(remoteFile);
            }
          } catch (Exception ignored) {
          }
        }
      }
    } catch (Exception e) {
      // Any failure from the shell is rethrown as IOException with the same message.
      throw new IOException(e.getMessage());
    }
    return list;
  }

  @Override
  public boolean copyFile(File file, File destination, ProgressHandler progressHandler)
  throws IOException {
    // Returning false stops the whole copy, since the directory branch passes false up.
    if (ExplorerActivity.cancelled) { return false; }

    if (file.isDirectory()) {
      // The separator is appended so "/a/bc" is not taken as being inside "/a/b", while "/a/b/c"
      // is.
      if ((destination.getCanonicalPath() + File.separator).startsWith(file.getCanonicalPath() + File.separator)) {
        throw new IOException("Unable to copy " + file + " into itself");
      }
      File destinationDir;
      // Copying a folder into its own parent picks the first free name, for example "x_Copy1",
      // then "x_Copy2", where canWrite finding no entry means the name is free.
      if (destination.getCanonicalFile().equals(file.getParentFile().getCanonicalFile())) {
        int i = 1;
        while (true) {
          destinationDir = new File(destination, file.getName() + "_Copy" + i++);
          if (!canWrite(destinationDir)) {
            break;
          }
        }
      } else {
        destinationDir = new File(destination, file.getName());
      }

      // isAccessible creates the folder if needed. When it fails, a directory listing is checked
      // instead, since "ls -d -l" on a folder starts with "d".
      if (isAccessible(destinationDir)) {
        final Message msg = progressHandler.obtainMessage(1);
        msg.getData().putString("fileName", file.getName());
        progressHandler.sendMessage(msg);
      } else {
        boolean mkDirsResult = false;
        try {
          mkDirsResult = execute("ls -d -l " + quote(destinationDir.getAbsolutePath()) + "\n").startsWith("d");
        } catch (Exception ignored) {
        }
        if (!mkDirsResult) {
          throw new IOException("Error creating destination directory.");
        }
      }

      for (File innerFile : listFiles(file)) {
        // false means cancelled, which the caller must see.
        if (!copyFile(innerFile, destinationDir, progressHandler)) {
          return false;
        }
      }
    } else if (file.isFile()) {

      boolean doCopy = true;
      final Message msg = progressHandler.obtainMessage(1);
      msg.getData().putString("fileName", file.getName());
      progressHandler.sendMessage(msg);

      File outputFile = new File(destination, file.getName());
      // An existing target is either the source itself or a different file that the user may
      // choose to skip.
      if (canWrite(outputFile)) {
        if (outputFile.getCanonicalPath().equals(file.getCanonicalPath())) {
          int i = 1;
          while (true) {
            // Keeps the extension after the copy suffix. If stripExtension gives "a" for "a.txt",
            // the candidates are "a_Copy1.txt", "a_Copy2.txt" and so on.
            outputFile = new File(outputFile.getParentFile(),
                FileUtils.stripExtension(file.getName()) + "_Copy" + i++ +
                    file.getName().substring(FileUtils.stripExtension(file.getName()).length()));
            if (!canWrite(outputFile)) {
              break;
            }
          }
        } else {
          // should we skip this one?
          if (ExplorerActivity.progressCount == 0 || FlagChecker.hasFlag(ExplorerActivity.progressCount, 1)
              || FlagChecker.hasFlag(ExplorerActivity.progressCount, 3)) {
            final Message cmsg = progressHandler.obtainMessage(2);
            cmsg.getData().putString("fileName", file.getName());
            progressHandler.sendMessage(cmsg);
            synchronized (ExplorerActivity.lock) {
              try {
                ExplorerActivity.lock.wait();
              } catch (InterruptedException ignored) {
              }
            }
          }

          // The flags are read again after the wait, so the answer given during the wait decides
          // whether the file is copied.
          doCopy = !FlagChecker.hasFlag(ExplorerActivity.progressCount, 3)
              && !FlagChecker.hasFlag(ExplorerActivity.progressCount, 4);
        }
      }

      if (doCopy) {
        try {
          // Copies the bytes with cat and a redirect, then checks cat's exit status.
          String cpResult = execute("cat " + quote(file.getAbsolutePath()) + " > " + quote(outputFile.getAbsolutePath()) + "\n", "echo $?\n");
          if (!cpResult.equals("0")) {
            throw new IOException("failed to copy file. Error:" + stderrReader.drain());
          }
          addedFiles.add(outputFile);
        } catch (Exception e) {
          throw new IOException(e.getMessage());
        }
        copiedCount++;
      }
    }
    return true;
  }

  @Override
  public Boolean moveFile(File file, File destination, ProgressHandler progressHandler) {
    // show a message
    final Message msg = progressHandler.obtainMessage(1);
    msg.getData().putString("fileName", file.getName());
    progressHandler.sendMessage(msg);

    File outputFile = new File(destination, file.getName());
    // Same prompt and wait as in copyFile for an existing target.
    if (canWrite(outputFile)) {
      // should we skip this one?
      if (ExplorerActivity.progressCount == 0 || FlagChecker.hasFlag(ExplorerActivity.progressCount, 1)
          || FlagChecker.hasFlag(ExplorerActivity.progressCount, 3)) {
        final Message cmsg = progressHandler.obtainMessage(2);
        cmsg.getData().putString("fileName", file.getName());
        progressHandler.sendMessage(cmsg);
        synchronized (ExplorerActivity.lock) {
          try {
            ExplorerActivity.lock.wait();
          } catch (InterruptedException ignored) {
          }
        }
      }

      if (FlagChecker.hasFlag(ExplorerActivity.progressCount, 3)
          || FlagChecker.hasFlag(ExplorerActivity.progressCount, 4)) {
        // null means the file was skipped, unlike false, which means the move failed.
        return null;
      }
    }

    try {
      String result =
          execute("mv " + quote(file.getAbsolutePath()) + " " + quote(destination.getAbsolutePath()) + "\n",
              "echo $?\n");
      return result.trim().equals("0");
    } catch (Exception e) {
      return false;
    }
  }

  @Override
  public ArrayList<File> listFilesFiltered(File directory, FilenameFilter filter)
  throws IOException {
    ArrayList<File> list = new ArrayList<>();
    // Symbolic links are not followed and give an empty list.
    if (FileUtils.isSymbolicLink(directory)) return list;

    try {
      String lsCommand = "ls -R -a -l " + quote(directory.getAbsolutePath() + "/") + "\n";

      String lastBase = "";
      for (String line : execute(lsCommand).split("\n")) {
        // A cancel returns the entries found so far.
        if (ExplorerActivity.cancelled) { return list; }
        line = line.trim();

        if (line.equals(""))
          continue;

        if (line.endsWith(":")) {
          // lastBase holds the folder of the current section, so each entry is built with its real
          // parent path.
          lastBase = line.substring(0, line.length() - 1);
        } else if (line.startsWith("-") || line.startsWith("d")) {
          try {
            final RemoteFile remoteFile = parseLsLine(lastBase, line);
            // The filter receives the top directory, not lastBase, along with the entry name.
            if (filter.accept(directory, remoteFile.getName())) {
              list.add(remoteFile);
            }
          } catch (Exception ignored) {
          }
        }
      }
    } catch (Exception e) {
      throw new IOException(e.getMessage());
    }

    return list;
  }

  public RemoteFile parseLsLine(String base, String line) throws ParseException {
    boolean isDirectory;
    boolean isFile;
    boolean isChar;
    boolean isLink;
    String linkTarget = null;

    // The limit keeps the name, which may contain spaces, as the last field. For a file the fields
    // are mode, owner, group, size, date, time and name (7). Folders and links have no size (6),
    // and device files carry two number columns (8).
    int splitLimit = 0;

    isDirectory = line.startsWith("d");
    if (isDirectory) splitLimit = 6;

    isFile = line.startsWith("-");
    if (isFile) splitLimit = 7;

    isChar = line.startsWith("c");
    if (isChar) splitLimit = 8;

    isLink = line.startsWith("l");
    if (isLink) splitLimit = 6;

    String[] splits = line.split("\\s+", splitLimit);
    String name = splits[splits.length - 1];

    if (isLink) {
      // A link name has the form "name -> target"; the halves are split and trimmed.
      String[] linkSplits = name.split("\\->");
      name = linkSplits[0].trim();
      linkTarget = linkSplits[1].trim();
    }

    final RemoteFile remoteFile = new RemoteFile(base, name);
    remoteFile.isDir = isDirectory;
    remoteFile.isRegular = isFile;
    // The size column is read only when RemoteFile reports a regular file.
    if (remoteFile.isFile()) {
      remoteFile.size = Long.parseLong(splits[3]);
    }

    String dateString = "";
    if (isFile) {
      dateString = splits[4] + splits[5];
    } else if (isDirectory) {
      dateString = splits[3] + splits[4];
    } else if (isChar) {
      dateString = splits[5] + splits[6];
    } else if (isLink) {
      dateString = splits[3] + splits[4];
      remoteFile.linkTarget = linkTarget;
    }

    final Date date = dateFormat.parse(dateString);
    remoteFile.setLastModified(date.getTime());

    // Characters 1 and 2 of the mode string are the owner's read and write bits.
    remoteFile.readable = (splits[0].charAt(1) == 'r');
    remoteFile.writable = (splits[0].charAt(2) == 'w');
    return remoteFile;
  }

  /**
   * Synchronized so that only one batch of commands uses the shared shell at a time.
   */
  public synchronized String execute(String... commands) {
    try {
      // Both buffers are cleared first so output left over from an earlier batch is not returned.
      synchronized (stderrReader.buffer) {
        stderrReader.buffer.delete(0, stderrReader.buffer.length());
      }
      synchronized (stdoutReader.buffer) {
        stdoutReader.buffer.delete(0, stdoutReader.buffer.length());
      }

      for (String command : commands) {
        shellWriter.write(command);
      }

      // The marker is written after the commands, so this batch's output is always followed by a
      // known line.
      String lastCommand = "echo END_OF_COMMAND\n";
      shellWriter.write(lastCommand);
      shellWriter.flush();

      return stdoutReader.drain().trim();
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  // Wraps a value in single quotes so that the shell takes it literally.
  private static String quote(String value) {
    // An embedded quote closes the quoting, adds an escaped quote and reopens it, so "it's"
    // becomes 'it'\''s'.
    return "'" + value.replace("'", "'\\''") + "'";
  }

  // Rethrows any exception unchanged without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is unchecked and is not enforced at runtime, so checked exceptions pass
    // through. The RuntimeException return type lets callers write "throw sneakyThrow(t)".
    throw (T) thrown;
  }
}
