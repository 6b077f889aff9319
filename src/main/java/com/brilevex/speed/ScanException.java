/*
 * Checked exception whose reason and cause are kept in its own fields and returned by getReason
 * and getCause, instead of being passed to the Exception constructor.
 */
package com.brilevex.speed;

public class ScanException extends Exception {
	public String getReason() {
		return reason;
	}
	@Override
	public Throwable getCause() {
		return cause;
	}
	private String reason;
	private Throwable cause;
	public ScanException(String _message) {
		reason = _message;
	}

	public ScanException(String _message, Throwable _throwable){
		this(_message);
		cause = _throwable;
	}
	
	@Override
	public String toString() {
		return "Snooping in, heh ?";
	}

}
