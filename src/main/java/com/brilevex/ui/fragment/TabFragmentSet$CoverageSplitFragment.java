package com.brilevex.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brilevex.ui.view.LegendView;
import com.brilevex.util.ui.Fonts;
import com.brilevex.viewer.R;

import java.util.ArrayList;
import java.util.List;

import telsavan.a.c;
import telsavan.adapter.CoverageAdapter;
import telsavan.loader.CoverageLoader;
import telsavan.model.ApiResponse;

/**
 * Shows the coverage split results for the current segment, with a legend, a footer summary and an
 * error overlay that replaces the list when loading fails.
 */
public class TabFragmentSet$CoverageSplitFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<ApiResponse>
{
	private CoverageAdapter adapter;
	private List items;
	
	boolean loaded = false;
	
	private LegendView legendView;
	private ListView listView;
	private TextView footerTitle, footerLabel;
	
	private TextView errorTitle;
	private TextView errorDescription;
	
	String summary;
	
	private View footerView;
	
	Button refreshButton;
	View errorOverlay;
	private Button mapButton;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The adapter keeps this same list, and onLoadFinished changes it in place before
        // notifying. Replacing the list after this point would leave the adapter showing stale
        // rows.
        this.items = new ArrayList();
        this.adapter = new CoverageAdapter(this.getActivity().getApplicationContext(), this.items);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        this.reloadData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final FrameLayout root = (FrameLayout)super.onCreateView(inflater, container, savedInstanceState);
        final View inflated = inflater.inflate( R.layout.fragment_tab_coverage, container, false);
        
        this.errorOverlay = inflated.findViewById( R.id.compare_coverage_error_overlay);
        this.errorDescription = (TextView)this.errorOverlay.findViewById(R.id.compare_coverage_error_description);
        this.errorTitle = (TextView)this.errorOverlay.findViewById(R.id.compare_coverage_error_title);
        this.refreshButton = (Button)this.errorOverlay.findViewById(R.id.compare_coverage_refresh_button);
        this.refreshButton.setOnClickListener(new CoverageRefreshClickListener(this));
                    
        // Initialize the list view
        this.listView = (ListView)inflated.findViewById( android.R.id.list);
        
        // Footer
        this.footerView = inflater.inflate( R.layout.compare_footer, null);
        this.footerTitle = (TextView)this.footerView.findViewById( R.id.compare_footer_title);
        this.footerTitle.setTypeface( Fonts.typeface);
        this.footerLabel = (TextView)this.footerView.findViewById( R.id.compare_footer_label);
        this.footerLabel.setTypeface( Fonts.typeface);
        // The footer is added before setAdapter because older Android versions reject
        // addFooterView once an adapter is set.
        this.listView.addFooterView(this.footerView);
        
        // Bind the adapter to the list view
        this.listView.setAdapter(this.adapter);
        
        // Legend
        this.legendView = (LegendView)inflated.findViewById( R.id.compare_coverage_legend);
        
        // map button
        this.mapButton = (Button)inflated.findViewById( R.id.compare_coverage_map_button);
        this.mapButton.setOnTouchListener(new CoverageMapTouchListener(this));

        ((TextView)this.legendView.findViewById( R.id.compare_legend_unknown_label)).setTypeface( Fonts.typeface);
        ((TextView)this.legendView.findViewById( R.id.compare_legend_2g_label)).setTypeface( Fonts.typeface);
        ((TextView)this.legendView.findViewById( R.id.compare_legend_3g_label)).setTypeface( Fonts.typeface);
        ((TextView)this.legendView.findViewById( R.id.compare_legend_no_network_label)).setTypeface( Fonts.typeface);
        
        // Index 0 puts the tab content under any views super already placed in root, so they stay
        // drawn on top.
        root.addView(inflated, 0);
        return root;
    }

    @Override
    public c<ApiResponse> onCreateLoader(int id, Bundle args)
    {
        setLoading( true);
        c_loadingIndicator.setText( R.string.compare_loading);
        return new CoverageLoader(getActivity());
    }

    @Override
    public void onLoadFinished(c<ApiResponse> loader, ApiResponse response)
    {
        // Footer and items are cleared first, so a failed response leaves an empty list instead of
        // the previous segment's rows.
        this.footerLabel.setText("");
        this.items.clear();
        // A page view is tracked for every result, success or not. For example, segment 2 gives
        // "/compare/results/coveragesplits/2".
        appState.trackPageView("/compare/results/coveragesplits/" + CompareTabsFragment.currentSegment);
        // Only a status of exactly "200" counts as success. A null response goes to the error
        // branch.
        if ((response != null) && (response.status.compareTo("200") == 0))
        {
            this.errorOverlay.setVisibility( View.GONE);
            this.items.addAll(response.results);
            // Arguments are count, total and unit, in that order, so the footer string must have
            // placeholders that match.
            this.footerLabel.setText(String.format(getString( R.string.compare_footer_label), new Object[] { Long.valueOf(response.count), Integer.valueOf(response.total), response.unit }));

            this.summary = response.getSummary();
        }
        else
        {
            this.errorOverlay.setVisibility( View.VISIBLE);

            this.refreshButton.setTag(loader.g());
            int showError = 0;
            int showTitle = 0;
            if (response != null)
            {
                // The resource name is built from the status. For example, "404" looks up
                // compare_loaders_error_404. A result of 0 means no such string, and the fallbacks
                // below then apply.
                showError =  getActivity().getResources().getIdentifier( "compare_loaders_error_" + response.status, "string", getActivity().getPackageName());
                showTitle =  getActivity().getResources().getIdentifier( "compare_loaders_error_titles_" + response.status, "string", getActivity().getPackageName());
            }
            if (showError != 0){
                this.errorDescription.setText( getResources().getText(showError));
            }else{
                this.errorDescription.setText("");
            }
            
            if (showTitle != 0){
                this.errorTitle.setText( getResources().getText( showTitle));
            }else{
                this.errorTitle.setText( R.string.error_title);
            }
        }
        
        this.adapter.notifyDataSetChanged();

        // Data is marked ready on failure as well, so the error overlay is shown instead of a
        // loading state.
        setDataReady( true);
    }

    @Override
    public void onLoaderReset(c<ApiResponse> loader)
    {
        setDataReady( false);
    }

    public void reloadData()
    {
        // Colors and legend follow the segment before the new load starts.
        applyTabColors();
        Bundle args = new Bundle();
        args.putInt( "segment", CompareTabsFragment.currentSegment);

        // Start the loader, or restart it if it already exists
        LoaderManager lm = getLoaderManager();
        if (lm.getLoader(0) == null)
            lm.initLoader(0, args, this).forceLoad();
        else
        {
            lm.getLoader(0).onContentChanged();
            lm.restartLoader(0, args, this).forceLoad();
        }

        this.adapter.notifyDataSetChanged();
    }
    
    public void applyTabColors(){
		// Only segments 0, 1 and 2 are handled. Any other value leaves the legend and colors as
		// they were.
		switch( CompareTabsFragment.currentSegment )
		{
			case 0:
				// If the legend or footer views are not assigned yet, the NullPointerException is
				// swallowed and the colors are left unchanged.
				try{
				this.legendView.set( true, true, true, false, false, true );
				this.footerTitle.setTextColor( getResources().getColor(R.color.tab_title_blue  ) );
				this.footerLabel.setTextColor( getResources().getColor(R.color.tab_title_blue) );
				}
				catch( final NullPointerException e ){
					
				}
				
				break;
			case 1:
				try{
				
				this.legendView.set( true, false, false, true, false, true );
				this.footerTitle.setTextColor( getResources().getColor(R.color.tab_title_violet ) );
				this.footerLabel.setTextColor( getResources().getColor(R.color.tab_title_violet) );
				
				}
				catch( final NullPointerException e ){
					
				}
				
				break;
			case 2:
				try{
				
				this.legendView.set( true, false, false, false, true, true );
				this.footerTitle.setTextColor( getResources().getColor(R.color.tab_title_turquoise  )  );
				this.footerLabel.setTextColor( getResources().getColor(R.color.tab_title_turquoise   ) );
				
				}
				catch( final NullPointerException e ){
				}
				break;
				
		}
	}
}
