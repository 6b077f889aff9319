/*
 * Listener for the dismiss button of the enable-location dialog: a click only closes the dialog it
 * was given, and the stored fragment is never read.
 */
package com.brilevex.viewer.map;

import android.app.AlertDialog;
import android.view.View;

final class MapPageFragment$2
        implements View.OnClickListener {
    private MapPageFragment fragment;
    private AlertDialog dialog;

    MapPageFragment$2(MapPageFragment fragment, AlertDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
    }
}
