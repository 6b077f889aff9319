package com.brilevex.sdk;

/**
 * A Wi-Fi network seen in the last Wi-Fi scan.
 */
final class WifiNetwork {

	final String bssid;
	final String ssid;
	final int rssi;
	final boolean connected;

	WifiNetwork(String bssid, String ssid, int rssi, boolean connected) {
		this.bssid = bssid;
		this.ssid = ssid;
		this.rssi = rssi;
		this.connected = connected;
	}
}
