package com.brilevex.coverage;

import android.provider.Settings;

import com.brilevex.common.BrilevexApplication;
import com.brilevex.coverage.scan.NetworkSnapshot;

/**
 * Tells whether the radio was silent when a snapshot was taken: airplane mode on, or neither a
 * service state nor a cell location reported.
 */
public class SilenceDetector {
	public static boolean isSilent(BrilevexApplication application, NetworkSnapshot snapshot) {
		boolean airplane = Settings.Global.getInt(application.getContentResolver(),
				Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
		return airplane || (snapshot.getServiceState() == null && snapshot.getCellLocation() == null);
	}
}
