package com.brilevex.droppedcalls;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.util.EventLog;
import android.widget.ListView;

import com.brilevex.V3App;
import com.brilevex.ViewerApplication;
import com.brilevex.flattened.ListenerManagement;
import com.brilevex.fragments.V3DroppedCallsFragment;
import com.brilevex.ui.eula.EulaAcceptance;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEventLog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import telsavan.history.DroppedCallDatabase;
import telsavan.resources.R;

@RunWith(RobolectricTestRunner.class)
public class CallHandlerServiceTest {
	private ViewerApplication app;
	private ServiceController<CallHandlerService> service;
	private final Set<String> seen = new HashSet<String>();
	private final File radioLog = new File("target/logcat/radio");

	@After
	public void clearStatics() {
		radioLog.delete();
		V3App.reset();
	}

	/** Hands the starts of CallHandlerService to one running service, noting their actions. */
	private void deliverStarts() {
		Intent i;
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		while ((i = Shadows.shadowOf(app).getNextStartedService()) != null) {
			if (i.getComponent() == null || !CallHandlerService.class.getName().equals(i.getComponent().getClassName()))
				continue;
			if (service == null)
				service = Robolectric.buildService(CallHandlerService.class, i).create();
			service.withIntent(i).startCommand(0, 1);
			seen.add(i.getAction());
		}
	}

	private static Intent phoneState(String state) {
		return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
	}

	@Test
	public void droppedCallIsStoredAndListed() throws Exception {
		app = V3App.app();
		EulaAcceptance.accept(app);
		app.getSharedPrefs().edit().putBoolean("allow_scans", true).putBoolean("allow_allcalls", true).commit();
		ListenerManagement.updateListenerStates(app); // as the app's next start does

		// what the radio log shows of an outgoing call that the network drops
		long t = System.currentTimeMillis();
		SimpleDateFormat stamp = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
		radioLog.getParentFile().mkdirs();
		Files.write(radioLog.toPath(), String.join("\n",
				stamp.format(new Date(t + 1000)) + " D/RILJ    ( 1539): [0042]< GET_CURRENT_CALLS  [id=1,ACTIVE,toa=129,norm,mo,0,voc,noevp,,cli=1,,0]",
				stamp.format(new Date(t + 2000)) + " D/RILJ    ( 1539): [0043]< GET_CURRENT_CALLS ",
				stamp.format(new Date(t + 2100)) + " D/RILJ    ( 1539): [0044]< LAST_CALL_FAIL_CAUSE {34} [{ 3} { 32} { 0}]",
				stamp.format(new Date(t + 2200)) + " D/GsmConnection( 1539): onDisconnect: cause=LOST_SIGNAL", "").getBytes());
		ShadowEventLog.addEvent(new ShadowEventLog.EventBuilder(EventLog.getTagCode("call_drop"), new Object[] {17, 3, 32})
				.setTimeNanos((t + 2100) * 1000000L).build());

		app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK));
		// the call's end is checked 4.5 s after the hang-up the radio log shows
		for (int i = 0; i < 100 && !(seen.contains("com.brilevex.CHS.NOD") && seen.contains("com.brilevex.CHS.PEC")); i++) {
			Thread.sleep(50);
			deliverStarts();
		}
		app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE));
		deliverStarts();
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));

		List<CallInfo> calls = null;
		for (int i = 0; i < 200; i++) {
			deliverStarts();
			DroppedCallDatabase db = new DroppedCallDatabase(app);
			calls = db.loadCalls(app, 30);
			db.close();
			if (!calls.isEmpty())
				break;
			Thread.sleep(50);
		}
		assertEquals(1, calls.size());
		assertEquals("LOST_SIGNAL", calls.get(0).displayName);
		Cursor row = new DroppedCallDatabase(app).getReadableDatabase().rawQuery("SELECT c FROM DC_History", null);
		row.moveToFirst();
		assertEquals(17, row.getInt(0)); // the cause of the call_drop event, over LAST_CALL_FAIL_CAUSE's 34
		row.close();
		assertEquals(1, app.getSharedPrefs().getInt("com.brilevex.Listener2.COUNTER_OUTGOING_CALLS_DROPPED_AFTER_SETUP", 0));

		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new V3DroppedCallsFragment()).commitNow();
		ListView list = (ListView) host.findViewById(R.id.droppedcall_list);
		assertEquals("LOST_SIGNAL", ((CallInfo) list.getItemAtPosition(0)).displayName);
	}
}
