/*
 * Drives the Wi-Fi camera screen and the hotspot logic against Robolectric's Wi-Fi and
 * connectivity shadows. Scan results are set in the shadow WifiManager, and connectivity is
 * changed with connected, which sets the network states and broadcasts the change. The first test
 * follows the whole path: a tap on a camera row, a password, joining the camera's network, telling
 * the camera the hotspot name, the hotspot opening, and the camera announcing its address. Other
 * tests cover joining a saved network, a camera that left the scan, and reopening the hotspot
 * after Home, on return, and on an airplane-mode change.
 */
package com.wellarel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.alririx.dzgz.R;
import com.tordevia.vlc.VLCApplication;
import com.wellarel.core.MyDialog2;
import com.wellarel.testing.AppHarness;
import com.wellarel.view.main.DazaMainActivity;
import com.wellarel.wifi.APUtil;
import com.wellarel.wifi.AutoCloseService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.Arrays;

/** The phone and the camera's Wi-Fi: joining the camera from the Me tab, and keeping the hotspot. */
@RunWith(RobolectricTestRunner.class)
public class WifiCameraTest {
	Application app;
	WifiManager wifi;
	ConnectivityManager net;

	@Before
	public void setUp() throws Exception {
		AppHarness.boot();
		app = RuntimeEnvironment.getApplication();
		wifi = (WifiManager) app.getSystemService(WifiManager.class);
		net = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
		// Each test starts with Wi-Fi reported as disconnected.
		connected(false);
	}

	/** The system reports the phone's Wi-Fi link, as after joining or leaving a network. */
	void connected(boolean up) {
		shadowOf(net).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, up));
		// Mobile data is always reported as down, so only the Wi-Fi state decides the outcome.
		shadowOf(net).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, false));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppHarness.waitFor(() -> true, 0);
	}

	/**
	 * Rows are found by their tag, which holds the SSID; null means no row for that network.
	 */
	static View row(LinearLayout list, String ssid) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (ssid.equals(list.getChildAt(i).getTag()))
				return list.getChildAt(i);
		return null;
	}

	@Test
	public void joinTheCameraWifiFromTheMeTab() throws Exception {
		// Clearing both values means the later waits can pass only on values set during this test.
		VLCApplication.DVR_IP = null;
		AppHarness.camera.network = null;
		shadowOf(wifi).setScanResults(Arrays.asList(ShadowScanResult.newInstance("Z900_A1B2C3", "00:11:22:aa:bb:cc",
				"[WPA2-PSK-CCMP][ESS]", -40, 2437), ShadowScanResult.newInstance("HomeNet", "00:11:22:00:00:01", "[WPA2-PSK-CCMP][ESS]", -60, 2412)));
		Activity main = AppHarness.registerAndLogin("13911000011", "123456");
		main.findViewById(R.id.setting_shop).performClick();
		WifiActivity screen = (WifiActivity) AppHarness.next();
		screen.onWindowFocusChanged(true); // the window shows and takes the focus
		LinearLayout list = (LinearLayout) screen.findViewById(R.id.LinearLayout_wifilist);
		AppHarness.waitFor(() -> row(list, "Z900_A1B2C3") != null && row(list, "HomeNet") != null, 10000);
		// the switch turns Wi-Fi off and on
		View control = screen.findViewById(R.id.LinearLayout_wifi_control);
		control.performClick();
		assertFalse(wifi.isWifiEnabled());
		control.performClick();
		assertTrue(wifi.isWifiEnabled());
		// only the camera's network is taken
		row(list, "HomeNet").performClick();
		// A row whose SSID is not a camera's is refused with a toast and no dialog.
		assertEquals(app.getString(R.string.current_wifi_not_dvr_wifi), ShadowToast.getTextOfLatestToast());
		row(list, "Z900_A1B2C3").performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		((EditText) ((LinearLayout) ask.findViewById(R.id.dialogcontent)).getChildAt(0)).setText("12345678");
		ask.findViewById(R.id.ok).performClick();
		WifiConfiguration joined = wifi.getConfiguredNetworks().get(0);
		// WifiConfiguration keeps SSID and key in double quotes, so the plain strings are compared
		// with quotes added.
		assertEquals("\"Z900_A1B2C3\"", joined.SSID);
		assertEquals("\"12345678\"", joined.preSharedKey);
		// the phone is on the camera's Wi-Fi: the camera is told to join the phone's hotspot, which opens
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("Z900_A1B2C3");
		shadowOf(info).setBSSID("00:11:22:aa:bb:cc");
		shadowOf(wifi).setConnectionInfo(info);
		connected(true);
		AppHarness.waitFor(() -> wifi.getWifiApConfiguration() != null, 10000);
		// The expected hotspot name holds the camera's BSSID, 00:11:22:aa:bb:cc, with colons
		// removed and letters upper-cased.
		assertEquals("DAZA_Z900_001122AABBCC", AppHarness.camera.network);
		assertEquals(AppHarness.camera.network, wifi.getWifiApConfiguration().SSID);
		assertEquals("12345678", wifi.getWifiApConfiguration().preSharedKey);
		assertEquals(AppHarness.camera.network, app.getSharedPreferences(VLCApplication.DVR_CONNECT_CONFIG, 0).getString("ssid", ""));
		// the camera joins the hotspot and announces itself; the next connectivity change confirms it
		AppHarness.waitFor(() -> VLCApplication.DVR_IP != null, 5000);
		connected(true);
		assertEquals(app.getString(R.string.AP_connect_success), ShadowToast.getTextOfLatestToast());
		// Stops the screen's repeating scan so it does not keep running after the test.
		screen.disableScan();
	}

	@Test
	public void aSavedCameraNetworkIsJoinedWithoutAskingThePassword() throws Exception {
		shadowOf(wifi).setScanResults(Arrays.asList(ShadowScanResult.newInstance("Z900_A1B2C3", "00:11:22:aa:bb:cc",
				"[WPA2-PSK-CCMP][ESS]", -40, 2437)));
		WifiConfiguration saved = new WifiConfiguration();
		saved.SSID = "\"Z900_A1B2C3\"";
		saved.preSharedKey = "\"12345678\"";
		// The network is saved before the screen opens, so the tap finds it already configured.
		wifi.addNetwork(saved);
		WifiActivity screen = (WifiActivity) AppHarness.start(new Intent(app, WifiActivity.class));
		screen.onWindowFocusChanged(true);
		LinearLayout list = (LinearLayout) screen.findViewById(R.id.LinearLayout_wifilist);
		AppHarness.waitFor(() -> row(list, "Z900_A1B2C3") != null, 10000);
		row(list, "Z900_A1B2C3").performClick();
		screen.disableScan();
		// joined with the saved password; the dialog shown says it is connecting, it asks nothing
		assertEquals(saved.preSharedKey, shadowOf(wifi).getWifiConfiguration(shadowOf(wifi).getLastEnabledNetwork().first).preSharedKey);
		// The latest dialog has no dialogcontent, so it is not the password dialog.
		assertEquals(null, ShadowDialog.getLatestDialog().findViewById(R.id.dialogcontent));
		MyDialog2.Hide();
	}

	@Test
	public void aCameraGoneFromTheScanIsNotJoined() throws Exception {
		shadowOf(wifi).setScanResults(Arrays.asList(ShadowScanResult.newInstance("Z900_A1B2C3", "00:11:22:aa:bb:cc",
				"[WPA2-PSK-CCMP][ESS]", -40, 2437)));
		WifiActivity screen = (WifiActivity) AppHarness.start(new Intent(app, WifiActivity.class));
		screen.onWindowFocusChanged(true);
		LinearLayout list = (LinearLayout) screen.findViewById(R.id.LinearLayout_wifilist);
		AppHarness.waitFor(() -> row(list, "Z900_A1B2C3") != null, 10000);
		// the camera goes out of range; its row is tapped after the next scan (every 5 s), before the list is redrawn
		shadowOf(wifi).setScanResults(Arrays.asList(ShadowScanResult.newInstance("HomeNet", "00:11:22:00:00:01",
				"[WPA2-PSK-CCMP][ESS]", -60, 2412)));
		// Sleeping 6 s outlasts one scan period, so the next scan has run but the list has not
		// been redrawn when the old row is tapped.
		Thread.sleep(6000);
		row(list, "Z900_A1B2C3").performClick();
		// The tap on the stale row must open no dialog, and the redraw must then drop that row and
		// show HomeNet.
		assertEquals(null, ShadowDialog.getLatestDialog());
		AppHarness.waitFor(() -> row(list, "Z900_A1B2C3") == null && row(list, "HomeNet") != null, 1000);
		screen.disableScan();
	}

	/** The phone's hotspot state (11 off, 13 on), which Robolectric's WifiManager does not keep. */
	@Implements(WifiManager.class)
	public static class ShadowHotspot extends ShadowWifiManager {
		static int state;

		@Implementation
		protected int getWifiApState() {
			return state;
		}
	}

	@Test
	@Config(shadows = ShadowHotspot.class)
	public void theHotspotComesBackWithTheApp() throws Exception {
		String hotspot = "DAZA_Z900_001122AABBCC";
		// commit writes the preference at once, before the app starts and reads it.
		app.getSharedPreferences(VLCApplication.DVR_CONNECT_CONFIG, 0).edit().putString("ssid", hotspot).commit();
		Activity main = AppHarness.registerAndLogin("13911000012", "123456");
		assertTrue(main instanceof DazaMainActivity);
		Intent closer;
		// Goes through started services until AutoCloseService. Robolectric only records the
		// start, so the service is created here by hand to register it.
		do
			closer = shadowOf(app).getNextStartedService();
		while (!closer.getComponent().getClassName().equals(AutoCloseService.class.getName()));
		Robolectric.buildService(AutoCloseService.class, closer).create();
		ShadowHotspot.state = 13;
		// Home: the app goes away and hands the hotspot to AutoCloseService's timer
		app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
		AppHarness.waitFor(() -> true, 0);
		assertTrue(APUtil.isSleep);
		Intent start = null;
		// The last broadcast with action "start" is the one handed to AutoCloseService's timer,
		// and it must carry the saved hotspot name.
		for (Intent sent : shadowOf(app).getBroadcastIntents())
			if ("start".equals(sent.getAction()))
				start = sent;
		assertEquals(hotspot, start.getStringExtra("ssid"));
		// the hotspot is off when the app comes back: it is opened again under the saved name
		ShadowHotspot.state = 11;
		Instrumentation in = ShadowInstrumentation.getInstrumentation();
		// A pause followed by a resume plays the app coming back to the front while the hotspot
		// reports state 11.
		in.callActivityOnPause(main);
		in.callActivityOnResume(main);
		assertFalse(APUtil.isSleep);
		assertEquals(hotspot, wifi.getWifiApConfiguration().SSID);
		// so it is after a change of airplane mode
		wifi.setWifiApConfiguration(null);
		app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
		AppHarness.waitFor(() -> true, 0);
		assertEquals(hotspot, wifi.getWifiApConfiguration().SSID);
	}
}
