package com.brilevex.sdk;

/**
 * Runs a scenario's tests once the configuration is loaded.
 */
final class RunScenarioConsumer implements io.reactivex.functions.Consumer<SdkConfig> {

	private final BrilevexSDK sdk;
	private final PerformanceTestScenario scenario;
	private final io.reactivex.CompletableEmitter callback;

	private RunScenarioConsumer(BrilevexSDK sdk, PerformanceTestScenario scenario, io.reactivex.CompletableEmitter callback) {
		this.sdk = sdk;
		this.scenario = scenario;
		this.callback = callback;
	}

	static RunScenarioConsumer create(BrilevexSDK sdk, PerformanceTestScenario scenario, io.reactivex.CompletableEmitter callback) {
		return new RunScenarioConsumer(sdk, scenario, callback);
	}

	@Override
	public void accept(SdkConfig config) throws Exception {
		BrilevexSDK.runScenarioTests(sdk, scenario, callback, config);
	}
}
