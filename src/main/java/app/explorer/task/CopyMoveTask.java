/*
 * Pastes the clipboard's files into ExplorerActivity.currentDir and posts every UI change through
 * the activity's uiHandler. In cut mode each file goes through fileBackend.moveFile; a file
 * reported as not moved is copied instead, and its source is deleted at the end. Outside cut mode
 * each file is copied. Media paths of sources and destinations are gathered so the media store can
 * be rescanned and cleaned. The progress dialog then shows a done or error state, and the
 * clipboard is cleared. The static FILE_EXIST_ACTION is changed during the loop and restored
 * afterwards.
 */
package app.explorer.task;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zennorel.explorer.ExplorerActivity;
import com.zennorel.explorer.standard.R;
import com.zennorel.explorer.ExplorerActivity.FileExist;
import com.zennorel.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

public final class CopyMoveTask implements Runnable {
    public final ExplorerActivity activity;
    public final ProgressBar progressBar;
    public final Dialog dialog;
    public final Button button;
    public final TextView messageView;

    public CopyMoveTask(ExplorerActivity explorerActivity, ProgressBar progressBar, Dialog dialog, Button button, TextView messageView) {
        activity = explorerActivity;
        this.progressBar = progressBar;
        this.dialog = dialog;
        this.button = button;
        this.messageView = messageView;
    }

    @Override
    public final void run() {
        // Stays false outside cut mode, so every file is copied; a null from moveFile skips both
        // the copy and the later delete.
        Boolean moved = false;
        String message = null;
        // Saved so it can be restored after the loop even when it throws; a failed move sets it to
        // OVERWRITE_ALL before the copy fallback, and back to moveAnswer after it.
        FileExist oldFileExistAction = ExplorerActivity.FILE_EXIST_ACTION;
        FileExist moveAnswer = null;
        // Null means nothing has been pasted yet. The first successful move or copy sets it to
        // true, and this method never sets it back to false.
        activity.pastedAny = null;
        // Decides which final dialog state is posted. It becomes true only after the loop, and,
        // where needed, the deletes, have run without failure.
        boolean completed = false;
        boolean success = true;
        HashSet addedMedia = new HashSet();
        HashSet removedMedia = new HashSet();
        // The sources that were copied because their move failed; only these are deleted afterwards.
        ArrayList<File> copiedSources = new ArrayList<File>();
        try {
            // An empty clipboard skips the loop, so completed becomes true. In cut mode pastedAny
            // then stays null and the empty-move message is shown.
            for (File file : activity.clipboard) {
                if (activity.cutMode) {
                    // Source media are gathered before the move, while the source paths still
                    // exist. They are removed from the media store at the end whatever the move
                    // returns.
                    HashSet srcMedia = Utils.collectMediaFiles(file);
                    if (!srcMedia.isEmpty()) {
                        removedMedia.addAll(srcMedia);
                    }
                    moved = activity.fileBackend.moveFile(file, ExplorerActivity.currentDir, activity.uiHandler);
                    // For example, the first file whose moveFile returns true sets pastedAny. A
                    // null return leaves it unset.
                    if (activity.pastedAny == null && moved != null && moved) {
                        activity.pastedAny = true;
                    }
                    if (moved != null && !moved) {
                        // The answer given for this file holds again for the files after it.
                        moveAnswer = ExplorerActivity.FILE_EXIST_ACTION;
                        ExplorerActivity.FILE_EXIST_ACTION = FileExist.OVERWRITE_ALL;
                    }
                    if (moved != null && moved) {
                        // A moved file is assumed to keep its name under currentDir, so its new
                        // media paths are collected from there.
                        File dest = new File(ExplorerActivity.currentDir, file.getName());
                        HashSet destMedia = Utils.collectMediaFiles(dest);
                        if (!destMedia.isEmpty()) {
                            addedMedia.addAll(destMedia);
                        }
                    }
                }
                // Falls back to copying when nothing could be moved directly
                if (moved != null && !moved) {
                    // The copy's result replaces success, so one failed copy ends the loop at the
                    // break below.
                    success = activity.fileBackend.copyFile(file, ExplorerActivity.currentDir, activity.uiHandler);
                    // Added even when the copy failed; success is then false, so the delete pass
                    // below never runs.
                    copiedSources.add(file);
                    if (activity.cutMode) {
                        ExplorerActivity.FILE_EXIST_ACTION = moveAnswer;
                    }
                    if (activity.pastedAny == null && success) {
                        activity.pastedAny = true;
                    }
                }
                // Files pasted before the failure stay where they are; the remaining files are not
                // touched.
                if (!success) {
                    break;
                }
                // Every path fileBackend.getFileList() lists is collected after each file; the
                // HashSet drops the repeats.
                HashSet newMedia = Utils.collectMediaFiles((File[]) activity.fileBackend.getFileList().toArray(new File[0]));
                if (!newMedia.isEmpty()) {
                    addedMedia.addAll(newMedia);
                }
            }
            // Sits inside the try, so a throw from any file skips the whole rescan.
            Utils.scanMediaFiles(activity.getApplicationContext(), addedMedia);
        } catch (Throwable t) {
            // Any throwable from the backend or the media helpers marks the paste failed and keeps
            // its message for the error view.
            success = false;
            message = t.getMessage();
        }
        // Restored before the deletes, so the overwrite choice in force before the paste applies
        // again even after a fallback copy changed it.
        ExplorerActivity.FILE_EXIST_ACTION = oldFileExistAction;
        // Sources are deleted only when some move fell back to a copy and every copy succeeded.
        if (activity.cutMode && !copiedSources.isEmpty() && success) {
            // Copied sources of a move are deleted afterwards
            try {
                for (File file : copiedSources) {
                    // completed is false when any of these deletes failed.
                    boolean deleted = activity.fileBackend.deleteFile(file, null);
                    if (deleted) {
                        HashSet medias = Utils.collectMediaFiles(file);
                        if (!medias.isEmpty()) {
                            removedMedia.addAll(medias);
                        }
                    }
                    // The &= lets the loop try every source even after one delete fails, while
                    // still leaving success false.
                    success &= deleted;
                }
                completed = success;
            } catch (Throwable th) {
                // A throw here leaves completed false, so the error state shows this message.
                message = th.getMessage();
            }
        } else {
            // Here the loop's outcome decides alone. For example, a copy-mode paste in which every
            // copyFile returned true completes.
            completed = success;
        }
        try {
            // Media-store failures are swallowed so they cannot stop the clipboard clear and the
            // dialog updates below.
            Utils.removeFromMediaStore(activity.getApplicationContext(), removedMedia);
        } catch (Throwable th) {
            // ignored
        }
        // Cleared on success and failure alike, so a failed paste is not retried from the same
        // clipboard.
        activity.clipboard.clear();
        // A cancel takes the done branch with an abort message, even though the paste did not
        // complete.
        if (!completed && !ExplorerActivity.cancelled) {
            // Copied to a final local so the posted Runnable can capture it.
            final String msg = message;
            activity.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    activity.navigateTo(null, false);
                    progressBar.setVisibility(View.GONE);
                    dialog.findViewById(R.id.icon_error).setVisibility(View.VISIBLE);
                    button.setEnabled(true);
                    // Re-enabled with the OK label, which fails the cancel-label check in the
                    // dialog's listeners, so the next press dismisses the dialog.
                    button.setText(R.string.button_ok);
                    activity.progressFileName.setText(activity.cutMode ? R.string.message_moving_failed : R.string.message_copying_failed);
                    messageView.setText(msg);
                }
            });
        } else {
            activity.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    activity.navigateTo(null, false);
                    progressBar.setVisibility(View.GONE);
                    dialog.findViewById(R.id.icon_done).setVisibility(View.VISIBLE);
                    button.setVisibility(View.INVISIBLE);
                    // Without a cancel, copy mode shows the complete message only when
                    // fileBackend.getCount() is non-zero, and the empty message otherwise. In cut
                    // mode pastedAny decides instead.
                    if (ExplorerActivity.cancelled) {
                        activity.progressFileName.setText(activity.cutMode ? R.string.message_moving_abort_success : R.string.message_copying_abort_success);
                    } else if (activity.cutMode || activity.fileBackend.getCount() != 0) {
                        if (activity.cutMode) {
                            Boolean pastedAny = activity.pastedAny;
                            // Null or false means no move or copy succeeded, for example when
                            // every moveFile returned null, so the empty message wins over
                            // complete.
                            if (pastedAny == null || !pastedAny) {
                                activity.progressFileName.setText(R.string.message_moving_empty);
                                return;
                            }
                        }
                        activity.progressFileName.setText(activity.cutMode ? R.string.message_moving_complete : R.string.message_copying_complete);
                    } else {
                        activity.progressFileName.setText(R.string.message_copying_empty);
                    }
                }
            });
            activity.uiHandler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    // Checked because the user may already have closed the dialog within the two
                    // seconds.
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            }, 2000L);
        }
        // Posted on both outcomes, after the result runnable on the same handler, so the cut and
        // copy buttons get their inactive tint after the dialog state is set.
        activity.uiHandler.post(new Runnable() {
            @Override
            public final void run() {
                activity.updateButtons();
                activity.cutButton.setColorFilter(activity.inactiveFilter);
                activity.copyButton.setColorFilter(activity.inactiveFilter);
            }
        });
    }
}
