package telsavan.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import telsavan.model2.ConsolidatedSpeedTestData;
import telsavan.model2.WebNavigationItem;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SpeedTestHistoryDbTest {

	private static ConsolidatedSpeedTestData result(long ts, float down) {
		ConsolidatedSpeedTestData d = new ConsolidatedSpeedTestData();
		d.timestamp = ts;
		d.valueDown = down;
		d.networkName = "Carrier";
		return d;
	}

	@Test
	public void storesReadsNewestFirstAndPrunes() {
		SpeedTestHistoryDb db = new SpeedTestHistoryDb(RuntimeEnvironment.getApplication());
		ConsolidatedSpeedTestData withWeb = result(2000, 12.5f);
		withWeb.webNavItems = new ArrayList<WebNavigationItem>();
		withWeb.webNavItems.add(new WebNavigationItem("site", "OK", 120, 300, true));
		withWeb.webNavItems.add(new WebNavigationItem("other", "TIMEOUT", 0, 900, false));
		assertTrue(db.insertResult(result(1000, 3f)) > 0);
		assertTrue(db.insertResult(withWeb) > 0);

		List<ConsolidatedSpeedTestData> recent = db.getRecent(5);
		assertEquals(2, recent.size());
		assertEquals(12.5f, recent.get(0).valueDown, 0f);
		assertEquals(2, recent.get(0).webNavItems.size());
		assertEquals("other", recent.get(0).webNavItems.get(1).serverHumanName);
		assertNull(recent.get(1).webNavItems);
		assertEquals(1, db.countRecords(true));

		assertEquals(1, db.deleteOlderThan(1000));
		assertEquals(1, db.getRecent(5).size());
	}
}
