package com.brilevex.common;

/**
 * Fields are package-private and set only by the factory methods. Which ones are filled depends on
 * type.
 */
public class AnalyticsMessage {
	public enum Type {
		EVENT, PAGE, STOP, TIMING
	};

	Type type;
	String pageUrl;
	String category;
	String action;
	String label;
	Long value;
	String pageTitle;

	@Override
	public String toString() {
		return "Blah";
	}

	/* private because built with factory methods */
	private AnalyticsMessage() {
	}

	/** factory method */
	static AnalyticsMessage stop() {
		// Carries only the STOP type, with no payload.
		AnalyticsMessage message = new AnalyticsMessage();
		message.type = Type.STOP;
		return message;
	}

	/** factory method */
	static AnalyticsMessage page(String pageUrl, String pageTitle) {
		// Only pageUrl and pageTitle are set. Category, action, label and value stay null.
		AnalyticsMessage message = new AnalyticsMessage();
		message.pageUrl = pageUrl;
		message.type = Type.PAGE;
		message.pageTitle = pageTitle;
		return message;
	}

	/** factory method */
	public static AnalyticsMessage event(String category, String action, String label, Long value) {
		AnalyticsMessage message = new AnalyticsMessage();
		message.category = category;
		message.action = action;
		message.label = label;
		message.value = value;
		message.type = Type.EVENT;
		return message;
	}

	/** factory method */
	static AnalyticsMessage timing(String category, String action, String label, Long value) {
		// Fills the same fields as event() and differs only in type.
		AnalyticsMessage message = new AnalyticsMessage();
		message.category = category;
		message.action = action;
		message.label = label;
		message.value = value;
		message.type = Type.TIMING;
		return message;
	}

}
