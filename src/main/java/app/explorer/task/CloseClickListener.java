/*
 * Dialog click listener for a close button that dismisses whichever dialog reports the click.
 */
package app.explorer.task;

import android.content.DialogInterface;

/**
 * Dismisses the dialog (close button).
 */
public final class CloseClickListener implements DialogInterface.OnClickListener {
    /**
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface,
     *      int)
     */
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // Uses the dialog passed in, so one instance can serve any dialog.
        dialog.dismiss();
    }
}
