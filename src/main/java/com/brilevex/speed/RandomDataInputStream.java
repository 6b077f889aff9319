/*
 * Feeds pseudo-random bytes into a GeneratedInputStream of a given total length. The Random is
 * seeded from hashCode(), so each instance normally yields its own sequence.
 */
package com.brilevex.speed;

import java.util.Random;

import telsavan.input.GeneratedInputStream;

/**
 * An input stream that serves random data
 */
public class RandomDataInputStream extends GeneratedInputStream{

	private Random random;

	public RandomDataInputStream(long _totalBytes) {
		super(_totalBytes);
		random = new Random(hashCode());
	}

	@Override
	protected int produceByte() {
		return random.nextInt();
	}

	@Override
	protected void produceBytes(byte[] _buffer, int _offset,
			int _length) {
		for (int i = _offset; i < _offset + _length; i++) {
			_buffer[i] = (byte) (random.nextInt() >> 8);
		}
	}
}
