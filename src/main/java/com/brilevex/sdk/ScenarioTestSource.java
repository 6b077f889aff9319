package com.brilevex.sdk;

/**
 * Emits the summaries of a scenario's tests as they finish.
 */
final class ScenarioTestSource implements io.reactivex.ObservableOnSubscribe {

	private final PerformanceTestScenario scenario;
	private final SdkConfig config;

	private ScenarioTestSource(PerformanceTestScenario scenario, SdkConfig config) {
		this.scenario = scenario;
		this.config = config;
	}

	static ScenarioTestSource create(PerformanceTestScenario scenario, SdkConfig config) {
		return new ScenarioTestSource(scenario, config);
	}

	@Override
	public void subscribe(io.reactivex.ObservableEmitter emitter) throws Exception {
		PerformanceTestScenario.startTests(scenario, config, emitter);
	}
}
