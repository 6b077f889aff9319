package telsavan.news;

import java.util.Locale;

import telsavan.model2.ConsolidatedSpeedTestData;

/**
 * A news row of kind "speedtest_history" that shows one past speed test, dated by the test.
 */
public class SpeedtestHistoryItem extends News {

	public ConsolidatedSpeedTestData speedTest;

	public SpeedtestHistoryItem(ConsolidatedSpeedTestData speedTest) {
		super("speedtest_history_" + speedTest.timestamp, speedTest.timestamp, Locale.getDefault().getLanguage(),
				0L, Long.MAX_VALUE, "speedtest_history", "%", "", "%", "", null, "%", "", false, null,
				null, null, Double.NaN, Double.NaN, null, null, null,
				null, null, 0, 0, 0, 0L, 0L, 0L, Integer.MAX_VALUE, Integer.MAX_VALUE,
				Integer.MAX_VALUE, 0L, 0L, null);
		this.speedTest = speedTest;
	}
}
