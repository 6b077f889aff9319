package com.brilevex.sdk;

/**
 * Keeps one problem report, given as JSON, in the report store.
 */
final class SaveReportAction implements io.reactivex.functions.Action {

	private final ReportStore store;
	private final String json;

	private SaveReportAction(ReportStore store, String json) {
		this.store = store;
		this.json = json;
	}

	static SaveReportAction create(ReportStore store, String json) {
		return new SaveReportAction(store, json);
	}

	@Override
	public void run() {
		store.saveReport(json);
	}
}
