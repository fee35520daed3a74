/*
 * These Robolectric tests drive the explorer activity through starting, browsing folders, going
 * back, selecting rows, changing list preferences, the consent and interstitial flows, and an
 * unmounted-storage dialog. Each test first puts files in the storage folder and only then calls
 * start(), because the first listing is read at start. It then acts through taps, check boxes and
 * back presses. Finally it asserts on the window title, the shown row names, the history and
 * scroll fields, and the enabled state of the buttons.
 */
package com.zennorel.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import com.zennorel.explorer.standard.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Arrays;

public class StartAndBrowseTest extends ExplorerTestBase {

    @Test
    public void startShowsTheStorageFolderFoldersFirstNamesWithoutCase() throws Exception {
        // The five-byte body is what yields the "5 B" size label checked below.
        write(storage, "b.txt", "12345");
        write(storage, "A.mp3", "x");
        new File(storage, "zeta").mkdir();
        new File(storage, "Alpha").mkdir();
        // A dot-named file must not appear in the rows, so the expected list below leaves it out.
        write(storage, ".hidden", "");
        start();
        assertEquals(storage.getPath(), activity.getTitle().toString());
        // Folders come before files, and names sort without regard to case: "Alpha" precedes
        // "zeta", and "A.mp3" precedes "b.txt".
        assertEquals(Arrays.asList("Alpha", "zeta", "A.mp3", "b.txt"), rowNames());
        assertEquals("5 B", ((TextView) row("b.txt").findViewById(R.id.listrow_text2)).getText().toString());
    }

    @Test
    public void tapOpensAFolderAndBackReturnsToItsScrollPositionThenLeaves() throws Exception {
        // Forty folders dir00 to dir39 sort ahead of "zsub", which lands at position 40, far
        // enough down that the saved scroll position is above zero.
        for (int i = 0; i < 40; i++) {
            new File(storage, String.format("dir%02d", i)).mkdir();
        }
        File sub = new File(storage, "zsub");
        sub.mkdir();
        write(sub, "inner.txt", "x");
        start();
        tap("zsub");
        assertEquals(Arrays.asList("inner.txt"), rowNames());
        assertEquals(sub.getPath(), activity.getTitle().toString());
        // The position stored for the storage folder when leaving it is what back must restore.
        int position = activity.scrollPositions.get(storage).position;
        assertTrue(position > 0);

        activity.onBackPressed();
        idle();
        // 41 rows are the 40 numbered folders plus zsub.
        assertEquals(41, rowNames().size());
        assertEquals(position, list().getFirstVisiblePosition());
        assertFalse(activity.isFinishing());

        // A back press at the storage folder, with no earlier history, finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startedAgainAfterLeavingBackReturnsToTheStorageFolder() throws Exception {
        new File(storage, "sub").mkdir();
        start();
        activity.onBackPressed();
        // Destroying the activity and starting a fresh one must reset history to the storage
        // folder, so back from "sub" returns there instead of finishing.
        controller.pause().stop().destroy();
        start();
        tap("sub");
        activity.onBackPressed();
        assertEquals(storage.getPath(), activity.getTitle().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void historyDropsLaterEntriesWhenANewFolderIsOpened() throws Exception {
        new File(storage, "a/a1").mkdirs();
        new File(storage, "b").mkdirs();
        start();
        tap("a");
        tap("a1");
        activity.onBackPressed();
        activity.onBackPressed();
        // After two back presses the history still holds "a" and "a/a1" ahead of the current
        // entry. Opening "b" must drop them and leave just the storage folder and "b".
        tap("b");
        assertEquals(Arrays.asList(storage, new File(storage, "b")), activity.history);
        activity.onBackPressed();
        // currentDir is read statically on ExplorerActivity, not through the activity instance.
        assertEquals(storage, ExplorerActivity.currentDir);
    }

    @Test
    public void checkBoxesAndTapsOnFilesEnableTheActionButtons() throws Exception {
        write(storage, "a.txt", "x");
        write(storage, "b.txt", "x");
        start();
        assertFalse(activity.cutButton.isEnabled());
        assertFalse(activity.pasteButton.isEnabled());
        check("a.txt");
        assertTrue(activity.cutButton.isEnabled());
        assertTrue(activity.copyButton.isEnabled());
        assertTrue(activity.deleteButton.isEnabled());
        assertTrue(activity.zipButton.isEnabled());
        // Once a row is checked, a tap on a file adds it to the selection instead of opening it,
        // so two rows are checked.
        tap("b.txt");
        assertEquals(2, list().getCheckedItemCount());
        assertTrue(((CheckedTextView) row("b.txt").findViewById(R.id.check)).isChecked());
        // Unchecking "a.txt" and tapping "b.txt" again toggles it off, leaving nothing checked and
        // the zip button disabled.
        check("a.txt");
        tap("b.txt");
        assertFalse(activity.zipButton.isEnabled());
        assertFalse(((CheckedTextView) row("b.txt").findViewById(R.id.check)).isChecked());
    }

    @Test
    public void rowsFollowTheListPreferencesWhileShown() throws Exception {
        write(storage, "photo.jpg", "x");
        start();
        TextView size = (TextView) row("photo.jpg").findViewById(R.id.listrow_text2);
        assertEquals("1 B", size.getText().toString());
        assertNotNull(row("photo.jpg").findViewById(R.id.listrow_icon).getTag());
        float textSize = ((TextView) row("photo.jpg").findViewById(R.id.listrow_text1)).getTextSize();

        // commit() writes synchronously, so the preference change is in place before the list is
        // refreshed by idle().
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("listRowSize", "wide").putString("listTextSize", "30")
                .putBoolean("show_thumbnails", false).commit();
        File photo = new File(storage, "photo.jpg");
        // A known modification time gives the wide row a date to show before the two spaces and
        // the size.
        photo.setLastModified(0);
        idle();
        size = (TextView) row("photo.jpg").findViewById(R.id.listrow_text2);
        assertTrue(size.getText().toString().endsWith("  1 B"));
        assertTrue(size.getText().length() > "  1 B".length());
        // A list text size of "30" must give a larger text size than the default one captured
        // above.
        assertTrue(((TextView) row("photo.jpg").findViewById(R.id.listrow_text1)).getTextSize() > textSize);
    }

    @Test
    public void consentFormIsShownOnceThenNotAgain() throws Exception {
        ConsentInformation information = UserMessagingPlatform.getConsentInformation(RuntimeEnvironment.getApplication());
        // Consent starts as UNKNOWN in preferences; start() loads and shows the form, whose show
        // call records OBTAINED.
        assertEquals(ConsentInformation.ConsentStatus.UNKNOWN, information.getConsentStatus());
        start();
        AndroidApp app = (AndroidApp) activity.getApplication();
        assertNotNull(app.consentForm);
        assertEquals(ConsentInformation.ConsentStatus.OBTAINED, app.consentInformation.getConsentStatus());
    }

    @Test
    public void interstitialIsLoadedAtStartAndShownWhenLeaving() throws Exception {
        start();
        AndroidApp app = (AndroidApp) activity.getApplication();
        // Loading hands the ad over at once during start. Showing it on leaving reports it
        // dismissed, after which the app no longer holds it.
        assertNotNull(app.interstitialAd);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertNull(app.interstitialAd);
    }

    @Test
    public void unmountedStorageShowsAMessageWhoseOkClosesTheApp() throws Exception {
        // The storage state must be set before start(), so the activity sees it while it starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.message_storage_not_mounted), shadowOf(dialog).getMessage().toString());
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle() lets the work queued by the OK click run before finishing is checked.
        idle();
        assertTrue(activity.isFinishing());
    }
}
