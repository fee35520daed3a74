package app.explorer.task;

import android.content.DialogInterface;

/**
 * Dismisses the dialog (OK button).
 */
public final class DismissClickListener implements DialogInterface.OnClickListener {
    /**
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface,
     *      int)
     */
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // The button index is ignored; any button wired here just closes the dialog.
        dialog.dismiss();
    }
}
