package com.brilevex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.brilevex.viewer.Brilevex;
import com.brilevex.viewer.NewApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Brilevex.class)
public class AdminTest {
	private ApiServer server;

	@Before
	public void startServer() throws Exception {
		server = NewApp.start();
		// the screen stays open only for a config of the admin app mode
		server.setSdkConfig("dataVersion", BrilevexSDK.AppMode.ADMIN.getValue());
	}

	@After
	public void stopServer() throws Exception {
		NewApp.stop(server);
	}

	@Test
	public void adminInAdminModeShowsTheSdkConfig() throws Exception {
		BrilevexSDK.getInstance(RuntimeEnvironment.getApplication()).enableSDK();
		Admin admin = Robolectric.buildActivity(Admin.class).setup().get();
		assertTrue(NewApp.waitFor(() -> admin.findViewById(R.id.showConfigBtn).isEnabled()));
		assertEquals(View.VISIBLE, admin.findViewById(R.id.tabHost).getVisibility());
		admin.findViewById(R.id.showConfigBtn).performClick();
		EditText config = admin.findViewById(R.id.configText);
		assertTrue(NewApp.waitFor(() -> config.getText().toString().contains(server.url() + "/sdk/")));
	}
}
