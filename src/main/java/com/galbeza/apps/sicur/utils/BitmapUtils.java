/*
 * Static helpers that work on bitmaps. The rounding helper paints a rounded mask and then draws
 * the source through it. decodeFile reads the file twice: once for its size only, then to decode
 * it at a power-of-two sample size. fetchImage downloads and decodes on a background task and
 * reports to the listener on the UI thread.
 */
package com.galbeza.apps.sicur.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Bitmap helpers: rounded corners, decoding a photo file, and fetching an image by URL.
 */
public class BitmapUtils {

	/** Largest side, in pixels, of a decoded photo file. */
	private static final int MAX_DECODED_SIZE = 512;

	public interface OnFetchCompleteListener {
		public void onFetchComplete(Object cookie, Bitmap result);

		public void onFetchUpdating();
	}

	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
		// The output uses ARGB_8888 so it has alpha and the cut corners can stay transparent.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		paint.setAntiAlias(true);
		canvas.drawRoundRect(new RectF(rect), pixels, pixels, paint);
		// SRC_IN draws the source only where the rounded rectangle has already painted, so the
		// corners stay empty.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/** Decodes a photo file, sampled down so that its largest side is near MAX_DECODED_SIZE. */
	public static Bitmap decodeFile(File file) throws IOException {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		// This pass fills only outWidth and outHeight; no pixels are decoded.
		bounds.inJustDecodeBounds = true;
		decodeStream(file, bounds);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		// Example: a 2000x1500 file. At size 1, 2000/2 = 1000 >= 512, so the size doubles to 2;
		// then 2000/4 = 500 < 512 stops the loop. The photo decodes at 1000x750.
		while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= MAX_DECODED_SIZE) {
			options.inSampleSize *= 2;
		}
		return decodeStream(file, options);
	}

	private static Bitmap decodeStream(File file, BitmapFactory.Options options) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			// Closed in finally so the file is released even when decoding throws.
			in.close();
		}
	}

	/**
	 * Fetches the image at url off the UI thread: onFetchUpdating first, then onFetchComplete with
	 * the bitmap, or null when it could not be had.
	 */
	public static void fetchImage(Context context, final String url, final BitmapFactory.Options options,
			final Object cookie, final OnFetchCompleteListener callback) {
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected void onPreExecute() {
				callback.onFetchUpdating();
			}

			@Override
			protected Bitmap doInBackground(Void... params) {
				try {
					InputStream in = new URL(url).openStream();
					try {
						return BitmapFactory.decodeStream(in, null, options);
					} finally {
						in.close();
					}
				} catch (IOException e) {
					// An IO failure becomes a null bitmap; onFetchComplete is still called.
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				callback.onFetchComplete(cookie, result);
			}
		}.execute();
	}
}
