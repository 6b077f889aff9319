/*
 * The four scan modes that speed test tasks are built with.
 */
package com.brilevex.speed.scan;

public enum ScanMode {
	REGULAR, EXTENDED, OOB, PASSIVE
}
