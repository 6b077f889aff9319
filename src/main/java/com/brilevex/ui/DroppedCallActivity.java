/*
 * Hosts the dropped-calls list fragment in droppedcall_container under a titled action bar.
 * onCreate sets the layout and title and applies the action-bar font. It adds the fragment only on
 * a fresh start; after a restore, the fragment manager has already re-added it, so it is fetched
 * by id instead. onPostCreate attaches the dropped-call listener to the inherited action button.
 */
package com.brilevex.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.brilevex.ui.fragment.DroppedCallsFragment;
import com.brilevex.util.ui.Fonts;
import com.brilevex.viewer.R;

public class DroppedCallActivity extends BaseActivity {

    private static final String TAG = DroppedCallActivity.class.getSimpleName();

    @Override
    protected void onCreate(final Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);

        this.setContentView(R.layout.activity_droppedcall);

        getActionBarHelper().setTitle(getString(R.string.droppedcall_title), 0);
        getActionBarHelper().init();

        setupActionBarFont();


        // add the fragment
        if (aSavedInstanceState == null) {
            final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            this.currentFragment = new DroppedCallsFragment();
            fragmentTransaction.add(R.id.droppedcall_container, this.currentFragment).commit();
        } else {
            this.currentFragment = (DroppedCallsFragment) getSupportFragmentManager().findFragmentById(R.id.droppedcall_container);
        }
    }

    private void setupActionBarFont() {
        // Fonts are initialised from the application context before the action-bar font is
        // applied.
        Fonts.init(this.getApplicationContext());

        Fonts.apply(this, R.id.actionbar_compat_text, Fonts.ACTION_BAR);
    }

    @Override
    protected void onPostCreate(final Bundle aSavedInstanceState) {
        super.onPostCreate(aSavedInstanceState);

        this.toggleListener = new DroppedCallActionListener(this);
        this.actionButton.setOnClickListener(this.toggleListener);
    }

}
