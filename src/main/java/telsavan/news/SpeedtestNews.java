/*
 * Holds a speed-test ranking list together with a region and a rank, and after each update sets a
 * hint from the user's own place in that list. update stores the new data before deriving the
 * hint, so the list is set by the time the hint step iterates it.
 */
package telsavan.news;

import com.brilevex.common.CommonCONST;
import com.brilevex.common.BrilevexApplication;

import java.util.List;

import telsavan.app.R;
import telsavan.common.Cutoffs;
import telsavan.common.TestType;
import telsavan.model2.ConsolidatedSpeedTestData;

public abstract class SpeedtestNews extends SpeedTestNews {
	
	public List<ConsolidatedSpeedTestData> rankings;
	public Cutoffs region;
	public int rank;
	public TestType source2;

	public SpeedtestNews(String id,
		News.Timespan timespan,
		long lastUpdated,
		String language,
		String titleString,
		String textString,
		String iconName,
		String hint,
		TestType source) {
		super(id, timespan, lastUpdated, language, titleString, textString, iconName, hint);
		this.source2 = source;
	}

	public void update(BrilevexApplication app,
		final long lastUpdated,
		final List<ConsolidatedSpeedTestData> rankings,
		final Cutoffs region,
		final int rank) {
		super.markLoaded(lastUpdated);
		this.rankings = rankings;
		this.region = region;
		this.rank = rank;
		updateRankHint(app);
	}

	protected void updateRankHint(BrilevexApplication app) {
		int rank = Integer.MIN_VALUE;
		int i = 0;
		// Positions are counted from 1. The first entry whose deviceId equals "and-" plus the
		// anonymous phone id gives the rank, so a match at the third entry yields 3. A null list
		// throws here.
		for (ConsolidatedSpeedTestData r : rankings) {
			i++;
			if (r.deviceId.equals("and-" + CommonCONST.getAnonymousPhoneId(app))) {
				rank = i;
				break;
			}
		}

		// Only ranks 1 to 3 set a hint. No match keeps MIN_VALUE and, like rank 4 or lower, leaves
		// the previous hint unchanged. This local rank comes from the list alone, not from the
		// rank field stored by update.
		switch (rank) {
		case 1:
			this.hint = app.getString(R.string.v3_news_speedtests_hint_rank1);
			break;
		case 2:
			this.hint = app.getString(R.string.v3_news_speedtests_hint_rank2);
			break;
		case 3:
			this.hint = app.getString(R.string.v3_news_speedtests_hint_rank3);
			break;
		}
	}

}
