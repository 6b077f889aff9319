package telsavan.adapter;

import android.content.Context;

import java.util.List;

import telsavan.adapters.CoverageListAdapter;
import telsavan.model.CoverageCell;

/**
 * The signal quality rows of the older compare tab: one row of shares per carrier, drawn as the
 * coverage rows are.
 */
public class SignalQualityAdapter extends CoverageListAdapter {

	public SignalQualityAdapter(Context context, List<CoverageCell> items) {
		super(context, items);
	}
}
