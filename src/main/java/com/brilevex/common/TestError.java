package com.brilevex.common;

/**
 * Why a step of the older speed test screen ended before its result: a code such as
 * "UNAVAILABLE…" (no test server), "MAXTIME", "CLOSE" or "STOP".
 */
public class TestError {

	public final String code;

	public TestError(String code) {
		this.code = code;
	}
}
