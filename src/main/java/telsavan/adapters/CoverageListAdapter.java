/*
 * Renders one coverage row per CoverageCell: up to three percentage labels chosen by the cell's
 * type, an unknown counter, a title, and a histogram of all five shares. getView inflates a row,
 * attaches a CoverageViewHolder as its tag, and passes both to bindCoverage. bindCoverage first
 * collects PercentageItem entries into a list, then maps the list size onto the left, center and
 * right labels. When the list is empty, a single no-data label replaces them.
 */
package telsavan.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brilevex.ui.view.V3Histogram;
import com.brilevex.util.PercentageItem;
import com.brilevex.util.ui.FontManager;

import java.util.ArrayList;
import java.util.List;

import telsavan.model.CoverageCell;
import telsavan.res.Res;

public class CoverageListAdapter extends ArrayAdapter<CoverageCell> {
	private Context context;

    public CoverageListAdapter(Context context, List<CoverageCell> items) {
        super(context, Res.LayoutRes.v3_tab_coverage_list_item, items);
        this.context = context;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
    	final CoverageCell coverageCell = getItem(position);
    	// A new row is inflated on every call and convertView is ignored, so the holder is built
    	// fresh for each new row that has no tag.
    	View rootView = LayoutInflater.from(context).inflate(Res.LayoutRes.v3_tab_coverage_list_item, null);
    	CoverageViewHolder holder = (CoverageViewHolder)rootView.getTag();
    	if (holder == null) {
    	    holder = new CoverageViewHolder(rootView);
    	    rootView.setTag(holder);
    	}
    	if (coverageCell != null) {
    		bindCoverage(holder, coverageCell, position);
    	}
    	return rootView;
    }

	private void bindCoverage(CoverageViewHolder holder, CoverageCell coverageCell, final int position) {
		List<PercentageItem> percentageItems = new ArrayList<PercentageItem>();
		// The type selects which technologies are listed: 0 adds 2G then 3G, 1 adds 4G, 2 adds
		// Wi-Fi, and 3 adds the 4G value under the LTE-CA label. Any other type adds nothing here.
		switch (coverageCell.getType()) 
		{
			case 0: 
			{
				PercentageItem.addPercentage(percentageItems, coverageCell.getPercent2g(), Res.StringRes.v3_compare_2g_percent_label, Res.ColorRes.histo_blue);
				PercentageItem.addPercentage(percentageItems, coverageCell.getPercent3g(), Res.StringRes.v3_compare_3g_percent_label, Res.ColorRes.histo_green);
			} break;
			case 1: 
			{
				PercentageItem.addPercentage(percentageItems, coverageCell.getPercent4g(), Res.StringRes.v3_compare_4g_percent_label, Res.ColorRes.histo_violet);
			} break;
			case 2: 
			{
				PercentageItem.addPercentage(percentageItems, coverageCell.getPercentWifi(), Res.StringRes.v3_compare_wifi_percent_label, Res.ColorRes.histo_turquoise);
			} break;
			case 3: 
			{
				PercentageItem.addPercentage(percentageItems, coverageCell.getPercent4g(), Res.StringRes.v3_compare_lteca_percent_label, Res.ColorRes.histo_violet);
			} break;
		}
        // The no-coverage share is added after the type's entries, so when present it lands in the
        // last filled slot.
        PercentageItem.addPercentage(percentageItems, coverageCell.getPercentNoCoverage(), Res.StringRes.v3_compare_no_coverage_percent_label, Res.ColorRes.histo_dark_grey);
        // Texts are cleared first so that a visible slot which gets no item stays blank, such as
        // the center slot when there are two items.
        holder.percentLeftView.setText(null);
        holder.percentCenterView.setText(null);
        holder.percentRightView.setText(null);
        if(!percentageItems.isEmpty()) {
        	PercentageItem.applyPercentage(context, holder.percentLeftView, percentageItems.get(0));
        	// Slots by count: 1 item fills only the left label and hides the other two; 2 items
        	// fill left and right and leave the center visible but blank; 3 items fill all three.
        	// For example, type 0 with all three entries added shows 2G left, 3G center and no
        	// coverage right.
        	if (percentageItems.size() == 1) {
        		holder.percentCenterView.setVisibility(View.GONE);
        		holder.percentRightView.setVisibility(View.GONE);
        	} else {
        		holder.percentCenterView.setVisibility(View.VISIBLE);
        		holder.percentRightView.setVisibility(View.VISIBLE);
        	}
        	if (percentageItems.size() == 2) {
        		PercentageItem.applyPercentage(context, holder.percentRightView, percentageItems.get(1));
        	} else if (percentageItems.size() == 3) {
        		PercentageItem.applyPercentage(context, holder.percentCenterView, percentageItems.get(1));
        		PercentageItem.applyPercentage(context, holder.percentRightView, percentageItems.get(2));
        	}
        	holder.unknownLayout.setVisibility(View.VISIBLE);
        	holder.unknownLabel.setVisibility(View.VISIBLE);
        } else {
    		// With no items the unknown counter is hidden, and the left label instead shows a
    		// full-weight no-data item at 1.0f.
    		holder.unknownLayout.setVisibility(View.GONE);
    		holder.unknownLabel.setVisibility(View.GONE);
        	PercentageItem allUnknown = new PercentageItem(1.0f, Res.StringRes.v3_compare_no_data, Res.ColorRes.histo_dark_grey);
        	PercentageItem.applyPercentage(context, holder.percentLeftView, allUnknown);
    		holder.percentCenterView.setVisibility(View.GONE);
    		holder.percentRightView.setVisibility(View.GONE);
        }
        // The numerator is cast to int before display, dropping any fraction.
        holder.unknownNumeratorLabel.setText(String.valueOf((int)coverageCell.getUnknownNumerator()));
        holder.titleView.setText(coverageCell.getTitle());
        // The histogram always gets all five shares, in the order 2G, 3G, 4G, Wi-Fi, no coverage,
        // whatever the cell's type.
        holder.histogram.setBlockWeights(coverageCell.getPercent2g(), coverageCell.getPercent3g(), coverageCell.getPercent4g(), coverageCell.getPercentWifi(), coverageCell.getPercentNoCoverage());
	}
	
	private class CoverageViewHolder {
		public View rootView;
		public TextView titleView;
		public V3Histogram histogram;
		public TextView percentLeftView;
		public TextView percentCenterView;
		public TextView percentRightView;
		public View unknownLayout;
		public TextView unknownNumeratorLabel;
		public TextView unknownLabel;
		
		/**
		 * The denominator label is only given its font and is not kept, since bindCoverage never
		 * changes it; the unknown label uses a different font set from the other texts.
		 */
		public CoverageViewHolder(View rootView) {
			this.rootView = rootView;
			this.titleView = (TextView)rootView.findViewById(Res.IdRes.list_item_title);
			this.histogram = (V3Histogram)rootView.findViewById(Res.IdRes.histogram_frame);
			this.percentLeftView = (TextView)rootView.findViewById(Res.IdRes.coverage_percent_left);
			this.percentCenterView = (TextView)rootView.findViewById(Res.IdRes.coverage_percent_center);
			this.percentRightView = (TextView)rootView.findViewById(Res.IdRes.coverage_percent_right);
			this.unknownLayout = rootView.findViewById(Res.IdRes.coverage_percent_unknown_layout);
			this.unknownLabel =(TextView)rootView.findViewById(Res.IdRes.coverage_percent_unknown_label);
			this.unknownNumeratorLabel = (TextView)rootView.findViewById(Res.IdRes.coverage_percent_unknown_numerator_label);
			
			this.percentLeftView.setTypeface(FontManager.fontSetBSecond);
			this.percentCenterView.setTypeface(FontManager.fontSetBSecond);
			this.percentRightView.setTypeface(FontManager.fontSetBSecond);
			this.titleView.setTypeface(FontManager.fontSetBSecond);
			
			((TextView)rootView.findViewById(Res.IdRes.coverage_percent_unknown_denominator_label)).setTypeface(FontManager.fontSetBSecond);
			this.unknownNumeratorLabel.setTypeface(FontManager.fontSetBSecond);
			this.unknownLabel.setTypeface(FontManager.fontSetASecond);
		}
	}
}
