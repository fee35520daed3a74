package storage.saf;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.util.Log;

import com.zennorel.explorer.AndroidApp;

import document.DocumentFile;
import document.DocumentUriRef;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

/**
 * Utility methods for dealing with files in the cases where the SAF API should be used.
 */
public final class SafDocumentHelper
{
  public SafDocumentHelper(AndroidApp app)
  {
    this.app = app;
  }

  /**
   * Probes writability by opening in append mode, which leaves existing content intact. A
   * directory is tested through a "file.tmp" inside it. Returns false if the file cannot be
   * opened.
   */
  public static boolean isWritable(File file)
  {
    if (file.isDirectory())
    {
      file = new File(file, "file.tmp");
    }
    boolean isExisting = file.exists();
    FileOutputStream output;
    try
    {
      output = new FileOutputStream(file, true);
    }
    catch (FileNotFoundException e)
    {
      return false;
    }
    try
    {
      output.close();
    }
    catch (IOException e)
    {
    }
    boolean result = file.canWrite();

    // Ensure that file is not created during this process.
    if (!isExisting)
    {
      file.delete();
    }

    return result;
  }

  /**
   * Maps a File to a document under the persisted SAF tree, creating missing folders and the final
   * file or folder on the way. Returns null when no tree is granted, when the canonical path
   * fails, when no volume matches the tree, when the path lies outside the tree root, or when a
   * document on the way can't be created.
   */
  public final DocumentFile getDocumentFile(File file, boolean isDirectory)
  {
    Uri treeUri = app.getPersistedUri();

    // SD card volume not available
    if (treeUri == null)
      return null;

    // First trim the file path down to the part that we have access to and
    // leave the rest as a path to the full subfolder.
    String baseFolder = null;
    String fullPath = null;
    try
    {
      fullPath = file.getCanonicalPath();
    }
    catch (IOException e)
    {
      return null;
    }

    String volumeName = null;
    {
      // The tree document id has the form "volume:path", and the part before the colon names the
      // volume.
      String[] tmpSplitted = DocumentsContract.getTreeDocumentId(treeUri).split(":");
      if (tmpSplitted.length > 0)
      {
        volumeName = tmpSplitted[0];
      }
    }

    // Use reflection to get storage volumes
    String volumePath = null;
    try
    {
      StorageManager sm = (StorageManager) app.getSystemService(Context.STORAGE_SERVICE);
      Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
      Method getVolumeList = sm.getClass().getMethod("getVolumeList");
      Method getUuid = storageVolumeClazz.getMethod("getUuid");
      Method getPath = storageVolumeClazz.getMethod("getPath");
      Method isPrimary = storageVolumeClazz.getMethod("isPrimary");

      Object result = getVolumeList.invoke(sm);
      int length = Array.getLength(result);
      for (int i = 0; i < length; ++i)
      {
        Object storageVolume = Array.get(result, i);
        String uuid = (String) getUuid.invoke(storageVolume);
        boolean primary = (Boolean) isPrimary.invoke(storageVolume);
        // "primary" matches the primary volume. Any other volume name must equal a volume's UUID.
        if ((primary && "primary".equals(volumeName)) || (uuid != null && uuid.equals(volumeName)))
        {
          volumePath = (String) getPath.invoke(storageVolume);
          break;
        }
      }
    }
    catch (Exception e)
    {
    }

    // With no matching volume, including after any reflection failure, the tree's folder is
    // unknown, so the file can't be placed in it.
    if (volumePath == null)
    {
      return null;
    }
    else
    {
      // Trailing separators are dropped so the joins below never produce "//".
      if (volumePath.endsWith(File.separator))
      {
        volumePath = volumePath.substring(0, volumePath.length() - 1);
      }

      // Append the folder part of the tree document id ("volume:path") to the volume path.
      String[] treeSplitted = DocumentsContract.getTreeDocumentId(treeUri).split(":");
      String treeBasePath;
      if (treeSplitted.length >= 2 && treeSplitted[1] != null)
      {
        treeBasePath = treeSplitted[1];
      }
      else
      {
        treeBasePath = File.separator;
      }
      if (treeBasePath.endsWith(File.separator))
      {
        treeBasePath = treeBasePath.substring(0, treeBasePath.length() - 1);
      }
      if (treeBasePath != null && treeBasePath.length() > 0)
      {
        if (treeBasePath.startsWith(File.separator))
        {
          volumePath = volumePath + treeBasePath;
        }
        else
        {
          volumePath = volumePath + File.separator + treeBasePath;
        }
      }
    }
    // The separator keeps a sibling such as "/storage/ABCD-1234/Music2" from passing as inside
    // "/storage/ABCD-1234/Music".
    if (fullPath.equals(volumePath) || fullPath.startsWith(volumePath + File.separator))
    {
      baseFolder = volumePath;
    }
    else
    {
      baseFolder = null;
    }

    if (baseFolder == null)
      return null;
    // The +1 skips the separator after the base. With volume "/storage/ABCD-1234" and tree id
    // "ABCD-1234:Music", the base is "/storage/ABCD-1234/Music". The file
    // "/storage/ABCD-1234/Music/a/b.txt" then leaves "a/b.txt", which splits into "a" and "b.txt".
    // The base itself leaves "", which is the tree's own document.
    fullPath = fullPath.substring(Math.min(fullPath.length(), baseFolder.length() + 1));
    DocumentFile document = new DocumentUriRef(app, DocumentsContract.buildDocumentUriUsingTree(treeUri,
            DocumentsContract.getTreeDocumentId(treeUri)));

    // Walk down the path, creating missing folders (and the file itself) on the way
    String[] parts = fullPath.isEmpty() ? new String[0] : fullPath.split("\\/");
    for (int i = 0; i < parts.length; i++)
    {
      DocumentUriRef parent = (DocumentUriRef) document;

      // List the children of the current folder
      ContentResolver resolver = parent.context.getContentResolver();
      Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(parent.uri,
              DocumentsContract.getDocumentId(parent.uri));
      ArrayList<Uri> childUris = new ArrayList<>();
      Cursor cursor = null;
      try
      {
        cursor = resolver.query(childrenUri, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID}, null, null, null);
        // A failed query is logged and treated as no children, so the segment is then created.
        while (cursor.moveToNext())
        {
          String documentId = cursor.getString(0);
          childUris.add(DocumentsContract.buildDocumentUriUsingTree(parent.uri, documentId));
        }
      }
      catch (Exception e)
      {
        Log.w("DocumentFile", "Failed query: " + e);
      }
      finally
      {
        if (cursor != null)
        {
          cursor.close();
        }
      }

      // Look for the child with the wanted display name
      DocumentFile nextDocument = null;
      for (int j = 0; j < childUris.size(); j++)
      {
        DocumentUriRef child = new DocumentUriRef(parent.context, childUris.get(j));
        String displayName = null;
        Cursor nameCursor = null;
        try
        {
          nameCursor = child.context.getContentResolver().query(child.uri, new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null,
                  null, null);
          if (nameCursor.moveToFirst() && !nameCursor.isNull(0))
          {
            displayName = nameCursor.getString(0);
          }
        }
        catch (Exception e)
        {
          Log.w("DocumentFile", "Failed query: " + e);
        }
        finally
        {
          if (nameCursor != null)
          {
            nameCursor.close();
          }
        }
        // Children are matched by exact, case-sensitive display name, and the first match is used.
        if (parts[i].equals(displayName))
        {
          nextDocument = child;
          break;
        }
      }

      if (nextDocument == null)
      {
        Uri createdUri = null;
        // Every segment before the last is created as a folder. The last one is a folder only when
        // isDirectory is set.
        if ((i < parts.length - 1) || isDirectory)
        {
          try
          {
            createdUri = DocumentsContract.createDocument(parent.context.getContentResolver(), parent.uri,
                    DocumentsContract.Document.MIME_TYPE_DIR, parts[i]);
          }
          catch (Exception e)
          {
          }
        }
        else
        {
          int lastDot = parts[i].lastIndexOf('.');
          // The MIME type comes from the lowercased extension, so "B.TXT" looks up "txt". Unknown
          // or absent extensions use application/octet-stream.
          String extension = lastDot >= 0 ? parts[i].substring(lastDot + 1).toLowerCase() : "";
          String mimeType = (!extension.isEmpty() && MimeTypes.mimeTypesByExtension.containsKey(extension))
                  ? MimeTypes.mimeTypesByExtension.get(extension) : "application/octet-stream";
          try
          {
            createdUri = DocumentsContract.createDocument(parent.context.getContentResolver(), parent.uri,
                    mimeType, parts[i]);
          }
          catch (Exception e)
          {
          }
        }
        // A failed create leaves nextDocument null, which ends the walk with null.
        if (createdUri != null)
        {
          nextDocument = new DocumentUriRef(parent.context, createdUri);
        }
      }

      document = nextDocument;
      if (document == null)
        break;
    }

    return document;
  }

  /**
   * Copies through file channels when the target is writable as a plain file. Otherwise it copies
   * through a SAF output stream in 4096-byte chunks, and getDocumentFile creates the target if it
   * is missing. Returns false on any exception.
   */
  public final boolean copyFile(File from, File to)
  {
    FileInputStream inStream = null;
    OutputStream outStream = null;
    FileChannel inChannel = null;
    FileChannel outChannel = null;
    try
    {
      boolean success = false;
      inStream = new FileInputStream(from);

      // Check whether the destination is writable in the traditional File sense.
      if (isWritable(to))
      {
        outStream = new FileOutputStream(to);
        inChannel = inStream.getChannel();
        outChannel = ((FileOutputStream) outStream).getChannel();
        // One transferTo call may move fewer bytes than asked, so it is repeated until all are
        // written or nothing more moves.
        long size = inChannel.size();
        long copied = 0;
        long count;
        while (copied < size && (count = inChannel.transferTo(copied, size - copied, outChannel)) > 0)
        {
          copied += count;
        }
        success = copied == size;
      }
      else
      {
        DocumentFile targetFile = getDocumentFile(to, false);
        if (targetFile != null)
        {
          outStream = app.getContentResolver().openOutputStream(((DocumentUriRef) targetFile).uri);
          if (outStream != null)
          {
            byte[] buffer = new byte[4096];
            int read = -1;
            while ((read = inStream.read(buffer)) != -1)
            {
              outStream.write(buffer, 0, read);
            }
            success = true;
          }
        }
      }
      return success;
    }
    catch (Exception e)
    {
      Log.e("foo", "Error when copying file from " + from.getAbsolutePath() + " to " + to.getAbsolutePath(), e);
      return false;
    }
    finally
    {
      // Each close is tried on its own with its failure ignored, so a null or failing stream does
      // not stop the rest from closing.
      try
      {
        inStream.close();
      }
      catch (Exception e)
      {
      }
      try
      {
        outStream.close();
      }
      catch (Exception e)
      {
      }
      try
      {
        inChannel.close();
      }
      catch (Exception e)
      {
      }
      try
      {
        outChannel.close();
      }
      catch (Exception e)
      {
      }
    }
  }

  /**
   * Tries a plain delete first and then SAF. The SAF lookup creates any missing folders and the
   * file itself before deleting.
   */
  public final boolean deleteFile(File item)
  {
    // Traditional file delete
    boolean traditionalSucceed = item.delete();
    if (traditionalSucceed)
      return true;

    DocumentFile safFile = getDocumentFile(item, false);
    if (safFile != null)
    {
      DocumentUriRef safRef = (DocumentUriRef) safFile;
      try
      {
        if (DocumentsContract.deleteDocument(safRef.context.getContentResolver(), safRef.uri))
        {
          return true;
        }
      }
      catch (Exception e)
      {
        // Any failure counts as not deleted.
      }
    }

    return false;
  }

  public AndroidApp app;
}
