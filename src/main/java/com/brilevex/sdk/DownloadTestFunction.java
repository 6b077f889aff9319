package com.brilevex.sdk;

/**
 * Starts a download test with the loaded configuration.
 */
final class DownloadTestFunction implements io.reactivex.functions.Function<SdkConfig, io.reactivex.SingleSource<PerformanceTestSummary>> {

	private final BrilevexSDK sdk;
	private final BrilevexSDK.PerformanceTestListener listener;
	private final int testId;

	private DownloadTestFunction(BrilevexSDK sdk, BrilevexSDK.PerformanceTestListener listener, int testId) {
		this.sdk = sdk;
		this.listener = listener;
		this.testId = testId;
	}

	static DownloadTestFunction create(BrilevexSDK sdk, BrilevexSDK.PerformanceTestListener listener, int testId) {
		return new DownloadTestFunction(sdk, listener, testId);
	}

	@SuppressWarnings("unchecked")
	@Override
	public io.reactivex.SingleSource<PerformanceTestSummary> apply(SdkConfig config) throws Exception {
		return BrilevexSDK.startDownloadTest(sdk, listener, testId, config);
	}
}
