/*
 * Runs Zipper.zipFolder for the given files and target path, then posts the outcome through the
 * activity's uiHandler. Success or a cancel shows the done state, followed by a dismiss two
 * seconds later. Otherwise the dialog shows the error state with an OK button and the exception's
 * message. A refresh of the activity's buttons is posted last in every case.
 */
package app.explorer.task;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zennorel.explorer.ExplorerActivity;
import com.zennorel.explorer.standard.R;
import com.zennorel.utils.Zipper;

import java.util.List;

public final class ZipProgressTask implements Runnable {
    public final ExplorerActivity activity;
    public final ProgressBar progressBar;
    public final Dialog dialog;
    public final Button button;
    public final TextView messageView;
    public final List files;
    public final String zipPath;

    public ZipProgressTask(ExplorerActivity activity, List files, String zipPath, ProgressBar progressBar, Dialog dialog, Button button, TextView messageView) {
        this.activity = activity;
        this.files = files;
        this.zipPath = zipPath;
        this.progressBar = progressBar;
        this.dialog = dialog;
        this.button = button;
        this.messageView = messageView;
    }

    @Override
    public final void run() {
        String message = null;
        // Stays false when zipFolder throws, so a throw leads to the error state unless the
        // cancelled flag is set.
        boolean zipped = false;
        try {
            // Any throwable from zipFolder lands in the failure branch, and its message, possibly
            // null, is shown in messageView.
            zipped = Zipper.zipFolder(files, zipPath);
        } catch (Throwable t) {
            // The message may be null, which leaves messageView blank.
            message = t.getMessage();
        }
        // A cancel counts as finished, so the done icon appears even when zipFolder returned false.
        if (zipped || ExplorerActivity.cancelled) {
            activity.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    activity.navigateTo(null, false);
                    progressBar.setVisibility(View.GONE);
                    dialog.findViewById(R.id.icon_done).setVisibility(View.VISIBLE);
                    // Hidden rather than relabelled, which makes ZipBackKeyListener and
                    // ZipDismissIfHiddenListener treat the dialog as ready to close.
                    button.setVisibility(View.INVISIBLE);
                    if (ExplorerActivity.cancelled) {
                        activity.progressFileName.setText(R.string.message_zipping_progress_aborted);
                    } else {
                        activity.progressFileName.setText(R.string.message_zipping_progress_success);
                    }
                }
            });
            // Queued apart from the state update, so the dialog closes two seconds after the done
            // state appears.
            activity.uiHandler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    dialog.dismiss();
                }
            }, 2000L);
        } else {
            // Copied to a final local so the posted Runnable can capture it.
            final String msg = message;
            activity.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    progressBar.setVisibility(View.GONE);
                    dialog.findViewById(R.id.icon_error).setVisibility(View.VISIBLE);
                    // Re-enabled with the OK label, so the cancel-label checks in the dialog's
                    // listeners fail and the next press dismisses the dialog.
                    button.setEnabled(true);
                    button.setText(R.string.button_ok);
                    activity.progressFileName.setText(R.string.message_zipping_progress_failed);
                    messageView.setText(msg);
                }
            });
        }
        // Posted after the result runnable on the same handler, so the buttons refresh after the
        // dialog state is set.
        activity.uiHandler.post(new Runnable() {
            @Override
            public final void run() {
                activity.updateButtons();
            }
        });
    }
}
