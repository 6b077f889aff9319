package com.brilevex.viewer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.brilevex.viewer.Brilevex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = Brilevex.class)
public class LogUploadServiceTest {

	@Test
	public void reportedErrorsAreWrittenToALogFileKeptUntilUploaded() throws Exception {
		Brilevex app = (Brilevex) RuntimeEnvironment.getApplication();
		DelayedTrigger.report(new IllegalStateException("tile cache full"));
		Intent intent = new Intent(app, LogUploadService.class).putExtra(LogUploadService.ACTION_WRITE_LOGS, true);
		Robolectric.buildIntentService(LogUploadService.class, intent).create().handleIntent();

		File[] logs = new File(app.getCacheDir(), "logs").listFiles();
		assertEquals(1, logs.length);
		assertTrue(new String(Files.readAllBytes(logs[0].toPath())).contains("tile cache full"));
	}
}
