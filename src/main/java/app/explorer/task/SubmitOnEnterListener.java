package app.explorer.task;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * Editor action listener that clicks the dialog's positive button on the
 * search action.
 */
public final class SubmitOnEnterListener implements TextView.OnEditorActionListener {
    public final AlertDialog dialog;

    public SubmitOnEnterListener(final AlertDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * @see android.widget.TextView.OnEditorActionListener#onEditorAction(android.widget.TextView,
     *      int, android.view.KeyEvent)
     */
    @Override
    public final boolean onEditorAction(final TextView v, final int actionId, final KeyEvent keyEvent) {
        // Only the search action clicks the positive button. Returning false leaves every
        // action, that one included, to the default handling as well.
        if (actionId == EditorInfo.IME_ACTION_SEARCH)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return false;
    }
}
