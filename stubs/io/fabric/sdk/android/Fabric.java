// Plain stand-in for io.fabric.sdk.android.Fabric (Fabric), written because that library is not
// served. It only records the kits it is given; nothing is started or sent.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class Fabric {

	private static Fabric singleton;

	private final List<Kit> kits;

	private Fabric(Kit[] kits) {
		this.kits = Arrays.asList(kits);
	}

	public static synchronized Fabric with(Context context, Kit... kits) {
		if (singleton == null) {
			singleton = new Fabric(kits == null ? new Kit[0] : kits);
		}
		return singleton;
	}

	public static synchronized boolean isInitialized() {
		return singleton != null;
	}

	public List<Kit> getKits() {
		return kits;
	}
}
