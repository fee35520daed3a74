/*
 * Handles the Back key on a progress dialog. While its button is shown with the cancel label, Back
 * requests cancellation; otherwise Back dismisses the dialog.
 */
package app.explorer.task;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.Button;

import com.zennorel.explorer.ExplorerActivity;
import com.zennorel.explorer.standard.R;

/**
 * Back key shim that cancels a long-running operation's progress dialog.
 */
public final class BackKeyListener implements DialogInterface.OnKeyListener {
    public final ExplorerActivity activity;
    public final Button button;
    public final Dialog dialog;

    public BackKeyListener(final ExplorerActivity activity, final Button button, final Dialog dialog) {
        this.activity = activity;
        this.button = button;
        this.dialog = dialog;
    }

    /**
     * @see android.content.DialogInterface.OnKeyListener#onKey(android.content.DialogInterface,
     *      int, android.view.KeyEvent)
     */
    @Override
    public final boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // DeleteTask later sets this button to OK or hides it, so this branch applies only
            // while the cancel label is visible.
            if (button.isShown() && button.getText().equals(activity.getString(R.string.button_cancel))) {
                // Sets the shared static flag that DeleteTask reads when it finishes; disabling
                // the button blocks a repeated click.
                ExplorerActivity.cancelled = true;
                button.setEnabled( false );
            } else
                this.dialog.dismiss();
            // Back is consumed in both branches; any other key returns false and gets the default
            // handling.
            return true;
        }
        return false;
    }
}
