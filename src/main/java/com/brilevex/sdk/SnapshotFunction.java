package com.brilevex.sdk;

/**
 * Applies a loaded configuration to the SDK before handing it on.
 */
final class SnapshotFunction implements io.reactivex.functions.Function<SdkConfig, io.reactivex.SingleSource<SdkConfig>> {

	private final BrilevexSDK sdk;

	private SnapshotFunction(BrilevexSDK sdk) {
		this.sdk = sdk;
	}

	static SnapshotFunction create(BrilevexSDK sdk) {
		return new SnapshotFunction(sdk);
	}

	@SuppressWarnings("unchecked")
	@Override
	public io.reactivex.SingleSource<SdkConfig> apply(SdkConfig config) {
		return BrilevexSDK.createSnapshot(sdk, config);
	}
}
