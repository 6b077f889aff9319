package telsavan.imaging;

import telsavan.images.ImageLoader;

/**
 * Settings of the shared image loader: memory cache size in bytes, download threads, pending
 * download queue and retries; trimMemory empties the memory cache.
 */
public class ImageLoadListener {

	public static void setCacheSize(int bytes) {
		ImageLoader.setCacheSize(bytes);
	}

	public static void setPoolSize(int threads) {
		ImageLoader.setPoolSize(threads);
	}

	public static void setQueueSize(int size) {
		ImageLoader.setQueueSize(size);
	}

	public static void setMaxRetries(int retries) {
		ImageLoader.setMaxRetries(retries);
	}

	public static void trimMemory() {
		ImageLoader.trimMemory();
	}
}
