/*
 * Gathers one speed-test result set: a result code and time, cutoff values, three lists of records
 * and the download and upload percentage breakdowns. parseCutoffs fills the minimum and maximum
 * cutoff from a "min;max" text.
 */
package telsavan.model2;

import java.util.Collections;
import java.util.List;

import telsavan.common.Cutoffs;

public class ConsolidatedSpeedTestResult {

	public String resultCode;
	public long timestamp;
	public Cutoffs cutoffs;

	/**
	 * Starts as the shared immutable empty list, so adding to it throws
	 * UnsupportedOperationException; assign a new list instead.
	 */
	public List<ConsolidatedSpeedTestData> topN = Collections.emptyList();
	public List<ConsolidatedSpeedTestData> lastN = Collections.emptyList();
	public List<ConsolidatedSpeedTestData> own = Collections.emptyList();

	public Percents percentsDownload;
	public Percents percentsUpload;

	public int minCutoff;
	public int maxCutoff;

	public int resultFlags=0;

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ConsolidatedSpeedTestResult [resultCode=");
		builder.append(resultCode);
		builder.append(", timestamp=");
		builder.append(timestamp);
		builder.append(", cutoffs=");
		builder.append(cutoffs);
		builder.append(", own=");
		builder.append(own);
		builder.append(", topN=");
		builder.append(topN);
		builder.append(", lastN=");
		builder.append(lastN);
		builder.append(", percentsDownload=");
		builder.append(percentsDownload);
		builder.append(", percentsUpload=");
		builder.append(percentsUpload);
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Expects exactly two semicolon-separated integers: "10;50" sets minCutoff 10 and maxCutoff
	 * 50. Null input or any other count of parts leaves both fields unchanged, and a non-numeric
	 * part throws NumberFormatException.
	 */
	public void parseCutoffs(String cutoffs2){
		if(cutoffs2!=null){
			String[] split = cutoffs2.split(";");
			if(split.length==2){
				this.minCutoff=Integer.parseInt(split[0]);
				this.maxCutoff=Integer.parseInt(split[1]);
			}
		}
	}
}
