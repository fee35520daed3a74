/*
 * Declares the file operations the explorer runs: listing, recursive search, copy, move, rename,
 * delete, folder creation, existence and link-target checks, and folder statistics. Copy, move and
 * delete take a Handler for progress messages, and destroy releases whatever an implementation
 * holds open.
 */
package com.zennorel.explorer;

import android.os.Handler;

import com.zennorel.utils.DirInfo;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public interface FileHandler {
    public abstract boolean copyToFolder(File fileName, File folder, Handler handler) throws IOException;

    public abstract ArrayList<File> getFiles(File f) throws IOException;

    public abstract boolean delete(File f, Handler handler) throws Exception;

    /**
     * Results are written into the given DirInfo rather than returned.
     */
    public abstract void getFolderDetails(File f, DirInfo info);

    public abstract void destroy();

    public abstract boolean mkDir(File f);

    public abstract boolean rename(File oldFile, File newFile);

    public abstract boolean move(File f, File directory, Handler handler);

    public abstract List<File> listFilesRecursively(File directory, FilenameFilter filenameFilter) throws Exception;

    public abstract String getSymbolicLinkTarget(File file);

    boolean exists(File f);
}
