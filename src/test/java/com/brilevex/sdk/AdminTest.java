package com.brilevex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.brilevex.viewer.NewApp;
import com.brilevex.viewer.NewAppSession;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class AdminTest extends NewAppSession {
	@Override
	public void startServer() throws Exception {
		super.startServer();
		// the screen stays open only for a config of the admin app mode
		server.setSdkConfig("dataVersion", BrilevexSDK.AppMode.ADMIN.getValue());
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
