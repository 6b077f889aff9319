package com.brilevex.sdk;

/**
 * Starts a ping test with the loaded configuration.
 */
final class PingTestFunction implements io.reactivex.functions.Function<SdkConfig, io.reactivex.SingleSource<PerformanceTestSummary>> {

	private final BrilevexSDK sdk;
	private final BrilevexSDK.PerformanceTestListener listener;
	private final int testId;

	private PingTestFunction(BrilevexSDK sdk, BrilevexSDK.PerformanceTestListener listener, int testId) {
		this.sdk = sdk;
		this.listener = listener;
		this.testId = testId;
	}

	static PingTestFunction create(BrilevexSDK sdk, BrilevexSDK.PerformanceTestListener listener, int testId) {
		return new PingTestFunction(sdk, listener, testId);
	}

	@SuppressWarnings("unchecked")
	@Override
	public io.reactivex.SingleSource<PerformanceTestSummary> apply(SdkConfig config) throws Exception {
		return BrilevexSDK.startPingTest(sdk, listener, testId, config);
	}
}
