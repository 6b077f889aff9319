package telsavan.model;

/**
 * The summed duration of one state (coverage) on one local day (yyyyMMdd).
 */
public class DailyRecord {

	public String day;
	public long duration;
	public CoverageRecord coverage;

	public DailyRecord(String day, long duration, CoverageRecord coverage) {
		this.day = day;
		this.duration = duration;
		this.coverage = coverage;
	}
}
