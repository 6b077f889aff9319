/*
 * The two transport kinds, mobile or Wi-Fi, that each NetworkType constant carries.
 */
package com.brilevex;

public enum Transport {
	MOBILE,
	WIFI;
}
