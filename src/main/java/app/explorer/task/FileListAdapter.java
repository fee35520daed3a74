/*
 * Renders File items as list rows with an icon, the name and a size or date-and-size line. Text
 * size, row layout and thumbnail display are read from default shared preferences at construction,
 * and a change listener keeps them current. Icons are chosen by file kind. A RemoteFile with
 * children gets a grey folder. An .apk shows its own package icon. Folders, other types, or any
 * file when thumbnails are off use a fixed extension table. A .jpg or .png uses the thumbnail
 * cache, or a background ThumbnailLoader when the bitmap is not cached. Rows are recycled through
 * a ViewHolder tag.
 */
package app.explorer.task;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zennorel.explorer.ExplorerActivity;
import com.zennorel.explorer.standard.R;
import com.zennorel.utils.FileUtils;

import app.explorer.model.RemoteFile;
import app.explorer.model.ThumbnailCache;
import app.explorer.model.ThumbnailCallback;
import app.explorer.model.ThumbnailLoader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public final class FileListAdapter extends ArrayAdapter<File> {
    /**
     * Built from the hosting Activity, so the constructor's context must be an Activity or the
     * cast fails.
     */
    public ThumbnailCache thumbnailCache;
    public boolean showThumbnails;
    /**
     * Maps a lowercase extension, dot included, to a drawable resource id boxed as Integer; shared
     * by all instances and filled once in the static block.
     */
    public static final HashMap iconsByExtension = new HashMap();
    public Drawable unknownIcon;
    public Drawable imageIcon;
    public Drawable folderIcon;
    public boolean narrowRows;
    /**
     * Stays at -1 while the preference is unset; any value of 0 or below leaves the row's own text
     * size in place.
     */
    public float textSize;
    /**
     * Always textSize minus 4. For example, "16" gives 16 and 12, while the default -1 gives -5,
     * which is skipped too.
     */
    public float secondaryTextSize;

    public SimpleDateFormat dateFormat = new SimpleDateFormat();
    /**
     * Kept in a field because SharedPreferences holds its listeners weakly, so it stays registered
     * only as long as the adapter keeps this reference.
     */
    public SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        public final void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            if (key.equals("listTextSize2")) {
                // Integer.parseInt throws if the stored string is not a whole number.
                int newSize = Integer.parseInt(prefs.getString("listTextSize2", "-1"));
                textSize = newSize;
                secondaryTextSize = newSize - 4;
                // Each handled key redraws all rows with the new setting; any other key is
                // ignored.
                notifyDataSetChanged();
            } else if (key.equals("listRowSize")) {
                String newRowSize = prefs.getString("listRowSize", "narrow");
                // Any value other than "narrow" selects the large row layout.
                narrowRows = newRowSize.equals("narrow");
                notifyDataSetChanged();
            } else if (key.equals("show_thumbnails")) {
                showThumbnails = prefs.getBoolean("show_thumbnails", true);
                notifyDataSetChanged();
            }
        }
    };

    static {
        iconsByExtension.put(".txt", R.drawable.mime_txt);
        iconsByExtension.put(".csv", R.drawable.mime_txt);
        iconsByExtension.put(".htm", R.drawable.mime_txt);
        iconsByExtension.put(".html", R.drawable.mime_txt);
        iconsByExtension.put(".java", R.drawable.mime_txt);
        iconsByExtension.put(".log", R.drawable.mime_txt);
        iconsByExtension.put(".xml", R.drawable.mime_txt);
        iconsByExtension.put(".mp3", R.drawable.mime_audio);
        iconsByExtension.put(".wav", R.drawable.mime_audio);
        iconsByExtension.put(".ogg", R.drawable.mime_audio);
        iconsByExtension.put(".mid", R.drawable.mime_audio);
        iconsByExtension.put(".m4a", R.drawable.mime_audio);
        iconsByExtension.put(".wma", R.drawable.mime_audio);
        iconsByExtension.put(".mp4", R.drawable.mime_video);
        iconsByExtension.put(".m4v", R.drawable.mime_video);
        iconsByExtension.put(".mpg", R.drawable.mime_video);
        iconsByExtension.put(".mpeg", R.drawable.mime_video);
        iconsByExtension.put(".divx", R.drawable.mime_video);
        iconsByExtension.put(".wmv", R.drawable.mime_video);
        iconsByExtension.put(".png", R.drawable.image);
        iconsByExtension.put(".jpg", R.drawable.image);
        iconsByExtension.put(".jpeg", R.drawable.image);
        iconsByExtension.put(".gif", R.drawable.image);
        iconsByExtension.put(".bmp", R.drawable.image);
        iconsByExtension.put(".jar", R.drawable.tgz);
        iconsByExtension.put(".zip", R.drawable.tgz);
        iconsByExtension.put(".rar", R.drawable.tgz);
        iconsByExtension.put(".tar", R.drawable.tgz);
        iconsByExtension.put(".gz", R.drawable.tgz);
        // Archive types share one icon, while .apk has its own entry; an .apk is normally handled
        // in getView before this table is consulted.
        iconsByExtension.put(".apk", R.drawable.tar);
    }

    public FileListAdapter(Context context, ArrayList fileList) {
        super(context, R.layout.listrow, fileList);
        this.thumbnailCache = new ThumbnailCache((Activity) context);
        this.unknownIcon = context.getResources().getDrawable(R.drawable.unknown);
        this.imageIcon = context.getResources().getDrawable(R.drawable.image);
        this.folderIcon = context.getResources().getDrawable(R.drawable.folder);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.narrowRows = prefs.getString("listRowSize", "narrow").equals("narrow");
        // Same parsing as in the listener, so a non-numeric stored value throws here as well.
        this.textSize = Integer.parseInt(prefs.getString("listTextSize2", "-1"));
        this.secondaryTextSize = this.textSize - 4.0f;
        this.showThumbnails = prefs.getBoolean("show_thumbnails", true);
        prefs.registerOnSharedPreferenceChangeListener(this.prefsListener);
    }

    public final void finalize() throws Throwable {
        try {
            // Errors from unregistering are swallowed so super.finalize still runs.
            PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(this.prefsListener);
        } catch (Throwable th) {
        }
        super.finalize();
    }

    public final View getView(final int position, View reuse, final ViewGroup viewGroup) {
        String size;
        final File fileObject = getItem(position);
        final String name = fileObject.getName();
        // Uses SimpleDateFormat's default pattern for the current locale.
        String date = this.dateFormat.format(new Date(fileObject.lastModified()));
        final boolean isDir = fileObject.isDirectory();
        if (isDir) {
            size = "";
        } else {
            size = FileUtils.formatSize(fileObject.length());
        }
        // Inflates a new row when there is nothing to recycle, or when the recycled row was built
        // for the other row size after the preference changed.
        if (reuse == null || ((ViewHolder) reuse.getTag()).narrow != this.narrowRows) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (this.narrowRows) {
                reuse = inflater.inflate(R.layout.listrow, null);
            } else {
                reuse = inflater.inflate(R.layout.listrow_large, null);
            }
            final ViewHolder holder = new ViewHolder();
            holder.icon = (ImageView) reuse.findViewById(R.id.listrow_icon);
            holder.text1 = (TextView) reuse.findViewById(R.id.listrow_text1);
            holder.text2 = (TextView) reuse.findViewById(R.id.listrow_text2);
            holder.check = (CheckedTextView) reuse.findViewById(R.id.check);
            holder.narrow = this.narrowRows;
            // Created once per inflated row. It reads holder.position at click time, so it always
            // toggles the row currently bound to this view.
            holder.check.setOnClickListener(new View.OnClickListener() {

                public final void onClick(View clickView) {
                    ((ListView) viewGroup).setItemChecked(holder.position, !((CheckedTextView) clickView).isChecked());
                    if (getContext() instanceof ExplorerActivity) {
                        ((ExplorerActivity) getContext()).updateButtons();
                    }
                }
            });
            reuse.setTag(holder);
        }
        ViewHolder holder2 = (ViewHolder) reuse.getTag();
        ImageView icon = holder2.icon;
        TextView text1 = holder2.text1;
        TextView text2 = holder2.text2;
        // Recycled views carry the previous row's state, so the check mark is reset from the
        // ListView's checked set on every bind.
        holder2.check.setChecked(((ListView) viewGroup).isItemChecked(position));
        // The checkbox click listener reads this to know which row to toggle.
        holder2.position = position;
        // Taken from the last dot and lowercased: "Photo.JPG" gives ".jpg", "a.tar.gz" gives
        // ".gz". A name with no dot gives "", which is in no table and falls back to unknownIcon.
        String extension = "";
        if (name.lastIndexOf(".") > -1) {
            extension = name.substring(name.lastIndexOf(".")).toLowerCase();
        }
        // Only a RemoteFile with a non-null children list skips icon selection; it gets a grey
        // folder and no size.
        if (!(fileObject instanceof RemoteFile) || ((RemoteFile) fileObject).children == null) {
            if (extension.equals(".apk")) {
                String fullPath = fileObject.getPath();
                // Parses the archive on every bind. Setting sourceDir and publicSourceDir to the
                // archive path lets loadIcon read the icon from the uninstalled package.
                PackageInfo info = getContext().getPackageManager().getPackageArchiveInfo(fullPath, PackageManager.GET_ACTIVITIES);
                if (info != null) {
                    ApplicationInfo appInfo = info.applicationInfo;
                    appInfo.sourceDir = fullPath;
                    appInfo.publicSourceDir = fullPath;
                    icon.setImageDrawable(appInfo.loadIcon(getContext().getPackageManager()));
                } else {
                    icon.setImageDrawable(this.unknownIcon);
                }
            } else if (isDir || !this.showThumbnails || (!extension.equals(".jpg") && !extension.equals(".png"))) {
                // Reached for folders, when thumbnails are off or when the file is not .jpg or .png;
                // folders take precedence over the extension table.
                if (isDir) {
                    icon.setImageDrawable(this.folderIcon);
                } else if (iconsByExtension.containsKey(extension)) {
                    icon.setImageDrawable(reuse.getResources().getDrawable(((Integer) iconsByExtension.get(extension)).intValue()));
                } else {
                    icon.setImageDrawable(this.unknownIcon);
                }
            } else {
                // Tags the ImageView with the file it now shows.
                icon.setTag(fileObject.getAbsolutePath());
                ThumbnailCache cache = this.thumbnailCache;
                String absolutePath = fileObject.getAbsolutePath();
                // The generic image icon is set first so a recycled row never keeps the previous
                // file's thumbnail while a new one loads.
                icon.setImageDrawable(this.imageIcon);
                // use the cached bitmap if this row still shows the same file, otherwise load it in the background
                if (cache.bitmaps.containsKey(absolutePath) && icon.getTag().toString().equals(absolutePath)) {
                    icon.setImageBitmap((Bitmap) cache.bitmaps.get(absolutePath));
                    icon.invalidate();
                } else {
                    // On a cache miss each bind starts a new loader thread; the callback gets both
                    // the cache and this ImageView.
                    new ThumbnailLoader(cache, absolutePath, new ThumbnailCallback(cache, icon)).start();
                }
            }
        } else {
            icon.setImageResource(R.drawable.folder_grey);
            size = "";
        }
        // Applied only for positive sizes, so the layout's default size is kept while the
        // preference is unset.
        if (this.textSize > 0.0f) {
            text1.setTextSize(this.textSize);
        }
        text1.setText(name);
        if (!this.narrowRows) {
            // Wide rows show the date, two spaces, then the size; a folder shows the date followed
            // by two spaces.
            size = date + "  " + size;
        }
        text2.setText(size);
        if (this.secondaryTextSize > 0.0f) {
            text2.setTextSize(this.secondaryTextSize);
        }
        return reuse;
    }

    /**
     * Caches a row's subviews. narrow records which layout the row was inflated with, and position
     * records the row it currently shows.
     */
    public static final class ViewHolder {
        public CheckedTextView check;
        public ImageView icon;
        public boolean narrow;
        public int position;
        public TextView text1;
        public TextView text2;
    }
}
