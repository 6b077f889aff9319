package com.brilevex.ui.usage;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import telsavan.model.CoverageRecord;

/**
 * One text row per state, worded by Task3bisActivity.formatSession.
 */
public class UsageAdapter extends ArrayAdapter<CoverageRecord> {

    private final Task3bisActivity activity;

    public UsageAdapter(final Context context, final Task3bisActivity activity, final List<CoverageRecord> items) {
        super(context, android.R.layout.simple_list_item_1, items);
        this.activity = activity;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(this.activity.formatSession(getItem(position)));
        return view;
    }
}
