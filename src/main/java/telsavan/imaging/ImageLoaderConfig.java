package telsavan.imaging;

import telsavan.images.ImageLoader;

/**
 * Network settings of the shared image loader.
 */
public class ImageLoaderConfig {

	public static void setMaxRetries(int retries) {
		ImageLoader.setMaxRetries(retries);
	}

	public static void setTimeoutMillis(int millis) {
		ImageLoader.setTimeoutMillis(millis);
	}
}
