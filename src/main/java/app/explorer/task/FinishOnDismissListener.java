/*
 * Ends the hosting activity whenever the dialog it is attached to is dismissed, by any route.
 */
package app.explorer.task;

import android.content.DialogInterface;

import com.zennorel.explorer.ExplorerActivity;

/**
 * Dialog dismiss listener that finishes the activity.
 */
public final class FinishOnDismissListener implements DialogInterface.OnDismissListener {
    public final ExplorerActivity activity;

    public FinishOnDismissListener(final ExplorerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDismiss(final DialogInterface dialog) {
        // Closes the whole activity, not just the dialog that fired the event.
        activity.finish();
    }
}
