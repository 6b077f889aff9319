package com.brilevex.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DayTimeRangeTest {

	@Test
	public void sameDayBetweenBothEdgesInclusive() {
		DayTimeRange range = new DayTimeRange(1, 9, 30, 17, 15);
		assertTrue(range.matches(1, 9, 30));
		assertTrue(range.matches(1, 12, 0));
		assertTrue(range.matches(1, 17, 15));
		assertFalse(range.matches(1, 9, 29));
		assertFalse(range.matches(1, 17, 16));
		assertFalse(range.matches(2, 12, 0));
	}

	@Test
	public void rangeWithinOneHourKeepsItsMinutes() {
		DayTimeRange range = new DayTimeRange(1, 9, 15, 9, 45);
		assertTrue(range.matches(1, 9, 30));
		assertFalse(range.matches(1, 9, 10));
		assertFalse(range.matches(1, 9, 50));
	}
}
