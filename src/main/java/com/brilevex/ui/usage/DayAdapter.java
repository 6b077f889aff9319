package com.brilevex.ui.usage;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import telsavan.model.DailyRecord;

/**
 * One text row per daily total, worded by Task3terActivity.formatDay.
 */
public class DayAdapter extends ArrayAdapter<DailyRecord> {

    private final Task3terActivity activity;

    public DayAdapter(final Context context, final Task3terActivity activity, final List<DailyRecord> items) {
        super(context, android.R.layout.simple_list_item_1, items);
        this.activity = activity;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(this.activity.formatDay(getItem(position)));
        return view;
    }
}
