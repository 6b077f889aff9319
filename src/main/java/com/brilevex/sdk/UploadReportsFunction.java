package com.brilevex.sdk;

/**
 * Uploads what the report store keeps, with the given configuration.
 */
final class UploadReportsFunction implements io.reactivex.functions.Function<SdkConfig, io.reactivex.CompletableSource> {

	private final ReportStore store;

	private UploadReportsFunction(ReportStore store) {
		this.store = store;
	}

	static UploadReportsFunction create(ReportStore store) {
		return new UploadReportsFunction(store);
	}

	@Override
	public io.reactivex.CompletableSource apply(SdkConfig config) {
		return io.reactivex.Completable.fromAction(() -> store.upload(config));
	}
}
