/*
 * Handles keys on the zip progress dialog. Back cancels the task while the cancel button is
 * visible and labelled cancel; otherwise Back dismisses the dialog. Back is consumed either way,
 * so the dialog's default handling never also runs.
 */
package app.explorer.task;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.Button;

import com.zennorel.explorer.ExplorerActivity;
import com.zennorel.explorer.standard.R;

public final class ZipBackKeyListener implements DialogInterface.OnKeyListener {
    public final ExplorerActivity activity;
    public final Button button;
    public final Dialog dialog;

    public ZipBackKeyListener(ExplorerActivity explorerActivity, Button button, Dialog dialog) {
        activity = explorerActivity;
        this.button = button;
        this.dialog = dialog;
    }

    @Override
    public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        // Any key but Back is left to the dialog's own handling.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        // isShown fails once ZipProgressTask hides the button on success, and the label check
        // fails after a failure relabels it OK. In both cases Back closes the dialog.
        if (button.isShown() && button.getText().equals(activity.getString(R.string.button_cancel))) {
            ExplorerActivity.cancelled = true;
            button.setEnabled(false);
        } else {
            dialog.dismiss();
        }
        return true;
    }
}
