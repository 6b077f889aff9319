package telsavan.model;

import java.util.List;

/**
 * One answer of the compare API: the HTTP status as text ("200" on success), the result rows,
 * the sample count, the total, the unit of the values and a one-line summary.
 */
public class ApiResponse {

	public final String status;
	public final List results;
	public final long count;
	public final int total;
	public final String unit;
	private final String summary;

	public ApiResponse(String status, List results, long count, int total, String unit, String summary) {
		this.status = status;
		this.results = results;
		this.count = count;
		this.total = total;
		this.unit = unit;
		this.summary = summary;
	}

	public String getSummary() {
		return summary;
	}
}
