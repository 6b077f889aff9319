/*
 * Builds the home screen of tappable tiles. onCreateView inflates the layout, binds the tile
 * containers and reveals the tiles whose ids viewerApp.getEnabledHomeIds returns. It then attaches
 * click handlers, applies the menu typeface to each tile label and reports the fragment to
 * V3HomeActivity as the home entry. Most tiles ask the host activity to navigate to a left-menu
 * entry by id, while the call tile starts a phone call directly. onStart records the /home page
 * view, and onStart and onResume both mark section 0 as selected.
 */
package com.brilevex.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilevex.activities.V3HomeActivity;
import com.brilevex.util.ui.FontManager;

import telsavan.res.Res;
import telsavan.images.ImageLoader;

public class V3RealHomeFragment extends V3BaseSherlockFragment {

    public static V3RealHomeFragment newInstance(Bundle parameters) {
        V3RealHomeFragment fragment = new V3RealHomeFragment();
        if (parameters != null) {
            fragment.setArguments(parameters);
        }
        return fragment;
    }

    private RelativeLayout mapsContainer;
    private RelativeLayout checkNetworkContainer;
    private RelativeLayout reportingContainer;
    private RelativeLayout speedtestContainer;
    private RelativeLayout callContainer;
    private ImageView speedtestIcon;
    private TextView speedtestText;

    private RelativeLayout maptripContainer;

    private ImageLoader realHomeView;

    @Override
    public void onStart() {
        super.onStart();

        viewerApp.GA_trackPageView("/home");


        viewerApp.setSelectedSection(0l);


    }

    @Override
    public void onResume() {
        super.onResume();
        viewerApp.setSelectedSection(0l);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new view is inflated on every call, unlike the cached view in V3MyActivityFragment.
        // bindViews, the listeners and onFragmentSelected therefore run each time the view is
        // recreated.
        View rootView = inflater.inflate(Res.LayoutRes.v3_fragment__home_beta, container, false);
        realHomeView = new ImageLoader(rootView.getContext());
        bindViews(rootView);
        setClickListeners();
        applyTypefaces(rootView);
        ((V3HomeActivity) getActivity()).onFragmentSelected(this, Res.IdRes.v3_leftmenu_id_home);
        return rootView;
    }

    private void bindViews(View rootView) {
        mapsContainer = (RelativeLayout) rootView.findViewById(Res.IdRes.real_home_container_maps);
        reportingContainer = (RelativeLayout) rootView.findViewById(Res.IdRes.real_home_container_reporting);
        checkNetworkContainer = (RelativeLayout) rootView.findViewById(Res.IdRes.real_home_container_check_network);
        maptripContainer = (RelativeLayout) rootView.findViewById(Res.IdRes.real_home_container_maptrip);
        speedtestContainer = (RelativeLayout) rootView.findViewById(Res.IdRes.real_home_container_speedtest);
        callContainer = (RelativeLayout) rootView.findViewById(Res.IdRes.real_home_container_call);

        speedtestIcon = (ImageView) rootView.findViewById(Res.IdRes.real_home_container_speedtest_id);
        speedtestText = (TextView) rootView.findViewById(Res.IdRes.real_home_text_speedtest);

        // Tiles are only made visible here, never hidden, so a tile missing from the array keeps
        // the visibility its layout gives it. Each id must exist in this layout, because
        // findViewById returns null for an unknown id and setVisibility would then throw.
        int[] enabledIds = viewerApp.getEnabledHomeIds();
        for (int id : enabledIds) {
            rootView.findViewById(id).setVisibility(View.VISIBLE);
        }

        afterBind();
    }

    private void afterBind() {
    }

    /**
     * All six tile labels get the menu typeface. Each cast assumes its id names a TextView in the
     * inflated layout.
     */
    private void applyTypefaces(View rootView) {
        ((TextView) rootView.findViewById(Res.IdRes.real_home_text_check_network)).setTypeface(FontManager.menuTypeface);
        ((TextView) rootView.findViewById(Res.IdRes.real_home_text_maps)).setTypeface(FontManager.menuTypeface);


        ((TextView) rootView.findViewById(Res.IdRes.real_home_text_speedtest)).setTypeface(FontManager.menuTypeface);
        ((TextView) rootView.findViewById(Res.IdRes.real_home_text_maptrip)).setTypeface(FontManager.menuTypeface);
        ((TextView) rootView.findViewById(Res.IdRes.real_home_reporting_text)).setTypeface(FontManager.menuTypeface);
        ((TextView) rootView.findViewById(Res.IdRes.real_home_text_call)).setTypeface(FontManager.menuTypeface);
    }

    /**
     * Each navigation tile passes null and a left-menu id to navigateTo on the host activity.
     */
    private void setClickListeners() {
        mapsContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity returns null once the fragment is detached. A click delivered then
                // is dropped instead of failing on the cast call. The other navigation tiles use
                // the same guard.
                if (getActivity() != null) {
                    ((V3HomeActivity) getActivity()).navigateTo(null, Res.IdRes.v3_leftmenu_id_maps);
                }
            }
        });
        checkNetworkContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This tile opens the same left-menu entry that V3MyActivityFragment reports
                // through onFragmentSelected.
                if (getActivity() != null) {
                    ((V3HomeActivity) getActivity()).navigateTo(null, Res.IdRes.v3_leftmenu_id_activity);
                }
            }
        });
        reportingContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    ((V3HomeActivity) getActivity()).navigateTo(null, Res.IdRes.v3_leftmenu_id_reporting);
                }
            }
        });
        speedtestContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    ((V3HomeActivity) getActivity()).navigateTo(null, Res.IdRes.v3_leftmenu_id_speedtest);
                }
            }
        });
        maptripContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    ((V3HomeActivity) getActivity()).navigateTo(null, Res.IdRes.v3_leftmenu_id_maptrip);
                }
            }
        });

        callContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_CALL places the call to the number in the tel: URI at once, rather than
                // only opening the dialer with the number filled in.
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:611"));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No app can place the call; the tap is ignored.
                } catch (SecurityException e) {
                    // CALL_PHONE is not granted; the tap is ignored.
                }
            }
        });
    }
}
