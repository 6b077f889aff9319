package com.brilevex.viewer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;

import com.brilevex.viewer.Brilevex;
import com.brilevex.viewer.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = Brilevex.class)
public class LogUploadServiceTest {
	@Rule
	public TemporaryFolder bucket = new TemporaryFolder();

	@Test
	public void reportedErrorsAreWrittenToALogFileUploadedToTheBucketThenDeleted() throws Exception {
		System.setProperty("firebase.storage.bucket", bucket.getRoot().getPath());
		Brilevex app = (Brilevex) RuntimeEnvironment.getApplication();
		DelayedTrigger.report(new IllegalStateException("tile cache full"));
		Intent intent = new Intent(app, LogUploadService.class).putExtra(LogUploadService.ACTION_WRITE_LOGS, true);
		Robolectric.buildIntentService(LogUploadService.class, intent).create().handleIntent();
		Shadows.shadowOf(Looper.getMainLooper()).idle();

		assertEquals(0, new File(app.getCacheDir(), "logs").listFiles().length);
		File[] uploaded = new File(bucket.getRoot(), "android/logs/" + app.getString(R.string.version_name)).listFiles();
		assertEquals(1, uploaded.length);
		assertTrue(uploaded[0].getName().startsWith("log-"));
		assertTrue(new String(Files.readAllBytes(uploaded[0].toPath())).contains("tile cache full"));
	}
}
