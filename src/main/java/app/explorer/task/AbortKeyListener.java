/*
 * Makes the back key act in two stages on a progress dialog. While the button is shown with the
 * cancel label, back sets ExplorerActivity.cancelled and disables the button. Otherwise back
 * dismisses the dialog. Other keys are left to default handling.
 */
package app.explorer.task;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.Button;

import com.zennorel.explorer.ExplorerActivity;
import com.zennorel.explorer.standard.R;

// Implement of DialogInterface.OnKeyListener for handling request to cancel a
// running task
public final class AbortKeyListener implements DialogInterface.OnKeyListener {
  
  public final ExplorerActivity activity;
  public final Button button;
  public final Dialog dialog;
  
  public AbortKeyListener(ExplorerActivity activity, Button button, Dialog dialog) {
    this.activity = activity;
    this.button = button;
    this.dialog = dialog;
  }
    
    @Override public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
      if (keyCode == KeyEvent.KEYCODE_BACK) {
        if (button.isShown() &&
            button.getText().equals(activity.getString(R.string.button_cancel))) {
          ExplorerActivity.cancelled = true;
          button.setEnabled(false);
        }
        else {
          // The stored field is dismissed here, because the onKey parameter with the same name is
          // not used.
          this.dialog.dismiss();
        }
        // Returning true consumes the back key, so the dialog's own back handling does not also
        // run.
        return true;
      }
      else {
        return false;
      }
    }
}
