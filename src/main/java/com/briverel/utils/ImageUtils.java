package com.briverel.utils;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import com.briverel.ui.widgets.ImageCache;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Bitmap helpers for photo uploads and task icons.
 */
public class ImageUtils {

	/**
	 * Compresses the bitmap, lowering the quality in steps of 10 until the bytes fit in limitKb
	 * kilobytes or the quality reaches 10. PNG ignores the quality, so it is compressed once.
	 */
	public static byte[] compressBitmapToLimit(Bitmap bitmap, Bitmap.CompressFormat format, int limitKb) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int quality = 100;
		bitmap.compress(format, quality, out);
		while (format != Bitmap.CompressFormat.PNG && out.size() > limitKb * 1024 && quality > 10) {
			quality -= 10;
			out.reset();
			bitmap.compress(format, quality, out);
		}
		return out.toByteArray();
	}

	/**
	 * Scales the bitmap down, keeping its proportions, so that it fits in width x height. A bitmap
	 * that already fits is returned as it is.
	 */
	public static Bitmap zoomBitmap(Bitmap bitmap, int width, int height) {
		float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		if (scale >= 1) {
			return bitmap;
		}
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
	}

	/**
	 * Shows a task's icon, from the file cache when the task's icon is cached, otherwise decoded
	 * from icon and then cached.
	 */
	public static void loadTaskImage(int taskId, ImageView imageView, byte[] icon) {
		ImageCache.display(icon, taskId, imageView);
	}

	/**
	 * Drops the queued upload entries whose "type" is the given one, so that a new pick for a
	 * photo slot replaces the one picked before.
	 */
	public static void removeQueuedPhoto(List<Map<String, Object>> photos, int type) {
		for (int i = photos.size() - 1; i >= 0; i--) {
			if (photos.get(i).get("type").equals(type)) {
				photos.remove(i);
			}
		}
	}

	/**
	 * Decodes the image at uri, or returns null when it can't be decoded. The stream is closed
	 * whatever happens.
	 */
	public static Bitmap decodeUri(ContentResolver resolver, Uri uri) throws FileNotFoundException {
		InputStream in = resolver.openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(in);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
