/*
 * Tests one bit of a long; for example, bitfield 5 (binary 101) with shift 2 masks with 4 and
 * gives true.
 */
package com.brilevex;

public class BitUtils {
	public static boolean isBitSet(long bitfield, int shift) {
		return (bitfield & (1L << shift)) != 0;
	}
}
