/*
 * Tests search, new folder, rename and details through the explorer's options menu and row context
 * menu. The menu helper builds the options menu into a RoboMenu and selects an item by its shown
 * title. longPress opens a row's context menu, whose first two entries must be rename and details.
 * search types into the query dialog and waits for the progress dialog's result text. Results are
 * read back from list rows, toasts, dialog messages and ExplorerActivity's static current folder.
 */
package com.zennorel.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.zennorel.explorer.standard.R;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

public class FolderJobsTest extends ExplorerTestBase {

    private void menu(int title) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Compares the title as shown against the string resource, so the item is found by its
            // text.
            if (item.getTitle().toString().equals(activity.getString(title))) {
                activity.onOptionsItemSelected(item);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item");
    }

    /** Long press on the row, then the context menu's entry. */
    private void longPress(String name, int entry) {
        list().showContextMenuForChild(row(name));
        idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Checks the entry order, since the click below picks an entry by position.
        assertEquals(activity.getString(R.string.menu_rename), shadowOf(menu).getAdapter().getItem(0).toString());
        assertEquals(activity.getString(R.string.menu_details), shadowOf(menu).getAdapter().getItem(1).toString());
        shadowOf(menu).clickOnItem(entry == R.string.menu_rename ? 0 : 1);
        idle();
    }

    private String search(String query) throws Exception {
        menu(R.string.menu_search);
        answer(query);
        return progressResult();
    }

    @Test
    public void searchShowsMatchesBelowTheFolderThenBackReturns() throws Exception {
        write(storage, "docs/Report.TXT", "r");
        write(storage, "docs/sub/report2.txt", "r");
        write(storage, "report/x.txt", "x");
        write(storage, "other.txt", "o");
        start();
        // Matching ignores case and reaches into subfolders: the report folder, Report.TXT and
        // report2.txt make three, while x.txt and other.txt do not match.
        assertEquals(activity.getString(R.string.message_search_result_message, "3"), search("REPORT"));
        assertEquals(Arrays.asList("report", "Report.TXT", "report2.txt"), rowNames());
        // While results are shown, the current folder is the static search results folder.
        assertEquals(ExplorerActivity.searchResultsDir, ExplorerActivity.currentDir);

        // A second search, started from the results view, finds x.txt only.
        search("x.txt");
        assertEquals(Arrays.asList("x.txt"), rowNames());
        // A single Back leaves the second results and returns to storage, not to the first result
        // list.
        activity.onBackPressed();
        idle();
        assertEquals(storage, ExplorerActivity.currentDir);
        // Folders are listed ahead of files once again.
        assertEquals(Arrays.asList("docs", "report", "other.txt"), rowNames());
    }

    @Test
    public void theKeyboardsSearchActionSubmitsAndAnEmptyQueryFindsNothing() throws Exception {
        write(storage, "a.txt", "a");
        start();
        menu(R.string.menu_search);
        EditText input = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // The editor's search action submits the query like OK would, with the field still empty.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        assertEquals(activity.getString(R.string.message_search_no_result_message), progressResult());
        assertTrue(rowNames().isEmpty());
    }

    @Test
    public void backStopsARunningSearch() throws Exception {
        // Three thousand folders keep the search running when Back arrives.
        for (int i = 0; i < 3000; i++) {
            write(storage, "d" + i + "/match" + i, "");
        }
        start();
        menu(R.string.menu_search);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("match");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Back is posted so that it reaches the progress dialog during the idle that starts the
        // search.
        new Handler(Looper.getMainLooper()).post(
                () -> progress().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        idle();
        progressResult();
        // A stopped search changes the progress title and shows only what it found so far.
        assertEquals(activity.getString(R.string.message_search_progress_title_stopped),
                shadowOf(progress()).getTitle().toString());
        assertTrue(rowNames().size() < 3000);
    }

    @Test
    public void newFolderIsMadeAndAnExistingNameFails() throws Exception {
        start();
        menu(R.string.menu_new_folder);
        answer("made");
        assertTrue(new File(storage, "made").isDirectory());
        assertEquals(Arrays.asList("made"), rowNames());
        menu(R.string.menu_new_folder);
        // A second folder with the same name fails, and the failure is reported through a toast.
        answer("made");
        assertEquals(activity.getString(R.string.message_new_folder_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void renameAndAnExistingNameIsRefused() throws Exception {
        write(storage, "a.txt", "a");
        write(storage, "c.txt", "c");
        start();
        longPress("a.txt", R.string.menu_rename);
        // The rename field starts out filled with the current name.
        assertEquals("a.txt", ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
        answer("b.txt");
        assertEquals(Arrays.asList("b.txt", "c.txt"), rowNames());
        assertEquals("a", read(new File(storage, "b.txt")));

        longPress("b.txt", R.string.menu_rename);
        answer("c.txt");
        assertEquals(activity.getString(R.string.message_rename_exists), ShadowToast.getTextOfLatestToast());
        // c.txt keeps its contents when the rename is refused.
        assertEquals("c", read(new File(storage, "c.txt")));
    }

    @Test
    public void detailsOfAFolderShowItsCountsAndSize() throws Exception {
        write(storage, "folder/a.txt", "1234");
        write(storage, "folder/sub/b.txt", "123456");
        start();
        longPress("folder", R.string.menu_details);
        AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(details).getMessage().toString();
        // The size is the sum of the two files, 4 + 6 = 10 bytes; the date between is not checked.
        assertTrue(message, message.startsWith("Path: " + new File(storage, "folder").getPath() + "\nSize: 10 B\nDate: "));
        // The counts end the message: two folders and two files.
        assertTrue(message, message.endsWith("\nFolders: 2\nFiles: 2"));
        details.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(details.isShowing());
    }
}
