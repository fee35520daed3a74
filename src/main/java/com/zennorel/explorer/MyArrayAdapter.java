/*
 * Binds File objects to list rows. Each row shows the name, size and date, plus an icon chosen in
 * turn from a link, a package icon, an image thumbnail, a folder, or a type icon looked up by
 * extension. The constructor reads row layout, text size and thumbnail use from shared
 * preferences. The registered listener updates those fields and rebinds the rows when the
 * preferences change, and finalize unregisters it. Each row's check box toggles the owning
 * ListView's checked state for that row's position.
 */
package com.zennorel.explorer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zennorel.explorer.standard.R;
import com.zennorel.utils.MyFile;
import com.zennorel.utils.ThumbnailFetcher;
import com.zennorel.utils.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyArrayAdapter extends ArrayAdapter<File> {

    /**
     * Caches a row's child views in the row's tag. pos is rewritten on every bind, so the check
     * box listener, created once per inflated row, acts on the current position; narrow records
     * which layout was inflated.
     */
    static class ViewHolder {
        ImageView icon;
        TextView text1, text2;
        int pos;
        CheckedTextView check;
        boolean narrow;
    }

    private Drawable unknownDrawable, pictureDrawable, folderDrawable;
    private SimpleDateFormat dFormat = new SimpleDateFormat();
    private ThumbnailFetcher fetcher;
    /**
     * Maps a lower-case extension, dot included, to a drawable id; the static block fills it once.
     */
    private static Map<String, Integer> TYPE_ICON = new HashMap<String, Integer>();
    private float scale;
    private float fontSize, fontSize2;
    private boolean narrowSize, showThumbnails;
    /**
     * Static and set by each constructor from the screen density, so the listener's fallback uses
     * the value from the most recently constructed adapter.
     */
    private static int DEFAULT_FONTSIZE;
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly, and an
     * unreferenced listener could be collected and stop firing. Each branch refreshes its field
     * and calls notifyDataSetChanged so visible rows are rebound.
     */
    private OnSharedPreferenceChangeListener prefListener = new OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals("listTextSize")) {
                int fSize = Integer.parseInt(sharedPreferences.getString("listTextSize", DEFAULT_FONTSIZE + ""));
                fontSize = convertDIP(fSize);
                fontSize2 = convertDIP(fSize - 4);
                notifyDataSetChanged();
            } else if (key.equals("listRowSize")) {
                String rowSize = sharedPreferences.getString("listRowSize", "narrow");
                narrowSize = rowSize.equals("narrow");
                notifyDataSetChanged();
            } else if (key.equals("show_thumbnails")) {
                showThumbnails = sharedPreferences.getBoolean("show_thumbnails", true);
                notifyDataSetChanged();
            }
        }
    };

    /**
     * The context must be an Activity, since the thumbnail fetcher is built from a cast of it.
     */
    public MyArrayAdapter(Context context, int textViewResourceId, List<File> objects) {
        super(context, textViewResourceId, objects);
        fetcher = new ThumbnailFetcher((Activity) context);
        unknownDrawable = context.getResources().getDrawable(R.drawable.unknown);
        pictureDrawable = context.getResources().getDrawable(R.drawable.image);
        folderDrawable = context.getResources().getDrawable(R.drawable.folder);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String rowSize = preferences.getString("listRowSize", "narrow");
        narrowSize = rowSize.equals("narrow");

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        scale = dm.scaledDensity;
        // Lower densities get a larger default: up to 120 dpi gives 18, up to 160 gives 14,
        // anything above gives 10.
        if (dm.densityDpi <= 120) {
            DEFAULT_FONTSIZE = 18;
        } else if (dm.densityDpi <= 160) {
            DEFAULT_FONTSIZE = 14;
        } else {
            DEFAULT_FONTSIZE = 10;
        }
        // The size is stored as a string. When it is absent the density default applies, and a
        // non-numeric value makes parseInt throw out of the constructor.
        int fs = Integer.parseInt(preferences.getString("listTextSize", DEFAULT_FONTSIZE + ""));
        fontSize = convertDIP(fs);
        fontSize2 = convertDIP(fs - 4);
        showThumbnails = preferences.getBoolean("show_thumbnails", true);

        preferences.registerOnSharedPreferenceChangeListener(prefListener);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View vView = convertView;
        boolean isDirectory = false;
        File file = getItem(position);
        String name = file.getName();
        String size = "", date = dFormat.format(new Date(file.lastModified()));

        if (file.isDirectory()) {
            isDirectory = true;
        } else {
            size = Utils.formatSize(file.length());
        }

        // A recycled row is reused only if it was inflated for the current row size, so after the
        // row size preference changes, old rows are inflated again with the other layout.
        if (vView == null || ((ViewHolder) vView.getTag()).narrow != narrowSize) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            if (narrowSize) {
                vView = vi.inflate(R.layout.listrow, null);
            } else {
                vView = vi.inflate(R.layout.listrow_large, null);
            }

            final ViewHolder holder = new ViewHolder();
            holder.icon = (ImageView) vView.findViewById(R.id.listrow_icon);
            holder.text1 = (TextView) vView.findViewById(R.id.listrow_text1);
            holder.text2 = (TextView) vView.findViewById(R.id.listrow_text2);
            holder.check = (CheckedTextView) vView.findViewById(R.id.check);
            holder.narrow = narrowSize;
            // Reads holder.pos at click time instead of capturing position, so it stays correct
            // after the row is recycled for another item. parent is cast to ListView, here and
            // when the check state is set.
            holder.check.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ListView list = (ListView) parent;
                    list.setItemChecked(holder.pos, !((CheckedTextView) v).isChecked());

                    if (getContext() instanceof ExplorerActivity) {
                        ((ExplorerActivity) getContext()).updateButtons();
                    }
                }
            });
            vView.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) vView.getTag();

        ImageView icon = holder.icon;
        TextView text1 = holder.text1;
        TextView text2 = holder.text2;
        CheckedTextView check = holder.check;
        holder.pos = position;

        String extension = "";
        // The extension runs from the last dot and is lower-cased, so "Photo.JPG" gives ".jpg" and
        // "a.tar.gz" gives ".gz". A name without a dot gives an empty string that matches no
        // extension branch.
        if (name.lastIndexOf(".") > -1) {
            extension = name.substring(name.lastIndexOf(".")).toLowerCase();
        }

        // A link shows the grey folder and drops its size, before any other test runs.
        if (file instanceof MyFile && ((MyFile) file).getSymbolicLinkTarget() != null) {
            icon.setImageResource(R.drawable.folder_grey);
            size = "";
        } else if (extension.equals(".apk")) {
            String filePath = file.getPath();

            PackageInfo packageInfo = getContext().getPackageManager().getPackageArchiveInfo(
                    filePath, PackageManager.GET_ACTIVITIES);

            if (packageInfo != null) {
                ApplicationInfo appInfo = packageInfo.applicationInfo;
                // Points the parsed ApplicationInfo at the archive so loadIcon takes the icon from
                // that file. An archive that cannot be parsed gets the unknown icon.
                if (Build.VERSION.SDK_INT >= 8) {
                    appInfo.sourceDir = filePath;
                    appInfo.publicSourceDir = filePath;
                }
                icon.setImageDrawable(appInfo.loadIcon(getContext().getPackageManager()));
            } else {
                icon.setImageDrawable(unknownDrawable);
            }
        } else if (showThumbnails && !isDirectory && (extension.equals(".jpg") || extension.equals(".png"))) {
            icon.setTag(file.getAbsolutePath());
            fetcher.fetchDrawableOnThread(file.getAbsolutePath(), icon, pictureDrawable);
        } else if (isDirectory) {
            icon.setImageDrawable(folderDrawable);
        } else if (TYPE_ICON.containsKey(extension)) {
            icon.setImageDrawable(vView.getResources().getDrawable(TYPE_ICON.get(extension)));
        } else {
            icon.setImageDrawable(unknownDrawable);
        }

        text1.setTextSize(fontSize);
        text1.setText(name);
        // Narrow rows show only the size and wide rows show date then size. A folder's size is
        // empty, so a narrow folder row has a blank second line.
        text2.setText(narrowSize ? size : date + "  " + size);
        text2.setTextSize(fontSize2);
        // The check state comes from the ListView, not the holder, so a recycled row never keeps
        // another item's tick.
        check.setChecked(((ListView) parent).isItemChecked(position));

        return vView;
    }

    static {
        // Keys include the leading dot and are lower case, matching how getView derives the
        // extension.
        TYPE_ICON.put(".txt", R.drawable.mime_txt);
        TYPE_ICON.put(".csv", R.drawable.mime_txt);
        TYPE_ICON.put(".htm", R.drawable.mime_txt);
        TYPE_ICON.put(".html", R.drawable.mime_txt);
        TYPE_ICON.put(".java", R.drawable.mime_txt);
        TYPE_ICON.put(".log", R.drawable.mime_txt);
        TYPE_ICON.put(".xml", R.drawable.mime_txt);

        TYPE_ICON.put(".mp3", R.drawable.mime_audio);
        TYPE_ICON.put(".wav", R.drawable.mime_audio);
        TYPE_ICON.put(".ogg", R.drawable.mime_audio);
        TYPE_ICON.put(".mid", R.drawable.mime_audio);
        TYPE_ICON.put(".m4a", R.drawable.mime_audio);
        TYPE_ICON.put(".wma", R.drawable.mime_audio);

        TYPE_ICON.put(".mp4", R.drawable.mime_video);
        TYPE_ICON.put(".m4v", R.drawable.mime_video);
        TYPE_ICON.put(".mpg", R.drawable.mime_video);
        TYPE_ICON.put(".mpeg", R.drawable.mime_video);
        TYPE_ICON.put(".divx", R.drawable.mime_video);
        TYPE_ICON.put(".wmv", R.drawable.mime_video);

        TYPE_ICON.put(".png", R.drawable.image);
        TYPE_ICON.put(".jpg", R.drawable.image);
        TYPE_ICON.put(".jpeg", R.drawable.image);
        TYPE_ICON.put(".gif", R.drawable.image);
        TYPE_ICON.put(".bmp", R.drawable.image);

        TYPE_ICON.put(".jar", R.drawable.tgz);
        TYPE_ICON.put(".zip", R.drawable.tgz);
        TYPE_ICON.put(".rar", R.drawable.tgz);
        TYPE_ICON.put(".tar", R.drawable.tgz);
        TYPE_ICON.put(".gz", R.drawable.tgz);
        TYPE_ICON.put(".apk", R.drawable.tar);
    }

    /**
     * Scales by the display's scaledDensity and rounds to nearest by adding 0.5 before truncating;
     * at scale 1.33 a size of 14 gives 18.62 + 0.5, truncated to 19.
     */
    private int convertDIP(int dip) {
        return (int) ((dip * scale) + 0.5f);
    }

    @Override
    protected void finalize() throws Throwable {
        // Unregisters the preference listener when the adapter is collected. Any error is
        // swallowed so super.finalize still runs.
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            preferences.unregisterOnSharedPreferenceChangeListener(prefListener);
        } catch (Throwable e) {
        }
        super.finalize();
    }
}
