/*
 * Pairs a STOP_REASON with a message as public fields and renders both, labelled by field name, in
 * toString.
 */
package com.brilevex.coverage.scan;

import com.brilevex.common.STOP_REASON;

public class CriteriaCheckResult {

	public STOP_REASON failureReason;
	public String message;

	public CriteriaCheckResult(STOP_REASON failureReason, String message) {
		super();
		this.failureReason = failureReason;
		this.message = message;
	}

	@Override
	public String toString() {
		return "CriteriaCheckResult [failureReason=" + failureReason + ", message=" + message + "]";
	}

}
