package telsavan.model;

/**
 * Coverage shares of one carrier row from the coverage tile answer. The type picks the
 * technologies the row is about: 0 is 2G/3G, 1 is 4G, 2 is Wi-Fi and 3 is LTE-CA.
 */
public class CoverageCell {

	private String title;
	private int type;
	private float percent2g;
	private float percent3g;
	private float percent4g;
	private float percentWifi;
	private float percentNoCoverage;
	private float unknownNumerator;

	public CoverageCell(String title, int type, float percent2g, float percent3g, float percent4g,
			float percentWifi, float percentNoCoverage, float unknownNumerator) {
		this.title = title;
		this.type = type;
		this.percent2g = percent2g;
		this.percent3g = percent3g;
		this.percent4g = percent4g;
		this.percentWifi = percentWifi;
		this.percentNoCoverage = percentNoCoverage;
		this.unknownNumerator = unknownNumerator;
	}

	public String getTitle() {
		return title;
	}

	public int getType() {
		return type;
	}

	public float getPercent2g() {
		return percent2g;
	}

	public float getPercent3g() {
		return percent3g;
	}

	public float getPercent4g() {
		return percent4g;
	}

	public float getPercentWifi() {
		return percentWifi;
	}

	public float getPercentNoCoverage() {
		return percentNoCoverage;
	}

	public float getUnknownNumerator() {
		return unknownNumerator;
	}
}
