/*
 * A dialog preference that stores one integer chosen with a NumberPicker. The range and the wrap
 * flag are read from XML attributes at construction. The dialog view is inflated through data
 * binding, filled from those fields on bind and read back when the dialog closes. The chosen value
 * is kept in a field and persisted at the same time, and getSummary formats that field into the
 * summary text.
 */
package com.brilevex.viewer.more;

import android.content.Context;
import android.content.res.TypedArray;
import android.databinding.DataBindingUtil;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.brilevex.viewer.R;
import com.brilevex.viewer.databinding.NumberPickerBinding;
import com.brilevex.viewer.res.NumberPickerStyleable;

public class NumberPickerPreference extends DialogPreference {

    private int minValue, maxValue, value;
    private boolean wrapSelectorWheel;
    private NumberPickerBinding binding;

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public NumberPickerPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs);
    }

    private void readAttributes(AttributeSet attrs) {
        // Index 1 is read as the minimum (default 0), index 0 as the maximum (default 100) and
        // index 2 as the wrap flag (default false); the indices are positions in
        // NumberPickerStyleable.ATTRS. Recycling in finally returns the array even if a read
        // throws.
        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, NumberPickerStyleable.ATTRS, 0, 0);
        try {
            minValue = a.getInt(1, 0);
            maxValue = a.getInt(0, 100);
            wrapSelectorWheel = a.getBoolean(2, false);
        } finally {
            a.recycle();
        }
    }

    @Override
    protected View onCreateDialogView() {
       // binding is kept so that onBindDialogView and onDialogClosed can reach the picker, so both
       // depend on this having run first.
       binding = DataBindingUtil.inflate(
               LayoutInflater.from(getContext()),
               R.layout.dialog_number_picker_preference,
               null,
               false
       );
       return binding.getRoot();
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        binding.picker.setMinValue(minValue);
        binding.picker.setMaxValue(maxValue);
        binding.picker.setWrapSelectorWheel(wrapSelectorWheel);
        // The value is set after the minimum, maximum and wrap flag, so the picker applies it
        // against the configured range.
        binding.picker.setValue(value);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            int newValue = binding.picker.getValue();
            new StringBuilder("New value: ").append(newValue);
            // Nothing is saved when the value is unchanged or a change listener rejects it;
            // notifyChanged lets the displayed summary refresh with the new value.
            if (newValue != value && callChangeListener(newValue)) {
                saveValue(newValue);
                notifyChanged();
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // Either restores the persisted int (0 if nothing was stored) or uses the XML default read
        // by onGetDefaultValue, and both paths also set the field that the summary shows.
        saveValue(restoreValue ? getPersistedInt(0) : (int) defaultValue);
    }

    @Override
    public CharSequence getSummary() {
        // The summary text is used as a format pattern, so a summary of "%d items" with value 5
        // shows "5 items".
        return String.format(super.getSummary().toString(), value);
    }

    private void saveValue(int newValue) {
        value = newValue;
        persistInt(newValue);
    }
}
