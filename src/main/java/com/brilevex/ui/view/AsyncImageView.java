package com.brilevex.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import telsavan.images.ImageLoader;

/**
 * An image view that shows the image at a url, loaded in the background.
 */
public class AsyncImageView extends ImageView {

	private boolean paused;
	private String pendingUrl;

	public AsyncImageView(Context context) {
		super(context);
	}

	public AsyncImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Starts loading the image at the url, or once loading resumes; it is shown once it arrives. */
	public void setUrl(String url) {
		if (paused) {
			pendingUrl = url;
		} else {
			new ImageLoader(getContext()).target(this).loadImage(url, true, false, 0, 0, null);
		}
	}

	/** While paused, a new url waits; resuming loads the last one set. */
	public void setPaused(boolean paused) {
		this.paused = paused;
		if (!paused && pendingUrl != null) {
			String url = pendingUrl;
			pendingUrl = null;
			setUrl(url);
		}
	}
}
