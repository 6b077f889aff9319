package com.brilevex.sdk;

import java.util.List;

/**
 * A request for one scan: why it is made, and what the trigger knows that goes into the record.
 */
final class LocationWork {

	final WorkType.ScanReason reason;
	boolean lowBattery;
	Integer batteryLevel;
	MapTripStatus mapTripStatus;
	List<NetworkMonitor.NetworkTypeUpdate> networkTypeUpdates;
	PerformanceTestSummary performanceTestSummary;

	LocationWork(WorkType.ScanReason reason) {
		this.reason = reason;
	}

	void setPerformanceTestSummary(PerformanceTestSummary summary) {
		this.performanceTestSummary = summary;
	}
}
