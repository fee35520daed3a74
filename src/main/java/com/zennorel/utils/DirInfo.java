/*
 * Mutable counters filled by getFolderDetails: folders, files and bytes.
 */
package com.zennorel.utils;

public class DirInfo {
	public int numOfDirs;
	public int numOfFiles;
	public long totalSize;
	
	
}
