/*
 * Runs a name search on a worker thread and shows the outcome in a progress dialog. The search
 * folder is walked through activity.fileBackend.listFilesFiltered, and the hits are sorted with
 * ExplorerActivity.fileComparator and stored in activity.searchResults. All widget changes are
 * then posted to the activity's UI handler, ending with navigation to the search results folder.
 * After success the dialog closes by itself; after an error it stays open with an OK button.
 */
package app.explorer.task;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zennorel.explorer.ExplorerActivity;
import com.zennorel.explorer.standard.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;

// Performs a search via the Android filesystem
public final class SearchTask implements Runnable {
  
  public final ExplorerActivity activity;
  public final FilenameFilter filter;
  public final ProgressBar progressBar;
  public final Button button;
  public final Dialog dialog;
  public final TextView messageView;
  
  public SearchTask(
      ExplorerActivity activity, NameContainsFilter filter,
      ProgressBar progressBar, Button button, Dialog dialog,
      TextView messageView) {
    this.activity = activity;
    this.filter = filter;
    this.progressBar = progressBar;
    this.button = button;
    this.dialog = dialog;
    this.messageView = messageView;
  }
  
  @Override public void run () {
    // Clearing first means a failed search leaves the list empty instead of showing older hits.
    activity.searchResults.clear();
    File searchDir = ExplorerActivity.currentDir;
    // A search started at searchResultsDir searches the previous history entry instead, so
    // historyIndex must be at least 1 here.
    if (searchDir.equals(ExplorerActivity.searchResultsDir))
      searchDir = activity.history.get(activity.historyIndex - 1);
    Throwable caught = null;
    try {
      ArrayList results = activity.fileBackend.listFilesFiltered(searchDir, filter);
      Collections.sort(results, ExplorerActivity.fileComparator);
      activity.searchResults = results;
    }
    catch (Throwable e) {
      caught = e;
    }
    final Throwable error = caught;
    activity.uiHandler.post(new Runnable () {
      @Override public void run () {
        progressBar.setVisibility(View.GONE);
        // An error keeps the button visible with an OK label, so the back-key listener dismisses
        // instead of cancelling. This dialog is not closed automatically.
        if (error != null) {
          button.setText(R.string.button_ok);
          dialog.findViewById(R.id.icon_error).setVisibility(View.VISIBLE);
          messageView.setText(error.getMessage());
        }
        else if (activity.searchResults.size() == 0) {
          button.setVisibility(View.INVISIBLE);
          messageView.setText(activity.getString(R.string.message_search_no_result_message));
          dialog.findViewById(R.id.icon_error).setVisibility(View.VISIBLE);
        }
        else {
          button.setVisibility(View.INVISIBLE);
          messageView.setText(activity.getString(R.string.message_search_result_message,
              String.valueOf(activity.searchResults.size())));
          dialog.findViewById(R.id.icon_done).setVisibility(View.VISIBLE);
        }
        // Runs in every outcome, including errors, so the results view opens with whatever
        // searchResults holds.
        activity.navigateTo (ExplorerActivity.searchResultsDir, false);
      }
    });
    if (error == null) {
      // With no hits the message stays up for 2000 ms instead of 1000 ms. The isShowing check
      // skips a dialog the user has already closed.
      long dismissDelay = 1000;
      if (activity.searchResults.size() == 0) {
        dismissDelay = 2000;
      }
      activity.uiHandler.postDelayed(new Runnable () {
        @Override public void run () {
          if (dialog.isShowing())
            dialog.dismiss();
        }
      }, dismissDelay);
    }
  }
}
