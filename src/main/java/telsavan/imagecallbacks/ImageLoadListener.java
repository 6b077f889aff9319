package telsavan.imagecallbacks;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Told on the main thread when an image load ends. By default the loaded bitmap is shown in the
 * view; a failed load (null bitmap) leaves the view as it is.
 */
public class ImageLoadListener {

	protected void onImageLoaded(String url, ImageView view, Bitmap bitmap, ImageRequest request) {
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
		}
	}

	/**
	 * Called by the loader, which lives in another package.
	 */
	public final void dispatch(String url, ImageView view, Bitmap bitmap, ImageRequest request) {
		onImageLoaded(url, view, bitmap, request);
	}
}
