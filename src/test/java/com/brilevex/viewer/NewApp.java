package com.brilevex.viewer;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.brilevex.sdk.BrilevexSDK;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import stubs.server.ApiServer;

/**
 * Test helper: the NEW program on a device with Google Play services (the Play Store and Play
 * services packages installed, signed with the certificate the Play-services library checks for)
 * and its SDK pointed at the server stand-in through the SDK's "configUrl" setting.
 */
public final class NewApp {

	private static BrilevexSDK.BrilevexInitListener listener;

	private NewApp() {
	}

	/** Starts the server, installs Play services and restarts the app's SDK with its config URL. */
	public static ApiServer start() throws Exception {
		ApiServer server = ApiServer.start(0);
		Brilevex app = (Brilevex) RuntimeEnvironment.getApplication();
		installPlayServices(app);
		joinWifi(app, "Home");
		// the shared manifest also declares V3's receivers, which a NEW install has not (they take the
		// app for V3's application): unregister them
		for (ShadowApplication.Wrapper r : Shadows.shadowOf(app).getRegisteredReceivers())
			if (r.broadcastReceiver.getClass().getName().matches("com\\.brilevex\\.(?!sdk\\.|viewer\\.).*"))
				app.unregisterReceiver(r.broadcastReceiver);
		app.getSharedPreferences("com.brilevex.sdk.brilevexRemote", 0).edit()
				.putString("configUrl", server.url() + "/sdk/config").commit();
		// Android always has a default handler for uncaught exceptions, which the SDK's crash handler
		// hands on to (the JVM has none when the app first starts)
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
		// the SDK is a process singleton: start it again, as a new process would, with these prefs
		resetSdk();
		app.onCreate();
		return server;
	}

	/** Enables and starts the SDK as SplashActivity does and hands it to the app once it is ready. */
	public static Brilevex ready() throws Exception {
		Brilevex app = (Brilevex) RuntimeEnvironment.getApplication();
		BrilevexSDK sdk = BrilevexSDK.getInstance(app);
		sdk.enableSDK();
		boolean[] done = new boolean[1];
		// the SDK holds its listener weakly: keep it here
		listener = new BrilevexSDK.BrilevexInitListener() {
			@Override
			public void onSDKReady(String deviceId, int dataVersion, String sessionId) {
				app.setSdk(sdk);
				done[0] = true;
			}

			@Override
			public void onSDKError(Throwable error) {
				throw new AssertionError(error);
			}
		};
		sdk.init(listener);
		if (!waitFor(() -> done[0]))
			throw new AssertionError("SDK not ready");
		return app;
	}

	public static void stop(ApiServer server) throws Exception {
		server.stop();
		resetSdk();
	}

	private static void resetSdk() throws Exception {
		Field instance = BrilevexSDK.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	private static void installPlayServices(Brilevex app) throws Exception {
		Field certs = Class.forName("com.google.android.gms.common.zzh").getDeclaredField("zzx");
		certs.setAccessible(true);
		Object cert = ((Object[]) certs.get(null))[0];
		Method bytes = Class.forName("com.google.android.gms.common.zze").getDeclaredMethod("getBytes");
		bytes.setAccessible(true);
		Signature signature = new Signature((byte[]) bytes.invoke(cert));
		for (String name : new String[] {"com.android.vending", "com.google.android.gms"}) {
			PackageInfo info = new PackageInfo();
			info.packageName = name;
			// the version the app's Play-services client asks for; the maps module wants a newer one and
			// stays off, as the Maps stand-in has it
			info.versionCode = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE;
			info.signatures = new Signature[] {signature};
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = name;
			info.applicationInfo.enabled = true;
			Shadows.shadowOf(app.getPackageManager()).installPackage(info);
		}
	}

	/** The device is connected to the Wi-Fi network of the given name. */
	public static void joinWifi(Brilevex app, String ssid) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(network, "mTypeName", "WIFI");
		Shadows.shadowOf(cm).setActiveNetworkInfo(network);
		WifiInfo info = ShadowWifiInfo.newInstance();
		Shadows.shadowOf(info).setSSID(ssid);
		Shadows.shadowOf(info).setBSSID("02:00:00:00:00:01");
		Shadows.shadowOf(info).setNetworkId(1);
		Shadows.shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	/** The app may use the precise location, and GPS reports a fix at the given place now. */
	public static void gpsFix(Brilevex app, double latitude, double longitude) {
		Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Shadows.shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(System.currentTimeMillis());
		Shadows.shadowOf(lm).simulateLocation(fix);
	}

	/** Takes the activities the given one started until one of the class, or null. */
	public static Intent started(ShadowActivity shadow, Class<?> type) {
		for (Intent next; (next = shadow.getNextStartedActivity()) != null; )
			if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName()))
				return next;
		return null;
	}

	/** Runs the main looper on, 50 ms a step, until the condition holds or 10 s have passed. */
	public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			if (condition.getAsBoolean())
				return true;
			Thread.sleep(50);
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
		}
		return false;
	}
}
