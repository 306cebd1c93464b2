/*
 * DisplayImage first records which URL the view now wants. It then serves a cached bitmap at once,
 * or clears the view and queues a download on a three-thread pool shared by every loader. The
 * download decodes the bitmap, stores it in the static cache and posts back to the main thread,
 * where it is applied only if the view still wants that URL.
 */
package ru.f1n.imageLoader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads pictures off the main thread and keeps each one it has loaded. A view shows only the
 * picture of the URL it was last given, so a recycled row never gets an earlier row's picture.
 */
public class ImageLoader {
	private static final Map<String, Bitmap> cache = Collections
			.synchronizedMap(new HashMap<String, Bitmap>());
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);
	/**
	 * Weak keys let a discarded view drop out of the map. The map belongs to each loader, while
	 * the cache and the pool are shared by all of them.
	 */
	private final Map<ImageView, String> views = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
	}

	public void DisplayImage(final String url, final ImageView imageView) {
		views.put(imageView, url);
		Bitmap bitmap = cache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		// Clearing first keeps a reused view from showing its old picture while the new one loads.
		imageView.setImageDrawable(null);
		executor.submit(new Runnable() {
			public void run() {
				try {
					InputStream in = new URL(url).openStream();
					final Bitmap loaded = BitmapFactory.decodeStream(in);
					in.close();
					// A stream that does not decode is not cached, so the next request for that
					// URL tries again. Any exception is dropped the same way.
					if (loaded == null)
						return;
					cache.put(url, loaded);
					handler.post(new Runnable() {
						public void run() {
							// Runs on the main looper, the only thread allowed to touch the view.
							// If the view was given another URL in the meantime, the picture stays
							// cached but is not shown.
							if (url.equals(views.get(imageView)))
								imageView.setImageBitmap(loaded);
						}
					});
				} catch (Exception e) {
				}
			}
		});
	}
}
