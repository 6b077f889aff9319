/*
 * Unchecked exception that TimedOutputStream throws on writes after abort.
 */
package com.brilevex.speed;

public class TestAbortedException extends RuntimeException {
	
}
