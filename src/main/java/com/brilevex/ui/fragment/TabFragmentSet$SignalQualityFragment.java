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
import telsavan.adapter.SignalQualityAdapter;
import telsavan.loader.SignalQualityLoader;
import telsavan.model.ApiResponse;

/**
 * Shows the signal quality results for the current segment, with an empty view, a footer summary
 * and an error overlay.
 */
public class TabFragmentSet$SignalQualityFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<ApiResponse>
{
	private ListView listView;
	private TextView footerTitle;
	private TextView footerLabel;
	private View footerView;
	private TextView errorTitle;
	private TextView errorDescription;
	private SignalQualityAdapter adapter;
	private List items;
	private LegendView legendView;
	private View emptyView;
	Button refreshButton;
	View errorOverlay;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The adapter keeps this list, and onLoadFinished refills it in place, so this list must
        // not be replaced later.
        this.items = new ArrayList();
        this.adapter = new SignalQualityAdapter(this.getActivity().getApplicationContext(), this.items);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        this.reloadData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        FrameLayout root = (FrameLayout)super.onCreateView(inflater, container, savedInstanceState);

        View inflated = inflater.inflate( R.layout.fragment_tab_signal, container, false);

        // Initialize the list view
        this.listView = (ListView)inflated.findViewById( android.R.id.list);

        // Footer
        this.footerView = inflater.inflate( R.layout.compare_footer, null);
        this.footerTitle = (TextView)this.footerView.findViewById( R.id.compare_footer_title);
        this.footerTitle.setTypeface( Fonts.typeface);
        this.footerLabel = (TextView)this.footerView.findViewById( R.id.compare_footer_label);
        this.footerLabel.setTypeface( Fonts.typeface);
        this.emptyView = inflated.findViewById( android.R.id.empty);
        // The footer and empty view are attached before setAdapter, because older Android versions
        // reject addFooterView after an adapter is set.
        this.listView.addFooterView(this.footerView);
        this.listView.setEmptyView(this.emptyView);

        // Bind the adapter to the list view
        this.listView.setAdapter(this.adapter);

        // Legend
        this.legendView = (LegendView)inflated.findViewById( R.id.compare_signal_legend);

        // Cache the empty label and adjust the width of the empty bar
        TextView emptyLabel = (TextView)this.legendView.findViewById( R.id.compare_legend_unknown_label);
        // LayoutParams width is in raw pixels, not dp, so the bar's visible size changes with
        // screen density.
        this.legendView.findViewById( R.id.legend_unknown_bar).getLayoutParams().width = 84;
        // The unknown label is blanked, so this legend shows the bar without text.
        emptyLabel.setText("");

        this.errorOverlay = inflated.findViewById( R.id.compare_signal_error_overlay);
        this.errorDescription = (TextView)this.errorOverlay.findViewById(R.id.compare_signal_error_description);
        this.errorTitle = (TextView)this.errorOverlay.findViewById(R.id.compare_signal_error_title);
        this.refreshButton = (Button)this.errorOverlay.findViewById(R.id.compare_signal_refresh_button);
        this.refreshButton.setOnClickListener(new SignalRefreshClickListener(this));

        // Index 0 keeps views from the base layout above the tab content.
        root.addView(inflated, 0);

        return root;
    }

    @Override
    public c<ApiResponse> onCreateLoader(int id, Bundle args)
    {
        setLoading( true);
        c_loadingIndicator.setText( R.string.compare_loading);
        return new SignalQualityLoader(getActivity());
    }

    @Override
    public void onLoadFinished(c<ApiResponse> loader, ApiResponse response)
    {
        // Old rows and footer text are cleared first, so a failed load shows no stale data.
        this.items.clear();
        this.footerLabel.setText("");

        // Tracked on every result. For example, segment 1 gives
        // "/compare/results/signalquality/1".
        appState.trackPageView("/compare/results/signalquality/" + CompareTabsFragment.currentSegment);
        // Success requires a non-null response with status exactly "200".
        if ((response != null) && (response.status.compareTo("200") == 0))
        {
            this.items.addAll(response.results);
            this.footerLabel.setText(String.format(getString( R.string.compare_footer_label), new Object[] { Long.valueOf(response.count), Integer.valueOf(response.total), response.unit }));
        }
        else
        {
            this.errorOverlay.setVisibility( View.VISIBLE);
            this.refreshButton.setTag(loader.g());
            int showError = 0;
            int showTitle = 0;
            if (response != null)
            {
                // Resources are looked up in the package "com.brilevex". A result of 0 means not
                // found, and the text then falls back to blank or the generic title.
                showError =  getActivity().getResources().getIdentifier( "compare_loaders_error_" + response.status, "string", "com.brilevex");
                showTitle =  getActivity().getResources().getIdentifier( "compare_loaders_error_titles_" + response.status, "string", "com.brilevex");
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

        setDataReady( true);
    }

    /**
     * Nothing is reset here, so the data-ready state stays as it was.
     */
    @Override
    public void onLoaderReset(c<ApiResponse> loader)
    {
    }

    public void reloadData()
    {
        applyTabColors();
        // The list and empty view are made visible again before each reload.
        this.listView.setVisibility(View.VISIBLE);
        this.emptyView.setVisibility(View.VISIBLE);

        Bundle args = new Bundle();
        args.putInt( "segment", CompareTabsFragment.currentSegment);

        // Start the loader, or restart it if it already exists
        LoaderManager lm = getLoaderManager();
        // This tab uses loader id 1.
        if (lm.getLoader(1) == null)
            lm.initLoader(1, args, this).forceLoad();
        else
        {
            lm.getLoader(1).onContentChanged();
            lm.restartLoader(1, args, this).forceLoad();
        }

        this.adapter.notifyDataSetChanged();
    }
    
    public void applyTabColors(){
		// There is no NullPointerException guard here, so the legend and footer views must already
		// exist. Segments other than 0, 1 and 2 change nothing.
		switch( CompareTabsFragment.currentSegment )
		{
			case 0:
				this.legendView.set( true, true, true, false, false, false );
				this.footerTitle.setTextColor( getResources().getColor(R.color.tab_title_blue  ) );
				this.footerLabel.setTextColor( getResources().getColor(R.color.tab_title_blue) );
				break;
			case 1:
				this.legendView.set( true, false, false, true, false, true );
				this.footerTitle.setTextColor( getResources().getColor(R.color.tab_title_violet ) );
				this.footerLabel.setTextColor( getResources().getColor(R.color.tab_title_violet) );
				break;
			case 2:
				this.legendView.set( true, false, false, false, true, false );
				this.footerTitle.setTextColor( getResources().getColor(R.color.tab_title_turquoise  )  );
				this.footerLabel.setTextColor( getResources().getColor(R.color.tab_title_turquoise   ) );
				break;
		}
	}
}
