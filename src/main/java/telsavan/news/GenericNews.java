/*
 * Adds two things to a News item: an eligibility check against shared preferences, and database
 * bookkeeping of displays, touches and call-to-action taps. isEligible decides whether the item
 * applies. The report methods call the parent first and then record the event in NewsDatabase,
 * keyed by kind and timestamp.
 */
package telsavan.news;

import com.brilevex.ViewerApplication;
import com.brilevex.activities.V3HomeActivity;
import com.brilevex.common.BrilevexApplication;
import telsavan.common.BoundingBox;

public class GenericNews extends News {
	/**
	 * A comma-separated list of preference keys, each optionally prefixed with "!".
	 */
	private String requiredPrefs;
	/**
	 * Per instance only, so a new instance for the same news records its display again.
	 */
	private boolean shownOnce = false;
	
	public GenericNews(String name, long creaDate,
			String lang, long from, long until, String kind,
			String requiredPrefs,
			String idOverlayFilter, String idOverlayUnmatch,
			String homeNetworkFilter, String homeNetworkUnmatch,
			Boolean coverageLTE, String minTechno, String maxTechno, Boolean hasSeenLTE,
			String filterA, String filterB, String filterC,
			double lat, double lon, BoundingBox boundingBox,
			String text, String shortText, String hint, String caption,
			int countdownTimeLow, int countdownTimeMedium, int countdownTimeHigh, long fixedTargetTime,
			long scanTimeLow, long scanTimeMedium, int scanCountLow,
			int scanCountMedium, int scanCountHigh, long minDate, long maxDate,
			String otherDetails
            )
	{
		// The stored name appends the creation date to the given name; for example, name "promo"
		// with creaDate 42 becomes "promo_42".
		super(String.format("%s_%s",name,creaDate), creaDate, lang, from, until, kind, idOverlayFilter, idOverlayUnmatch, homeNetworkFilter, homeNetworkUnmatch, coverageLTE, minTechno, maxTechno, hasSeenLTE, filterA, filterB, filterC, lat, lon, boundingBox, text, shortText, hint, caption, countdownTimeLow, countdownTimeMedium, countdownTimeHigh, fixedTargetTime, scanTimeLow, scanTimeMedium, scanCountLow, scanCountMedium, scanCountHigh, minDate, maxDate, otherDetails);
		this.requiredPrefs = requiredPrefs;
	}

	/**
	 * Every listed key must be present in shared preferences. For example, "a,!b" is eligible only
	 * if a is stored true and b is stored false.
	 */
	public boolean isEligible(BrilevexApplication application) {
		if (requiredPrefs==null) {
			return true;
		}
		String[] prefs = requiredPrefs.split(",");
		if ((prefs==null) || (prefs.length==0)) {
			return true;
		}
		for (String pref:prefs) {
			// A leading '!' requires the preference to be set to false
			boolean negative = pref.startsWith("!");
			String name = negative? pref.substring(1) : pref;
			// A missing key fails the check whether or not it is negated.
			if ( !application.getSharedPrefs().contains(name) ) {
				return false;
			}
			if ( negative && application.getSharedPrefs().getBoolean(name, true) ) {
				return false;
			}
			// pref equals name here, because the non-negated branch strips nothing.
			if ( !negative && !application.getSharedPrefs().getBoolean(pref, false) ) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void reportDisplay(ViewerApplication application) {
		// Only the first call on this instance reaches the parent and the database; later calls do
		// nothing.
		if (!shownOnce) {
			super.reportDisplay(application);
			shownOnce = true;
			// A database is opened for each event and closed straight after, so no connection is
			// held between calls.
			NewsDatabase database = new NewsDatabase(application);
			database.markDisplayed(kind, timestamp);
			database.close();
		}
	}

	@Override
	public void reportTouch(ViewerApplication application, V3HomeActivity activity) {
		// Touches are recorded on every call, unlike displays.
		super.reportTouch(application, activity);
		NewsDatabase database = new NewsDatabase(application);
		database.markTouched(kind, timestamp);
		database.close();
	}


	@Override
	public void reportCallToAction(ViewerApplication application) {
		super.reportCallToAction(application);
		NewsDatabase database = new NewsDatabase(application);
		database.markCtaTouched(kind, timestamp);
		database.close();
	}

}
