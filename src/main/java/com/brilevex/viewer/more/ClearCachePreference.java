/*
 * Shows a settings row whose layout holds a single button, and tapping that button clears the map
 * cache through DisplayUtils. The layout is picked when the view is created. Each bind then sets
 * the button label and routes its clicks back to this preference.
 */
package com.brilevex.viewer.more;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.brilevex.viewer.R;
import com.brilevex.viewer.util.DisplayUtils;

public class ClearCachePreference extends Preference implements View.OnClickListener {

    public ClearCachePreference(Context context) {
        super(context);
    }

    public ClearCachePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClearCachePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // The layout resource must be set before the superclass inflates the view, so this call
        // comes ahead of super.onCreateView.
        setLayoutResource(R.layout.preference_button);
        return super.onCreateView(parent);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        Button b = (Button) view.findViewById(R.id.preference_button);
        b.setText(R.string.settings_clear_map_cache);
        b.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Reached from the button listener registered in onBindView; getContext() supplies the
        // context that the cache clear needs.
        DisplayUtils.clearMapCache(getContext());
    }
}
