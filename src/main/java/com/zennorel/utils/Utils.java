/*
 * Static helpers for a file explorer: permission, size and duration strings, path and file-name
 * handling, link spans on TextViews, zip, RAR and gzip extraction, and MediaStore upkeep. The
 * three extractors share one protocol with their caller. A clash with an existing file posts a
 * what=2 message to the Handler and blocks on ExplorerActivity.LOCK until notified.
 * ExplorerActivity.FILE_EXIST_ACTION then picks skip or overwrite. They return false as soon as
 * they see ExplorerActivity.cancelled and true on completion. The zip and RAR extractors also post
 * each entry name as a what=1 message and pass every entry path through resolveEntry.
 */
package com.zennorel.utils;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.widget.TextView;

import com.zennorel.explorer.ExplorerActivity;
import com.zennorel.explorer.ExplorerActivity.FileExist;
import com.github.junrar.Archive;
import com.github.junrar.impl.FileVolumeManager;
import com.github.junrar.rarfile.FileHeader;

import storage.saf.MimeTypes;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Utils
{
	// UNIX file permission bit patterns
	private static final int U_READ = 0400;
	private static final int U_WRITE = 0200;
	private static final int U_EXECUTE = 0100;

	private static final int G_READ = 0040;
	private static final int G_WRITE = 0020;
	private static final int G_EXECUTE = 0010;

	private static final int O_READ = 0004;
	private static final int O_WRITE = 0002;
	private static final int O_EXECUTE = 0001;

	/**
	 * Two fixed decimals with at least one integer digit, e.g. 0.5 prints as "0.50"; formatSize
	 * relies on it.
	 */
	public static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("#0.00");
	public static final DateFormat SHORT_DATE_FORMAT = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, DateFormat.SHORT);
	public static final DateFormat MEDIUM_DATE_FORMAT = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, DateFormat.MEDIUM);

	/**
	 * Each mask is a distinct bit, so XOR with 0 or the mask simply sets it. The octal string is
	 * reparsed as a decimal int only so DecimalFormat("000") can zero-pad it. Owner read+write
	 * with group and other read is 0644 = 420, octal "644", int 644, result "644". Other-execute
	 * alone gives "1", then 1, then "001".
	 */
	public static String getPermissions(boolean uread, boolean uwrite, boolean uexecute, boolean gread, boolean gwrite, boolean gexecute, boolean oread, boolean owrite, boolean oexecute)
	{
		int bits = 0000;
		bits = bits ^ (uread ? U_READ : 0);
		bits = bits ^ (uwrite ? U_WRITE : 0);
		bits = bits ^ (uexecute ? U_EXECUTE : 0);
		bits = bits ^ (gread ? G_READ : 0);
		bits = bits ^ (gwrite ? G_WRITE : 0);
		bits = bits ^ (gexecute ? G_EXECUTE : 0);
		bits = bits ^ (oread ? O_READ : 0);
		bits = bits ^ (owrite ? O_WRITE : 0);
		bits = bits ^ (oexecute ? O_EXECUTE : 0);

		String sbits = Integer.toOctalString(bits);
		bits = Integer.parseInt(sbits);

		NumberFormat formatter = new DecimalFormat("000");

		return formatter.format(bits);
	}

	/**
	 * Up to 1024 is printed as whole bytes. Larger values are divided by 1024 while still above
	 * 1024, stopping at GB, and printed with two decimals. E.g. 1536 gives 1.5 and "1.50 KB", and
	 * 1025 gives "1.00 KB". Past 1024 GB it stays in GB, e.g. "2048.00 GB".
	 */
	public static String formatSize(long size)
	{
		if (size <= 1024)
			return size + " B";

		String ret = "";
		double length = (double) size;

		if (length > 1024)
		{
			length = length / 1024;
			ret = " KB";
		}

		if (length > 1024)
		{
			length = length / 1024;
			ret = " MB";
		}

		if (length > 1024)
		{
			length = length / 1024;
			ret = " GB";
		}

		return DECIMAL_FORMAT.format(length) + ret;
	}

	/**
	 *
	 * Return eg. "~5m " or "<30s"
	 *
	 */
	public static String formatSecondsDescriptive(long seconds)
	{
		// Whole hours, minutes within the hour and seconds within the minute.
		int h = (int) (seconds / 3600);
		int m = (int) ((seconds / 60) % 60);
		int s = (int) (seconds % 60);

		// Leftover seconds above 30 round the minutes up, but only when there is already a minute.
		// So 95 s becomes "~2m ", while 90 s stays "~1m ".
		if (m > 0 && s > 30)
			m++;

		// Sixty rounded minutes roll over into the next hour.
		if (m == 60)
		{
			h++;
			m = 0;
		}

		String hours = "";
		String minutes = "";
		String sec = "";

		if (h == 0)
		{
			hours = "";
		}
		else
		{
			hours = h + "h ";
		}

		// Minutes are printed whenever there is an hour, even at zero: 3599 s rounds to 60 m,
		// rolls over and yields "~1h 0m ".
		if (m == 0 && h == 0)
		{
			minutes = "";
		}
		else
		{
			minutes = m + "m ";
		}

		sec = s + "s ";

		// With any hours or minutes the seconds are dropped. Otherwise less than a minute remains,
		// and it is reported as an upper bound, e.g. 12 s gives "<20s", 45 s "<60s" and 0 "0s".
		if (h > 0 || m > 0)
		{
			sec = "";
		}
		else if (s < 1)
		{
			return "0s";
		}
		else if (s < 5)
		{
			return "<5s";
		}
		else if (s < 10)
		{
			return "<10s";
		}
		else if (s < 20)
		{
			return "<20s";
		}
		else if (s < 30)
		{
			return "<30s";
		}
		else if (s < 40)
		{
			return "<40s";
		}
		else if (s < 60)
		{
			return "<60s";
		}

		return "~" + hours + minutes + sec;
	}

	/**
	 * Return h m s format eg. 01h 15m 21s
	 *
	 * @param seconds
	 * @return formatted string
	 */
	public static String formatSeconds(long seconds)
	{
		// Hours and minutes are padded to two digits and left out while zero from the top unit
		// down; seconds always appear. E.g. 4521 gives "01h 15m 21s", 65 gives "01m 05s" and 5
		// gives "05s".
		int h = (int) (seconds / 3600);
		int m = (int) ((seconds / 60) % 60);
		int s = (int) (seconds % 60);

		String hours = "";
		String minutes = "";
		String sec = "";

		if (h == 0)
		{
			hours = "";
		}
		else if (h < 10)
		{
			hours = "0" + h + "h ";
		}
		else
		{
			hours = h + "h ";
		}

		if (m == 0 && h == 0)
		{
			minutes = "";
		}
		else if (m < 10)
		{
			minutes = "0" + m + "m ";
		}
		else
		{
			minutes = m + "m ";
		}

		if (s < 10)
		{
			sec = "0" + s + "s";
		}
		else
		{
			sec = s + "s";
		}

		return hours + minutes + sec;
	}

	/**
	 * The last component keeps its leading slash, e.g. "/sdcard/Music" gives "/Music". A trailing
	 * slash yields "/", and "/" or a string without any slash comes back unchanged.
	 */
	public static String getLastDir(String dir)
	{

		if (dir.equals("/") || dir.indexOf("/") == -1)
			return dir;

		return dir.substring(dir.lastIndexOf("/"));

	}

	public static boolean isFullPath(String fileName)
	{
		return fileName.startsWith("/");
	}

	/**
	 * Resolves one step from currentDir as pure string work, with no file-system access. ".."
	 * drops the last component, giving "/" when the only slash is the leading one ("/sdcard"
	 * becomes "/"). Any other name is appended, with the root special-cased so "/" plus "a" is
	 * "/a", not "//a".
	 */
	public static String getFullPath(String currentDir, String fileName)
	{
		String dir = null;

		if (fileName.equals("..") && currentDir.lastIndexOf("/") == 0)
		{
			dir = "/";
		}
		else if (fileName.equals(".."))
		{
			dir = currentDir.substring(0, currentDir.lastIndexOf("/"));
		}
		else
		{
			dir = (currentDir.equals("/") ? "" : currentDir) + "/" + fileName;
		}

		return dir;
	}

	/**
	 * Only the parent is canonicalised, so links in ancestor directories are resolved away before
	 * the comparison. The result is true only when the final component itself resolves elsewhere.
	 * A file with no parent is compared as given.
	 */
	public static boolean isSymlink(File file) throws IOException
	{
		final File canon;

		if (file.getParent() == null)
		{

			canon = file;
		}
		else
		{

			File canonDir = file.getParentFile().getCanonicalFile();
			canon = new File(canonDir, file.getName());
		}

		return !canon.getCanonicalFile().equals(canon.getAbsoluteFile());
	}

	/**
	 * Spans the first occurrence of text at or after start in the view's current text; if it isn't
	 * found, nothing changes.
	 */
	public static void linkify(TextView view, final String text, final String url, int start)
	{
		CharSequence viewText = view.getText();
		String linkText = viewText.toString();
		URLSpan span = new URLSpan(url);
		start = linkText.indexOf(text, start);

		int end = start + text.length();

		if (start != -1)
		{
			// A Spannable is updated in place; any other CharSequence is copied into a
			// SpannableString and set back on the view so the span takes effect.
			if (viewText instanceof Spannable)
			{
				((Spannable) viewText).setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			else
			{
				Spannable s = SpannableString.valueOf(viewText);
				s.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				view.setText(s);
			}

			// URLSpans only react to taps under LinkMovementMethod, so one is installed unless
			// already present.
			MovementMethod m = view.getMovementMethod();

			if ((m == null) || !(m instanceof LinkMovementMethod))
			{
				view.setMovementMethod(LinkMovementMethod.getInstance());
			}
		}

	}

	/**
	 * Splits at the last dot: "backup.tar.gz" gives "backup.tar", ".nomedia" gives "", and a name
	 * without a dot is returned whole.
	 */
	public static String getBasename(String s)
	{
		int pos = s.lastIndexOf('.');

		if (pos > -1)
			return s.substring(0, pos);
		else
			return s;
	}

	/**
	 * Same split as getBasename: "backup.tar.gz" gives "gz", ".nomedia" gives "nomedia", and no
	 * dot gives "".
	 */
	public static String getExtension(String s)
	{
		int pos = s.lastIndexOf('.');

		if (pos > -1)
			return s.substring((pos + 1));
		else
			return "";
	}

	public static boolean unzipFile(File file, String path, Handler handler) throws Exception
	{
		final int BUFFER = 8192;

		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(file)));

		ZipEntry entry;

		// Entries are handled in stream order; cancellation is checked once per entry before it is
		// written, not during the copy.
		while ((entry = zis.getNextEntry()) != null)
		{

			if (ExplorerActivity.cancelled)
			{
				zis.close();
				return false;
			}

			Message msg0 = handler.obtainMessage(1);
			msg0.getData().putString("fileName", entry.getName());
			handler.sendMessage(msg0);

			if (entry.isDirectory())
			{
				resolveEntry(path, entry.getName()).mkdirs();
				continue;
			}

			File outputFile = resolveEntry(path, entry.getName());

			// With no stored choice, OVERWRITE or SKIP, the user is asked again and this thread
			// sleeps on LOCK. SKIP_ALL or any other stored value goes on without a prompt.
			// Afterwards SKIP and SKIP_ALL leave the existing file and move to the next entry;
			// anything else overwrites it.
			if (outputFile.exists())
			{
				if (ExplorerActivity.FILE_EXIST_ACTION == null || ExplorerActivity.FILE_EXIST_ACTION.equals(FileExist.OVERWRITE) || ExplorerActivity.FILE_EXIST_ACTION.equals(FileExist.SKIP))
				{

					Message msg1 = handler.obtainMessage(2);
					msg1.getData().putString("fileName", outputFile.getName());
					handler.sendMessage(msg1);

					synchronized (ExplorerActivity.LOCK)
					{
						try
						{
							// An InterruptedException is swallowed, so an interrupt just ends the
							// wait and FILE_EXIST_ACTION is read as it stands.
							ExplorerActivity.LOCK.wait();
						}
						catch (InterruptedException e)
						{
						}
					}

				}

				if (ExplorerActivity.FILE_EXIST_ACTION.equals(FileExist.SKIP) || ExplorerActivity.FILE_EXIST_ACTION.equals(FileExist.SKIP_ALL))
				{
					continue;
				}

			}

			// Parents are created because a file entry can come without, or before, an entry for
			// its directory.
			outputFile.getParentFile().mkdirs();

			int count;
			byte data[] = new byte[BUFFER];
			// write the files to the disk
			FileOutputStream fos = new FileOutputStream(outputFile);
			BufferedOutputStream dest = new BufferedOutputStream(fos, BUFFER);
			// zis.read returns -1 at the end of the current entry, so this loop copies exactly one
			// entry.
			while ((count = zis.read(data, 0, BUFFER)) != -1)
			{
				dest.write(data, 0, count);
			}
			// close the output streams
			dest.flush();
			dest.close();
		}

		zis.close();
		return true;
	}

	/**
	 * Same flow as unzipFile, over headers that junrar reads up front. Backslashes in stored names
	 * become slashes before resolution, so nested entries land in subdirectories.
	 */
	public static boolean unrarFile(File file, String path, Handler handler) throws Exception
	{
		Archive archive = new Archive(new FileVolumeManager(file));

		List<FileHeader> fileHeaders = archive.getFileHeaders();

		for (FileHeader fh : fileHeaders)
		{

			if (ExplorerActivity.cancelled)
			{
				archive.close();
				return false;
			}

			String name = fh.getFileNameString().replace('\\', '/');

			Message msg0 = handler.obtainMessage(1);
			msg0.getData().putString("fileName", name);
			handler.sendMessage(msg0);

			if (fh.isDirectory())
			{
				resolveEntry(path, name).mkdirs();
				continue;
			}

			File outputFile = resolveEntry(path, name);

			if (outputFile.exists())
			{
				if (ExplorerActivity.FILE_EXIST_ACTION == null || ExplorerActivity.FILE_EXIST_ACTION.equals(FileExist.OVERWRITE) || ExplorerActivity.FILE_EXIST_ACTION.equals(FileExist.SKIP))
				{

					Message msg1 = handler.obtainMessage(2);
					msg1.getData().putString("fileName", outputFile.getName());
					handler.sendMessage(msg1);

					synchronized (ExplorerActivity.LOCK)
					{
						try
						{
							ExplorerActivity.LOCK.wait();
						}
						catch (InterruptedException e)
						{
						}
					}

				}

				if (ExplorerActivity.FILE_EXIST_ACTION.equals(FileExist.SKIP) || ExplorerActivity.FILE_EXIST_ACTION.equals(FileExist.SKIP_ALL))
				{
					continue;
				}

			}

			outputFile.getParentFile().mkdirs();

			FileOutputStream fos = new FileOutputStream(outputFile);

			try
			{
				// The output stream is closed in finally whether or not extraction throws.
				archive.extractFile(fh, fos);
			}
			finally
			{
				fos.close();
			}

		}

		archive.close();
		return true;
	}

	/**
	 * Canonicalising both sides resolves ".." and symlinks, e.g. path "/sdcard/out" with name
	 * "../x" gives "/sdcard/x", which throws. Comparing against basePath plus a separator stops a
	 * sibling such as "/sdcard/outer" from passing a plain prefix test. Equality admits the
	 * directory itself.
	 */
	private static File resolveEntry(String path, String name) throws IOException
	{
		File target = new File(path, name);
		String basePath = new File(path, ".").getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;

		if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix))
			throw new IOException("Archive entry is outside of the target directory: " + name);

		return target;
	}

	public static boolean gunzipFile(File file, String path, Handler handler) throws Exception
	{
		// The output is named after the archive minus its last extension, e.g. "log.txt.gz" gives
		// "log.txt".
		String baseFileName = Utils.getBasename(file.getName());
		File outputFile = new File(path, baseFileName);

		// Same existing-file prompt as unzipFile, but with a single output a skip ends the whole
		// call with false.
		if (outputFile.exists())
		{
			if (ExplorerActivity.FILE_EXIST_ACTION == null || ExplorerActivity.FILE_EXIST_ACTION.equals(FileExist.OVERWRITE)
					|| ExplorerActivity.FILE_EXIST_ACTION.equals(FileExist.SKIP))
			{

				Message msg1 = handler.obtainMessage(2);
				msg1.getData().putString("fileName", outputFile.getName());
				handler.sendMessage(msg1);

				synchronized (ExplorerActivity.LOCK)
				{
					try
					{
						ExplorerActivity.LOCK.wait();
					}
					catch (InterruptedException e)
					{
					}
				}

			}

			if (ExplorerActivity.FILE_EXIST_ACTION.equals(FileExist.SKIP) || ExplorerActivity.FILE_EXIST_ACTION.equals(FileExist.SKIP_ALL))
			{
				return false;
			}

		}

		outputFile.getParentFile().mkdirs();

		GZIPInputStream in = new GZIPInputStream(new BufferedInputStream(new FileInputStream(file))); // .gz
																										// archive
																										// as
																										// file
																										// input
																										// stream
		OutputStream out = new FileOutputStream(outputFile);    // the
																// resulting
																// uncompressed
																// file

		int noRead = 0;
		byte[] buffer = new byte[8192];

		while ((noRead = in.read(buffer)) != -1)
		{

			// Cancellation is checked after each read of up to 8192 bytes.
			if (ExplorerActivity.cancelled)
			{
				in.close();
				out.close();
				return false;	// stop gzip decompressing
			}

			out.write(buffer, 0, noRead);
		}

		in.close(); // close the .gz file input stream
		out.close(); // close the result's output stream

		return true;
	}

	/**
	 * Screen height in density-independent pixels.
	 */
	public static float getDIPHeight(Activity ctx)
	{

		DisplayMetrics metrics = new DisplayMetrics();
		ctx.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// E.g. 1920 px at density 3.0 gives 640 dp.
		return metrics.heightPixels / metrics.density;

	}

	/**
	 * Finds the key associated with a value in a map.
	 * 
	 * @param map
	 *            The map to search.
	 * @param value
	 *            The value to find.
	 * @return null if the key is not found, otherwise returns the matching
	 *         key.
	 */
	public static <T, E> T getKeyByValue(Map<T, E> map, E value)
	{
		// Linear scan; when several keys share the value, the first in the map's iteration order
		// wins. equals is called on value, so it must not be null.
		for (Map.Entry<T, E> entry : map.entrySet())
		{
			if (value.equals(entry.getValue()))
			{

				return entry.getKey();
			}
		}
		return null;
	}

	/**
	 * Absolute paths of the image, audio and video files at or under the given files.
	 */
	public static HashSet<String> collectMediaFiles(File... files)
	{
		HashSet<String> paths = new HashSet<String>();

		for (File file : files)
		{
			// Directories are walked recursively; a null from listFiles (I/O error or not a
			// readable directory) just skips that directory. The set drops duplicates when
			// selections overlap.
			if (file.isDirectory())
			{
				File[] children = file.listFiles();

				if (children != null)
					paths.addAll(collectMediaFiles(children));
			}
			else
			{
				// Classification uses only the lower-cased extension; unknown extensions and
				// non-media types are left out.
				String type = MimeTypes.mimeTypesByExtension.get(getExtension(file.getName()).toLowerCase());

				if (type != null && (type.startsWith("image/") || type.startsWith("audio/") || type.startsWith("video/")))
					paths.add(file.getAbsolutePath());
			}
		}
		return paths;
	}

	public static void scanMediaFiles(Context context, Collection<String> paths)
	{
		// Null MIME types let the scanner infer them, and with a null callback completion is not
		// reported.
		MediaScannerConnection.scanFile(context, paths.toArray(new String[0]), null, null);
	}

	/**
	 * Deletes the MediaStore.Files rows whose DATA is one of the paths, each by its own id.
	 */
	public static void removeFromMediaStore(Context context, Collection<String> paths)
	{
		// The Files table of the external volume covers every media type, so one query per path
		// finds image, audio and video rows alike.
		Uri files = MediaStore.Files.getContentUri("external");

		for (String path : paths)
		{
			// DATA must equal the path exactly; no match deletes nothing, and several matches are
			// each deleted through their own id URI.
			Cursor cursor = context.getContentResolver().query(files, new String[] { MediaStore.MediaColumns._ID }, MediaStore.MediaColumns.DATA + "=?", new String[] { path }, null);

			// A null cursor means the query could not run, so that path is skipped.
			if (cursor == null)
				continue;

			while (cursor.moveToNext())
			{
				context.getContentResolver().delete(ContentUris.withAppendedId(files, cursor.getLong(0)), null, null);
			}
			cursor.close();
		}
	}

}
