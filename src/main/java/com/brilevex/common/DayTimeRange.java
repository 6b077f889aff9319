package com.brilevex.common;

public class DayTimeRange {

	public int day, hourStart, minuteStart, hourEnd, minuteEnd;

	public DayTimeRange(int day, int hourStart, int minuteStart, int hourEnd,
			int minuteEnd) {
		this.day = day;
		this.hourStart = hourStart;
		this.minuteStart = minuteStart;
		this.hourEnd = hourEnd;
		this.minuteEnd = minuteEnd;
	}

	/**
	 * Matches strictly inside the hour span, in the start hour from minuteStart on, or in the end
	 * hour up to minuteEnd. Both edges are inclusive: day 1, 9:30-17:15 matches 9:30, 12:00 and
	 * 17:15 but not 9:29 or 17:16.
	 */
	public boolean matches(int day, int hourOfDay, int minutes) {
		return (day == this.day)
				&& ((hourStart < hourOfDay && hourEnd > hourOfDay)
						|| (hourStart == hourOfDay && minuteStart <= minutes && (hourEnd != hourOfDay || minuteEnd >= minutes))
						|| (hourEnd == hourOfDay && minuteEnd >= minutes && (hourStart != hourOfDay || minuteStart <= minutes)));
	}

	@Override
	public String toString() {
		return "DayTimeRange [day=" + day + ", hourStart=" + hourStart
				+ ", minuteStart=" + minuteStart + ", hourEnd=" + hourEnd
				+ ", minuteEnd=" + minuteEnd + "]";
	}

	/**
	 * Uses the same five fields as equals, so equal ranges hash equally.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + day;
		result = prime * result + hourEnd;
		result = prime * result + hourStart;
		result = prime * result + minuteEnd;
		result = prime * result + minuteStart;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DayTimeRange other = (DayTimeRange) obj;
		if (day != other.day)
			return false;
		if (hourEnd != other.hourEnd)
			return false;
		if (hourStart != other.hourStart)
			return false;
		if (minuteEnd != other.minuteEnd)
			return false;
		if (minuteStart != other.minuteStart)
			return false;
		return true;
	}

}
