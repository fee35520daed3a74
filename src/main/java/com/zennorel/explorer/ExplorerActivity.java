/*
 * Browses a folder tree in a checkable list, keeps a back history with a saved scroll offset for
 * each folder left, and runs paste, delete and zip as background threads behind progress dialogs.
 * navigateTo is the one path that refills items, clears the checks and refreshes the adapter and
 * toolbar; onBackPressed moves historyIndex and then restores the offset kept in scrollPositions.
 * Each task gets a fresh dialog from showProgress, which first resets the static cancelled and
 * FILE_EXIST_ACTION fields; the dialog's listeners then set cancelled while the thread runs. A
 * worker that meets an existing target waits on LOCK until ProgressHandler's choice dialog writes
 * FILE_EXIST_ACTION and calls notifyAll.
 */
package com.zennorel.explorer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.ump.UserMessagingPlatform;
import com.zennorel.explorer.standard.R;
import com.zennorel.utils.DirInfo;
import com.zennorel.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import app.explorer.model.ScrollPosition;
import app.explorer.task.AbortClickListener;
import app.explorer.task.AbortKeyListener;
import app.explorer.task.AbortOrDismissClickListener;
import app.explorer.task.BackKeyListener;
import app.explorer.task.CancelOrDismissClickListener;
import app.explorer.task.CloseClickListener;
import app.explorer.task.ConsentFailureListener;
import app.explorer.task.ConsentLoadListener;
import app.explorer.task.CopyMoveTask;
import app.explorer.task.DecompressDialogListener;
import app.explorer.task.DeleteTask;
import app.explorer.task.DismissClickListener;
import app.explorer.task.DismissIfHiddenClickListener;
import app.explorer.task.FileOperations;
import app.explorer.task.FileOperator;
import app.explorer.task.FinishOnDismissListener;
import app.explorer.task.HiddenButtonClickListener;
import app.explorer.task.InterstitialLoadCallback;
import app.explorer.task.SearchClickListener;
import app.explorer.task.SubmitOnEnterListener;
import app.explorer.task.ZipBackKeyListener;
import app.explorer.task.ZipDismissIfHiddenListener;
import app.explorer.task.ZipProgressTask;
import storage.saf.SafDocumentHelper;

/**
 * The explorer screen: lists a folder, keeps the browsing history and starts the file tasks, which
 * run on their own threads and report back through uiHandler.
 */
public class ExplorerActivity extends ListActivity {

    /** The user's answer when a target exists; OVERWRITE and SKIP are asked again per file. */
    public enum FileExist {
        /**
         * The order of these constants must match the rows of file_exist_choices, because
         * ProgressHandler turns the tapped row index straight into values()[which]; for example,
         * row 2 gives SKIP.
         */
        OVERWRITE, OVERWRITE_ALL, SKIP, SKIP_ALL
    }

    /**
     * Set by the dialogs' listeners on the main thread; volatile makes that write visible to the
     * task threads without taking a lock.
     */
    public static volatile boolean cancelled;
    /**
     * Holds the answer from the file-exists dialog. It is null from showProgress until the user
     * picks a row.
     */
    public static volatile FileExist FILE_EXIST_ACTION;
    /**
     * The monitor that a worker waits on for a file-exists answer, and that the dialog's click
     * handler notifies.
     */
    public static final Object LOCK = new Object();
    public static boolean SHOW_HIDDEN;
    /**
     * Static, so it outlives an activity instance; onCreate sets it to null before the first
     * navigateTo.
     */
    public static File currentDir;
    /** Pseudo-folder standing for the search results. */
    public static final File searchResultsDir = new File("Search results");

    /** Folders first, then names without case. */
    public static final Comparator<File> fileComparator = new Comparator<File>() {
        @Override
        public int compare(File f1, File f2) {
            // Any folder sorts before any file, whatever the names; for example, folder "Zeta"
            // comes before file "alpha.txt".
            if (f1.isDirectory() != f2.isDirectory()) {
                return f1.isDirectory() ? -1 : 1;
            }
            // Within the same kind, case is ignored, so "apple" sorts before "Banana".
            return f1.getName().compareToIgnoreCase(f2.getName());
        }
    };

    /**
     * Each id is distinct across the options menu and the context menu, so the handlers can test
     * item ids alone.
     */
    private static final int MENU_SEARCH = 1, MENU_NEW_FOLDER = 2, MENU_RENAME = 3, MENU_DETAILS = 4;

    public ProgressHandler uiHandler;
    public TextView progressFileName;
    public FileOperations fileBackend;
    public List<File> clipboard = new ArrayList<File>();
    public boolean cutMode;
    public Boolean pastedAny;
    public ArrayList<File> searchResults = new ArrayList<File>();
    public ArrayList<File> history = new ArrayList<File>();
    /**
     * -1 means the history is empty. The first navigateTo adds its folder and sets this to 0, and
     * onBackPressed only steps back while it is above 0.
     */
    public int historyIndex = -1;
    /**
     * Keyed by folder. An entry is written whenever a forward navigation or a reload leaves or
     * refreshes that folder, and it is read when Back returns to the folder.
     */
    public HashMap<File, ScrollPosition> scrollPositions = new HashMap<File, ScrollPosition>();
    public ImageButton cutButton, copyButton, pasteButton, deleteButton, zipButton;
    /**
     * Dims whichever of cut or copy is not the active clipboard mode; setClipboard moves it from
     * one button to the other.
     */
    public ColorFilter inactiveFilter = new PorterDuffColorFilter(0x80C0C0C0, PorterDuff.Mode.SRC_ATOP);

    private AndroidApp app;
    private final ArrayList<File> items = new ArrayList<File>();
    private MyArrayAdapter adapter;

    /**
     * Runs on the main thread. What 1 names the file being worked on; what 2 asks what to do with
     * an existing target and wakes the waiting worker with the answer in FILE_EXIST_ACTION.
     */
    public final class ProgressHandler extends Handler {
        public ProgressHandler() {
            // Bound to the main looper, so messages sent from worker threads are handled on the UI
            // thread, where views may be changed.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            // Both message kinds carry the file name under the same "fileName" key.
            String fileName = msg.getData().getString("fileName");
            if (msg.what == 1) {
                progressFileName.setText(fileName);
            } else if (msg.what == 2) {
                new AlertDialog.Builder(ExplorerActivity.this)
                        .setTitle(getString(R.string.message_file_exists, fileName))
                        .setCancelable(false)
                        .setItems(R.array.file_exist_choices, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The answer is stored before the notify, so a worker woken from
                                // LOCK finds it already set.
                                FILE_EXIST_ACTION = FileExist.values()[which];
                                // notifyAll must be called while holding LOCK's monitor; otherwise
                                // it throws IllegalMonitorStateException.
                                synchronized (LOCK) {
                                    LOCK.notifyAll();
                                }
                            }
                        }).show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (AndroidApp) getApplication();
        uiHandler = new ProgressHandler();
        fileBackend = new FileOperator(app, new SafDocumentHelper(app));
        // The consent form is requested on every onCreate, and the two listeners receive the load
        // result or the failure.
        UserMessagingPlatform.loadConsentForm(app, new ConsentLoadListener(this, app, false), new ConsentFailureListener());
        // The application object outlives this activity, so an interstitial loaded by an earlier
        // instance is reused rather than requested again.
        if (app.interstitialAd == null) {
            InterstitialAd.load(app, getString(R.string.ad_unit_id), new AdRequest.Builder().build(),
                    new InterstitialLoadCallback(app));
        }

        setContentView(R.layout.main);
        cutButton = (ImageButton) findViewById(R.id.button_cut);
        copyButton = (ImageButton) findViewById(R.id.button_copy);
        pasteButton = (ImageButton) findViewById(R.id.button_paste);
        deleteButton = (ImageButton) findViewById(R.id.button_delete);
        zipButton = (ImageButton) findViewById(R.id.button_zip);
        // Both buttons start dimmed because no clipboard mode has been chosen yet.
        cutButton.setColorFilter(inactiveFilter);
        copyButton.setColorFilter(inactiveFilter);
        View.OnClickListener clipboardListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One listener serves both buttons. The identity of the clicked view selects cut;
                // any other view selects copy.
                setClipboard(v == cutButton);
            }
        };
        cutButton.setOnClickListener(clipboardListener);
        copyButton.setOnClickListener(clipboardListener);
        pasteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paste();
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askDelete();
            }
        });
        zipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askZipName();
            }
        });

        ListView list = getListView();
        // Multiple choice keeps rows checked across taps, and checkedFiles and updateButtons read
        // those checks.
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        adapter = new MyArrayAdapter(this, R.layout.listrow, items);
        setListAdapter(adapter);
        registerForContextMenu(list);

        // Without mounted external storage, nothing is listed. The dialog finishes the activity
        // when it is dismissed.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.message_storage_not_mounted)
                    .setPositiveButton(R.string.button_ok, new DismissClickListener())
                    .create();
            dialog.setOnDismissListener(new FinishOnDismissListener(this));
            dialog.show();
            // Sets the toolbar for the empty list before returning, so cut, copy, delete and zip
            // stay disabled.
            updateButtons();
            return;
        }
        // Clears any folder left by an earlier instance. This way the first navigateTo saves no
        // stale scroll offset, and the storage root always enters the history, because no folder
        // equals null.
        currentDir = null;
        navigateTo(Environment.getExternalStorageDirectory(), false);
    }

    @Override
    protected void onDestroy() {
        fileBackend.destroy();
        super.onDestroy();
    }

    /**
     * Shows dir: null or the current folder reloads it, and searchResultsDir shows the search
     * results. Unless back, another folder is added to the history after the current entry.
     */
    public void navigateTo(File dir, boolean back) {
        ListView list = getListView();
        // Records the first visible row and its pixel offset before the list changes. The offset
        // is negative when that row is partly scrolled off, and it is 0 when the list has no
        // children. Back navigation skips this step.
        if (!back && currentDir != null) {
            View first = list.getChildAt(0);
            scrollPositions.put(currentDir,
                    new ScrollPosition(list.getFirstVisiblePosition(), first == null ? 0 : first.getTop()));
        }
        // A null dir reloads the current folder and leaves the history untouched.
        if (dir == null) {
            dir = currentDir;
        } else if (!back && !dir.equals(currentDir)) {
            // Going forward from the middle of the history drops the entries after the current
            // one. For example, with [A, B, C] at index 1, opening D gives [A, B, D] at index 2.
            while (history.size() > historyIndex + 1) {
                history.remove(history.size() - 1);
            }
            history.add(dir);
            historyIndex = history.size() - 1;
        }
        currentDir = dir;
        items.clear();
        // The pseudo-folder is never listed from storage; it shows the stored search results
        // instead.
        if (dir.equals(searchResultsDir)) {
            items.addAll(searchResults);
        } else {
            try {
                ArrayList<File> files = fileBackend.listFiles(dir);
                Collections.sort(files, fileComparator);
                items.addAll(files);
            } catch (IOException e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        setTitle(dir.getPath());
        // Checked positions index the old items, so they are cleared before the adapter shows the
        // new rows.
        list.clearChoices();
        adapter.notifyDataSetChanged();
        updateButtons();
    }

    public void updateButtons() {
        // Cut, copy, delete and zip need at least one checked row; paste needs only a non-empty
        // clipboard.
        boolean checked = getListView().getCheckedItemCount() > 0;
        cutButton.setEnabled(checked);
        copyButton.setEnabled(checked);
        deleteButton.setEnabled(checked);
        zipButton.setEnabled(checked);
        pasteButton.setEnabled(!clipboard.isEmpty());
    }

    @Override
    public void onBackPressed() {
        // Steps back without touching the history itself, so navigateTo is called with back true
        // and adds nothing.
        if (historyIndex > 0) {
            historyIndex--;
            File dir = history.get(historyIndex);
            navigateTo(dir, true);
            // The offset is applied after navigateTo, because navigateTo refreshes the adapter
            // first. A folder left without a saved offset is simply not repositioned.
            ScrollPosition position = scrollPositions.get(dir);
            if (position != null) {
                getListView().setSelectionFromTop(position.position, position.top);
            }
            return;
        }
        // At the first history entry, Back shows the interstitial if one is loaded and then closes
        // the screen.
        if (app.interstitialAd != null) {
            app.interstitialAd.show(this);
        }
        finish();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        File file = items.get(position);
        // Lower-casing lets ".ZIP" and ".Gz" match too. The directory test runs first, so a folder
        // named "x.zip" is opened rather than decompressed.
        String name = file.getName().toLowerCase();
        if (file.isDirectory()) {
            navigateTo(file, false);
        } else if (name.endsWith(".zip") || name.endsWith(".gz") || name.endsWith(".rar")) {
            // The tap opened the archive, so it does not change the row's check.
            l.setItemChecked(position, !l.isItemChecked(position));
            // The target field starts with the current folder's path, so accepting it as it is
            // extracts next to the archive.
            EditText input = new EditText(this);
            input.setText(currentDir.getPath());
            new AlertDialog.Builder(this)
                    .setTitle(R.string.message_decompress_to)
                    .setView(input)
                    .setPositiveButton(R.string.button_ok, new DecompressDialogListener(this, file, input))
                    .setNegativeButton(R.string.button_cancel, null)
                    .show();
        } else {
            // The list has toggled the row's check already; its box follows.
            ((CheckedTextView) v.findViewById(R.id.check)).setChecked(l.isItemChecked(position));
            updateButtons();
        }
    }

    /**
     * getCheckedItemPositions can keep false entries for rows that were unchecked again, so only
     * true values are taken. Keys come in ascending order, so the files follow the list order.
     */
    private List<File> checkedFiles() {
        List<File> files = new ArrayList<File>();
        SparseBooleanArray checked = getListView().getCheckedItemPositions();
        for (int i = 0; i < checked.size(); i++) {
            if (checked.valueAt(i)) {
                files.add(items.get(checked.keyAt(i)));
            }
        }
        return files;
    }

    private void setClipboard(boolean cut) {
        // Takes a snapshot of the checked files and then clears the checks; paste later works from
        // this list, even after the user navigates elsewhere.
        clipboard = checkedFiles();
        cutMode = cut;
        (cut ? cutButton : copyButton).clearColorFilter();
        (cut ? copyButton : cutButton).setColorFilter(inactiveFilter);
        getListView().clearChoices();
        adapter.notifyDataSetChanged();
        updateButtons();
    }

    /**
     * Shows the progress dialog of a task, as DecompressDialogListener does; progressFileName
     * becomes its file name view.
     */
    private Dialog showProgress(int title, View view) {
        // Resets the shared cancel flag and the exists answer, so a cancel or answer from the
        // previous task cannot leak into the new one.
        cancelled = false;
        FILE_EXIST_ACTION = null;
        Dialog dialog = new Dialog(this);
        dialog.setContentView(view);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x66000000));
        // Not cancelable, so the dialog cannot be closed by the default Back handling or an
        // outside touch; each task's key listener handles Back instead.
        dialog.setCancelable(false);
        dialog.setTitle(title);
        // Replaces the file name view used by ProgressHandler's "what 1" messages with this
        // dialog's view.
        progressFileName = (TextView) dialog.findViewById(R.id.text_filename);
        return dialog;
    }

    private void paste() {
        View view = getLayoutInflater().inflate(R.layout.progress, null);
        // cutMode, set by the last setClipboard, selects whether the title says moving or copying.
        Dialog dialog = showProgress(cutMode ? R.string.message_moving_progress_title : R.string.message_copying_progress_title, view);
        Button button = (Button) dialog.findViewById(R.id.button);
        button.setOnClickListener(new CancelOrDismissClickListener(this, button, dialog));
        dialog.setOnKeyListener(new AbortKeyListener(this, button, dialog));
        view.setOnClickListener(new DismissIfHiddenClickListener(button, dialog));
        // The dialog is shown before the thread starts, so the task's first updates land on a
        // visible dialog.
        dialog.show();
        new Thread(new CopyMoveTask(this, (ProgressBar) dialog.findViewById(R.id.bar_progress), dialog, button,
                (TextView) dialog.findViewById(R.id.text_status))).start();
    }

    private void askDelete() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.message_delete_confirm)
                .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        View view = getLayoutInflater().inflate(R.layout.progress, null);
                        Dialog dialog = showProgress(R.string.message_deleting_progress_title, view);
                        Button button = (Button) dialog.findViewById(R.id.button);
                        button.setOnClickListener(new AbortClickListener(ExplorerActivity.this, button, dialog));
                        dialog.setOnKeyListener(new BackKeyListener(ExplorerActivity.this, button, dialog));
                        view.setOnClickListener(new HiddenButtonClickListener(button, dialog));
                        dialog.show();
                        // The checked rows are read when Yes is pressed. The checks are still set
                        // then, because only navigation, setClipboard and similar calls clear
                        // them.
                        new Thread(new DeleteTask(ExplorerActivity.this, checkedFiles(),
                                (ProgressBar) dialog.findViewById(R.id.bar_progress), dialog, button,
                                (TextView) dialog.findViewById(R.id.text_status))).start();
                    }
                })
                .setNegativeButton(R.string.button_no, null)
                .show();
    }

    private void askZipName() {
        askName(R.string.message_zip_name, "", new NameListener() {
            @Override
            public void onName(String name) {
                View view = getLayoutInflater().inflate(R.layout.progress, null);
                Dialog dialog = showProgress(R.string.message_zipping_progress_title, view);
                Button button = (Button) dialog.findViewById(R.id.button);
                button.setOnClickListener(new AbortOrDismissClickListener(ExplorerActivity.this, button, dialog));
                dialog.setOnKeyListener(new ZipBackKeyListener(ExplorerActivity.this, button, dialog));
                view.setOnClickListener(new ZipDismissIfHiddenListener(button, dialog));
                dialog.show();
                // The archive is written into the current folder as the given name plus ".zip";
                // for example, "pack" gives pack.zip.
                new Thread(new ZipProgressTask(ExplorerActivity.this, checkedFiles(),
                        new File(currentDir, name + ".zip").getPath(),
                        (ProgressBar) dialog.findViewById(R.id.bar_progress), dialog, button,
                        (TextView) dialog.findViewById(R.id.text_status))).start();
            }
        });
    }

    private interface NameListener {
        void onName(String name);
    }

    /** A dialog asking a name, holding the given one at first; OK hands it to the listener. */
    private void askName(int title, String name, final NameListener listener) {
        final EditText input = new EditText(this);
        input.setSingleLine();
        // The field starts with the given name, so a rename opens with the old name and a new
        // folder opens empty.
        input.setText(name);
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(input)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is read only when OK is pressed. Cancel has no listener and
                        // simply closes the dialog.
                        listener.onName(input.getText().toString());
                    }
                })
                .setNegativeButton(R.string.button_cancel, null)
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_SEARCH, 0, R.string.menu_search);
        menu.add(0, MENU_NEW_FOLDER, 0, R.string.menu_new_folder);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SEARCH) {
            EditText input = new EditText(this);
            input.setSingleLine();
            input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.message_search_query)
                    .setView(input)
                    .setPositiveButton(R.string.button_ok, new SearchClickListener(this, input))
                    .setNegativeButton(R.string.button_cancel, null)
                    .show();
            // The editor action listener is attached after show() because it needs the built
            // dialog. It submits through that dialog when the search action is sent.
            input.setOnEditorActionListener(new SubmitOnEnterListener(dialog));
            return true;
        }
        if (item.getItemId() == MENU_NEW_FOLDER) {
            askName(R.string.message_new_folder, "", new NameListener() {
                @Override
                public void onName(String name) {
                    // When the backend's isAccessible returns true for the new path, the folder is
                    // reloaded; otherwise the failure toast is shown.
                    if (fileBackend.isAccessible(new File(currentDir, name))) {
                        navigateTo(null, false);
                    } else {
                        Toast.makeText(ExplorerActivity.this, R.string.message_new_folder_failed, Toast.LENGTH_LONG).show();
                    }
                }
            });
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.add(0, MENU_RENAME, 0, R.string.menu_rename);
        menu.add(0, MENU_DETAILS, 0, R.string.menu_details);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The context menu's position indexes items, which holds the rows as last listed by
        // navigateTo.
        final File file = items.get(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
        if (item.getItemId() == MENU_RENAME) {
            askName(R.string.message_rename, file.getName(), new NameListener() {
                @Override
                public void onName(String name) {
                    File newFile = new File(file.getParentFile(), name);
                    // When the backend's canWrite returns true for the new path, the name is
                    // reported as existing and renameFile is not called.
                    if (fileBackend.canWrite(newFile)) {
                        Toast.makeText(ExplorerActivity.this, R.string.message_rename_exists, Toast.LENGTH_LONG).show();
                    } else if (fileBackend.renameFile(file, newFile)) {
                        navigateTo(null, false);
                    } else {
                        Toast.makeText(ExplorerActivity.this, R.string.message_rename_failed, Toast.LENGTH_LONG).show();
                    }
                }
            });
            return true;
        }
        if (item.getItemId() == MENU_DETAILS) {
            // For a folder, this length is replaced below by the total that loadIntoList gathers
            // for the folder's contents.
            String size = Utils.formatSize(file.length());
            String details = "";
            if (file.isDirectory()) {
                DirInfo info = new DirInfo();
                fileBackend.loadIntoList(file, info);
                size = Utils.formatSize(info.totalSize);
                // For folders only, an extra line with the folder and file counts is appended to
                // the message.
                details = "\n" + getString(R.string.message_details_folder, info.numOfDirs, info.numOfFiles);
            }
            new AlertDialog.Builder(this)
                    .setTitle(file.getName())
                    .setMessage(getString(R.string.message_details, file.getPath(), size,
                            Utils.MEDIUM_DATE_FORMAT.format(new Date(file.lastModified()))) + details)
                    .setPositiveButton(R.string.button_close, new CloseClickListener())
                    .show();
            return true;
        }
        return super.onContextItemSelected(item);
    }
}
