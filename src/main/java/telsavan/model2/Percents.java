/*
 * Holds a low, medium and high split of test results as percentages, the cutoffs that divide the
 * bands, and test-count bounds. parse builds one from a semicolon-separated text, and
 * isDisplayable and getTotalTests judge the sample size from the band totals, falling back to
 * minNumTests.
 */
package telsavan.model2;

import java.io.Serializable;

public class Percents implements Serializable {

	/**
	 * Stored as whole numbers, although the getters widen them to float.
	 */
	protected int percentLow;
	protected int percentMedium;
	protected int percentHigh;

	/**
	 * Nothing in this class assigns these, so they stay 0 unless code in the package or a subclass
	 * sets them; the methods below then rely on minNumTests.
	 */
	protected int totalLow;
	protected int totalMedium;
	protected int totalHigh;

	public float lowToMediumCutoff;
	public float mediumToHighCutoff;
	public float max;

	public int minNumTests;
	public int maxNumTests;
	
	public float getPercentLow() {
		return percentLow;
	}

	public float getPercentMedium() {
		return percentMedium;
	}

	public float getPercentHigh() {
		return percentHigh;
	}
	
	public Percents(int percentLow, int percentMedium, int percentHigh,
			float lowToMediumCutoff, float mediumToHighCutoff,
			float maxCutoff) {
		super();
		this.percentLow = percentLow;
		this.percentMedium = percentMedium;
		this.percentHigh = percentHigh;
		this.lowToMediumCutoff = lowToMediumCutoff;
		this.mediumToHighCutoff = mediumToHighCutoff;
		this.max = maxCutoff;
	}

	/**
	 * Sums the three band totals, and when that sum is 0 returns minNumTests instead: totals 0, 0,
	 * 0 with minNumTests 7 give 7.
	 */
	public int getTotalTests() {
		int total=totalHigh + totalMedium + totalLow;
		if(total==0)
			return minNumTests;
		return total;
	}

	/**
	 * True when either the band totals or minNumTests reach five: totals 1, 1, 1 with minNumTests
	 * 5 give true, and with minNumTests 4 give false.
	 */
	public boolean isDisplayable() {
		return (totalHigh + totalMedium + totalLow )>=5 || minNumTests >=5;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Percents [totalLow=");
		builder.append(totalLow);
		builder.append(", totalMedium=");
		builder.append(totalMedium);
		builder.append(", totalHigh=");
		builder.append(totalHigh);
		builder.append(", percentLow=");
		builder.append(percentLow);
		builder.append(", percentMedium=");
		builder.append(percentMedium);
		builder.append(", percentHigh=");
		builder.append(percentHigh);
		builder.append(", lowToMediumCutoff=");
		builder.append(lowToMediumCutoff);
		builder.append(", mediumToHighCutoff=");
		builder.append(mediumToHighCutoff);
		builder.append(", max=");
		builder.append(max);
		builder.append(", minNumTests=");
		builder.append(minNumTests);
		builder.append(", maxNumTests=");
		builder.append(maxNumTests);
		builder.append(", isDisplayable=");
		builder.append(isDisplayable());
		builder.append("]");
		return builder.toString();
	}
	
	/**
	 * Reads eight fields in this order: low, medium and high percents, then the two cutoffs, then
	 * max, minNumTests and maxNumTests, e.g. "20;50;30;1.5;6.0;20.0;5;40". Fewer fields throw
	 * ArrayIndexOutOfBoundsException, a bad number throws NumberFormatException, and null input
	 * throws NullPointerException.
	 */
	public static Percents parse(String pct){
		String[] split = pct.split(";");
		Percents p = new Percents(Integer.parseInt(split[0]), Integer.parseInt(split[1]), Integer.parseInt(split[2]), Float.parseFloat(split[3]), Float.parseFloat(split[4]), Float.parseFloat(split[5]));
		p.minNumTests=Integer.parseInt(split[6]);
		p.maxNumTests=Integer.parseInt(split[7]);
		return p;
	}
	
}
