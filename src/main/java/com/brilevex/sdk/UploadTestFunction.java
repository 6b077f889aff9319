package com.brilevex.sdk;

/**
 * Starts a upload test with the loaded configuration.
 */
final class UploadTestFunction implements io.reactivex.functions.Function<SdkConfig, io.reactivex.SingleSource<PerformanceTestSummary>> {

	private final BrilevexSDK sdk;
	private final BrilevexSDK.PerformanceTestListener listener;
	private final int testId;

	private UploadTestFunction(BrilevexSDK sdk, BrilevexSDK.PerformanceTestListener listener, int testId) {
		this.sdk = sdk;
		this.listener = listener;
		this.testId = testId;
	}

	static UploadTestFunction create(BrilevexSDK sdk, BrilevexSDK.PerformanceTestListener listener, int testId) {
		return new UploadTestFunction(sdk, listener, testId);
	}

	@SuppressWarnings("unchecked")
	@Override
	public io.reactivex.SingleSource<PerformanceTestSummary> apply(SdkConfig config) throws Exception {
		return BrilevexSDK.startUploadTest(sdk, listener, testId, config);
	}
}
