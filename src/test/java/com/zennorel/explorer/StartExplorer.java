/*
 * Points external storage at the chosen folder before starting, so the activity lists that folder.
 * It then prints the title and the name and size text of each laid-out row, and draws the window's
 * decor view into a bitmap saved as a PNG.
 */
package com.zennorel.explorer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.zennorel.explorer.standard.R;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command of the README: runs the launcher activity on the folder given as -Dfolder,
 * prints the rows that it shows and writes a screenshot to -Dscreenshot (target/explorer.png).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExplorer extends ExplorerTestBase {

    @Test
    public void run() throws Exception {
        File folder = new File(System.getProperty("folder", ".")).getAbsoluteFile();
        ShadowEnvironment.setExternalStorageDirectory(folder.toPath());
        start();
        System.out.println("== " + activity.getTitle());
        // Only rows that the list has laid out as child views are printed, not every entry of the
        // folder.
        for (int i = 0; i < list().getChildCount(); i++) {
            View row = list().getChildAt(i);
            System.out.println(((TextView) row.findViewById(R.id.listrow_text1)).getText() + "  |  "
                    + ((TextView) row.findViewById(R.id.listrow_text2)).getText());
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size after layout, and ARGB_8888 keeps full colour and
        // alpha.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("screenshot", "target/explorer.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png);
    }
}
