package com.brilevex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.brilevex.viewer.R;

/**
 * Activity displaying a single fragment.
 */
public abstract class BaseSinglePaneActivity extends BaseActivity {

	private Fragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_singlepane_empty);
        
        // Set the title of the activity	
        getActionBarHelper().setTitle(this.getTitle(),0);
        // A title passed as EXTRA_TITLE replaces the activity title; without one the activity
        // title is used.
        final CharSequence title = getIntent().getStringExtra(Intent.EXTRA_TITLE);
		getActionBarHelper().setTitle(title == null ? this.getTitle() : title, 0);
        
		// On recreation the fragment manager restores the fragment, so adding it again would
		// duplicate it. This field stays null then.
		if (savedInstanceState == null) {

			// Create the initial fragment
			this.fragment = createPaneFragment();
			this.fragment.setArguments(argumentsFrom(getIntent()));

			this.getFragments().beginTransaction()
				.add(R.id.root_container, this.fragment)
				.commit();
		}
    }

    /**
     * Abstract factory method used to create the pane fragment used in this
     * activity when displayed.
     * 
     * @return the fragment to display
     */
    protected abstract Fragment createPaneFragment();

}
