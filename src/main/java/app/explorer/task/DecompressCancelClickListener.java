/*
 * Serves the button of the decompression progress dialog. While it shows the cancel label, a click
 * asks the running task to stop through the shared ExplorerActivity.cancelled flag. After a failed
 * decompression the task relabels the button to OK, and a click then dismisses the dialog.
 */
package app.explorer.task;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;

import com.zennorel.explorer.ExplorerActivity;
import com.zennorel.explorer.standard.R;

// Implementation of OnClickListener for dismissing the progress dialog
// depending on its current state
public final class DecompressCancelClickListener implements View.OnClickListener {
  
  public final ExplorerActivity activity;
  public final Button button;
  public final Dialog dialog;
  
  public DecompressCancelClickListener(ExplorerActivity activity, Button button, Dialog dialog) {
    this.activity = activity;
    this.button = button;
    this.dialog = dialog;
  }

    @Override public void onClick (View v) {
      if (button.getText().equals(activity.getString(R.string.button_cancel))) {
        ExplorerActivity.cancelled = true;
        button.setEnabled(false);
      }
      else {
        dialog.dismiss();
      }
    }
}
