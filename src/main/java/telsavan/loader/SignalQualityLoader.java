package telsavan.loader;

import android.app.Activity;

import telsavan.loaders.CompareCoverageLoader;

/**
 * Loads the signal quality shares per carrier around the chosen address: the compare request for
 * the signal quality segment ("sq") instead of the coverage split.
 */
public class SignalQualityLoader extends CompareCoverageLoader {

	public SignalQualityLoader(Activity activity, int compareMode) {
		super(activity, compareMode);
	}

	protected String segment() {
		return "sq";
	}
}
