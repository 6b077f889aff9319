package telsavan.imageloading;

import android.content.Context;

/**
 * The image loader under the name the compare screen uses.
 */
public class ImageLoader extends telsavan.images.ImageLoader {

	public ImageLoader(Context context) {
		super(context);
	}
}
