/*
 * A plain news item that adds no behaviour and forwards every argument unchanged to News.
 */
package telsavan.news;

import telsavan.common.BoundingBox;

public class DefaultNews extends News {

	public DefaultNews(
			String name, long creaDate, String lang, long from, long until, String kind,
	        String overlayIdFilter, String overlayIdUnmatch, String homeNetworkFilter,
			String homeNetworkUnmatch, Boolean coverageLTE, String minTechno, String maxTechno, Boolean hasSeenLTE,
	        String filterA, String filterB, String filterC,
	        double lat, double lon, BoundingBox boundingBox,
	        String text, String shortText, String hint, String caption, 
	        int countdownTimeLow, int countdownTimeMedium, int countdownTimeHigh, long fixedTargetTime, long scanTimeLow, long scanTimeMedium,
	        int scanCountLow, int scanCountMedium, int scanCountHigh, long minDate, long maxDate,
	        String otherDetails
	     ) {
		
		// The arguments go through in exactly the order received, with the name left as given,
		// unlike GenericNews, which appends the creation date to it.
		super(name, creaDate, lang, from, until, kind, overlayIdFilter, overlayIdUnmatch, homeNetworkFilter, homeNetworkUnmatch, coverageLTE, minTechno, maxTechno, hasSeenLTE, filterA, filterB, filterC, lat, lon, boundingBox, text, shortText, hint, caption, countdownTimeLow, countdownTimeMedium, countdownTimeHigh, fixedTargetTime, scanTimeLow, scanTimeMedium, scanCountLow, scanCountMedium, scanCountHigh, minDate, maxDate, otherDetails);
	}

}
