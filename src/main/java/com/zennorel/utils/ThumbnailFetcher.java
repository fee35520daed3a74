/*
 * Loads MediaStore micro thumbnails for image file paths on a fresh thread per request and shows
 * them in an ImageView. The result is posted to a Handler on the calling thread. The ImageView's
 * tag must hold the path being shown: a result whose path no longer matches the tag is discarded,
 * because the view has since been reused for another file. Displayed bitmaps are cached by path,
 * and the oldest insertion is evicted once the cache passes 60 entries.
 */
package com.zennorel.utils;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class ThumbnailFetcher {
	public static class BitmapWrapper {
		public Bitmap bitmap;
		public String imageurl;
	}
	
	private Map<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();
	private LinkedList<String> backingList = new LinkedList<String>();
	private Activity ctx;
	
	public ThumbnailFetcher(Activity ctx) {
		this.ctx = ctx;
	}
	
	private Long getImageId(String filePath) {
		String[] projection = { MediaStore.Images.Media._ID };
		String whereClause = MediaStore.Images.Media.DATA + "=?";
		String[] selectionArgs = new String[] { filePath };
		
		Cursor thumbnailCursor = null;
		try {
			thumbnailCursor = ctx.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, whereClause, selectionArgs, null);
			// Finds the image row whose DATA column equals the path and takes its _ID. The method
			// returns null when there is no row or the query throws.
			if (thumbnailCursor.moveToFirst()) {
				return thumbnailCursor.getLong(0);
			}
		} catch (Throwable t) {
			Log.e("foo", (t.getMessage() == null) ? t.getClass().toString():t.getMessage());			
		} finally {
			try {
				thumbnailCursor.close();
			} catch (Exception e) {}
		}
		return null;
	}

	public void fetchDrawableOnThread(final String filePath, final ImageView imageView, final Drawable defaultDrawable) {
		imageView.setImageDrawable(defaultDrawable);
		// The cache is used only when the tag matches; otherwise the default drawable stays until
		// a fetch succeeds.
		if (bitmaps.containsKey(filePath) && imageView.getTag().toString().equals(filePath)) {
			imageView.setImageBitmap(bitmaps.get(filePath));
			imageView.invalidate();
		} else {
			// A Handler created without a Looper binds to the calling thread, so this method must
			// run on a thread with a Looper, and the result is applied on that same thread.
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message message) {
					BitmapWrapper bmpWrapper = (BitmapWrapper)message.obj;
					if (bmpWrapper.imageurl.equals(imageView.getTag().toString())) {
						imageView.setImageBitmap(bmpWrapper.bitmap);
						imageView.invalidate();
						synchronized (backingList) {
							// Eviction runs before the insert: at 60 entries nothing is removed
							// and the cache grows to 61; at 61, one entry is removed and one is
							// added, so it stays at 61.
							if (bitmaps.size() > 60) {
								bitmaps.remove(backingList.removeFirst());
							}
							bitmaps.put(bmpWrapper.imageurl, bmpWrapper.bitmap);
							backingList.add(bmpWrapper.imageurl);
						}
					}
				}
			};
			
			Thread thread = new Thread() {
				@Override
				public void run() {
					Bitmap b = null;
					try {
						Long imageId = getImageId(filePath);
						if (imageId != null) {
							// When there is no media row or no thumbnail, nothing is posted and
							// the default drawable remains.
							b = MediaStore.Images.Thumbnails.getThumbnail(ctx.getContentResolver(), imageId, MediaStore.Images.Thumbnails.MICRO_KIND, null);
						}
						if (b != null) {
							BitmapWrapper bmpWrapper = new BitmapWrapper();
							bmpWrapper.bitmap = b;
							bmpWrapper.imageurl = filePath;
							Message message = handler.obtainMessage(1, bmpWrapper);
							handler.sendMessage(message);
						}
					} catch (Throwable ignored) {}
				}
			};
			thread.start();			
		}
	}
}
