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

import java.io.File;

// Implementation of DialogInterface.OnClickListener that shows a progress
// dialog and decompresses the archive into the entered folder
public final class DecompressDialogListener implements DialogInterface.OnClickListener {
    
    public final ExplorerActivity activity;
    public final File target;
    public final EditText nameInput;
    
    public DecompressDialogListener(
            ExplorerActivity activity, File target, EditText nameInput) {
        this.activity = activity;
        this.target = target;
        this.nameInput = nameInput;
    }
    
    /**
     * Resets the shared cancelled flag and FILE_EXIST_ACTION before the new task reads them. Then it
     * shows a non-cancelable progress dialog and decompresses on a new thread.
     */
    @Override public void onClick (DialogInterface dialog, int which) {
        String path = nameInput.getText().toString();
        ExplorerActivity.cancelled = false;
        ExplorerActivity.FILE_EXIST_ACTION = null;
        Dialog progressDialog = new Dialog(activity);
        View view = activity.getLayoutInflater().inflate(R.layout.progress, null);
        progressDialog.setContentView(view);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x66000000));
        progressDialog.setCancelable(false);
        progressDialog.setTitle(R.string.message_decompress_progress_title);
        activity.progressFileName = (TextView) progressDialog.findViewById(R.id.text_filename);
        TextView statusView = (TextView) progressDialog.findViewById(R.id.text_status);
        ProgressBar progressBar = (ProgressBar) progressDialog.findViewById(R.id.bar_progress);
        Button button = (Button) progressDialog.findViewById(R.id.button);
        button.setText(R.string.button_cancel);
        // The button and Back go through the cancel listeners. A tap on the content closes the
        // dialog only once the button is hidden.
        button.setOnClickListener(new DecompressCancelClickListener(activity, button, progressDialog));
        progressDialog.setOnKeyListener(new CancelKeyListener(activity, button, progressDialog));
        view.setOnClickListener(new ProgressDismissListener(button, progressDialog));
        progressDialog.show();
        // The destination folder is passed exactly as entered.
        new Thread(new DecompressTask(activity, target, path, progressBar, progressDialog, button,
                statusView)).start();
    }
}
