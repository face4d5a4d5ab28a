/*
 * Keeps one loader per process, lazily created, that holds the application context. A lookup is
 * answered from the in-memory map when possible. Otherwise a single background thread reads the
 * file cached on disk, downloading it first if missing, decodes it through BitmapUtils.decodeFile,
 * and posts the result to the main thread. There the result is cached and handed to the listener.
 */
package com.galbeza.apps.sicur.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images by URL on a background thread, keeping them in memory and in the app's cache
 * folder on disk.
 */
public class ImageThreadLoader {

	public interface ImageLoadedListener {
		public void imageLoaded(Drawable imageBitmap);
	}

	private static ImageThreadLoader onDiskInstance;

	private final Context context;
	private final Map<String, Drawable> cache = new HashMap<String, Drawable>();
	/**
	 * One worker thread, so downloads run one at a time, in request order.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Bound to the main looper, so cache writes and listener calls happen on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private ImageThreadLoader(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized ImageThreadLoader getOnDiskInstance(Context context) {
		if (onDiskInstance == null) {
			onDiskInstance = new ImageThreadLoader(context);
		}
		return onDiskInstance;
	}

	/**
	 * Returns the image at once when it is in memory, as a copy that the caller may recycle.
	 * Otherwise returns null, and the listener gets the image later on the main thread, once read
	 * from disk or downloaded.
	 */
	public Drawable loadImage(final String url, final ImageLoadedListener listener) {
		synchronized (cache) {
			if (cache.containsKey(url)) {
				Bitmap bitmap = ((BitmapDrawable) cache.get(url)).getBitmap();
				// The returned drawable wraps its own bitmap copy, leaving the cached bitmap
				// untouched whatever the caller does.
				return new BitmapDrawable(context.getResources(), bitmap.copy(bitmap.getConfig(), false));
			}
		}
		executor.execute(new Runnable() {
			public void run() {
				final Drawable drawable = read(url);
				if (drawable == null) {
					// When the read fails, the listener is never called and nothing is cached, so
					// a later call tries again.
					return;
				}
				handler.post(new Runnable() {
					public void run() {
						synchronized (cache) {
							cache.put(url, drawable);
						}
						listener.imageLoaded(drawable);
					}
				});
			}
		});
		return null;
	}

	private Drawable read(String url) {
		// The file name comes from the URL's hash, so the same URL finds the same file across
		// runs.
		File file = new File(context.getCacheDir(), "img_" + Integer.toHexString(url.hashCode()));
		try {
			if (!file.exists()) {
				InputStream in = new URL(url).openStream();
				OutputStream out = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) > 0;) {
						out.write(buffer, 0, n);
					}
				} finally {
					in.close();
					out.close();
				}
			}
			Bitmap bitmap = BitmapUtils.decodeFile(file);
			return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
		} catch (IOException e) {
			// The partial or undecodable file is removed, so the next attempt downloads it again.
			file.delete();
			e.printStackTrace();
			return null;
		}
	}
}
