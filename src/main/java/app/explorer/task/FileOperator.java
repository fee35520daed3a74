/*
 * Performs the explorer's file work on local paths: listing, recursive search, size counting,
 * rename, delete, copy and move. Each changing operation first checks whether the path is on
 * removable storage and whether the app holds a persisted URI. If both are true, SafDocumentHelper
 * calls serve as the main route or as a fallback, and plain java.io calls cover everything else.
 * Progress goes to a ProgressHandler as message 1 carrying a fileName. A name clash sends message
 * 2 and blocks on ExplorerActivity.LOCK. The copy counter and copy list grow across calls until
 * getCount and getFileList read and reset them.
 */
package app.explorer.task;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.provider.DocumentsContract;
import android.util.Log;

import com.zennorel.explorer.AndroidApp;
import com.zennorel.explorer.ExplorerActivity;
import com.zennorel.explorer.ExplorerActivity.ProgressHandler;
import com.zennorel.explorer.ExplorerActivity.FileExist;
import com.zennorel.utils.DirInfo;
import com.zennorel.utils.Utils;

import document.DocumentFile;
import document.DocumentUriRef;
import storage.saf.SafDocumentHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public final class FileOperator implements FileOperations {
    public SafDocumentHelper documentAccess;
    /**
     * Number of files written by copyFile since the last getCount call. Folders and skipped files
     * are not counted.
     */
    public int copiedFiles;
    public AndroidApp app;
    /**
     * Raw list of target files written by the channel copy. getFileList hands out a copy of it and
     * empties it.
     */
    public ArrayList copiedFileList = new ArrayList();

    public FileOperator(AndroidApp app, SafDocumentHelper documentAccess) {
        this.app = app;
        this.documentAccess = documentAccess;
    }

    @Override
    public ArrayList getFileList() {
        // Copying before clearing lets the caller keep the returned list while later copies refill
        // this one.
        ArrayList result = new ArrayList(this.copiedFileList);
        this.copiedFileList.clear();
        return result;
    }

    @Override
    public boolean isAccessible(File f) {
        // isExternalStorageRemovable throws for a path outside known storage volumes, and such a
        // path is treated as not removable.
        boolean removable = false;
        try {
            removable = Environment.isExternalStorageRemovable(f);
        } catch (Exception e) {
            removable = false;
        }
        // On removable storage with a persisted URI, the folder counts as present if it already is
        // a directory, if mkdir creates it, or if the document lookup finds it. Any other case
        // falls through to mkdirs.
        if (removable && app.getPersistedUri() != null) {
            boolean created = false;
            if (f.exists()) {
                created = f.isDirectory();
            } else if (!f.mkdir()) {
                // Look the directory up through the document helper and check that it exists
                DocumentFile document = documentAccess.getDocumentFile(f, true);
                if (document != null) {
                    DocumentUriRef ref = (DocumentUriRef) document;
                    Context context = ref.context;
                    Uri uri = ref.uri;
                    ContentResolver resolver = context.getContentResolver();
                    Cursor cursor = null;
                    boolean exists;
                    try {
                        // A null cursor makes getCount throw, and the catch below then treats the
                        // document as missing.
                        cursor = resolver.query(uri, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID}, null, null, null);
                        exists = cursor.getCount() > 0;
                    } catch (Exception e) {
                        Log.w("DocumentFile", "Failed query: " + e);
                        exists = false;
                    } finally {
                        if (cursor != null) {
                            try {
                                cursor.close();
                            } catch (RuntimeException e) {
                                throw e;
                            } catch (Exception e) {
                            }
                        }
                    }
                    if (exists) {
                        created = true;
                    }
                }
            } else {
                created = true;
            }
            if (created) {
                return true;
            }
        }
        // In every other case the result is what mkdirs returns. That is false for a folder that
        // already exists and true only when the folder is created now.
        return f.mkdirs();
    }

    @Override
    public int getCount() {
        // Read-and-reset: a second call with no copy in between returns 0.
        int files = this.copiedFiles;
        this.copiedFiles = 0;
        return files;
    }

    @Override
    public boolean canWrite(File f) {
        return f.exists();
    }

    @Override
    public void loadIntoList(File rootDir, DirInfo cs) {
        // rootDir itself is counted. A folder holding two files and one empty subfolder adds 2 to
        // numOfDirs and 2 to numOfFiles.
        cs.numOfDirs++;
        File[] list = rootDir.listFiles();
        // A folder that can't be listed counts as size 0, so no earlier folder's size is kept.
        long size = 0;
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                if (list[i].isDirectory()) {
                    loadIntoList(list[i], cs);
                    // The recursive call leaves the subfolder's total in cs.totalSize, so it is
                    // added here before this level overwrites it. Example: files of 10 and 5 bytes
                    // plus a subfolder with one 3-byte file give a size of 18.
                    size += cs.totalSize;
                } else {
                    cs.numOfFiles++;
                    size += list[i].length();
                }
            }
        }
        cs.totalSize = size;
    }

    @Override
    public boolean renameFile(File src, File target) {
        boolean removable = false;
        try {
            removable = Environment.isExternalStorageRemovable(src);
        } catch (Exception e) {
            removable = false;
        }
        // On removable storage with a persisted URI, a failed rename is retried as a copy followed
        // by a delete through the document helper. If that also fails, the plain rename below runs
        // once more.
        if (removable && app.getPersistedUri() != null) {
            boolean moved;
            if (src.renameTo(target)) {
                moved = true;
            } else {
                moved = documentAccess.copyFile(src, target);
                if (moved) {
                    moved = documentAccess.deleteFile(src);
                }
            }
            if (moved) {
                return true;
            }
        }
        return src.renameTo(target);
    }

    @Override
    public boolean deleteFile(File file, ProgressHandler handler) {
        // A cancel returns false, and false travels up the recursion, so no parent folder is
        // deleted after it.
        if (ExplorerActivity.cancelled) {
            return false;
        }
        // Children are removed first so each folder is empty when its own delete runs. The first
        // child that fails stops the walk and leaves the remaining entries in place.
        if (file.isDirectory()) {
            File[] Flist = file.listFiles();
            // A folder that can't be listed is left to the delete below, which then fails.
            for (int i = 0; Flist != null && i < Flist.length; i++) {
                if (!deleteFile(Flist[i], handler)) {
                    return false;
                }
            }
        }
        // Each entry is reported just before it is removed. A null handler turns reporting off.
        if (handler != null) {
            Message m = handler.obtainMessage(1);
            m.getData().putString("fileName", file.getName());
            handler.sendMessage(m);
        }
        boolean removable = false;
        try {
            removable = Environment.isExternalStorageRemovable(file);
        } catch (Exception e) {
            removable = false;
        }
        // On removable storage the document helper is tried first. When it reports failure,
        // File.delete is used instead.
        if (removable && app.getPersistedUri() != null && documentAccess.deleteFile(file)) {
            return true;
        }
        return file.delete();
    }

    @Override
    public ArrayList<File> listFiles(File dir) {
        final ArrayList<File> result = new ArrayList<File>();
        // A path that is not a folder gives an empty list, not null.
        if (!dir.isDirectory()) {
            return result;
        }
        if (dir.isDirectory()) {
            File[] list = dir.listFiles();
            if (list != null) {
                for (File f : list) {
                    if (!f.getName().equals("..") && !f.getName().equals(".")) {
                        // Names starting with a dot are kept only while
                        // ExplorerActivity.SHOW_HIDDEN is set.
                        if (ExplorerActivity.SHOW_HIDDEN || !f.getName().startsWith(".")) {
                            result.add(f);
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    public boolean copyFile(File source, File targetDir, ProgressHandler handler) throws IOException {
        // Cancellation is the only way this method returns false. Every other failure throws
        // IOException.
        if (ExplorerActivity.cancelled) {
            return false;
        }
        File targetFile;
        if (source.isDirectory()) {
            // The trailing separator turns this into a whole-component prefix test. Copying /a/b
            // into /a/b/c is refused, while copying /a/b into /a/bc is allowed.
            if ((targetDir.getCanonicalPath() + File.separator).startsWith(source.getCanonicalPath() + File.separator)) {
                throw new IOException("Unable to copy " + source + " into itself");
            }
            // Copying a folder into its own parent takes the first unused name. If photos and
            // photos_Copy1 already exist, the copy becomes photos_Copy2.
            if (targetDir.getCanonicalFile().equals(source.getParentFile().getCanonicalFile())) {
                int copyCount = 1;
                do {
                    targetFile = new File(targetDir, source.getName() + "_Copy" + copyCount++);
                } while (targetFile.exists());
            } else {
                targetFile = new File(targetDir, source.getName());
            }
            // A progress message is sent only when the folder is newly created. An existing target
            // folder is merged into without a message.
            if (targetFile.mkdir()) {
                Message m = handler.obtainMessage(1);
                m.getData().putString("fileName", source.getName());
                handler.sendMessage(m);
            }
            String[] srcFileMenbers = source.list();
            if (srcFileMenbers == null) {
                throw new IOException("Unable to read directory " + source);
            }
            for (String srcFileMenber : srcFileMenbers) {
                File file_tmp = new File(source, srcFileMenber);
                // false means cancelled, which the caller must see.
                if (!copyFile(file_tmp, targetFile, handler)) {
                    return false;
                }
            }
        } else {
            boolean overwrite = true;
            Message m = handler.obtainMessage(1);
            m.getData().putString("fileName", source.getName());
            handler.sendMessage(m);
            targetFile = new File(targetDir, source.getName());
            // Ask the user how to handle an already existing target file
            if (targetFile.exists() && !targetFile.getCanonicalPath().equals(source.getCanonicalPath())) {
                // The prompt (what 2) is sent when FILE_EXIST_ACTION is null, OVERWRITE or SKIP.
                // This worker thread then blocks on ExplorerActivity.LOCK until another thread
                // notifies it. An interrupt ends the wait with whatever FILE_EXIST_ACTION holds.
                if (ExplorerActivity.FILE_EXIST_ACTION == null
                        || ExplorerActivity.FILE_EXIST_ACTION == FileExist.OVERWRITE
                        || ExplorerActivity.FILE_EXIST_ACTION == FileExist.SKIP) {
                    Message fcm = handler.obtainMessage(2);
                    fcm.getData().putString("fileName", source.getName());
                    handler.sendMessage(fcm);
                    synchronized (ExplorerActivity.LOCK) {
                        try {
                            ExplorerActivity.LOCK.wait();
                        } catch (InterruptedException ex) {
                        }
                    }
                }
                // With SKIP or SKIP_ALL the file is skipped. The method returns true without
                // copying or counting it.
                if (ExplorerActivity.FILE_EXIST_ACTION == FileExist.SKIP
                        || ExplorerActivity.FILE_EXIST_ACTION == FileExist.SKIP_ALL) {
                    overwrite = false;
                }
            }
            if (overwrite) {
                // This check runs before any target is created, so a missing source leaves no
                // empty target file behind.
                if (!source.exists()) {
                    throw new FileNotFoundException("File " + source + " does not exist");
                }
                // Missing parent folders are created so the target can be written even several
                // levels deep.
                if (targetFile.getParentFile() != null && !targetFile.getParentFile().exists()) {
                    targetFile.getParentFile().mkdirs();
                }
                if (targetFile.exists() && !targetFile.canWrite()) {
                    throw new IOException("Unable to open file " + targetFile + " for writing.");
                }
                // A file copied onto itself becomes a sibling named "<name without
                // extension>_CopyN.<extension>", or "<name>_CopyN" without an extension, using
                // the first N that does not exist yet.
                if (source.getCanonicalPath().equals(targetFile.getCanonicalPath())) {
                    int copyCount = 1;
                    do {
                        targetFile = new File(targetFile.getParentFile(),
                                Utils.getBasename(source.getName()) + "_Copy" + copyCount++
                                        + source.getName().substring(Utils.getBasename(source.getName()).length()));
                    } while (targetFile.exists());
                }
                // 这里区分SD卡等外部存储设备和内部存储设备，分配不同的拷贝处理方法
                boolean needWriteToStorage = false;
                try {
                    needWriteToStorage = Environment.isExternalStorageRemovable(targetFile);
                } catch (Exception e) {
                    needWriteToStorage = false;
                }
                // On removable storage with a persisted URI, the document helper copies first. The
                // channel copy runs on the same targetFile only if that copy reports failure.
                if (needWriteToStorage && app.getPersistedUri() != null) {
                    if (!documentAccess.copyFile(source, targetFile)) {
                        if (!targetFile.exists()) {
                            targetFile.createNewFile();
                        }
                        FileChannel inputChannel = null;
                        FileChannel outputChannel = null;
                        try {
                            inputChannel = new FileInputStream(source).getChannel();
                            outputChannel = new FileOutputStream(targetFile).getChannel();
                            // One transferFrom call may write fewer than inputChannel.size()
                            // bytes, and the length comparison after the block catches that.
                            outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
                            // 加入已拷贝的文件列表
                            this.copiedFileList.add(targetFile);
                        } finally {
                            if (inputChannel != null) {
                                inputChannel.close();
                            }
                            if (outputChannel != null) {
                                outputChannel.close();
                            }
                        }
                    }
                    // The length check also covers a document-helper copy that reported success.
                    if (source.length() != targetFile.length()) {
                        throw new IOException("Failed to copy full contents from " + source + " to "
                                + targetFile);
                    }
                } else {
                    if (!targetFile.exists()) {
                        targetFile.createNewFile();
                    }
                    FileChannel inputChannel = null;
                    FileChannel outputChannel = null;
                    try {
                        inputChannel = new FileInputStream(source).getChannel();
                        outputChannel = new FileOutputStream(targetFile).getChannel();
                        outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
                        // 加入已拷贝的文件列表
                        this.copiedFileList.add(targetFile);
                    } finally {
                        if (inputChannel != null) {
                            inputChannel.close();
                        }
                        if (outputChannel != null) {
                            outputChannel.close();
                        }
                    }
                    if (source.length() != targetFile.length()) {
                        throw new IOException("Failed to copy full contents from " + source + " to "
                                + targetFile);
                    }
                }
                // A file is counted only after its copy has passed the full-length check.
                copiedFiles++;
            } else {
                return true;
            }
        }
        return true;
    }

    @Override
    public ArrayList listFilesFiltered(File rootDir, FilenameFilter filter) throws IOException {
        // Results come back depth-first in listing order. A cancel, a symbolic link or an
        // unreadable folder gives an empty list for that folder, while hits already gathered
        // higher up are kept.
        final ArrayList results = new ArrayList();
        if (ExplorerActivity.cancelled) {
            return results;
        }
        if (Utils.isSymlink(rootDir)) { // Skip symbolic links
            return results;
        }

        File[] files = null;
        try {
            files = rootDir.listFiles();
        } catch (Throwable ex) {
        }

        if (files == null) {
            return results;
        }

        for (File file : files) {
            // The filter receives the parent folder and the bare name. Folders are searched
            // whether or not their own name matched.
            if (filter.accept(rootDir, file.getName())) {
                results.add(file);
            }
            if (file.isDirectory()) {
                results.addAll(listFilesFiltered(file, filter));
            }
        }
        return results;
    }

    @Override
    public Boolean moveFile(File source, File targetDir, ProgressHandler handler) {
        boolean overwrite = true;
        File targetFile = new File(targetDir, source.getName());
        Message m = handler.obtainMessage(1);
        m.getData().putString("fileName", source.getName());
        handler.sendMessage(m);
        // The clash prompt and the wait follow the same rules as in copyFile. SKIP or SKIP_ALL
        // leaves the source untouched.
        if (targetFile.exists()) {
            if (ExplorerActivity.FILE_EXIST_ACTION == null
                    || ExplorerActivity.FILE_EXIST_ACTION == FileExist.OVERWRITE
                    || ExplorerActivity.FILE_EXIST_ACTION == FileExist.SKIP) {
                Message fcm = handler.obtainMessage(2);
                fcm.getData().putString("fileName", source.getName());
                handler.sendMessage(fcm);
                synchronized (ExplorerActivity.LOCK) {
                    try {
                        ExplorerActivity.LOCK.wait();
                    } catch (InterruptedException ex) {
                    }
                }
            }
            if (ExplorerActivity.FILE_EXIST_ACTION == FileExist.SKIP
                    || ExplorerActivity.FILE_EXIST_ACTION == FileExist.SKIP_ALL) {
                overwrite = false;
            }
        }
        if (overwrite) {
            // 这里区分SD卡等外部存储设备和内部存储设备，分配不同的拷贝处理方法
            boolean needWriteToStorage = false;
            try {
                needWriteToStorage = Environment.isExternalStorageRemovable(source);
            } catch (Exception e) {
                needWriteToStorage = false;
            }
            // Here the removable test is made on the source. The order is: rename first; if that
            // fails, copy then delete through the document helper and return the result of the
            // delete; if the document copy fails, try one last rename.
            if (needWriteToStorage && app.getPersistedUri() != null) {
                if (!source.renameTo(targetFile)) {
                    if (documentAccess.copyFile(source, targetFile)) {
                        return documentAccess.deleteFile(source);
                    }
                } else {
                    return true;
                }
            } else {
                return source.renameTo(targetFile);
            }
            return source.renameTo(targetFile);
        }
        return null;
    }

    @Override
    public void destroy() {
    }

    @Override
    public String getDisplayName(File f) {
        return null;
    }
}
