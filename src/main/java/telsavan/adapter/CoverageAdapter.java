package telsavan.adapter;

import android.content.Context;

import java.util.List;

import telsavan.adapters.CoverageListAdapter;
import telsavan.model.CoverageCell;

/**
 * The coverage row adapter under the name the older compare tab uses.
 */
public class CoverageAdapter extends CoverageListAdapter {

	public CoverageAdapter(Context context, List<CoverageCell> items) {
		super(context, items);
	}
}
