package com.brilevex.viewer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import com.brilevex.ViewerApplication;

import stubs.server.ApiServer;

/**
 * The README's start of the V3 program (not run by CI): the server stand-in on 127.0.0.1,
 * PublicApplication and the launcher MyOverlaysActivity, followed to the screen it opens; prints
 * the texts that screen shows and writes a PNG of its window to target/start-v3.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartV3 {

	@Test
	public void start() throws Exception {
		ApiServer server = ApiServer.start(0);
		ViewerApplication app = (ViewerApplication) RuntimeEnvironment.getApplication();
		app.getSharedPrefs().edit().putString("conf_hash", "none")
				.putString("config_url", server.url() + "/json/remoteconfig").commit();
		Activity screen = Robolectric.buildActivity(MyOverlaysActivity.class).setup().get();
		for (Intent next; (next = Shadows.shadowOf(screen).getNextStartedActivity()) != null; ) {
			screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Screen: " + screen.getClass().getName());
		print(screen.getWindow().getDecorView());
		View root = screen.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start-v3.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		server.stop();
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
