/*
 * Edits an integer preference in a dialog holding a message, a large value label and a seek bar.
 * The constructor reads dialogMessage, text, defaultValue and max from android-namespace XML
 * attributes. onCreateDialogView builds the views and loads the persisted value. onProgressChanged
 * updates the label and the value field, and when persisting stores the value at once. Only the
 * positive button passes the value to the change listener.
 */
package com.brilevex.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener
    {

        private SeekBar seekBar;
        private TextView valueText;
        private TextView topText;

        private Context context;

        /**
         * text is a suffix added after the number; e.g. value 40 with text "%" shows "40%".
         */
        private String dialogMessage, text;

        private int value = 0;
        /**
         * max falls back to 100 and defaultValue to 0 when their attributes are absent.
         */
        private int defaultValue, max;

        public SeekBarPreference(Context context, AttributeSet attrs)
            {
                super(context, attrs);

                this.context = context;

                // getAttributeValue returns null for a missing attribute, which is why
                // dialogMessage and text are null-checked before use.
                dialogMessage = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "dialogMessage");

                text = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");

                defaultValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", 0);

                max = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);
            }

        @Override
        protected View onCreateDialogView()
            {
                LinearLayout.LayoutParams params;
                LinearLayout layout = new LinearLayout(context);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setPadding(6, 6, 6, 6);

                topText = new TextView(context);
                if (dialogMessage != null)
                    {
                        topText.setText(dialogMessage);
                    }
                layout.addView(topText);

                valueText = new TextView(context);
                valueText.setGravity(Gravity.CENTER_HORIZONTAL);
                // setTextSize with a single float uses scaled pixels.
                valueText.setTextSize(32);
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layout.addView(valueText, params);

                seekBar = new SeekBar(context);
                seekBar.setMax(max);
                seekBar.setOnSeekBarChangeListener(this);
                layout.addView(seekBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                if (shouldPersist())
                    {
                        // Only when persisting does the stored value, or defaultValue if none,
                        // replace the value set by onSetInitialValue or setValue.
                        value = getPersistedInt(defaultValue);
                    }

                // Set after the listener is attached, so a change reaches onProgressChanged, which
                // fills valueText.
                seekBar.setProgress(value);
                return layout;
            }

        @Override
        protected void onBindDialogView(View v)
            {
                super.onBindDialogView(v);
                // Reapplies max and value each time the dialog is bound.
                seekBar.setMax(max);
                seekBar.setProgress(value);
            }

        @Override
        protected void onSetInitialValue(boolean restore, Object defaultValue)
            {
                super.onSetInitialValue(restore, defaultValue);
                if (restore)
                    {
                        // When restoring without persistence the value starts at 0, not at
                        // defaultValue.
                        value = shouldPersist() ? getPersistedInt(this.defaultValue) : 0;
                    }
                else
                    {
                        // The Object argument is cast to Integer, so it must hold one.
                        value = (Integer) defaultValue;
                    }
            }

        public void onClick(DialogInterface dialog, int which)
            {
                if (which == DialogInterface.BUTTON_POSITIVE)
                    {
                        // The listener is told only on the positive button, while
                        // onProgressChanged has already persisted each dragged value.
                        this.callChangeListener(new Integer(value));
                    }
                super.onClick(dialog, which);
            }

        public void onProgressChanged(SeekBar seek, int value, boolean fromTouch)
            {
                String t = String.valueOf(value);
                this.value = value;
                valueText.setText(text == null ? t : t.concat(text));
                if (shouldPersist())
                    persistInt(value);
            }

        public void onStartTrackingTouch(SeekBar seek)
            {
            }

        public void onStopTrackingTouch(SeekBar seek)
            {
            }

        /**
         * Before the dialog is built this only stores the value; afterwards moving the bar also
         * updates the label and persistence through onProgressChanged.
         */
        public void setValue(int value)
            {
                this.value = value;
                if (seekBar != null)
                    {
                        seekBar.setProgress(value);
                    }
            }

    }
