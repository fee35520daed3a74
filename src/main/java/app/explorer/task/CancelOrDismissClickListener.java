/*
 * Gives a dialog button two roles based on its text. Showing the cancel string, it raises
 * ExplorerActivity.cancelled and disables itself. Once a task relabels it, for example to OK after
 * a failure, the same click closes the dialog instead.
 */
package app.explorer.task;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;

import com.zennorel.explorer.ExplorerActivity;
import com.zennorel.explorer.standard.R;

public final class CancelOrDismissClickListener implements View.OnClickListener {
    public final ExplorerActivity activity;
    public final Button button;
    public final Dialog dialog;

    public CancelOrDismissClickListener(ExplorerActivity explorerActivity, Button button, Dialog dialog) {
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
