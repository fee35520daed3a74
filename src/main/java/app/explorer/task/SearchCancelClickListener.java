/*
 * Handles the search dialog's button. While it reads as cancel, a press shows the stopped title,
 * disables the button and sets the shared cancelled flag that the copy and listing loops check.
 * Any other label dismisses the dialog.
 */
package app.explorer.task;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;

import com.zennorel.explorer.ExplorerActivity;
import com.zennorel.explorer.standard.R;

public final class SearchCancelClickListener implements View.OnClickListener {
  public final ExplorerActivity activity;
  public final Button button;
  public final Dialog dialog;

  public SearchCancelClickListener(ExplorerActivity activity, Button cancelButton, Dialog dialog) {
    this.activity = activity;
    this.button = cancelButton;
    this.dialog = dialog;
  }

  @Override
  public void onClick(View view) {
    // The button's label decides its role, so the same listener serves both cancel and close.
    if (button.getText().equals(activity.getString(R.string.button_cancel))) {
      dialog.setTitle(R.string.message_search_progress_title_stopped);
      button.setEnabled(false);
      ExplorerActivity.cancelled = true;
    } else {
      dialog.dismiss();
    }
  }
}
