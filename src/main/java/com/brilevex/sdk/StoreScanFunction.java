package com.brilevex.sdk;

/**
 * Keeps a finished scan in the report store and passes it on.
 */
final class StoreScanFunction implements io.reactivex.functions.Function<ScanData, io.reactivex.SingleSource<ScanData>> {

	private final ReportStore store;

	private StoreScanFunction(ReportStore store) {
		this.store = store;
	}

	static StoreScanFunction create(ReportStore store) {
		return new StoreScanFunction(store);
	}

	@Override
	public io.reactivex.SingleSource<ScanData> apply(ScanData scan) {
		store.saveScan(scan);
		return io.reactivex.Single.just(scan);
	}
}
