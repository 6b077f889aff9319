package com.brilevex.usage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.brilevex.V3App;
import com.brilevex.ViewerApplication;
import com.brilevex.flattened.ListenerManagement;
import com.brilevex.ui.eula.EulaAcceptance;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;

import java.util.Arrays;
import java.util.List;

import telsavan.database.HistoryDatabase;
import telsavan.model.CoverageRecord;

@RunWith(RobolectricTestRunner.class)
public class NetworkUsageServiceTest {
	private ViewerApplication app;
	private ServiceController<NetworkUsageService> service;

	@After
	public void clearStatics() {
		V3App.reset();
	}

	/** Hands every start of NetworkUsageService the app asked for to one running service. */
	private void deliverStarts() {
		Intent i;
		while ((i = Shadows.shadowOf(app).getNextStartedService()) != null) {
			if (i.getComponent() == null || !NetworkUsageService.class.getName().equals(i.getComponent().getClassName()))
				continue;
			if (service == null)
				service = Robolectric.buildService(NetworkUsageService.class, i).create();
			service.withIntent(i).startCommand(0, 1);
		}
	}

	/** Waits for the state that the given event ended, and returns every stored state. */
	private List<CoverageRecord> waitForStateEndedBy(UsageEvent end) throws InterruptedException {
		List<CoverageRecord> states = null;
		for (int i = 0; i < 100; i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			HistoryDatabase db = new HistoryDatabase(app);
			states = db.queryStates(0, Long.MAX_VALUE, true, -1L);
			db.close();
			if (!states.isEmpty() && states.get(states.size() - 1).eventEnd == end)
				break;
			Thread.sleep(50);
		}
		return states;
	}

	/** A contributing user with event collection on starts the app: the listeners start and the first state is saved. */
	private void startCollecting() throws InterruptedException {
		app = V3App.app();
		EulaAcceptance.accept(app);
		app.getSharedPrefs().edit().putBoolean("allow_scans", true).putBoolean("events_collect", true).commit();
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, 2));
		ListenerManagement.updateListenerStates(app); // as the app's next start does
		deliverStarts(); // NUS.ae: the listeners start and the first state is saved
		for (int i = 0; i < 100 && !app.getSharedPreferences("ntb-12", 0).contains("com.brilevex.CURRENT_NETWORK_STATE_START"); i++)
			Thread.sleep(50);
	}

	@Test
	public void shutdownAndBootAreStoredAsTransitions() throws Exception {
		startCollecting();

		long off = System.currentTimeMillis();
		app.sendBroadcast(new Intent("android.intent.action.ACTION_SHUTDOWN").putExtra("com.brilevex.T", off));
		app.sendBroadcast(new Intent("android.intent.action.BOOT_COMPLETED").putExtra("com.brilevex.T", off + 60000));
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		deliverStarts();

		List<CoverageRecord> states = waitForStateEndedBy(UsageEvent.BOOT);
		CoverageRecord poweredOff = states.get(states.size() - 1);
		assertEquals(UsageEvent.BOOT, poweredOff.eventEnd);
		assertEquals(UsageEvent.POWEROFF, poweredOff.eventStart);
		assertEquals(off, poweredOff.start);
		assertEquals(off + 60000, poweredOff.end);
		assertEquals(Boolean.TRUE, poweredOff.poweredOff);
		assertEquals("BOOT", app.getSharedPreferences("ntb-12", 0).getString("com.brilevex.CURRENT_NETWORK_STATE_ENTRYCAUSE_START", null));
	}

	@Test
	public void theRegisteredCellIsStoredWhenAnotherTypesNeighbourIsListedFirst() throws Exception {
		Shadows.shadowOf(V3App.app().getSystemService(TelephonyManager.class)).setAllCellInfo(Arrays.asList(
				CellInfoLteBuilder.newBuilder().setRegistered(false).setCellIdentity(CellIdentityLteBuilder.newBuilder().setPci(7).build()).build(),
				CellInfoGsmBuilder.newBuilder().setRegistered(true).setCellIdentity(CellIdentityGsmBuilder.newBuilder().setLac(12).setCid(3456).build()).build()));
		startCollecting();
		String cell = app.getSharedPreferences("ntb-12", 0).getString("com.brilevex.CURRENT_CELL_INFOS", null);
		assertTrue(String.valueOf(cell), cell != null && cell.startsWith("CellInfoGsm") && cell.contains("mCid=3456"));
	}
}
