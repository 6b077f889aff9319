package com.brilevex.viewer.res;

import com.brilevex.viewer.R;

/**
 * Attribute sets of the app's custom views, in the ascending id order obtainStyledAttributes
 * needs; a view reads each attribute by its index here.
 */
public final class NumberPickerStyleable {

    /**
     * NumberPickerPreference: 0 maxValue, 1 minValue, 2 wrapSelectorWheel.
     */
    public static final int[] ATTRS = {R.attr.maxValue, R.attr.minValue, R.attr.wrapSelectorWheel};

    /**
     * SpeedTestIcon: 0 iconType.
     */
    public static final int[] speedTestIconAttrs = {R.attr.iconType};

    private NumberPickerStyleable() {
    }
}
