/*
 * Extends File with optional preset values for type, permissions, modification time and length,
 * plus a stored symbolic-link target. Each overridden getter returns the preset value if one was
 * set and otherwise asks the file system, so a listing can fill these in once and avoid repeated
 * disk queries.
 */
package com.zennorel.utils;

import java.io.File;

public class MyFile extends File {
	private static final long serialVersionUID = -8549321148378916120L;
	private String symLinkTarget;
	/**
	 * A null field means nothing has been preset, so the getter falls through to the file system.
	 */
	private Boolean isFile, isDirectory, canRead, canWrite;
	
	//cached values; null means ask the underlying file
	private Long lastModified, length;
	
	public MyFile(File dir, String name) {
		super(dir, name);
	}

	public MyFile(String dirPath, String name) {
		super(dirPath, name);
	}	

	public MyFile(String path) {
		super(path);
	}
	
	@Override
	public boolean isDirectory() {
		if (isDirectory != null)
			return isDirectory;
		return super.isDirectory();
	}
	@Override
	public boolean isFile() {
		if (isFile != null)
			return isFile;
		return super.isFile();
	}
	@Override
	public long lastModified() {
		if (lastModified != null)
			return lastModified;
		return super.lastModified();
	}	
	@Override
	public long length() {
		if (length != null)
			return length;
		return super.length();
	}	
	public String getSymbolicLinkTarget() {
		return symLinkTarget;
	}
	public void setSymbolicLinkTarget(String path) {
		this.symLinkTarget = path;
	}
	public void setIsDirectory(boolean dir) {
		this.isDirectory = dir;
	}

	public void setIsFile(boolean file) {
		this.isFile = file;
	}

	public void setCanRead(boolean canRead) {
		this.canRead = canRead;
	}

	public void setCanWrite(boolean canWrite) {
		this.canWrite = canWrite;
	}

	@Override
	public boolean setLastModified(long lastModified) {
		this.lastModified = lastModified;
		return true;
	}

	@Override
	public boolean canRead() {
		if (canRead != null)
			return canRead;
		return super.canRead();
	}
	
	@Override
	public boolean canWrite() {
		if (canWrite != null)
			return canWrite;
		return super.canWrite();
	}

	public void setLength(long length) {
		this.length = length;
	}
}
