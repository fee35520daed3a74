package app.explorer.task;

import com.zennorel.explorer.ExplorerActivity.ProgressHandler;

import com.zennorel.utils.DirInfo;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * File backend used by the explorer. DeleteTask calls it from a background thread and passes the
 * activity's UI handler as the progress handler.
 */
public interface FileOperations {
    public abstract void loadIntoList(final File file, final DirInfo folderStats);
    /**
     * A false return stops a multi-file delete at this file, leaving the remaining files in place.
     */
    public abstract boolean deleteFile(final File file, final ProgressHandler progressHandler);
    public abstract boolean renameFile(final File file, final File newFile);

    /**
     * Lists the files under the given folder that the filter accepts.
     */
    public abstract ArrayList listFilesFiltered(File dir, FilenameFilter filter) throws IOException;
    public abstract ArrayList<File> listFiles(File directory) throws IOException;

    /**
     * Copies a file to the target, reporting to the given handler.
     */
    public abstract boolean copyFile(File srcFile, File target, ProgressHandler handler) throws IOException;
    public abstract Boolean moveFile(File source, File targetDir, ProgressHandler handler);

    /**
     * Returns the name to display for the given location.
     */
    public abstract String getDisplayName(File file);

    /**
     * Whether the given location is accessible at the moment.
     */
    public abstract boolean isAccessible(File file);

    /**
     * Whether the given location is writable at the moment.
     */
    public abstract boolean canWrite(File file);

    /**
     * Lets this instance shut down cleanly.
     */
    public abstract void destroy();
    public abstract ArrayList getFileList();
    public abstract int getCount();

}
