/*
 * Explore screen that swaps a carriers-and-locations fragment and a search fragment into
 * explore_container. It keeps the selected state of two action-bar buttons in line with the
 * fragment shown. onCreate adds the carriers button; onPostCreate wires the inherited action
 * button and opens search when the intent has a search extra, or carriers otherwise. Each fragment
 * switch records a screen view with the tracker, and the back key clears both selections once the
 * back stack holds one entry or none.
 */
package com.brilevex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import com.brilevex.ui.fragment.ExploreCarriersAndLocationsFragment;
import com.brilevex.ui.fragment.SearchFragment;
import com.brilevex.util.ui.Fonts;
import com.brilevex.viewer.R;
import telsavan.analytics.AnalyticsTracker;

public class ExploreActivity extends BaseActivity {

    private static final String TAG = ExploreActivity.class.getSimpleName();

    ImageButton carriersButton;
    /**
     * Created during field initialisation with this activity and used only to record screen views.
     */
    final AnalyticsTracker tracker = AnalyticsTracker.getInstance(ExploreActivity.this);
    private View.OnClickListener carriersClickListener =
        new CarriersClickListener(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_explore);

        getActionBarHelper().setTitle(getString(R.string.explore_title), 0);
        getActionBarHelper().init();

        Fonts.init(this.getApplicationContext());
        Fonts.apply(this, R.id.actionbar_compat_text, Fonts.ACTION_BAR);

        this.carriersButton = (ImageButton)getActionBarHelper().addActionItem(
                R.drawable.actionbar_list_button, R.string.app_name, null, false);
        this.carriersButton.setOnClickListener(this.carriersClickListener);
        this.carriersButton.setBackgroundResource(R.drawable.actionbar_compat_button_selectable);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // On first creation onStart runs before onPostCreate, so the button is not selected yet
        // and showCarriersFragment records that first view; this check covers later restarts.
        if (this.carriersButton.isSelected()) {
            this.tracker.trackScreen("/explore/carriers");
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        this.toggleListener = new ExploreTabClickListener(this);
        this.actionButton.setOnClickListener(this.toggleListener);

        // The first fragment is not put on the back stack, so back from it leaves the activity
        // instead of showing an empty container.
        if (this.getIntent().hasExtra("search")) {
            // When s_contents is absent the query is null, and showSearchFragment builds a
            // SearchFragment without one.
            this.showSearchFragment(R.id.explore_container, false,
                    this.getIntent().getStringExtra("s_contents"));
            this.actionButton.setSelected(true);
        } else {
            this.showCarriersFragment();
            this.carriersButton.setSelected(true);
        }
    }

    /**
     * Override the onKeyDown to make sure to clear the selected state of the buttons in case the user presses the
     * "back" button of the system.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // check how many elements we have on the stack
            if (this.getSupportFragmentManager().getBackStackEntryCount() <= 1) {
                clearSelectedStates();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Clear selected state of both menu buttons.
     */
    public void clearSelectedStates() {
        if (carriersButton.isSelected()) {
            carriersButton.setSelected(false);
        }
        if (actionButton.isSelected()) {
            actionButton.setSelected(false);
        }
    }

    public void showCarriersFragment() {
        final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        this.currentFragment = new ExploreCarriersAndLocationsFragment();
        // Replacing without addToBackStack discards the previous fragment instead of keeping it
        // for back navigation.
        fragmentTransaction.replace(R.id.explore_container, this.currentFragment);
        fragmentTransaction.commit();
        this.tracker.trackScreen("/explore/carriers");
    }

    /**
     * Puts the search fragment, searching the query when there is one, in the container and
     * records the screen.
     */
    public void showSearchFragment(final int containerId, final boolean addToBackStack, final String query) {
        final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        this.currentFragment = query == null ? new SearchFragment() : new SearchFragment(query);
        fragmentTransaction.replace(containerId, this.currentFragment);
        // Callers decide; onPostCreate passes false for the first fragment.
        if (addToBackStack) {
            fragmentTransaction.addToBackStack(null);
        }
        fragmentTransaction.commit();
        this.tracker.trackScreen("/explore/search");
    }

    public void openExploreMap() {
        // open the map view
        final Intent mapActivityIntent = new Intent(this, ExploreMapActivity.class);
        startActivity(mapActivityIntent);
    }

}
