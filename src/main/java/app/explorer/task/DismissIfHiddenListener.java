package app.explorer.task;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;

// Implementation of OnClickListener for dismissing the progress dialog
// if the cancel button is not visible
public final class DismissIfHiddenListener implements View.OnClickListener {
  
  public final Button button;
  public final Dialog dialog;
  
  public DismissIfHiddenListener(Button button, Dialog dialog) {
    this.button = button;
    this.dialog = dialog;
  }
  
  /**
   * A tap closes the dialog only when the button is not shown. While the button is visible, the
   * dialog stays.
   */
  @Override public void onClick(View v) {
    if (!button.isShown()) {
      dialog.dismiss();
    }
  }
}
