/*
 * Dismisses the dialog on a click only when the button is not shown, as after ZipProgressTask
 * hides it on success. While the button is shown, the click does nothing.
 */
package app.explorer.task;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;

public final class ZipDismissIfHiddenListener implements View.OnClickListener {
    public final Button button;
    public final Dialog dialog;

    public ZipDismissIfHiddenListener(Button button, Dialog dialog) {
        this.button = button;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        if (button.isShown()) {
            return;
        }
        dialog.dismiss();
    }
}
