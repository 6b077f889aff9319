package com.brilevex.ui.fragment;

import android.content.Intent;
import android.view.View;

import com.brilevex.viewer.R;

import telsavan.tasks.GeocodeRequest;

/**
 * Share button of the speed test screen: shares the download and upload results (in Mbit/s),
 * with the place of the test when it is known.
 */
public class ShareButtonListener implements View.OnClickListener {

	private final SpeedTestFragment fragment;

	public ShareButtonListener(SpeedTestFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		String[] network = fragment.getNetworkInfoStrings();
		String download = String.format("%.2f Mbps", (float) fragment.downloadKbps * 8 / 1024);
		String upload = String.format("%.2f Mbps", (float) fragment.uploadKbps * 8 / 1024);
		String city = GeocodeRequest.pickLabel(fragment.address);
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain");
		if (city == null) {
			share.putExtra(Intent.EXTRA_SUBJECT, fragment.getString(R.string.activity_speedtest_share_title));
			share.putExtra(Intent.EXTRA_TEXT, fragment.getString(R.string.activity_speedtest_share_text, network[1], network[0],
					download, upload));
		} else {
			share.putExtra(Intent.EXTRA_SUBJECT, fragment.getString(R.string.activity_speedtest_share_with_city_title, city));
			share.putExtra(Intent.EXTRA_TEXT, fragment.getString(R.string.activity_speedtest_share_with_city_text, city,
					network[0], network[1], download, upload));
		}
		fragment.app.trackPageView("/speedtest/share");
		fragment.startActivity(Intent.createChooser(share, share.getStringExtra(Intent.EXTRA_SUBJECT)));
	}
}
