/*
 * Receives the screen on or off state after each screen broadcast.
 */
package com.brilevex.common;

public interface ScreenStateListener {
	void onScreenChanged(boolean screenOn); 
}
