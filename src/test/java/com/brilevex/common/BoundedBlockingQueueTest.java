package com.brilevex.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BoundedBlockingQueueTest {

	@Test
	public void fullBoundedQueueDropsOldestWhileBaseQueueRefuses() {
		BoundedBlockingQueue<Integer> bucket = new BoundedBlockingQueue<Integer>(3);
		for (int i = 1; i <= 5; i++)
			assertTrue(bucket.add(i));
		assertArrayEquals(new Object[] {3, 4, 5}, bucket.toArray());

		BaseBlockingQueue<Integer> base = new BaseBlockingQueue<Integer>(1);
		assertTrue(base.add(1));
		assertFalse(base.add(2));
		assertArrayEquals(new Object[] {1}, base.toArray());
	}
}
