/*
 * Unpacks one archive into a destination folder on a worker thread. The archive type is chosen
 * from the file name, and the matching Utils routine receives the activity's UI handler. Every
 * widget change is posted to that handler so it runs on the UI thread. A failure that is not a
 * cancellation leaves the dialog open with an error and an OK button. Success or cancellation
 * refreshes the listing and closes the dialog after 2000 ms.
 */
package app.explorer.task;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zennorel.explorer.ExplorerActivity;
import com.zennorel.explorer.standard.R;
import com.zennorel.utils.Utils;

import java.io.File;

// Decompresses an archive file
public final class DecompressTask implements Runnable {
  
  public final ExplorerActivity activity;
  public final File file;
  public final String path;
  public final ProgressBar progressBar;
  public final Dialog dialog;
  public final Button button;
  public final TextView messageView;
  
  public DecompressTask(
      ExplorerActivity activity, File file, String path, ProgressBar progressBar,
      Dialog dialog, Button button, TextView messageView) {
    this.activity =activity;
    this.file = file;
    this.path = path;
    this.progressBar = progressBar;
    this.dialog = dialog;
    this.button = button;
    this.messageView = messageView;
  }
  
  @Override public void run () {
    boolean success;
    String errMsg = null;
    try {
      // The extension match ignores case. "x.GZ" goes to gunzip and "x.rar" goes to unrar. Any
      // other name, including one without an extension, goes to unzip.
      if (file.getName().toLowerCase().endsWith(".gz")) {
        success = Utils.gunzipFile(file, path, activity.uiHandler);
      }
      else if (file.getName().toLowerCase().endsWith(".rar")) {
        success = Utils.unrarFile(file, path, activity.uiHandler);
      }
      else {
        success = Utils.unzipFile(file, path, activity.uiHandler);
      }
    }
    catch (Throwable e) {
      success = false;
      errMsg = e.getMessage();
    }
    // A failure after the user cancelled takes the else branch and is shown as aborted, not as an
    // error.
    if (success == false && !ExplorerActivity.cancelled) {
      final String error = errMsg;
      activity.uiHandler.post(new Runnable () {
        @Override public void run () {
          progressBar.setVisibility(View.GONE);
          dialog.findViewById(R.id.icon_error).setVisibility(View.VISIBLE);
          button.setEnabled(true);
          // The OK label makes the cancel click and key listeners dismiss the dialog instead of
          // setting the cancel flag.
          button.setText(R.string.button_ok);
            activity.progressFileName.setText(R.string.message_decompress_failed);
          messageView.setText(error);
        }
      });
    }
    else {
      activity.uiHandler.post(new Runnable () {
        @Override public void run () {
          activity.navigateTo(null, false);
          progressBar.setVisibility(View.GONE);
          dialog.findViewById(R.id.icon_done).setVisibility(View.VISIBLE);
          button.setVisibility(View.INVISIBLE);
          if (ExplorerActivity.cancelled) {
              activity.progressFileName.setText(R.string.message_decompress_aborted);
          } else {
              activity.progressFileName.setText(R.string.message_decompress_success);
          }
        }
      });
      activity.uiHandler.postDelayed(new Runnable () {
        @Override public void run () {
          dialog.dismiss();
        }
      }, 2000);
    }
    activity.uiHandler.post (new Runnable () {
      @Override public void run () {
        activity.updateButtons();
      }
    });
  }
}
