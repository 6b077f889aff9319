package telsavan.loadersettings;

/**
 * Switches image downloads on or off for every ImageLoader; on by default.
 */
public class LoaderSettings {

	private static volatile boolean enabled = true;

	public static void setEnabled(boolean on) {
		enabled = on;
	}

	public static boolean isEnabled() {
		return enabled;
	}
}
