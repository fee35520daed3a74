/*
 * Starts a file name search when the search dialog's OK button is pressed. The typed text is
 * lowercased and wrapped in a NameContainsFilter. A non-cancelable progress dialog is built with
 * cancel handling for its button, the Back key and taps. A SearchTask on a new thread then
 * receives the filter and the progress views.
 */
package app.explorer.task;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zennorel.explorer.ExplorerActivity;
import com.zennorel.explorer.standard.R;

/**
 * OK-button listener of the file search dialog. Builds a
 * {@code NameContainsFilter} from the typed query, shows a progress dialog
 * and starts the search on a background thread.
 */
public final class SearchClickListener implements DialogInterface.OnClickListener {
    public final ExplorerActivity activity;
    public final EditText input;

    public SearchClickListener(final ExplorerActivity activity, final EditText input) {
        this.activity = activity;
        this.input = input;
    }

    /**
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface,
     *      int)
     */
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // NameContainsFilter lowercases each name but not the query, so lowercasing here makes the
        // match case-insensitive. An empty query matches nothing.
        final String query = input.getText().toString().toLowerCase();
        final NameContainsFilter filter = new NameContainsFilter(query);
        // Clears any selection left over from before the search.
        activity.getListView().clearChoices();
        // Resets the shared static flag so an earlier cancellation does not affect this search.
        ExplorerActivity.cancelled = false;
        final Dialog progressDialog = new Dialog(activity);
        final View progressView = activity.getLayoutInflater().inflate(R.layout.progress, null);
        progressDialog.setContentView( progressView);
        // Semi-transparent black: alpha 0x66 out of 0xFF over a black color.
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x66000000));
        // Back and outside touches cannot close the dialog directly; Back goes to the key listener
        // set below.
        progressDialog.setCancelable(false);
        final TextView progressFileName = (TextView) progressDialog.findViewById(R.id.text_filename);
        final ProgressBar progressBar = (ProgressBar) progressDialog.findViewById(R.id.bar_progress);
        final Button cancelButton = (Button) progressDialog.findViewById(R.id.button);
        // The status line is not used during a search, so it is hidden.
        progressDialog.findViewById(R.id.text_status).setVisibility(View.GONE);
        progressDialog.setTitle(activity.getString(R.string.message_search_progress));
        progressFileName.setText("...");
        cancelButton.setOnClickListener(new SearchCancelClickListener(activity, cancelButton,progressDialog));
        progressDialog.setOnKeyListener(new SearchCancelKeyListener(activity, cancelButton, progressDialog));
        progressView.setOnClickListener(new DismissIfHiddenListener(cancelButton, progressDialog));
        progressDialog.show();
        // Runs off the UI thread; the progress widgets are passed to SearchTask to update.
        new Thread(new SearchTask(activity, filter, progressBar, cancelButton, progressDialog, progressFileName)).start();
    }
}
