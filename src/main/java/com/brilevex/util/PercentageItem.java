/*
 * Holds a percentage together with a format-string resource and a color resource, and renders it
 * into a TextView. addPercentage builds lists of entries and skips zero values; applyPercentage
 * formats one entry and leaves the view untouched when the value is zero.
 */
package com.brilevex.util;

import android.content.Context;
import android.widget.TextView;

import java.util.List;

import telsavan.app.R;

public class PercentageItem {

    public float percentage;
    public int textResId;
    public int colorResId;

    public PercentageItem(float percentage, int textResId, int colorResId) {
        this.percentage = percentage;
        this.textResId = textResId;
        this.colorResId = colorResId;
    }

    public static void addPercentage(List<PercentageItem> items, float percentage, int textResId, int colorResId) {
        // A null list or a zero percentage adds nothing, so zero rows never appear.
        if (items != null && percentage != 0.0F) {
            items.add(new PercentageItem(percentage, textResId, colorResId));
        }
    }

    public static void applyPercentage(Context context, TextView textView, PercentageItem item) {
        if (item.percentage != 0.0F) {

            // The cast truncates toward zero: 12.5 gives 12 with 0.5 left over and prints as
            // 12.5%, while 40.0 leaves no fraction and prints 40%.
            int intPercentage = (int)item.percentage;
            boolean hasFractions = (item.percentage - intPercentage != 0.0F);

            String percentageString = hasFractions ? String.valueOf(item.percentage) + "%" : String.valueOf(intPercentage) + "%";

            // Exactly 100 replaces the number with the all-same string, which is then passed into
            // the item's format string like any other value.
            if (item.percentage == 100F) {
                percentageString = context.getString(R.string.v3_compare_all_same);
            }

            // textResId must name a format string that takes one argument; item must not be null.
            textView.setText(context.getString(item.textResId, percentageString));
            textView.setTextColor(context.getResources().getColor(item.colorResId));
        }
    }
}
