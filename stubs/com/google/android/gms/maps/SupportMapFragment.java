// Plain stand-in for the SupportMapFragment of Google Maps v2 (Play services). The served
// play-services-maps 17.0.0 builds its fragment on the AndroidX Fragment, which the app's support
// libraries 28.0.0 can't host, and its map needs Google Play services on a device: this one is a
// support Fragment whose view is a MapView stand-in, and it hands out that view's map.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new MapView(inflater.getContext());
	}

	/** The map of this fragment's view; null while it has none. */
	public GoogleMap getMap() {
		return getView() == null ? null : ((MapView) getView()).map;
	}
}
