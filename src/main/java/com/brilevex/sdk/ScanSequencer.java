package com.brilevex.sdk;

/**
 * Numbers the scans of one SDK instance in the order they are made.
 */
final class ScanSequencer {

	private long last;

	synchronized long next() {
		return ++last;
	}
}
