package com.brilevex.common;

public interface AnalyticsSender {

	/**
	 * Takes a message built by one of AnalyticsMessage's factory methods.
	 */
	void sendGAMessage(AnalyticsMessage message);

}
