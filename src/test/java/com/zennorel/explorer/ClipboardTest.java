/*
 * Drives the explorer's copy, cut, paste and delete buttons end to end under Robolectric, against
 * the temporary storage folder that ExplorerTestBase mounts. Each test writes files, starts the
 * launcher activity, checks rows and presses buttons. It then waits for the progress dialog's
 * final text and inspects the disk. Conflicts are answered through the question dialog, whose item
 * indexes are the OVERWRITE to SKIP_ALL constants; the answers come from the test thread while the
 * main looper is pumped. The last two tests call FileOperator and SafDocumentHelper directly for a
 * removable card that has a persisted tree permission.
 */
package com.zennorel.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.TextView;

import com.zennorel.explorer.standard.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import app.explorer.task.FileOperator;
import document.DocumentUriRef;
import storage.saf.SafDocumentHelper;

public class ClipboardTest extends ExplorerTestBase {
    /**
     * Item positions in the question asked when a pasted name already exists; answerExists clicks
     * the item at this index.
     */
    private static final int OVERWRITE = 0, OVERWRITE_ALL = 1, SKIP = 2, SKIP_ALL = 3;

    @Test
    public void copyThenPasteIntoAnotherFolder() throws Exception {
        write(storage, "a.txt", "aaa");
        write(storage, "song.mp3", "mp3");
        write(storage, "folder/inner.txt", "in");
        new File(storage, "target").mkdir();
        start();
        check("a.txt", "song.mp3", "folder");
        press(R.id.button_copy);
        // Copying fills the clipboard, and that is what enables paste; after a finished paste the
        // button is disabled again, as checked below.
        assertTrue(activity.pasteButton.isEnabled());
        // Tapping the folder row opens it, so the paste lands in target.
        tap("target");
        press(R.id.button_paste);
        assertEquals(activity.getString(R.string.message_copying_complete), progressResult());
        // The list now shows target's contents, with the folder ahead of the files.
        assertEquals(Arrays.asList("folder", "a.txt", "song.mp3"), rowNames());
        File target = new File(storage, "target");
        assertEquals("in", read(new File(target, "folder/inner.txt")));
        // The source stays where it was because this is a copy and not a move.
        assertEquals("aaa", read(new File(storage, "a.txt")));
        // The pasted mp3 path is handed to the media scanner, whose shadow records the scanned
        // paths.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(new File(target, "song.mp3").getPath()));
        assertFalse(activity.pasteButton.isEnabled());
        // The progress dialog stays up after completion and is no longer showing once the main
        // looper has advanced two seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(progress().isShowing());
    }

    @Test
    public void pastingIntoTheSameFolderMakesCopyNames() throws Exception {
        write(storage, "docs/x.txt", "x");
        write(storage, "a.txt", "a");
        start();
        // Two rounds of copy and paste into the current folder: the first makes the _Copy1 names
        // and the second the _Copy2 names, with the suffix placed before a file's extension.
        for (int i = 0; i < 2; i++) {
            check("docs", "a.txt");
            press(R.id.button_copy);
            press(R.id.button_paste);
            // Each paste must end before the next round looks up rows again.
            progressResult();
        }
        assertEquals(Arrays.asList("docs", "docs_Copy1", "docs_Copy2", "a.txt", "a_Copy1.txt", "a_Copy2.txt"), rowNames());
        assertEquals("x", read(new File(storage, "docs_Copy2/x.txt")));
    }

    @Test
    public void cutThenPasteMoves() throws Exception {
        write(storage, "a.txt", "a");
        write(storage, "folder/inner.txt", "in");
        new File(storage, "target").mkdir();
        start();
        check("a.txt", "folder");
        press(R.id.button_cut);
        tap("target");
        press(R.id.button_paste);
        assertEquals(activity.getString(R.string.message_moving_complete), progressResult());
        // These are target's rows after the move.
        assertEquals(Arrays.asList("folder", "a.txt"), rowNames());
        assertEquals("in", read(new File(storage, "target/folder/inner.txt")));
        // Moved sources are gone from the original folder.
        assertFalse(new File(storage, "a.txt").exists());
        assertFalse(new File(storage, "folder").exists());
    }

    @Test
    public void aMoveThatRenameCannotMakeFallsBackToCopyAndDelete() throws Exception {
        write(storage, "d/x.txt", "new");
        write(storage, "z.txt", "new z");
        write(storage, "target/d/y.txt", "old");
        write(storage, "target/z.txt", "old z");
        start();
        // z.txt is asked about again and moved after d has fallen back to a copy.
        check("d", "z.txt");
        press(R.id.button_cut);
        tap("target");
        press(R.id.button_paste);
        // Answers the question for d, then the next one; the first dialog is passed in so that the
        // second wait needs a new question.
        answerExists(answerExists(null, OVERWRITE), OVERWRITE);
        assertEquals(activity.getString(R.string.message_moving_complete), progressResult());
        // The folders are merged: the moved x.txt joins the y.txt that was already in target/d.
        assertEquals("new", read(new File(storage, "target/d/x.txt")));
        assertEquals("old", read(new File(storage, "target/d/y.txt")));
        assertEquals("new z", read(new File(storage, "target/z.txt")));
        // After the copy fallback the source folder is deleted.
        assertFalse(new File(storage, "d").exists());
    }

    @Test
    public void aFolderIsNotCopiedIntoItself() throws Exception {
        write(storage, "docs/x.txt", "x");
        start();
        check("docs");
        press(R.id.button_copy);
        // The copied folder itself is opened as the paste target.
        tap("docs");
        press(R.id.button_paste);
        assertEquals(activity.getString(R.string.message_copying_failed), progressResult());
        // docs still holds only its own file, with no nested copy.
        assertEquals(Arrays.asList("x.txt"), rowNames());
    }

    /** Copies a.txt and b.txt onto existing copies, answering the questions with the choices. */
    private void pasteOntoExisting(int... choices) throws Exception {
        write(storage, "a.txt", "new a");
        write(storage, "b.txt", "new b");
        write(storage, "target/a.txt", "old a");
        write(storage, "target/b.txt", "old b");
        start();
        check("a.txt", "b.txt");
        press(R.id.button_copy);
        tap("target");
        press(R.id.button_paste);
        // Starts as null so the first wait accepts any shown question; each later wait needs a
        // dialog other than the one just answered.
        AlertDialog question = null;
        for (int choice : choices) {
            question = answerExists(question, choice);
            // The question cannot be cancelled, so it can only end through one of its choices.
            assertFalse(shadowOf(question).isCancelable());
        }
        progressResult();
        // No question came after the last answer, which shows that OVERWRITE_ALL and SKIP_ALL
        // asked only once.
        assertEquals(question, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void overwriteAndSkipAreAskedForEachFile() throws Exception {
        // a.txt is overwritten and b.txt is skipped.
        pasteOntoExisting(OVERWRITE, SKIP);
        assertEquals("new a", read(new File(storage, "target/a.txt")));
        assertEquals("old b", read(new File(storage, "target/b.txt")));
    }

    @Test
    public void overwriteAllIsAskedOnce() throws Exception {
        pasteOntoExisting(OVERWRITE_ALL);
        assertEquals("new a", read(new File(storage, "target/a.txt")));
        assertEquals("new b", read(new File(storage, "target/b.txt")));
    }

    @Test
    public void skipAllIsAskedOnce() throws Exception {
        pasteOntoExisting(SKIP_ALL);
        assertEquals("old a", read(new File(storage, "target/a.txt")));
        assertEquals("old b", read(new File(storage, "target/b.txt")));
    }

    @Test
    public void cancelStopsAPasteBetweenFiles() throws Exception {
        write(storage, "a.txt", "new a");
        write(storage, "b.txt", "new b");
        write(storage, "target/a.txt", "old a");
        start();
        check("a.txt", "b.txt");
        press(R.id.button_copy);
        tap("target");
        press(R.id.button_paste);
        // Waits until the question for a.txt is showing; the worker is paused on it.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("a.txt", ((TextView) progress().findViewById(R.id.text_filename)).getText().toString());
        // Cancel is pressed while the question is still open, and the button is disabled once it
        // has been pressed.
        progressButton().performClick();
        assertFalse(progressButton().isEnabled());
        // The answer lets the worker go on, and it stops before b.txt.
        answerExists(null, OVERWRITE);
        assertEquals(activity.getString(R.string.message_copying_abort_success), progressResult());
        assertFalse(new File(storage, "target/b.txt").exists());
    }

    @Test
    public void deleteAsksThenDeletesWithProgressAtTheSameScrollPosition() throws Exception {
        // Sixty folders make the list long enough to scroll, so the scroll position can be checked
        // after the delete.
        for (int i = 0; i < 60; i++) {
            new File(storage, String.format("dir%02d", i)).mkdir();
        }
        write(storage, "z.txt", "z");
        // Inserts a MediaStore image row and writes a file at its DATA path, which lies under DCIM
        // in the test storage; deleting DCIM must then remove the media row too.
        ContentValues media = new ContentValues();
        media.put(MediaStore.MediaColumns.DISPLAY_NAME, "photo.jpg");
        media.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri row = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, media);
        try (Cursor cursor = resolver.query(row, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            cursor.moveToFirst();
            write(new File(cursor.getString(0)).getParentFile(), new File(cursor.getString(0)).getName(), "p");
        }
        start();
        check("DCIM", "z.txt");
        // Scrolls so that row 20 is at the top; the same first visible position must hold after
        // the list reloads.
        list().setSelectionFromTop(20, 0);
        idle();
        press(R.id.button_delete);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.message_delete_confirm), shadowOf(question).getMessage().toString());
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(activity.getString(R.string.message_deleting_file_success), progressResult());
        assertFalse(new File(storage, "DCIM").exists());
        assertFalse(new File(storage, "z.txt").exists());
        // Only the sixty dirNN folders remain.
        assertEquals(60, rowNames().size());
        assertEquals(20, list().getFirstVisiblePosition());
        // The MediaStore row of the deleted photo is gone as well.
        try (Cursor cursor = activity.getContentResolver().query(row, null, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }
    }

    @Test
    public void theFirstFailedDeleteStopsTheRest() throws Exception {
        write(storage, "a.txt", "a");
        write(storage, "b.txt", "b");
        write(storage, "c.txt", "c");
        start();
        check("a.txt", "b.txt", "c.txt");
        // b.txt is removed after it was checked, so deleting it fails.
        new File(storage, "b.txt").delete();
        press(R.id.button_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(activity.getString(R.string.message_deleting_file_failed), progressResult());
        assertFalse(new File(storage, "a.txt").exists());
        // a.txt was deleted before the failure, and c.txt was never reached.
        assertTrue(new File(storage, "c.txt").exists());
    }

    @Test
    public void backStopsARunningDelete() throws Exception {
        // Three thousand files keep the delete running long enough for Back to arrive before it
        // ends.
        for (int i = 0; i < 3000; i++) {
            write(storage, "many/f" + i, "");
        }
        start();
        check("many");
        press(R.id.button_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Back comes right after Yes has started the task.
        new Handler(Looper.getMainLooper()).post(
                () -> progress().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        idle();
        assertEquals(activity.getString(R.string.message_deleting_abort_success), progressResult());
        // The folder survives because the delete stopped.
        assertTrue(new File(storage, "many").exists());
    }

    @Test
    public void removableStorageWithAGrantedTreeGoesThroughTheDocumentHelper() throws Exception {
        write(storage, "a.txt", "a");
        File card = tmp.newFolder("card");
        start();
        AndroidApp app = (AndroidApp) activity.getApplication();
        // A FileOperator built directly with a SafDocumentHelper, outside the activity.
        FileOperator operator = new FileOperator(app, new SafDocumentHelper(app));
        operator.copyFile(new File(storage, "a.txt"), card, activity.uiHandler);
        // After this first copy the operator's file list holds one entry; after the copy through
        // the granted tree below it holds none.
        assertEquals(1, operator.getFileList().size());

        // The shadow knows removable paths one by one.
        ShadowEnvironment.setExternalStorageRemovable(new File(card, "b.txt"), true);
        // Tree URI for the external storage provider's card: root; taking its persistable
        // permission makes it the app's persisted URI.
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "card:");
        activity.getContentResolver().takePersistableUriPermission(tree, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        assertEquals(tree, app.getPersistedUri());
        write(storage, "b.txt", "b");
        operator.copyFile(new File(storage, "b.txt"), card, activity.uiHandler);
        assertEquals("b", read(new File(card, "b.txt")));
        assertEquals(0, operator.getFileList().size());
        // Deleting through the same operator with a null handler removes the file from the card.
        assertTrue(operator.deleteFile(new File(card, "b.txt"), null));
        assertFalse(new File(card, "b.txt").exists());
    }

    @Test
    public void theDocumentHelperPlacesPathsOnlyUnderTheGrantedTree() throws Exception {
        File card = tmp.newFolder("card");
        start();
        AndroidApp app = (AndroidApp) activity.getApplication();
        SafDocumentHelper helper = new SafDocumentHelper(app);
        FileOperator operator = new FileOperator(app, helper);
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "card:");
        activity.getContentResolver().takePersistableUriPermission(tree, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // mkdir fails for a missing parent, so the helper is asked first; it has no provider here.
        ShadowEnvironment.setExternalStorageRemovable(new File(card, "x/y"), true);
        ShadowEnvironment.setExternalStorageRemovable(new File(card, "z/w"), true);
        // No volume holds the tree yet.
        assertTrue(operator.isAccessible(new File(card, "x/y")));
        // Registers a mounted volume at card's canonical path whose fs UUID, card, matches the
        // tree's card: document id.
        shadowOf(activity.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
                "card", card.getCanonicalFile(), "card", UserHandle.of(0), Environment.MEDIA_MOUNTED).setFsUuid("card").build());
        assertTrue(operator.isAccessible(new File(card, "z/w")));
        // With the volume present, z/w is actually made on disk.
        assertTrue(new File(card, "z/w").isDirectory());
        // For the card root the helper gives the document URI of the tree's card: root.
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(tree, "card:"),
                ((DocumentUriRef) helper.getDocumentFile(card, true)).uri);
    }
}
