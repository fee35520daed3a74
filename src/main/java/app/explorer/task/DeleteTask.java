/*
 * Deletes a list of files one at a time through the activity's fileBackend on the calling thread
 * and stops at the first failure. It then removes the collected media files from the MediaStore.
 * All UI changes are posted to the activity's uiHandler. On an uncancelled failure the progress
 * dialog switches to an error state with an OK button. Otherwise the activity calls
 * navigateTo(null, false), restores the saved scroll position, shows a done icon and dismisses the
 * dialog two seconds later.
 */
package app.explorer.task;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zennorel.explorer.ExplorerActivity;
import com.zennorel.explorer.standard.R;
import com.zennorel.utils.Utils;

import app.explorer.model.ScrollPosition;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Background worker that deletes a list of files via the active
 * {@link app.explorer.task.FileOperations} backend, collects their media files
 * for MediaStore removal and updates the progress UI.
 */
public final class DeleteTask implements Runnable {
    public final ExplorerActivity activity;
    /**
     * Raw list; run() casts every element to File.
     */
    public final List files;
    public final ProgressBar progressBar;
    public final Dialog dialog;
    public final Button button;
    public final TextView statusText;

    public DeleteTask(final ExplorerActivity activity, final List files, final ProgressBar progressBar,
            final Dialog dialog, final Button button, final TextView statusText) {
        this.activity = activity;
        this.files = files;
        this.progressBar = progressBar;
        this.dialog = dialog;
        this.button = button;
        this.statusText = statusText;
    }

    /**
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        String errorMessage = null;
        boolean success = false;
        try {
            final HashSet mediaFiles = new HashSet();
            // Stays true for an empty list, so deleting nothing counts as success.
            boolean deleted = true;
            for (final Iterator iterator = files.iterator(); iterator.hasNext();) {
                final File file = (File) iterator.next();
                // Media files are collected before the delete, while the file still exists; a file
                // whose delete fails adds none to the set.
                final HashSet set = Utils.collectMediaFiles(file);
                deleted = activity.fileBackend.deleteFile(file, activity.uiHandler);
                if (!deleted) {
                    // Stops at the first failed delete; later files are left alone and success
                    // ends up false.
                    break;
                }
                if (!set.isEmpty()) {
                    mediaFiles.addAll(set);
                }
            }
            // Runs even after a failed delete, so it covers the files deleted up to that point.
            Utils.removeFromMediaStore(activity.getApplicationContext(), mediaFiles);
            success = deleted;
        } catch (final Throwable e) {
            // A throw anywhere above leaves success false. The message can be null, and it is also
            // null when deleteFile only returns false.
            errorMessage = e.getMessage();
        }

        // Cases: a success goes to the done branch. A failure while cancelled also goes there and
        // shows the abort text. Only an uncancelled failure shows the error state.
        if (!success && !ExplorerActivity.cancelled) {
            // Copied into a final local because the anonymous Runnable can capture only final
            // variables.
            final String msg = errorMessage;
            activity.uiHandler.post(new Runnable() {

                @Override
                public final void run() {
                    progressBar.setVisibility(View.GONE);
                    dialog.findViewById(R.id.icon_error).setVisibility(View.VISIBLE);
                    button.setEnabled(true);
                    // Relabelling the button from cancel to OK makes BackKeyListener dismiss on
                    // Back instead of cancelling.
                    button.setText(R.string.button_ok);
                    activity.progressFileName.setText(R.string.message_deleting_file_failed);
                    statusText.setText( msg );
                }
            });
        } else {
            activity.uiHandler.post(new Runnable() {

                @Override
                public final void run() {
                    activity.navigateTo(null, false);
                    // After navigateTo, reapplies the offset saved for the current folder, if one
                    // was stored.
                    final ScrollPosition scrollPosition = activity.scrollPositions.get(ExplorerActivity.currentDir);
                    if (scrollPosition != null) {
                        activity.getListView().setSelectionFromTop(scrollPosition.position, scrollPosition.top);
                    }
                    progressBar.setVisibility(View.GONE);
                    dialog.findViewById(R.id.icon_done).setVisibility(View.VISIBLE);
                    // Hidden rather than gone, so the dialog layout keeps its space.
                    button.setVisibility(View.INVISIBLE);
                    if (ExplorerActivity.cancelled) {
                        activity.progressFileName.setText(R.string.message_deleting_abort_success);
                    } else {
                        activity.progressFileName.setText(R.string.message_deleting_file_success);
                    }
                }
            });
            // Posted separately with a 2000 ms delay so the done state stays visible before the
            // dialog closes.
            activity.uiHandler.postDelayed(new Runnable() {

                @Override
                public final void run() {
                    dialog.dismiss();
                }
            }, 2000L);
        }
        // Posted in every path, after the state updates above; the delayed dismiss still runs
        // later.
        activity.uiHandler.post(new Runnable() {

            @Override
            public final void run() {
                activity.updateButtons();
            }
        });
    }
}
