/*
 * Runs one navigation session through NaviStatItem on simulated time with battery broadcasts, then
 * a second session. After each, it checks the parameters of event 50003 that onEvent records.
 */
package com.baidu.navisdk.util.statistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.SystemClock;

import com.baidu.navisdk.comapi.statistics.BNStatisticsManager;
import com.wellarel.lbs.ActivityLbsLocal;
import com.wellarel.testing.AppHarness;

import org.apache.http.NameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Issue 13, job 7: a navigation session's statistics, reported through the navi stand-ins that the map screen starts. */
@RunWith(RobolectricTestRunner.class)
public class NaviStatItemTest {
	static Intent battery(int level, int status) {
		// A scale of 100 makes level a percentage.
		return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", 100).putExtra("status", status);
	}

	static Map<String, String> lastEvent() {
		// Reads the newest recorded event and fails unless its id is 50003; its params become a
		// name-to-value map.
		List<BNStatisticsManager.Event> events = BNStatisticsManager.getInstance().getEvents();
		BNStatisticsManager.Event e = events.get(events.size() - 1);
		assertEquals(50003, e.id);
		Map<String, String> m = new HashMap<>();
		for (NameValuePair p : e.params)
			m.put(p.getName(), p.getValue());
		return m;
	}

	@Test
	public void aSessionIsReportedAsEvent50003AndThenReset() throws Exception {
		AppHarness.boot();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context app = RuntimeEnvironment.getApplication();
		AppHarness.start(new Intent(app, ActivityLbsLocal.class));
		// The broadcast is sticky, so the starting level of 90 is there for a receiver that
		// registers later.
		app.sendStickyBroadcast(battery(90, BatteryManager.BATTERY_STATUS_DISCHARGING));

		NaviStatItem item = NaviStatItem.getInstance();
		MTJStatisticsUtil.mNaviStartTime = SystemClock.elapsedRealtime();
		item.setNaviIntentTime(SystemClock.elapsedRealtime());
		item.startStat();
		item.setStartNaviFrom(2);
		item.setRoutePlanTimeAndDist(120, 15000);
		// 6000 ms pass before the first fix, which the event reports as a loc_time and
		// navi_costtime of 6 seconds.
		AppHarness.idleFor(6000);
		item.onGpsLocated();
		item.mTotalDistance = 14000;
		item.mYawingCount = 1;
		item.mLostGPSCount = 2;
		item.mHasRouteOfflineData = true;
		// 6000 plus 1794000 ms makes the 1800 seconds expected as real_time.
		AppHarness.idleFor(1794000);
		app.sendBroadcast(battery(80, BatteryManager.BATTERY_STATUS_DISCHARGING));
		// A zero idle delivers the queued battery broadcast before onEvent runs.
		AppHarness.idleFor(0);
		item.onEvent();
		Map<String, String> e = lastEvent();
		assertEquals("2", e.get("start_route"));
		assertEquals("15000", e.get("rou_dis"));
		assertEquals("120", e.get("rou_time"));
		assertEquals("1800", e.get("real_time"));
		assertEquals("14000", e.get("real_dis"));
		// Drain per hour: 90 minus 80 is 10 percent over 1800 s, times 3600, which is 20.
		assertEquals(String.valueOf(10f / 1800L * 3600), e.get("bph"));
		assertEquals("6", e.get("loc_time"));
		assertEquals("6", e.get("navi_costtime"));
		assertEquals("2", e.get("lost_times"));
		assertEquals("1", e.get("out_times"));
		assertFalse(e.containsKey("navi_costtime2"));
		// hasData is 1 because mHasRouteOfflineData was set.
		assertEquals("1", e.get("hasData"));

		// The next session starts clean; charging during it leaves the battery drain out.
		MTJStatisticsUtil.mNaviStartTime = SystemClock.elapsedRealtime();
		item.startStat();
		AppHarness.idleFor(60000);
		app.sendBroadcast(battery(95, BatteryManager.BATTERY_STATUS_CHARGING));
		AppHarness.idleFor(0);
		item.onEvent();
		e = lastEvent();
		// Without setStartNaviFrom the origin is 1, with no route plan rou_dis is 0, and with no
		// fix loc_time is -1.
		assertEquals("1", e.get("start_route"));
		assertEquals("0", e.get("rou_dis"));
		assertEquals("60", e.get("real_time"));
		assertEquals("-1", e.get("loc_time"));
		assertFalse(e.containsKey("bph"));
		assertFalse(e.containsKey("navi_costtime"));
		assertEquals("0", e.get("hasData"));
	}
}
