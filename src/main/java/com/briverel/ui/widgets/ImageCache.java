/*
 * Shows an image in an ImageView, preferring a PNG already saved on disk for the given index.
 * Otherwise it decodes the supplied bytes on a new background thread, posts the bitmap to the
 * view's thread, shows it and saves it there for the next call. Paths sit under the external
 * storage root, or under the app's cache directory if reading that root throws.
 */
package com.briverel.ui.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.widget.ImageView;

import com.briverel.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageCache {
	public static void display(final byte[] data, final int index, final ImageView imageView) {
		File imageFile = new File(getImagePath(index));
		
		if(imageFile.exists()) {
			// A cache hit is decoded synchronously on the calling thread; if the file cannot be
			// decoded, decodeFile returns null and the view is cleared.
			imageView.setImageBitmap(BitmapFactory.decodeFile(imageFile.getAbsolutePath()));
		}
		else {
			// Decode off the UI thread, then show the bitmap and write it to the cache
			new Thread(new Runnable() {
				@Override
				public void run() {
					final Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length);
					// decodeByteArray returns null for bytes that are not an image, and then
					// nothing is shown or cached.
					if(image != null) {
						imageView.post(new Runnable() {
							@Override
							public void run() {
								imageView.setImageBitmap(image);
								// The save runs on the view's thread after the bitmap is shown, so
								// the full PNG compression happens there too.
								saveBitmap(image, index, App.getContext());
							}
						});
					}
				}
			}).start();	
		}
	}
	
	/**
	 * Example: tid 42 gives "<cache dir>/BriveRel/Task/42.tmp".
	 */
	public static String getImagePath(int tid) {
		return new StringBuilder(getCacheDirPath()).append(tid).append(".tmp").toString();
	}
	
	public static String getCacheDirPath() {
		String path;
		try {
			// The trailing slash lets getImagePath append the id directly.
			path = new StringBuilder(Environment.getExternalStorageDirectory().getAbsolutePath()).append("/BriveRel/Task/").toString();
		}
		catch(Exception ex) {
			path = new StringBuilder(App.getContext().getCacheDir().getAbsolutePath()) .append("/BriveRel/Task/").toString();
		}
		return path;
	}
	
	public static void saveBitmap(Bitmap bitmap, int tid, Context context) {
		try {
			File parent = new File(getCacheDirPath());			
			if(!parent.exists()) {
				parent.mkdirs();
			}
			File file = new File(getImagePath(tid));
			FileOutputStream out = null;
			try {
				// Failures are only printed and never rethrown, so a failed save just means the
				// next display decodes the bytes again.
				file.createNewFile();
				out = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
