/*
 * Shared Robolectric fixture for the explorer tests: each test gets a fresh temporary folder
 * mounted as external storage, and start() launches whichever activity class the manifest's launch
 * intent names. The helpers act as a user would, through rows, check boxes, buttons, menus and
 * dialogs, and they idle the main looper after each step so that posted work runs. File jobs run
 * on worker threads that post back to the main looper, so waitFor polls a condition while idling
 * the looper, and progressResult and answerExists build on it. ExplorerActivity keeps static
 * state, which the before and after hooks reset.
 */
package com.zennorel.explorer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zennorel.explorer.standard.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the launcher activity of the manifest on a storage folder of the test's own. */
@RunWith(RobolectricTestRunner.class)
public abstract class ExplorerTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The temporary folder set as the external storage directory; it goes away with tmp after each
     * test.
     */
    protected File storage;
    protected ExplorerActivity activity;
    protected ActivityController<? extends ExplorerActivity> controller;

    @Before
    public void mountStorage() throws IOException {
        storage = tmp.newFolder("storage");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        // The static cancel flag would otherwise carry over from a test that stopped a job.
        ExplorerActivity.cancelled = false;
    }

    @After
    public void release() {
        // A worker left waiting for an answer would hold the next test.
        synchronized (ExplorerActivity.LOCK) {
            ExplorerActivity.LOCK.notifyAll();
        }
    }

    @SuppressWarnings("unchecked")
    protected ExplorerActivity start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent comes from the package manager, so the class under test follows the
        // manifest.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends ExplorerActivity> cls =
                (Class<? extends ExplorerActivity>) Class.forName(launch.getComponent().getClassName());
        // setup runs the activity through create, start, resume and visible; the idle that follows
        // lets the first listing posted to the main looper finish.
        controller = Robolectric.buildActivity(cls, launch).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, as the worker threads post to it. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // After twenty seconds of wall time the test fails instead of hanging.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            // The short sleep gives worker threads time to post before the next idle.
            Thread.sleep(5);
        }
    }

    protected static File write(File dir, String name, String text) throws IOException {
        File file = new File(dir, name);
        // Makes any missing parent folders, so nested names such as folder/inner.txt work.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    protected static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    protected ListView list() {
        return activity.getListView();
    }

    /** The names of the rows, in the order they are shown. */
    protected List<String> rowNames() {
        idle();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            // Each adapter item is a File, and only its name is kept.
            names.add(((File) list().getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /** The row view showing the named file; the list is scrolled to it first. */
    protected View row(String name) {
        int position = rowNames().indexOf(name);
        // Scrolls only when the row is off screen; an unknown name gives -1 and ends in the
        // AssertionError below.
        if (position < list().getFirstVisiblePosition() || position > list().getLastVisiblePosition()) {
            list().setSelection(position);
        }
        idle();
        for (int i = 0; i < list().getChildCount(); i++) {
            View child = list().getChildAt(i);
            // Matches the text of listrow_text1 among the child views that are actually laid out.
            if (name.equals(((TextView) child.findViewById(R.id.listrow_text1)).getText().toString())) {
                return child;
            }
        }
        throw new AssertionError("no row " + name);
    }

    protected void tap(String name) {
        View row = row(name);
        // The click goes through the list's item click path with the row's adapter position and id
        // 0.
        list().performItemClick(row, list().getPositionForView(row), 0);
        idle();
    }

    protected void check(String... names) {
        for (String name : names) {
            // Idling after each click lets the next row lookup see the updated list.
            row(name).findViewById(R.id.check).performClick();
            idle();
        }
    }

    protected void press(int buttonId) {
        activity.findViewById(buttonId).performClick();
        idle();
    }

    /** Types into the latest dialog's text field and presses its OK. */
    protected static void answer(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The latest progress dialog. */
    protected static Dialog progress() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Searches from the newest shown dialog to the oldest; a progress dialog is one holding
        // bar_progress, which sets it apart from question dialogs.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).findViewById(R.id.bar_progress) != null) {
                return dialogs.get(i);
            }
        }
        throw new AssertionError("no progress dialog");
    }

    /** The latest progress dialog's file name text once its task has ended. */
    protected static String progressResult() throws InterruptedException {
        // A task ends on either the done icon or the error icon; either way, text_filename then
        // holds the result message.
        waitFor(() -> progress().findViewById(R.id.icon_done).getVisibility() == View.VISIBLE
                || progress().findViewById(R.id.icon_error).getVisibility() == View.VISIBLE);
        return ((TextView) progress().findViewById(R.id.text_filename)).getText().toString();
    }

    /** Waits for the question "NAME exists" after the given dialog and picks the choice. */
    protected static AlertDialog answerExists(AlertDialog previous, int choice) throws InterruptedException {
        // Requires a dialog other than previous, so two answers in a row do not click the same
        // question; null accepts the first question.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != previous
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        // Gives the worker time to start waiting for the answer.
        Thread.sleep(50);
        // The choice is an item index, such as ClipboardTest's OVERWRITE 0 or SKIP_ALL 3.
        shadowOf(question).clickOnItem(choice);
        idle();
        return question;
    }

    protected static Button progressButton() {
        return (Button) progress().findViewById(R.id.button);
    }
}
