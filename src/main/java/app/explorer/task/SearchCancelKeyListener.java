/*
 * Lets the back key stop a running search and later close its progress dialog. While the button is
 * shown with the cancel label, back retitles the dialog as stopped, disables the button and sets
 * ExplorerActivity.cancelled. In any other state back dismisses the dialog. Other keys are not
 * handled.
 */
package app.explorer.task;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.Button;

import com.zennorel.explorer.ExplorerActivity;
import com.zennorel.explorer.standard.R;

// Implement of DialogInterface.OnKeyListener for handling request to cancel a
// running search task
public final class SearchCancelKeyListener implements DialogInterface.OnKeyListener {
  
  public final ExplorerActivity activity;
  public final Button button;
  public final Dialog dialog;
  
  public SearchCancelKeyListener(
      ExplorerActivity activity, Button button, Dialog dialog) {
    this.activity = activity;
    this.button = button;
    this.dialog = dialog;
  }
    
    @Override public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
      if (keyCode == KeyEvent.KEYCODE_BACK) {
        if (button.isShown() &&
            button.getText().equals(activity.getString(R.string.button_cancel))) {
          this.dialog.setTitle(R.string.message_search_progress_title_stopped);
          button.setEnabled(false);
          ExplorerActivity.cancelled = true;
        }
        else {
          this.dialog.dismiss();
        }
        // Returning true consumes back, so the dialog's default back handling does not also run.
        return true;
      }
      else {
        return false;
      }
    }
}
