package app.explorer.task;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;

/**
 * Dismisses the dialog on click once the button is no longer shown.
 */
public final class HiddenButtonClickListener implements View.OnClickListener {
    public final Button button;
    public final Dialog dialog;

    public HiddenButtonClickListener(final Button button, final Dialog dialog) {
        this.button = button;
        this.dialog = dialog;
    }

    /**
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public final void onClick(final View v) {
        // Taps are ignored while the button is shown, so the dialog closes this way only after its
        // button has been hidden.
        if (!button.isShown()) {
            dialog.dismiss();
        }
    }
}
