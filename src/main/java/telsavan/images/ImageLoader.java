package telsavan.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import telsavan.imagecallbacks.ImageLoadListener;
import telsavan.imagecallbacks.ImageRequest;
import telsavan.loadersettings.LoaderSettings;

/**
 * Loads images from URLs into ImageViews off the main thread, with a memory cache and a disk cache
 * in the app's cache folder. target() and progress() name the view and the progress view of the
 * next loadImage(). While LoaderSettings is disabled no download starts.
 */
public class ImageLoader {

	private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getRowBytes() * value.getHeight();
		}
	};
	private static ThreadPoolExecutor pool = newPool(3, 64);
	private static int maxRetries = 0;
	private static int timeoutMillis = 15000;

	private final File cacheDir;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private ImageView target;
	private int progressId;

	public ImageLoader(Context context) {
		cacheDir = new File(context.getCacheDir(), "images");
	}

	private static ThreadPoolExecutor newPool(int threads, int queueSize) {
		// A full queue drops its oldest pending download for the new one.
		return new ThreadPoolExecutor(threads, threads, 30, TimeUnit.SECONDS,
				new ArrayBlockingQueue<Runnable>(queueSize), new ThreadPoolExecutor.DiscardOldestPolicy());
	}

	/**
	 * Size of the shared memory cache, in bytes.
	 */
	public static void setCacheSize(int bytes) {
		memoryCache.resize(bytes);
	}

	/**
	 * Empties the memory cache.
	 */
	public static void trimMemory() {
		memoryCache.evictAll();
	}

	/**
	 * Number of download threads.
	 */
	public static synchronized void setPoolSize(int threads) {
		if (threads > pool.getMaximumPoolSize()) {
			pool.setMaximumPoolSize(threads);
			pool.setCorePoolSize(threads);
		} else {
			pool.setCorePoolSize(threads);
			pool.setMaximumPoolSize(threads);
		}
	}

	/**
	 * Number of downloads that may wait for a thread; the downloads already waiting are kept.
	 */
	public static synchronized void setQueueSize(int size) {
		ThreadPoolExecutor old = pool;
		pool = newPool(old.getCorePoolSize(), size);
		List<Runnable> pending = new ArrayList<Runnable>();
		old.getQueue().drainTo(pending);
		// Downloads already running finish on the old threads.
		old.shutdown();
		for (Runnable download : pending) {
			pool.execute(download);
		}
	}

	/**
	 * Extra download attempts after an I/O error.
	 */
	public static void setMaxRetries(int retries) {
		maxRetries = retries;
	}

	/**
	 * Connect and read timeout of each download.
	 */
	public static void setTimeoutMillis(int millis) {
		timeoutMillis = millis;
	}

	public ImageLoader target(ImageView view) {
		target = view;
		progressId = 0;
		return this;
	}

	/**
	 * Id of a view beside the target that is shown while the image loads.
	 */
	public ImageLoader progress(int progressViewId) {
		progressId = progressViewId;
		return this;
	}

	/**
	 * Loads url into the view named by target(). The placeholder (if not 0) is shown meanwhile;
	 * width (if not 0) scales the image down to that width. The listener (or, when null, one that
	 * shows the bitmap) is told on the main thread.
	 */
	public void loadImage(final String url, final boolean memoryCached, final boolean diskCached,
			final int width, int placeholderResId, ImageLoadListener listener) {
		final ImageView view = target;
		final ImageLoadListener done = listener != null ? listener : new ImageLoadListener();
		View found = null;
		// The nearest progress view with that id around the target.
		for (ViewParent parent = view.getParent(); progressId != 0 && found == null && parent instanceof View; parent = parent.getParent()) {
			found = ((View) parent).findViewById(progressId);
		}
		final View progressView = found;
		view.setTag(url);
		Bitmap cached = memoryCached ? memoryCache.get(url + "#" + width) : null;
		if (cached != null) {
			done.dispatch(url, view, cached, new ImageRequest(200, "OK"));
			return;
		}
		if (placeholderResId != 0) {
			view.setImageResource(placeholderResId);
		}
		if (!LoaderSettings.isEnabled()) {
			return;
		}
		if (progressView != null) {
			progressView.setVisibility(View.VISIBLE);
		}
		pool.execute(new Runnable() {
			@Override
			public void run() {
				int status = -1;
				String message = null;
				Bitmap bitmap = null;
				try {
					File file = new File(cacheDir, UUID.nameUUIDFromBytes(url.getBytes("UTF-8")).toString());
					byte[] data = null;
					if (diskCached && file.exists()) {
						data = read(new FileInputStream(file));
						status = 200;
						message = "OK";
					} else {
						for (int attempt = 0; ; attempt++) {
							HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
							connection.setConnectTimeout(timeoutMillis);
							connection.setReadTimeout(timeoutMillis);
							try {
								status = connection.getResponseCode();
								message = connection.getResponseMessage();
								if (status == HttpURLConnection.HTTP_OK) {
									data = read(connection.getInputStream());
								}
								break;
							} catch (IOException e) {
								if (attempt >= maxRetries) {
									throw e;
								}
							} finally {
								connection.disconnect();
							}
						}
						if (data != null && diskCached && (cacheDir.isDirectory() || cacheDir.mkdirs())) {
							FileOutputStream out = new FileOutputStream(file);
							try {
								out.write(data);
								out.close();
							} catch (IOException e) {
								file.delete();
								out.close();
							}
						}
					}
					if (data != null) {
						bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
						if (bitmap != null && width > 0 && bitmap.getWidth() > width) {
							bitmap = Bitmap.createScaledBitmap(bitmap, width, bitmap.getHeight() * width / bitmap.getWidth(), true);
						}
						if (bitmap != null && memoryCached) {
							memoryCache.put(url + "#" + width, bitmap);
						}
					}
				} catch (IOException e) {
					message = e.getMessage();
				}
				final Bitmap result = bitmap;
				final ImageRequest request = new ImageRequest(status, message);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (progressView != null) {
							progressView.setVisibility(View.GONE);
						}
						// A view reused for another url meanwhile is left alone.
						if (url.equals(view.getTag())) {
							done.dispatch(url, view, result, request);
						}
					}
				});
			}
		});
	}

	private static byte[] read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
