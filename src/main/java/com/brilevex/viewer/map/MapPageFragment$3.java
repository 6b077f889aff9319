package com.brilevex.viewer.map;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

/**
 * Settings button: opens the system location settings from the fragment, then closes the
 * dialog.
 */
final class MapPageFragment$3
        implements View.OnClickListener {
    private MapPageFragment fragment;
    private AlertDialog dialog;

    MapPageFragment$3(MapPageFragment fragment, AlertDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        fragment.startActivity(
                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        dialog.dismiss();
    }
}
