/*
 * Drives SettingMoreActivity and its sub-screens against the camera server, opened either through
 * the camera screen or directly. Each test taps a setting and then checks three places: the value
 * the camera received, the value saved in LocalConfig or DvrSetting, and what a freshly built
 * settings screen shows. Setup and teardown reuse CameraLiveTest's reset and relay, so a test can
 * make one camera step fail. The firmware tests ask the app server for the newest version and
 * compare the downloaded and uploaded file with it.
 */
package com.wellarel.carmera;

import static com.wellarel.testing.AppHarness.text;
import static com.wellarel.testing.AppHarness.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alririx.dzgz.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tordevia.vlc.VLCApplication;
import com.wellarel.bll.DvrSetting;
import com.wellarel.core.AppConfig;
import com.wellarel.core.db.LocalConfig;
import com.wellarel.testing.AppHarness;
import com.wellarel.view.PhotoSizeSetting;
import com.wellarel.view.TakePhotoSetting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import standin.camera.CameraServer;

/** Issue 9: the camera settings screens and the firmware upgrade, opened from the camera screen's settings button. */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingsTest {
	static final long T = 15000;
	CameraServer camera;
	ActivityController<CarmeraActivity> cam;
	ActivityController<SettingMoreActivity> settings;

	@Before
	public void setUp() throws Exception {
		// Same reset and one-time account registration as the camera screen tests.
		camera = CameraLiveTest.prepare();
	}

	@After
	public void tearDown() throws Exception {
		// The relay address is undone first, then the settings screen, then the camera screen
		// beneath it.
		VLCApplication.LastConnectIP = AppHarness.HOST;
		if (settings != null)
			settings.pause().stop().destroy();
		if (cam != null)
			cam.pause().stop().destroy();
		CameraLiveTest.cmd("3011");
	}

	/** The topmost showing dialog's view with this id, or null. */
	static View dialogView(int id) {
		// Dialogs are kept in the order they were shown, so the search runs from the last one;
		// dismissed dialogs stay in the list and are skipped.
		List<Dialog> ds = ShadowDialog.getShownDialogs();
		for (int i = ds.size() - 1; i >= 0; i--) {
			View v = ds.get(i).isShowing() ? ds.get(i).findViewById(id) : null;
			if (v != null)
				return v;
		}
		return null;
	}

	/** The photo mode shown in the photo settings (a maintitle of its own, below the screen's title). */
	static String photoMode(Activity a) {
		return text(a.findViewById(R.id.viewcarmeraphotosetting), R.id.maintitle);
	}

	/** A settings switch shows "on" with its knob on the right. */
	static boolean on(Activity a, int id) {
		// Only the horizontal bits count, so a knob set to LEFT or CENTER_HORIZONTAL reads as off.
		return (((LinearLayout) a.findViewById(id)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT;
	}

	static String saved(String key) {
		return new LocalConfig().GetConfigByKey(key);
	}

	/** From the camera screen's settings button, through the stop-recording prompt; waits for the camera's settings. */
	SettingMoreActivity openSettings() throws Exception {
		cam = CameraLiveTest.openCamera();
		cam.get().findViewById(R.id.carmera_setting).performClick();
		// Opening settings first asks to pause recording; confirming must start
		// SettingMoreActivity and stop recording.
		assertEquals(cam.get().getString(R.string.record_will_be_paused_setting), ((TextView) dialogView(R.id.tv_hint)).getText().toString());
		dialogView(R.id.btn_queding).performClick();
		Intent next = AppHarness.awaitStarted(T);
		assertEquals(SettingMoreActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(camera.isRecording());
		return reopen(next);
	}

	SettingMoreActivity reopen(Intent intent) {
		// Only one settings instance is kept alive, so the old one is torn down first.
		if (settings != null)
			settings.pause().stop().destroy();
		settings = Robolectric.buildActivity(SettingMoreActivity.class, intent).setup();
		SettingMoreActivity s = settings.get();
		// The shown camera version equals camera.version only after the settings have been loaded
		// from the camera.
		AppHarness.waitFor(() -> camera.version.equals(text(s, R.id.tv_dvr_ver)), T);
		return s;
	}

	SettingMoreActivity reopen() {
		return reopen(new Intent(RuntimeEnvironment.getApplication(), SettingMoreActivity.class));
	}

	/** Opens a sub-screen from the settings screen, taps the view found there and waits for it to close. */
	void pick(SettingMoreActivity s, int row, java.util.function.Function<Activity, View> choice) throws Exception {
		s.findViewById(row).performClick();
		Activity sub = AppHarness.awaitNext(T);
		choice.apply(sub).performClick();
		AppHarness.waitFor(sub::isFinishing, T);
		// Pausing and resuming re-runs the settings screen's resume after the sub-screen closes.
		settings.pause().resume();
	}

	@Test
	public void settingsShowTheCamerasStateAndTheSwitchesAreSentSavedAndShownAgain() throws Exception {
		SettingMoreActivity s = openSettings();
		// These are the values shown after the reset prepare sends.
		assertEquals("1920*1080", text(s, R.id.TextView05));
		assertEquals(s.getString(R.string.three_min), text(s, R.id.TextView051));
		assertEquals(s.getString(R.string.medium_sensitivity), text(s, R.id.TextView07));
		assertTrue(text(s, R.id.tv_app_ver).startsWith("Ver "));
		assertTrue(on(s, R.id.video_sound));
		assertTrue(on(s, R.id.ll_auto_record));

		s.findViewById(R.id.move_check).performClick();
		AppHarness.waitFor(() -> on(s, R.id.move_check), T);
		s.findViewById(R.id.ll_park_monitoring).performClick();
		AppHarness.waitFor(() -> on(s, R.id.ll_park_monitoring), T);
		s.findViewById(R.id.video_sound).performClick();
		AppHarness.waitFor(() -> !on(s, R.id.video_sound), T);
		assertEquals(s.getString(R.string.close_record), toast());
		s.findViewById(R.id.ll_auto_record).performClick();
		// Auto-record and auto-sync change at once without waiting, so they are checked right
		// after the tap.
		assertFalse(on(s, R.id.ll_auto_record));
		s.findViewById(R.id.auto_tb).performClick();
		assertTrue(on(s, R.id.auto_tb));

		// The camera must hold the values the switches sent, and LocalConfig the ones saved
		// locally.
		assertEquals("1", camera.settings.get("2006"));
		assertEquals("1", camera.settings.get("2022"));
		assertEquals("0", camera.settings.get("2007"));
		assertEquals("1", saved("DVR_SETTING_CMD(2006)"));
		assertEquals("0", saved("DVR_SETTING_AUTO_REC"));
		assertEquals("1", saved("auto_setting_date"));

		// A freshly built screen must show every switch as it was left.
		SettingMoreActivity again = reopen();
		assertTrue(on(again, R.id.move_check));
		assertTrue(on(again, R.id.ll_park_monitoring));
		assertFalse(on(again, R.id.video_sound));
		assertFalse(on(again, R.id.ll_auto_record));
		assertTrue(on(again, R.id.auto_tb));
	}

	@Test
	public void resolutionPhotoModeLoopGSensorAndDateScreensSendTheirChoiceAndItIsShownAgain() throws Exception {
		// Sets 2008 to 0 first, so the date screen starts off and the tap turns it to 1.
		CameraLiveTest.cmd("2008&par=0");
		SettingMoreActivity s = openSettings();
		pick(s, R.id.linearhuazhisetting, sub -> {
			assertTrue(sub instanceof PhotoSizeSetting);
			assertEquals(View.VISIBLE, sub.findViewById(R.id.iv_1920).getVisibility());
			return sub.findViewById(R.id.ll_1280);
		});
		pick(s, R.id.linearphototype, sub -> {
			assertTrue(sub instanceof TakePhotoSetting);
			return sub.findViewById(R.id.ll_lianpai);
		});
		pick(s, R.id.linearmoviesplicesettting, sub -> {
			assertEquals(View.VISIBLE, sub.findViewById(R.id.pimg_791).getVisibility());
			// The loop and G-sensor screens' choices are found by view tag.
			return sub.getWindow().getDecorView().findViewWithTag("792");
		});
		pick(s, R.id.linearwgsetting, sub -> sub.getWindow().getDecorView().findViewWithTag("403"));
		pick(s, R.id.lineardatesettting, sub -> {
			assertFalse(on(sub, R.id.date_label));
			return sub.findViewById(R.id.date_label);
		});
		assertEquals("1", camera.settings.get("2002"));
		assertEquals("2", camera.settings.get("2003"));
		assertEquals("3", camera.settings.get("2011"));
		assertEquals("1", camera.settings.get("2008"));
		// Choosing two photos must also update DvrSetting.CaptureMode to 2.
		assertEquals(2, DvrSetting.CaptureMode);

		s.findViewById(R.id.lineardatesettting).performClick();
		Activity date = AppHarness.awaitNext(T);
		assertTrue(on(date, R.id.date_label));
		assertFalse(on(date, R.id.auto_update_date));
		// The auto-update switch is saved at once; after resume DvrSetting.AutoSyncDate must
		// follow.
		date.findViewById(R.id.auto_update_date).performClick();
		assertTrue(on(date, R.id.auto_update_date));
		assertEquals("1", saved("auto_setting_date"));
		date.finish();
		settings.pause().resume();
		AppHarness.waitFor(() -> DvrSetting.AutoSyncDate == 1, T);

		SettingMoreActivity again = reopen();
		AppHarness.waitFor(() -> "1280*720".equals(text(again, R.id.TextView05)), T);
		assertEquals(again.getString(R.string.five_min), text(again, R.id.TextView051));
		assertEquals(again.getString(R.string.high_sensitivity), text(again, R.id.TextView07));
		assertEquals(again.getString(R.string.two_photo), photoMode(again));
		assertTrue(on(again, R.id.auto_tb));
		again.findViewById(R.id.lineardatesettting).performClick();
		Activity date2 = AppHarness.awaitNext(T);
		assertTrue(on(date2, R.id.date_label));
		assertTrue(on(date2, R.id.auto_update_date));
	}

	@Test
	public void aSmallerResolutionIsSavedAndABrokenSettingsReplyLeavesTheSavedSettings() throws Exception {
		// Opened directly, without the camera screen, so no recording prompt is involved.
		SettingMoreActivity s = reopen();
		s.findViewById(R.id.linearhuazhisetting).performClick();
		Activity sub = AppHarness.awaitNext(T);
		sub.findViewById(R.id.ll_854).performClick();
		AppHarness.waitFor(sub::isFinishing, T);
		assertEquals("2", camera.settings.get("2002"));
		assertEquals("2", saved("DVR_SETTING_CMD(2002)"));
		// Picking the smaller resolution updates the camera, LocalConfig and DvrSetting.VideoSize
		// to 2.
		assertEquals(2, DvrSetting.VideoSize);

		// The 3014 reply is cut off inside a tag ("<St") after extra Cmd and Status pairs, so it
		// cannot be parsed.
		CameraLiveTest.cameraFails("3014", CameraLiveTest.reply("3014", 0).replace("</Function>\n",
				"<Cmd>2002</Cmd>\n<Status>1</Status>\n<Cmd>2003</Cmd>\n<St"));
		settings.pause().resume();
		// Waits until the relay saw 3014, then gives the handler time; the saved 2002 must still
		// be 2.
		AppHarness.waitFor(() -> CameraLiveTest.relayed.contains("3014"), T);
		Thread.sleep(500);
		AppHarness.idleFor(100);
		assertEquals("2", saved("DVR_SETTING_CMD(2002)"));
	}

	@Test
	public void formatCardWifiPasswordAndFactoryReset() throws Exception {
		// the card is shared with the album tests: what is on it now goes back on it afterwards
		Map<Path, byte[]> card = new HashMap<Path, byte[]>();
		Map<Path, Long> times = new HashMap<Path, Long>();
		// Every file's bytes and modified time are recorded so the finally block can write them
		// back.
		try (Stream<Path> files = Files.walk(camera.dir.toPath())) {
			for (Path p : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
				card.put(p, Files.readAllBytes(p));
				times.put(p, p.toFile().lastModified());
			}
		}
		try {
			SettingMoreActivity s = openSettings();
			s.findViewById(R.id.lineardelsd).performClick();
			dialogView(R.id.ok).performClick();
			AppHarness.waitFor(() -> s.getString(R.string.format_success).equals(toast()), T);
			// Formatting must empty MOVIE, PHOTO and MOVIE/RO.
			assertTrue(camera.files("MOVIE").isEmpty() && camera.files("PHOTO").isEmpty() && camera.files("MOVIE/RO").isEmpty());

			s.findViewById(R.id.ll_change_psw).performClick();
			((TextView) dialogView(R.id.et_new_psw)).setText("road2024x");
			dialogView(R.id.ok).performClick();
			AppHarness.waitFor(() -> s.getString(R.string.modify_WiFi_password_success).equals(toast()), T);
			assertEquals("road2024x", camera.password);

			// Motion detection is turned on and auto-record off first, so the reset must restore
			// both.
			s.findViewById(R.id.move_check).performClick();
			AppHarness.waitFor(() -> on(s, R.id.move_check), T);
			s.findViewById(R.id.ll_auto_record).performClick();
			s.findViewById(R.id.resetdefault).performClick();
			dialogView(R.id.ok).performClick();
			AppHarness.waitFor(() -> s.getString(R.string.restore_settings_success).equals(toast()), T);
			AppHarness.waitFor(() -> !on(s, R.id.move_check), T);
			assertEquals("0", camera.settings.get("2006"));
			assertEquals("0", saved("DVR_SETTING_CMD(2006)"));
			assertTrue(on(s, R.id.ll_auto_record));
			// After the reset the photo mode shows single photo again.
			assertEquals(s.getString(R.string.single_photo), photoMode(s));
		} finally {
			for (Map.Entry<Path, byte[]> f : card.entrySet()) {
				Files.write(f.getKey(), f.getValue());
				f.getKey().toFile().setLastModified(times.get(f.getKey()));
			}
		}
	}

	@Test
	public void firmwareUpgradeSaysNewestWhenEqualElseDownloadsUploadsAndStartsIt() throws Exception {
		// The message object gives newestVersion and filename, the firmware's download URL.
		JsonObject newest = JsonParser.parseString(new String(new URL(AppConfig.serverString + "mobile_app/php/bin/checkUpgrade.php")
				.openStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("message");
		SettingMoreActivity s = openSettings();
		String offer = s.getString(R.string.has_new_version);
		// With an equal version the screen toasts that the camera is newest and shows no offer.
		camera.version = newest.get("newestVersion").getAsString();
		s.findViewById(R.id.upgradedvr).performClick();
		AppHarness.waitFor(() -> s.getString(R.string.dvr_version_newest).equals(toast()), T);
		TextView shown = (TextView) dialogView(R.id.textView2);
		assertFalse(shown != null && offer.equals(shown.getText().toString()));

		camera.version = "Z900_V1.0.0";
		s.findViewById(R.id.upgradedvr).performClick();
		AppHarness.waitFor(() -> dialogView(R.id.textView2) != null
				&& offer.equals(((TextView) dialogView(R.id.textView2)).getText().toString()), T);
		dialogView(R.id.ok).performClick();
		// A short idle after OK lets the tap's work start before waiting for the result toast.
		AppHarness.idleFor(10);
		AppHarness.waitFor(() -> s.getString(R.string.update_dvr_file_success).equals(toast()), T);
		String url = newest.get("filename").getAsString();
		// The file name is the URL's last segment, e.g. ".../fw/Z900.bin" gives "Z900.bin"; the
		// camera must have received it under that name.
		File fw = new File(camera.dir, url.substring(url.lastIndexOf('/') + 1));
		assertEquals(fw.getName(), camera.firmware);
		assertEquals(new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8),
				new String(Files.readAllBytes(fw.toPath()), StandardCharsets.UTF_8));
		// Removed so the firmware file does not stay on the camera's card.
		fw.delete();
	}

	@Test
	public void firmwareUpgradeStopsAndSaysSoWhenTheCameraFailsAStep() throws Exception {
		SettingMoreActivity s = reopen();
		// A Status of 0 for 3012 makes the version check fail; the loading dialog must be closed.
		CameraLiveTest.cameraFails("3012", CameraLiveTest.reply("3012", 0));
		s.findViewById(R.id.upgradedvr).performClick();
		AppHarness.waitFor(() -> s.getString(R.string.check_dvr_version_fail).equals(toast()), T);
		assertEquals(null, dialogView(R.id.loading_textView1));

		for (String step : new String[] { "3027", "3029" }) {
			// Earlier toasts are cleared so a previous failure toast cannot satisfy this wait.
			ShadowToast.reset();
			CameraLiveTest.cameraFails(step, CameraLiveTest.reply(step, -1));
			s.findViewById(R.id.upgradedvr).performClick();
			AppHarness.waitFor(() -> dialogView(R.id.ok) != null, T);
			dialogView(R.id.ok).performClick();
			AppHarness.idleFor(10);
			AppHarness.waitFor(() -> s.getString(R.string.update_dvr_file_fail).equals(toast()), T);
			// 3029 reaches the relay only when it is the failing step, so a failure at 3027 stops
			// before 3029.
			assertEquals(step.equals("3029"), CameraLiveTest.relayed.contains("3029"));
		}
		// Removes any firmware file an attempt managed to upload.
		if (camera.firmware != null)
			new File(camera.dir, camera.firmware).delete();
	}
}
