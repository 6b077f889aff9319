package com.brilevex.fragments;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import com.brilevex.activities.V3HomeActivity;
import com.brilevex.util.ui.FontManager;
import com.brilevex.util.ui.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import telsavan.adapters.CarrierListAdapter;
import telsavan.adapters.CountryListAdapter;
import telsavan.animation.BaseAnimation;
import telsavan.model.ApiRequest;
import telsavan.model.Carrier;
import telsavan.model.CarrierOverlay;
import telsavan.model.LocationInfo;
import telsavan.resources.Res;
import telsavan.viewanimation.ViewAnimation;

/**
 * Slide menu with a carrier list and a country list. The country panel slides up over the carriers
 * when expanded and back to the bottom when collapsed.
 */
public class V3SlideMenuFragment extends V3BaseSherlockFragment {
    /**
     *  Some variables needed for this fragment
     */
    private float density;
    /**
     * True while the country list is open. openMenu, toggleListener and the country item click
     * keep it in step with the animations.
     */
    private boolean expanded              = false                                ;
    private int     viewHeight            = 0                                    ;
    private String  selectedCarrier       = ""                                   ;
    private String  pendingCountry        = null                                 ;
    private RelativeLayout countryContainer;
    private RelativeLayout carrierContainer;
    private ListView carrierList          ;
    private StickyListHeadersListView countryList;
    private CarrierListAdapter carrierAdapter       ;
    private CountryListAdapter countryAdapter       ;
    private List<CarrierOverlay> carriers;
    private List<LocationInfo>   routes  ;
    private ApiRequest countryDatabase;
    private Carrier currentCountry;
    private TextView carrierTitle;
    private TextView countryTitle;
    // The view of the fragment, link with the xml
    private View rootView;
    private ImageView carrierArrowDown;
    private ImageView carrierArrowUp;
    private ImageView countryArrowDown;
    private ImageView countryArrowUp;
    @Override public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Opened here and closed in onDestroy, so it stays open for the whole fragment lifetime.
        countryDatabase = new ApiRequest(this.viewerApp);
        currentCountry = countryDatabase.getCurrentCarrier();

        // Starts from the current carrier, so getSelectedCarrier() in onResume and the analytics
        // calls has a value before the user chooses.
        viewerApp.setSelectedCarrier(currentCountry);
        // Empty lists, filled in onResume
        carriers = new ArrayList<CarrierOverlay>();
        routes = new ArrayList<LocationInfo>();
    }

    @Override public void onDestroy() {
        countryDatabase.close();
        super.onDestroy();
    }

    @Override public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState){

        // We set the view
        rootView = inflater.inflate(Res.LayoutRes.v3_slide_menu_layout, container, false);

        // We bind view with the interface program-xml
        bindViews(rootView);

        // We set typefaces for all the views
        setTitleFonts();

        //We'll make the menu expanded when countryContainer is clicked
        setupToggle();

        return rootView;
    }

    public void setPendingCountry(String p_pendingCountry)
    {
        pendingCountry = p_pendingCountry;
    }

    // The country searched is pendingCountry if it is set, otherwise the country of the current location:
    // - if it is "NULL_COUNTRY", we just open the menu
    // - if it is in the database, we show its carriers
    // - otherwise, unless the selected carrier's country is "ZZ", we open the menu and warn the user
    @Override public void onResume() {
        super.onResume();

        String search = null;

        if (pendingCountry != null)
        {
            search = pendingCountry;
        }

        else if (pendingCountry != "NULL_COUNTRY")
        {
            Carrier carrier = countryDatabase.getCurrentCarrier();
            if (carrier != Carrier.UNKNOWN) {
                search = carrier.countryCode;
            }
        }

        if ("NULL_COUNTRY".equals(search))
        {
            openMenu();
        }
        // We check if the country exists in our database
        else if ((search != null) && countryDatabase.getCountryCodes().contains(search))
        {
            // The country is known
            selectedCarrier = ApiRequest.getCountryName(search);
            // On the first resume carrierAdapter is still null. The carriers list filled here is
            // picked up by the adapter that setupLists creates below.
            updateCarrierList(countryDatabase.getCarriers(search, false));
        }
        else if (!"ZZ".equals(viewerApp.getSelectedCarrier().countryCode)) {
            openMenu();
            // The country is unknown, we warn the user
            if (viewerApp.getSelectedCarrier() != Carrier.UNKNOWN) {
                UiUtils.showMessage(
                        viewerApp,
                        getAppString(Res.StringRes.v3_slidemenu_no_such_country_title),
                        getAppString(Res.StringRes.v3_slidemenu_no_such_country_message),
                        true, true);
            }
        }
        // Routes must be rebuilt before setupLists, because the new country adapter is built on
        // the routes list.
        reloadRoutes();
        setupLists(rootView);
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {

        // We wait for the rootView to be fully displayed to close the menu
        ViewTreeObserver vto = getView().getViewTreeObserver();
        // Height is 0 until the first layout pass, and the close animation needs it to place the
        // panel. The listener removes itself only after it has a height above 0.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                viewHeight = getView().getHeight();
                if (viewHeight > 0) {
                    // We close the menu
                    if (!expanded) {
                        // Short 50 ms close, so the menu starts collapsed with hardly any visible
                        // motion.
                        animateMenuClose(50);
                    }
                    // we no longer need to listen
                    getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });

        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Method called to link views described in the xml and the java program
     * @param v
     */
    private void bindViews(View v){
        // TextView for Carrier/Country title
        carrierTitle = (TextView) v.findViewById(Res.IdRes.slidemenu_title_carrier_text);
        countryTitle = (TextView) v.findViewById(Res.IdRes.slidemenu_title_country_text);

        carrierArrowDown = (ImageView) v.findViewById(Res.IdRes.slidemenu_title_carrier_arrow_down);
        carrierArrowUp = (ImageView) v.findViewById(Res.IdRes.slidemenu_title_carrier_arrow_up);

        countryArrowDown = (ImageView) v.findViewById(Res.IdRes.slidemenu_title_country_arrow_down);
        countryArrowUp = (ImageView) v.findViewById(Res.IdRes.slidemenu_title_country_arrow_up);

        // RelativeLayout views for Carrier/Country
        carrierContainer = (RelativeLayout) v.findViewById(Res.IdRes.slidemenu_title_carrier_container);
        countryContainer = (RelativeLayout) v.findViewById(Res.IdRes.slidemenu_title_country_container);

        carrierList = (ListView) v.findViewById(Res.IdRes.slidemenu_list_carrier);
        countryList = (StickyListHeadersListView) v.findViewById(Res.IdRes.slidemenu_list_country);
    }

    /**
     * We set the custom typefaces for all titles
     */
    private void setTitleFonts(){
        // We set typefaces for Carrier/Country Views
        carrierTitle.setTypeface(FontManager.setBFirst);
        countryTitle.setTypeface(FontManager.setBFirst);
    }

    /**
     * Builds the carrier and country lists, by using CarrierListAdapter and CountryListAdapter
     * @param view Root view of the activity
     */
    private void setupLists(View view){
        // Creates adapter and set it to ListViews
        carrierAdapter = new CarrierListAdapter(viewerApp, carriers, viewerApp, new OverlaySelectionListener());
        // Adapters are recreated on every resume, replacing the ones from the previous resume.
        carrierList.setAdapter(carrierAdapter);

        // The adapter that manages the data for the country listView. All the city/carriers.
        countryAdapter = new CountryListAdapter(viewerApp, routes);
        countryList.setAdapter(countryAdapter);
        countryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // pos indexes routes, the same list the country adapter was built on.
                selectedCarrier = routes.get(pos).getNameCountry();
                updateCarrierList(countryDatabase.getCarriers(routes.get(pos).getIdCountry(), false));

                // Cleared before the close so the next click on a title opens the menu again.
                expanded = false;
                showCarrierMenu();
                animateMenuClose(500);
            }
        });
    }

    /**
     * Make the menu open and animate it
     */
    private void openMenu(){
        // The menu can be opened only if it's not already expanded.
        if(!expanded){
            // Track the opening of the menu in Google Analytics
            viewerApp.GA_trackPageView("/map/rmenu/countries", viewerApp.getSelectedCarrier().key);

            animateMenuOpen();
            showCountryArrows();
            expanded = true;
        }
    }

    /**
     * Method called to set the onClick methods to the views
     */
    private void setupToggle(){
        countryContainer.setOnClickListener(toggleListener);
    }

    /**
     * Set visible top arrow for the countryListView
     */
    private void showCountryArrows(){
        showView(countryArrowUp);
        showView(carrierArrowDown);
        hideView(countryArrowDown);
        hideView(carrierArrowUp);
    }

    /**
     * Set visible arrow on the carrierListView
     */
    private void showCarrierMenu(){
        // Track the Carrier menu opening
        viewerApp.GA_trackPageView(String.format("/map/rmenu/carriers/%s", selectedCarrier), viewerApp.getSelectedCarrier().key);

        showView(countryArrowDown);
        showView(carrierArrowUp);
        hideView(countryArrowUp);
        hideView(carrierArrowDown);
    }

    /**
     * Fades the chosen view out
     * @param view View to fade out
     */
    private void hideView(final View view){
        // Only the alpha is animated. The view stays VISIBLE and takes up space while transparent.
        ViewAnimation.animate(view).setDuration(200L);
        ViewAnimation.animate(view).alpha(0.0F);
    }

    /**
     * Makes the chosen view visible and fades it in
     * @param view
     */
    private void showView(final View view){
        // setAlpha exists only from Honeycomb on. Starting at 0 makes the fade run from fully
        // transparent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) view.setAlpha(0f);

        view.setVisibility(View.VISIBLE);
        ViewAnimation.animate(view).setDuration(200L);
        ViewAnimation.animate(view).alpha(1.0F);
    }

    /**
     * OnClick animation event when the menu is opening
     */
    private void animateMenuOpen(){
        // Convert the density of the screen in dp
        density = getDimen(Res.DimenRes.one_dp);

        // This is the collapsed height of the list
        int collapsedHeight = (int)(48 * density);

        // We move the country title just under the carrier title
        ViewAnimation.animate(countryContainer).setDuration(500L);
        ViewAnimation.animate(countryContainer).moveToX(0f).moveToY(collapsedHeight);

        // Listener that will set the onClick listener on the carrier title and disable the carrier list
        ViewAnimation.animate(countryContainer).setListener(new BaseAnimation.Listener(){
            @Override public void onStart(BaseAnimation animation) {}

            @Override public void onRepeat(BaseAnimation animation) {}

            @Override public void onEnd(BaseAnimation animation) {
                carrierContainer.setOnClickListener(toggleListener);
                carrierList.setEnabled(false);
            }

            @Override public void onCancel(BaseAnimation animation) {}
        });

        // Listener that will set the visibility of the countryList
        ViewAnimation.animate(countryList).setListener(new BaseAnimation.Listener(){
            @Override public void onStart(BaseAnimation animation) {
                countryList.setVisibility(View.VISIBLE);
                countryList.setClickable(true);
                countryList.setEnabled(true);

                // We set a top margin
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                // The top margin is 96 dp, which is twice collapsedHeight.
                params.setMargins(0, (int)(96 * density), 0, 0);
                countryList.setLayoutParams(params);
            }

            @Override public void onRepeat(BaseAnimation animation) {}

            @Override public void onEnd(BaseAnimation animation) {}

            @Override public void onCancel(BaseAnimation animation) {}
        });

        // We animate the countryList, the container of the CountryListview
        ViewAnimation.animate(countryList).setDuration(500L);
        ViewAnimation.animate(countryList).moveToX(0f).moveToY(collapsedHeight * 2);
    }

    /**
     * OnClick animation event when the menu is closing
     * @param duration Duration of the closing
     */
    private void animateMenuClose(int duration){
        density = getDimen(Res.DimenRes.one_dp);

        // Leaves a 48 dp strip for the country title at the bottom. Example: height 800 px at
        // density 2 gives targetY = 704.
        int targetY = (int) (getView().getHeight() - 48 * density);

        // Listener that will remove the onClick listener of the carrier title and enable the carrierList
        ViewAnimation.animate(countryContainer)
                .setListener(new BaseAnimation.Listener(){
                    @Override
                    public void onStart(BaseAnimation animation) {}

                    @Override
                    public void onRepeat(BaseAnimation animation) {}

                    @Override
                    public void onEnd(BaseAnimation animation) {
                        // The open animation attached the toggle here; removing it means the
                        // carrier title does nothing while collapsed.
                        carrierContainer.setOnClickListener(null);
                        carrierList.setEnabled(true);
                    }

                    @Override
                    public void onCancel(BaseAnimation animation) {}
                });

        // Animate the titleCountry to get it at the bottom of the screen
        ViewAnimation.animate(countryContainer).setDuration(duration);
        ViewAnimation.animate(countryContainer).moveToX(0f).moveToY(targetY);

        // Set countryList not clickable
        ViewAnimation.animate(countryList).setListener(new BaseAnimation.Listener() {
            @Override public void onStart(BaseAnimation animation) {}

            @Override public void onRepeat(BaseAnimation animation) {}

            @Override public void onEnd(BaseAnimation animation) {
                countryList.setVisibility(View.GONE);
                countryList.setClickable(false);
                countryList.setEnabled(false);
            }

            @Override public void onCancel(BaseAnimation animation) {}
        });

        // Collapse the country list container
        ViewAnimation.animate(countryList).setDuration(duration);
        // Moved to the full view height, which is just below the visible area, and hidden when the
        // move ends.
        ViewAnimation.animate(countryList).moveToX(0f).moveToY(getView().getHeight());
    }

    /**
     * OnClick event that triggers the animation of the CountryListView
     */
    private View.OnClickListener toggleListener  = new View.OnClickListener(){
        @Override public void onClick(View view) {
            if(!expanded){
                openMenu();
            }
            else{
                animateMenuClose(500);
                showCarrierMenu();

                // State of the list changed
                expanded = false;
            }
        }
    };


    private void updateCarrierList(List<Carrier> list)
    {
        buildCarriers(list);
        if(carrierAdapter != null)
        {
            carrierAdapter.notifyDataSetChanged();
        }
        // We scroll to first position
        if (carriers.size() > 0) carrierList.setSelection(0);
        // We update the text of the selected country
        carrierTitle.setText(formatAppString(Res.StringRes.v3_slidemenu_carrier_full_title_text, selectedCarrier.toUpperCase()));
    }

    /**
     * Rebuilds one LocationInfo per (region, country) pair, skipping the "zz" region. The check is
     * case-sensitive and uses lowercase, unlike the "ZZ" test in onResume.
     */
    private void reloadRoutes()
    {
        routes.clear();
        // We build all the couples Country/Carriers from the db
        List<String> countries = countryDatabase.getRegions();
        for(String country : countries)
        {
            // We skip the "zz" entry
            if ("zz".equals(country))
            {
                continue;
            }
            List<String> carriers = countryDatabase.getCountries(country);
            for(String str : carriers)
            {
                routes.add(new LocationInfo(country, str, ApiRequest.getCountryName(str)));
            }
        }
    }

    /**
     * Listener when a carrier is selected
     */
    private class OverlaySelectionListener implements CarrierListAdapter.TechnologySelectedListener{
        @Override public void onSelected(Carrier p_technologySelected) {
            // Selection events can arrive after detach; the host activity is needed below.
            if(getActivity() == null) return;

            viewerApp.setSelectedCarrier(p_technologySelected);

            // Tells to the application that the carrier has changed
            LocalBroadcastManager
                    .getInstance(viewerApp)
                    .sendBroadcast(new Intent("com.brilevex.ACTION_OVERLAY_SELECTED")
                            .putExtra("_overlayid", p_technologySelected.key) );

            ((V3HomeActivity)getActivity()).selectOverlay(p_technologySelected, pendingCountry == null);

            pendingCountry = null;

        }
    }


    /**
     * Sorts the caller's list in place, then folds carriers that share a carrierId into one
     * overlay. The first carrier in sort order creates the overlay. Example: three entries with
     * ids 5, 5, 7 give two overlays.
     */
    private void buildCarriers(List<Carrier> carrierList){
        carriers.clear();
        Collections.sort(carrierList);


        for(Carrier carrier : carrierList)
        {
            boolean exists = false;
            for(CarrierOverlay overlay : carriers)
            {
                if( overlay.getCarrierId() == carrier.carrierId) {
                    overlay.addCarrier(carrier);
                    exists = true;
                    break;
                }
            }
            if(!exists)
            {
                carriers.add( new CarrierOverlay(carrier));
            }

        }
        // Overlays are sorted again by their own ordering, which can differ from the Carrier sort
        // above.
        Collections.sort(carriers);
    }

}
