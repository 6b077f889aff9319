package com.brilevex.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;

/**
 * Shares the explore map: the share text with the map picture attached, when there is one,
 * through the user's choice of app.
 */
public class ShareTask extends AsyncTask<Void, Void, Intent> {

	private final ExploreMapActivity activity;
	private final Intent shareIntent;

	public ShareTask(ExploreMapActivity activity, Intent shareIntent) {
		this.activity = activity;
		this.shareIntent = shareIntent;
	}

	@Override
	protected Intent doInBackground(Void... params) {
		File picture = activity.snapshotHelper.getFile();
		if (picture != null && picture.exists()) {
			shareIntent.setType("image/png");
			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture));
		}
		return Intent.createChooser(shareIntent, shareIntent.getStringExtra(Intent.EXTRA_TITLE));
	}

	@Override
	protected void onPostExecute(Intent chooser) {
		activity.app.trackPageView("/explore/map/share");
		activity.startActivity(chooser);
	}
}
