/*
 * Carries out file operations on plain java.io.File objects: recursive copy, recursive delete,
 * listing, folder size totals, filtered recursive search, rename and move. Copy and move send the
 * given Handler a what=1 message carrying the file name. When the target already exists they may
 * send what=2 and block on ExplorerActivity.LOCK until another thread notifies it. They then read
 * ExplorerActivity.FILE_EXIST_ACTION to choose between skipping and overwriting. Recursive copy,
 * delete and search check ExplorerActivity.cancelled each time they are entered, so a cancel takes
 * effect at the next file.
 */
package com.zennorel.explorer;

import android.os.Handler;
import android.os.Message;

import com.zennorel.utils.DirInfo;
import com.zennorel.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class StandardFileHandlerImpl implements FileHandler {
	@Override
	public boolean copyToFolder(File fileSource, File directoryDestination, Handler copyHandler) throws IOException {
		// This is checked on every recursive call, and the false result travels back up through
		// the loop below, so cancelling stops the copy before the next file.
		if (ExplorerActivity.cancelled)
			return false;

		if (fileSource.isDirectory()) {
			// The separator is appended to both paths so that only real nesting is rejected:
			// copying /a into /a/b fails, but copying /a into /ab passes, because "/ab/" does not
			// start with "/a/".
			if ((directoryDestination.getCanonicalPath() + File.separator).startsWith(fileSource.getCanonicalPath() + File.separator)) {
				throw new IOException("Unable to copy " + fileSource + " into itself");
			}
			File newfold;
			// A folder copied into its own parent takes the first free name: photos becomes
			// photos_Copy1, or photos_Copy2 if photos_Copy1 already exists.
			if (directoryDestination.getCanonicalFile().equals(fileSource.getParentFile().getCanonicalFile())) {
				for (int i=1; ; i++) {
					File tmp = new File(directoryDestination, (fileSource.getName() + "_Copy" + i));
					if (!tmp.exists()) {
						newfold = tmp;
						break;
					}
				}
			} else {
				newfold = new File(directoryDestination, fileSource.getName());
			}
			// The progress message is sent only when the folder is newly created; if it already
			// exists, the contents are merged into it without a message for the folder itself.
			if (newfold.mkdir()) {
				Message msg = copyHandler.obtainMessage(1);
				msg.getData().putString("fileName", fileSource.getName());
				copyHandler.sendMessage(msg);

			}
			
			String[] files = fileSource.list();
			if (files == null) {
				throw new IOException("Unable to read directory " + fileSource);
			}
			for (String file : files) {
				File srcFile = new File(fileSource, file);
				// false means cancelled, which the caller must see.
				if (!copyToFolder(srcFile, newfold, copyHandler)) {
					return false;
				}
			}
		} else {
			// A file always reports its name before the existence check, so a skipped file is
			// still reported once.
			Message msg = copyHandler.obtainMessage(1);
			msg.getData().putString("fileName", fileSource.getName());
			copyHandler.sendMessage(msg);
			boolean doCopy = true;
			File dstFile = new File(directoryDestination, fileSource.getName());
			if (dstFile.exists()) {
				// When the canonical paths match, the file is being copied onto itself, so there
				// is no prompt; copyFile then picks a _Copy name instead.
				if (!dstFile.getCanonicalPath().equals(fileSource.getCanonicalPath())) {
					// Null, OVERWRITE and SKIP are per-file answers, so the user is asked again;
					// any other value, such as SKIP_ALL, is applied without asking.
					if (ExplorerActivity.FILE_EXIST_ACTION == null || ExplorerActivity.FILE_EXIST_ACTION.equals(ExplorerActivity.FileExist.OVERWRITE) || ExplorerActivity.FILE_EXIST_ACTION.equals(ExplorerActivity.FileExist.SKIP)) {
						msg = copyHandler.obtainMessage(2);
						msg.getData().putString("fileName", fileSource.getName());
						copyHandler.sendMessage(msg);
						// This blocks the worker thread until some other thread calls notify on
						// LOCK. An interrupt simply ends the wait, and whatever FILE_EXIST_ACTION
						// then holds is used.
						synchronized (ExplorerActivity.LOCK) {
							try {
								ExplorerActivity.LOCK.wait();
							} catch (InterruptedException ignoreException) {
							}
						}
					}
					// The action is read again after the prompt. SKIP or SKIP_ALL leaves the
					// existing file alone, and any other value overwrites it.
					if (ExplorerActivity.FILE_EXIST_ACTION.equals(ExplorerActivity.FileExist.SKIP) || ExplorerActivity.FILE_EXIST_ACTION.equals(ExplorerActivity.FileExist.SKIP_ALL)) {
						doCopy = false;
					}					
				}
			}
			if (doCopy) {
				copyFile(fileSource, dstFile, false);
			}
		}
		return true;
	}
	
	/**
	 * Checks the source and destination, swaps a self-copy for a free _Copy name, copies the
	 * bytes, and then compares lengths to catch a short copy.
	 */
	private void copyFile(File source, File destination, boolean preserveFileDate) throws IOException {
		if (!source.exists()) {
			throw new FileNotFoundException("File " + source + " does not exist");
		}
		if (destination.getParentFile() != null && !destination.getParentFile().exists()) {
			// The result of mkdirs is not checked; if it fails, opening the destination for
			// writing throws instead.
			destination.getParentFile().mkdirs();
		}
		if (destination.exists() && !destination.canWrite()) {
			throw new IOException("Unable to open file " + destination + " for writing.");
		}
		
		if (source.getCanonicalPath().equals(destination.getCanonicalPath())) {
			//copying a file onto itself, so pick the first free "_Copy<n>" name instead
			for (int i=1; ; i++) {
				// The _Copy<n> suffix goes between the part returned by Utils.getBasename and the
				// rest of the name. For example, if the basename of a.txt is a, the copies are
				// a_Copy1.txt, a_Copy2.txt and so on.
				File tmp = new File(destination.getParentFile(), Utils.getBasename(destination.getName()) + "_Copy" + i + destination.getName().substring(Utils.getBasename(destination.getName()).length()));
				if (!tmp.exists()) {
					destination = tmp;
					break;
				}
			}
		}
				
		copyFile(source, destination);
		
		// A single transferFrom call may move fewer bytes than asked, so an unequal length is
		// reported as a failed copy.
		if (source.length() != destination.length()) {
			throw new IOException("Failed to copy full contents from " + source + " to " + destination);
		}
		if (preserveFileDate) {
			destination.setLastModified(source.lastModified());
		}
	}
	
	/**
	 * Streams in 1 KB chunks until read returns -1 and returns the total byte count; an empty
	 * input returns 0.
	 */
	private int copy(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[1024];
		int count = 0;
		int n = 0;
		while (-1 != (n = input.read(buffer))) {
			output.write(buffer, 0, n);
			count += n;
		}
		return count;
	}
	
	/**
	 * Opening a FileOutputStream truncates an existing destination, so an overwrite replaces the
	 * old content instead of mixing with it. Both channels are closed in the finally block even if
	 * the transfer throws.
	 */
	private void copyFile(File sourceFile, File destFile) throws IOException {
		if (!destFile.exists()) {
			destFile.createNewFile();
		}
	
		FileChannel source = null;
		FileChannel destination = null;
	
		try {
			source = new FileInputStream(sourceFile).getChannel();
			destination = new FileOutputStream(destFile).getChannel();
			destination.transferFrom(source, 0, source.size());
		} finally {
			if (source != null) {
				source.close();
			}
			if (destination != null) {
				destination.close();
			}
		}
	}

	@Override
	public ArrayList<File> getFiles(File f) {
		ArrayList<File> list = new ArrayList<File>();
		// Returns an empty list for a non-directory or a folder that cannot be listed. The names .
		// and .. are dropped, and so are dot-named entries unless SHOW_HIDDEN is set.
		if (f.isDirectory()) {
			if (f.isDirectory()) {
				File[] files = f.listFiles();
				if (files != null) {
					for (File file : files) {
						if (!file.getName().equals("..") && !file.getName().equals(".")) {
							if (ExplorerActivity.SHOW_HIDDEN || !file.getName().startsWith(".")) {
								list.add(file);
							}
						}
					}
				}
			}
		}	
		return list;
	}

	@Override
	public boolean delete(File fileToDel, Handler deleteHandler) throws Exception {
			if (ExplorerActivity.cancelled)
				return false;
			
			// Children are deleted first because File.delete fails on a non-empty directory; a
			// false from any child stops the whole walk.
			if (fileToDel.isDirectory()) {
				String[] children = fileToDel.list();
				// A folder that can't be listed is left to the delete below, which then fails.
				for (int i = 0; children != null && i < children.length; i++) {
					boolean success = delete(new File(fileToDel, children[i]), deleteHandler);
					if (!success)
						return false;
				}
			}
			// The name is reported before the delete is tried, so a reported entry may still fail
			// to delete. A null handler turns reporting off.
			if (deleteHandler!=null) {
				Message msg = deleteHandler.obtainMessage(1);
				msg.getData().putString("fileName", fileToDel.getName());
				deleteHandler.sendMessage(msg);
			}
						
			return fileToDel.delete();
	}
	

	@Override
	public void getFolderDetails(File folder, DirInfo dirInfo) {
		// Each call counts its folder once in numOfDirs. totalSize is overwritten, not added to,
		// and is 0 when the folder can't be listed.
		long foldersize = 0;		
		dirInfo.numOfDirs++;
		File[] filelist = folder.listFiles();
		if (filelist != null) {
			for (int i = 0; i < filelist.length; i++) {
				if(filelist[i].isDirectory()) {
					getFolderDetails(filelist[i], dirInfo);
					// After the recursive call, totalSize holds that subfolder's total, which is
					// added here. Example: a folder with a 10-byte file and a subfolder holding a
					// 5-byte file gives 15 bytes, numOfDirs 2 and numOfFiles 2.
					foldersize += dirInfo.totalSize;
				} else {
					dirInfo.numOfFiles++;
					foldersize += filelist[i].length();
				}
			}
		}
		dirInfo.totalSize = foldersize;
	}
	
	@Override
	public List<File> listFilesRecursively(File startingDirectory, FilenameFilter filenameFilter) throws Exception {
		List<File> files = new ArrayList<File>();
		if(ExplorerActivity.cancelled)
			return files;
		
		// A starting directory that Utils.isSymlink reports as a link yields an empty list, which
		// keeps the walk from following links into loops.
		if (!Utils.isSymlink(startingDirectory)) {
			File[] listing = null;
			try {
				listing = startingDirectory.listFiles();
			} catch (Throwable e) {
			}
			if (listing != null) {
				for (File file : listing) {
					if (filenameFilter.accept(startingDirectory, file.getName()))
						files.add(file);
					
					//descend into directories whether or not they matched the filter
					if (file.isDirectory())
						files.addAll(listFilesRecursively(file, filenameFilter));
				}				
			}
	   } 
	   return files;
	}
	
	@Override
	public void destroy() {}
	
	@Override
	public boolean mkDir(File f) {
		// mkdirs also creates missing parent folders; it returns false if the folder already
		// exists.
		return f.mkdirs();
	}
	@Override
	public boolean rename(File old, File newfile) {
		return old.renameTo(newfile);
	}

	@Override
	public boolean exists(File f) {
		return f.exists();
	}

	@Override
	public String getSymbolicLinkTarget(File f) {
		// This handler does not resolve links, so it always returns null.
		return null;
	}

	@Override
	public boolean move(File f, File dstFolder, Handler moveHandler) {
		boolean success = true;
		File dstFile = new File(dstFolder, f.getName());
		Message msg = moveHandler.obtainMessage(1);
		msg.getData().putString("fileName", f.getName());
		moveHandler.sendMessage(msg);
		if (dstFile.exists()) {
			if (ExplorerActivity.FILE_EXIST_ACTION == null || ExplorerActivity.FILE_EXIST_ACTION.equals(ExplorerActivity.FileExist.OVERWRITE) || ExplorerActivity.FILE_EXIST_ACTION.equals(ExplorerActivity.FileExist.SKIP)) {
				msg = moveHandler.obtainMessage(2);
				msg.getData().putString("fileName", f.getName());
				moveHandler.sendMessage(msg);
				synchronized (ExplorerActivity.LOCK) {
					try {
						ExplorerActivity.LOCK.wait();
					} catch (InterruptedException e) {
						//ignore
					}
				}
			}
			if (ExplorerActivity.FILE_EXIST_ACTION.equals(ExplorerActivity.FileExist.SKIP) || ExplorerActivity.FILE_EXIST_ACTION.equals(ExplorerActivity.FileExist.SKIP_ALL)) {
				return true;
			}
		}
		success = f.renameTo(dstFile);
		return success;
	}	
}
