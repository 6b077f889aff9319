/*
 * Hosts a V3CheckinSearchFragment for picking a venue and returns the chosen one to the caller.
 * Venues passed in "extra_venues" as a serialized ArrayList are handed to the fragment as an
 * array. returnVenue puts the venue in the "location" extra, sets RESULT_OK and finishes.
 */
package com.brilevex.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.brilevex.activities.BaseSherlockFragmentActivity;
import com.brilevex.ui.fragment.V3CheckinSearchFragment;
import com.brilevex.util.ui.FontManager;

import fi.foyt.foursquare.api.entities.CompactVenue;

import java.util.ArrayList;

import telsavan.res.R;

public class V3CheckinActivity extends BaseSherlockFragmentActivity {

    @SuppressWarnings("unused")
    private static final String TAG = V3CheckinActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v3_activity_checkin);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        V3CheckinSearchFragment fragment = new V3CheckinSearchFragment();
        if (getIntent().hasExtra("extra_venues")) {
            // Unchecked cast: the extra must be an ArrayList of CompactVenue; toArray gets an
            // array of exactly the list's size.
            final ArrayList<CompactVenue> list = (ArrayList<CompactVenue>) getIntent().getSerializableExtra("extra_venues");
            fragment.setVenues(list.toArray(new CompactVenue[list.size()]));
        }
        fragment.setArguments(new Bundle());
        // The fragment is added only on first creation; after recreation the fragment manager
        // restores the earlier one, this new fragment and its venues go unused, and the commit
        // runs an empty transaction.
        if (savedInstanceState == null) {
            fragmentTransaction.add(R.id.checkin_activity_content_frame, fragment);
        }
        fragmentTransaction.commit();

        setupActionBar();
    }

    /**
     * The caller gets the venue in its result under "location", with RESULT_OK.
     */
    public void returnVenue(CompactVenue venue) {
        Intent venueIntent = new Intent();
        venueIntent.putExtra("location", venue);
        setResult(RESULT_OK, venueIntent);
        finish();
    }

    /**
     * Hides the standard title and home/up and shows an inflated custom title view in a
     * FontManager typeface.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        LayoutInflater inflator = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customTitleView = inflator.inflate(R.layout.v3_actionbar_custom_title, null);
        ((TextView) customTitleView.findViewById(R.id.action_bar_title)).setTypeface(FontManager.fontSetBSecond);
        ((TextView) customTitleView.findViewById(R.id.action_bar_title)).setText(R.string.v3_ab_checkin_activity_title);
        actionBar.setCustomView(customTitleView);
    }
}
