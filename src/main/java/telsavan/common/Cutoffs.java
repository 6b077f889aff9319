package telsavan.common;

/**
 * Speed thresholds in Mb/s for one region or network type. The colour bounds are exclusive upper
 * bounds: below a red bound is red, below an orange bound is orange, anything else is green. The
 * low/mid/high values are the tachometer's scale.
 * <p>
 * Its text form is the fourteen constructor arguments in order, separated by ';', or the first
 * eight separated by ','.
 */
public class Cutoffs {
	public final float downloadRed, downloadOrange, uploadRed, uploadOrange;
	public final float downloadRedLimit, downloadOrangeLimit, uploadRedLimit, uploadOrangeLimit;
	/** Green starts where orange ends. */
	public final float downloadGreen, uploadGreen;
	public final float downLow, downMid, downHigh, upLow, upMid, upHigh;

	public Cutoffs(float downloadRed, float downloadOrange, float uploadRed, float uploadOrange,
			float downloadRedLimit, float downloadOrangeLimit, float uploadRedLimit, float uploadOrangeLimit,
			float downLow, float downMid, float downHigh, float upLow, float upMid, float upHigh) {
		this.downloadRed = downloadRed;
		this.downloadOrange = downloadOrange;
		this.uploadRed = uploadRed;
		this.uploadOrange = uploadOrange;
		this.downloadRedLimit = downloadRedLimit;
		this.downloadOrangeLimit = downloadOrangeLimit;
		this.uploadRedLimit = uploadRedLimit;
		this.uploadOrangeLimit = uploadOrangeLimit;
		this.downloadGreen = downloadOrange;
		this.uploadGreen = uploadOrange;
		this.downLow = downLow;
		this.downMid = downMid;
		this.downHigh = downHigh;
		this.upLow = upLow;
		this.upMid = upMid;
		this.upHigh = upHigh;
	}

	/**
	 * Parses the text form. Null gives null; a different number of fields or a non-number throws
	 * IllegalArgumentException (NumberFormatException for the latter).
	 */
	public static Cutoffs parse(String text) {
		if (text == null) {
			return null;
		}
		String[] sp = text.split(";");
		// The configuration's form (ConfigurationDefaults, the served "cutoffs_" prefs, whose
		// values can hold no ';') is eight comma-separated values: the colour bounds and limits,
		// with no tachometer scale, as MapDataLoader reads the server's eight.
		if (sp.length == 1 && text.split(",").length == 8) {
			sp = (text + ",0,0,0,0,0,0").split(",");
		}
		if (sp.length != 14) {
			throw new IllegalArgumentException("14 cutoffs expected: " + text);
		}
		float[] v = new float[14];
		for (int i = 0; i < v.length; i++) {
			v[i] = Float.parseFloat(sp[i].trim());
		}
		return new Cutoffs(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11], v[12], v[13]);
	}

	public static Cutoffs fromString(String text) {
		return parse(text);
	}

}
