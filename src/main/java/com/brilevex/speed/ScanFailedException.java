/*
 * ScanException subtype that passes the reason and the optional cause straight through.
 */
package com.brilevex.speed;

public class ScanFailedException extends ScanException {

	public ScanFailedException(String _message) {
		super(_message);
	}

	public ScanFailedException(String _message, Throwable _throwable){
		super(_message,_throwable);
	}
}
