package com.brilevex.sdk;

import android.util.Pair;

/**
 * Runs the scan for one piece of work with a configuration and location pair.
 */
final class ScanFunction implements io.reactivex.functions.Function<Pair, io.reactivex.SingleSource<ScanData>> {

	private final BrilevexSDK sdk;
	private final LocationWork work;

	private ScanFunction(BrilevexSDK sdk, LocationWork work) {
		this.sdk = sdk;
		this.work = work;
	}

	static ScanFunction create(BrilevexSDK sdk, LocationWork work) {
		return new ScanFunction(sdk, work);
	}

	@SuppressWarnings("unchecked")
	@Override
	public io.reactivex.SingleSource<ScanData> apply(Pair pair) throws Exception {
		return BrilevexSDK.runScan(sdk, work, pair);
	}
}
