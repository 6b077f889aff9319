package telsavan.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CutoffsTest {

	@Test
	public void parsesTheFourteenFields() {
		Cutoffs c = Cutoffs.parse("1;5;0.5;2;1.5;6;0.75;3;5;10;50;1;2;10");
		assertEquals(5f, c.downloadOrange, 0f);
		assertEquals(5f, c.downloadGreen, 0f);
		assertEquals(0.75f, c.uploadRedLimit, 0f);
		assertEquals(50f, c.downHigh, 0f);
		assertEquals(10f, c.upHigh, 0f);
		assertNull(Cutoffs.fromString(null));
	}

	@Test(expected = IllegalArgumentException.class)
	public void refusesAShortList() {
		Cutoffs.parse("1;5;0.5;2");
	}
}
