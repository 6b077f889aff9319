package com.brilevex.sdk;

/**
 * Pushes one configuration to the SDK's parts when subscribed.
 */
final class ApplyConfigSource implements io.reactivex.SingleOnSubscribe<SdkConfig> {

	private final BrilevexSDK sdk;
	private final SdkConfig config;

	private ApplyConfigSource(BrilevexSDK sdk, SdkConfig config) {
		this.sdk = sdk;
		this.config = config;
	}

	static ApplyConfigSource create(BrilevexSDK sdk, SdkConfig config) {
		return new ApplyConfigSource(sdk, config);
	}

	@Override
	public void subscribe(io.reactivex.SingleEmitter<SdkConfig> emitter) throws Exception {
		BrilevexSDK.applyConfig(sdk, config, emitter);
	}
}
