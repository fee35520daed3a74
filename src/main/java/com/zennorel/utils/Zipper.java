/*
 * Writes the selected files and directory trees into one zip archive at dest. For each selection,
 * zipFolder computes the parent-directory prefix that add strips from absolute paths, so entries
 * are named relative to that parent. add recurses through directories and returns false once
 * ExplorerActivity.cancelled is seen. zipFolder then closes the archive and returns false.
 */
package com.zennorel.utils;

import com.zennorel.explorer.ExplorerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Zipper
{
	public static boolean zipFolder(List<File> selectedFiles, String dest) throws Exception
	{
		
		ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(dest));
		
		String parent;
		
		try
		{
			for (File f : selectedFiles)
			{
				// E.g. "/sdcard/docs" gets "/sdcard/", so "/sdcard/docs/a.txt" is stored as
				// "docs/a.txt"; a selection directly under root uses "/".
				if (f.getParent() != null && !f.getParent().equals("/"))
					parent = f.getParent() + "/";
				else
					parent = "/";
			
				if (!add(zout, f, parent))
				{
					zout.close();
					return false;
				}
				
			}
		}
		catch (Exception e)
		{
			// The archive is closed when a file can't be added as well.
			zout.close();
			throw e;
		}

		zout.flush();
		zout.close();
		return true;
	}

	private static boolean add(ZipOutputStream zout, File fileSource, String parent) throws Exception
	{
		if (!fileSource.isDirectory())
		{
			byte[] buffer = new byte[8192];

			FileInputStream fin = new FileInputStream(fileSource);

			String path = fileSource.getAbsolutePath().substring(parent.length());

			try
			{
				zout.putNextEntry(new ZipEntry(path));

				int length;

				while ((length = fin.read(buffer)) > 0)
				{
					if (ExplorerActivity.cancelled)
					{
						zout.closeEntry();
						fin.close();
						return false;
					}

					zout.write(buffer, 0, length);
				}

				zout.closeEntry();
			}
			finally
			{
				fin.close();
			}

		}
		else
		{
			File[] files = fileSource.listFiles();

			// Empty or unlistable directories still get an entry, as a name ending in "/".
			if (files == null || files.length == 0)
			{
				String path = fileSource.getAbsolutePath().substring(parent.length());

				zout.putNextEntry(new ZipEntry(path + "/"));
				zout.closeEntry();

			}
			else
			{
				for (File file : files)
				{
					if (!add(zout, file, parent))
						return false;
				}

			}

		}
		
		return true;
	}

}
