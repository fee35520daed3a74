/*
 * Handles a press of a progress dialog's button according to its current label. While the label
 * equals the cancel string, it sets the static ExplorerActivity.cancelled flag that running tasks
 * read, and disables the button so the cancel fires once. With any other label it dismisses the
 * dialog.
 */
package app.explorer.task;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;

import com.zennorel.explorer.ExplorerActivity;
import com.zennorel.explorer.standard.R;

public final class AbortOrDismissClickListener implements View.OnClickListener {
    public final ExplorerActivity activity;
    public final Button button;
    public final Dialog dialog;

    public AbortOrDismissClickListener(ExplorerActivity explorerActivity, Button button, Dialog dialog) {
        activity = explorerActivity;
        this.button = button;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        if (button.getText().equals(activity.getString(R.string.button_cancel))) {
            ExplorerActivity.cancelled = true;
            button.setEnabled(false);
        } else {
            dialog.dismiss();
        }
    }
}
