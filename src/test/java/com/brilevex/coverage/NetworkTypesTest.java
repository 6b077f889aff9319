package com.brilevex.coverage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.brilevex.NetworkType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkTypesTest {

	@Test
	public void laterTelephonyTypesFoldOntoTheirFamily() {
		assertEquals(NetworkType.LTE, NetworkTypes.fromTelephony(19));	// LTE_CA
		assertEquals(NetworkType.GSM, NetworkTypes.fromTelephony(TelephonyManager.NETWORK_TYPE_TD_SCDMA));
		assertEquals(NetworkType.CDMA, NetworkTypes.fromTelephony(TelephonyManager.NETWORK_TYPE_EHRPD));
		assertNull(NetworkTypes.fromTelephony(TelephonyManager.NETWORK_TYPE_UNKNOWN));
		assertEquals(-1, NetworkTypes2.toNetworkTypeCode(null));

		assertEquals("LTE", NetworkTypes.toRadioName(19));
		assertEquals("TD-SCDMA", NetworkTypes.toRadioName(TelephonyManager.NETWORK_TYPE_TD_SCDMA));
		assertEquals("unknown", NetworkTypes.toRadioName(TelephonyManager.NETWORK_TYPE_UNKNOWN));
	}

	@Test
	public void subtypeCodeOnMobileOnly() {
		assertEquals(13, NetworkTypes2.getSubtypeCode(info(ConnectivityManager.TYPE_MOBILE, 19)));
		assertEquals(0, NetworkTypes2.getSubtypeCode(info(ConnectivityManager.TYPE_WIFI, 13)));
	}

	private static NetworkInfo info(int type, int subtype) {
		return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true,
				NetworkInfo.State.CONNECTED);
	}
}
