package com.brilevex.viewer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilevex.viewer.onboarding.GdprActivity;
import com.brilevex.viewer.onboarding.SunsetActivity;
import com.brilevex.viewer.util.GeocoderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;
import java.time.Duration;

import stubs.server.ApiServer;

/**
 * Starts the NEW program (README: mvn -o -q test -Dtest=StartNew -Dsurefire.failIfNoSpecifiedTests=false):
 * the server stand-in, then SplashActivity with Brilevex as the application on a device with a GPS
 * fix in Barcelona, through the sunset screen, the permission request (granted), the country lookup
 * of the fix, the GDPR notice and the SDK start to MainActivity. Prints
 * the visible texts of each screen and writes target/start-new.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Brilevex.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartNew {

	@Test
	public void run() throws Exception {
		ApiServer server = NewApp.start();
		System.out.println("Server stand-in on " + server.url());
		try {
			NewApp.gpsFix((Brilevex) RuntimeEnvironment.getApplication(), 41.39, 2.17);
			SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
			print(splash);
			ShadowActivity shadow = Shadows.shadowOf(splash);
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			Intent sunset = NewApp.started(shadow, SunsetActivity.class);
			print(Robolectric.buildActivity(SunsetActivity.class, sunset).setup().get());
			shadow.receiveResult(sunset, Activity.RESULT_OK, null);
			String[] asked = shadow.getLastRequestedPermission().requestedPermissions;
			System.out.println("Permissions asked (granted here): " + String.join(", ", asked));
			Shadows.shadowOf(splash.getApplication()).grantPermissions(asked);
			splash.onRequestPermissionsResult(shadow.getLastRequestedPermission().requestCode, asked, new int[asked.length]);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Intent lookup;
			while ((lookup = Shadows.shadowOf(splash.getApplication()).getNextStartedService()) != null
					&& !GeocoderService.class.getName().equals(lookup.getComponent().getClassName()));
			if (lookup == null) {
				System.out.println("No country lookup was started; the splash screen stays.");
				return;
			}
			System.out.println("Country lookup for " + lookup.getParcelableExtra(GeocoderService.ACTION_LOCATION));
			Robolectric.buildIntentService(GeocoderService.class, lookup).create().handleIntent();
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Intent gdpr = NewApp.started(shadow, GdprActivity.class);
			print(Robolectric.buildActivity(GdprActivity.class, gdpr).setup().get());
			shadow.receiveResult(gdpr, Activity.RESULT_OK, null);
			Intent[] main = new Intent[1];
			NewApp.waitFor(() -> (main[0] = NewApp.started(shadow, MainActivity.class)) != null);
			if (main[0] == null) {
				System.out.println("MainActivity was not started; the splash screen stays:");
				print(splash);
				return;
			}
			MainActivity home = Robolectric.buildActivity(MainActivity.class, main[0]).setup().get();
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			print(home);
			View root = home.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
			root.draw(new android.graphics.Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/start-new.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Window written to target/start-new.png");
		} finally {
			NewApp.stop(server);
		}
	}

	private static void print(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName());
		texts(activity.getWindow().getDecorView());
	}

	private static void texts(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i));
	}
}
