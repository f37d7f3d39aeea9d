/*
 * Drives the camera screen end to end under Robolectric against a local camera server. Each test
 * logs in, taps the main screen's camera button and checks two things side by side: what the
 * camera server holds (recording state, mode, files, settings) and what the screen shows. setUp
 * resets the camera through prepare, and tearDown restores the connect address, destroys any open
 * activity and sends the reset again, so tests do not depend on their order. The helpers are
 * static because CameraSettingsTest reuses prepare, openCamera, cmd, cameraFails and reply. The
 * relay lets one chosen command fail while every other request still reaches the camera server.
 */
package com.wellarel.carmera;

import static com.wellarel.testing.AppHarness.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alririx.dzgz.R;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.tordevia.vlc.VLCApplication;
import com.wellarel.bll.DvrSetting;
import com.wellarel.bluetooth.ble.DVRHttp;
import com.wellarel.core.db.LocalConfig;
import com.wellarel.utils.HttpUtils;
import com.wellarel.testing.AppHarness;

import org.apache.http.Header;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.net.URL;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import de.mjpeg.MjpegView.MjpegView;
import standin.camera.CameraServer;

/** Issue 9: the camera screen (live view, recording, photos, audio, full screen) from the main screen's camera button. */
@RunWith(RobolectricTestRunner.class)
public class CameraLiveTest {
	/**
	 * The account every test logs in with; it is registered on the server once per process.
	 */
	static final String PHONE = "13909000001", PW = "secret9";
	/**
	 * Default timeout in milliseconds for every waitFor, 15 seconds.
	 */
	static final long T = 15000;
	/**
	 * Static so registration survives across test instances and across both test classes in the
	 * same process.
	 */
	static boolean registered;
	/**
	 * Set by a test that opens the camera screen; tearDown destroys it only when it is non-null.
	 */
	ActivityController<CarmeraActivity> cam;
	CameraServer camera;

	@Before
	public void setUp() throws Exception {
		camera = prepare();
	}

	@After
	public void tearDown() throws Exception {
		// Comes first because cameraFails points LastConnectIP at the relay; without this, later
		// tests would keep going through the relay and its fault.
		VLCApplication.LastConnectIP = AppHarness.HOST;
		if (cam != null)
			cam.pause().stop().destroy();
		// Resets the camera as prepare does, so settings a test changed do not leak into the next
		// one.
		cmd("3011");
	}

	/** Starts the stand-ins, puts the camera's settings back to the factory's and registers the account once. */
	static CameraServer prepare() throws Exception {
		AppHarness.boot();
		cmd("3011");
		// Pins a known version, which the settings screen's load wait and the firmware tests
		// compare against.
		AppHarness.camera.version = "Z900_V1.0.0";
		if (!registered)
			AppHarness.registerOnServer(PHONE, PW);
		registered = true;
		return AppHarness.camera;
	}

	/** Sends one command to the camera stand-in, as the camera's own buttons would. */
	static void cmd(String c) throws Exception {
		// Reading all bytes makes the request complete before cmd returns; the reply body is
		// discarded.
		new URL("http://" + AppHarness.HOST + "/?custom=1&cmd=" + c).openStream().readAllBytes();
	}

	/** Logs in, taps the main screen's camera button and waits for the screen to show the recording it starts. */
	static ActivityController<CarmeraActivity> openCamera() throws Exception {
		// Needed before login: with DVR_IP null, the camera button only toasts check_dvr_hint and
		// starts nothing, as the first live-view test shows.
		AppHarness.announceCamera();
		return tapCamera(AppHarness.loginToMain(PHONE, PW));
	}

	/**
	 * Robolectric records the started intent without launching it, so this builds the activity
	 * from that intent. setup() runs create, start and resume, then the helper waits for the
	 * camera to record and the record tip to show.
	 */
	static ActivityController<CarmeraActivity> tapCamera(Activity main) throws Exception {
		main.findViewById(R.id.hometopbtnjly).performClick();
		// getNextStartedActivity consumes the intent, so a second call would not see it again.
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(CarmeraActivity.class.getName(), i.getComponent().getClassName());
		ActivityController<CarmeraActivity> c = Robolectric.buildActivity(CarmeraActivity.class, i).setup();
		View tip = c.get().findViewById(R.id.recordtipcontent);
		AppHarness.waitFor(() -> AppHarness.camera.isRecording() && tip.getVisibility() == View.VISIBLE, T);
		return c;
	}

	/**
	 * The relay listens on this separate loopback address, port 80, and forwards to HOST.
	 */
	static final String RELAY = "127.0.0.3";
	/**
	 * Non-null once the relay is started; it is started once and reused by later cameraFails
	 * calls.
	 */
	static String relay;
	/**
	 * Volatile because the relay's request thread reads these while the test thread changes them.
	 */
	static volatile String faultCmd, faultBody;
	/** The commands the relay has seen, in order. */
	static final List<String> relayed = new CopyOnWriteArrayList<String>();

	/** Points the app at the camera behind another address, where the command cmd gets the body given ("": status 500),
	 *  as a camera that fails that step answers; every other request is passed on to the camera stand-in. */
	static void cameraFails(String cmd, String body) throws Exception {
		// Only the fault fields and the log change on later calls; the running relay picks them up
		// on its next request.
		faultCmd = cmd;
		faultBody = body;
		relayed.clear();
		if (relay == null) {
			relay = AppHarness.relay(RELAY, 80, AppHarness.HOST, u -> {
				// Keeps the digits after cmd=, e.g. "/?custom=1&cmd=3014" gives "3014"; a URL with
				// no cmd= comes back unchanged because nothing matches.
				String c = u.replaceAll(".*cmd=(\\d+).*", "$1");
				relayed.add(c);
				// Null tells the relay to pass the request on; a non-null body is answered
				// instead.
				return c.equals(faultCmd) ? faultBody : null;
			});
		}
		VLCApplication.LastConnectIP = RELAY;
	}

	/** The camera's reply to a command, with this Status and nothing else. */
	static String reply(String cmd, int status) {
		// For example, reply("3001", -1) gives a Function document whose Cmd is 3001 and whose
		// Status is -1.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<Function>\n<Cmd>" + cmd + "</Cmd>\n<Status>" + status + "</Status>\n</Function>\n";
	}

	static int imageRes(ImageView v) {
		// Compares icons by the resource id the drawable was loaded from, not by pixels.
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void liveViewShowsTheStreamTicksTheClockAndReopensOnReturnKeepingTheScreenOnOnlyWhileShown() throws Exception {
		Activity main = AppHarness.loginToMain(PHONE, PW);
		// With no camera address the button must only toast and start nothing.
		VLCApplication.DVR_IP = null;
		main.findViewById(R.id.hometopbtnjly).performClick();
		assertEquals(main.getString(R.string.check_dvr_hint), toast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		AppHarness.announceCamera();
		cam = tapCamera(main);
		CarmeraActivity a = cam.get();
		MjpegView mv = a.findViewById(R.id.mv);
		// Requiring more than two frames shows the stream keeps delivering, not just a first
		// frame.
		AppHarness.waitFor(() -> mv.isStreaming() && mv.getFrameCount() > 2, T);
		assertTrue(mv.getBitmap().getWidth() > 0);
		TextView clock = a.findViewById(R.id.tv_data_time);
		AppHarness.idleFor(1000);
		String first = clock.getText().toString();
		// The clock shows the date and the time separated by two spaces, e.g. "2024-05-01
		// 08:09:10".
		assertTrue(first, first.matches("\\d{4}-\\d\\d-\\d\\d  \\d\\d:\\d\\d:\\d\\d"));
		// Each try idles the main looper one second and succeeds once the text differs from the
		// first reading.
		AppHarness.waitFor(() -> {
			AppHarness.idleFor(1000);
			return !clock.getText().toString().equals(first);
		}, T);

		// The wake lock is a private field, read by reflection.
		PowerManager.WakeLock screenOn = ReflectionHelpers.getField(a, "wakeLock");
		assertTrue(screenOn.isHeld());
		// Pausing must stop the stream and release the lock together.
		cam.pause();
		assertFalse(mv.isStreaming());
		assertFalse(screenOn.isHeld());
		int frames = mv.getFrameCount();
		cam.resume();
		// Resuming must add at least three frames past the count taken at pause, proving the
		// stream restarted.
		AppHarness.waitFor(() -> mv.isStreaming() && mv.getFrameCount() > frames + 2, T);
		assertTrue(screenOn.isHeld());

		cam.pause().stop().destroy();
		// Cleared so tearDown does not destroy the activity a second time.
		cam = null;
		assertFalse(screenOn.isHeld());
		String last = clock.getText().toString();
		// Real time passes and the looper idles; an unchanged clock shows the ticking stopped with
		// the activity.
		Thread.sleep(1100);
		AppHarness.idleFor(1000);
		assertEquals(last, clock.getText().toString());
	}

	@Test
	public void recordButtonStopsAndStartsRecordingAndStopsARecordingTheVideoModeSwitchStarted() throws Exception {
		cam = openCamera();
		CarmeraActivity a = cam.get();
		View rec = a.findViewById(R.id.btncarmera), tip = a.findViewById(R.id.recordtipcontent);
		// The SoundPool sits in the sp field of the activity's util field, both private.
		ShadowSoundPool sounds = shadowOf((android.media.SoundPool) ReflectionHelpers.getField(ReflectionHelpers.getField(a, "util"), "sp"));
		int clips = camera.files("MOVIE").size();

		// Opening the screen started a recording, so the first tap stops it and saves one clip;
		// only the end sound plays.
		rec.performClick();
		AppHarness.waitFor(() -> !camera.isRecording() && tip.getVisibility() == View.INVISIBLE, T);
		assertEquals(clips + 1, camera.files("MOVIE").size());
		assertTrue(sounds.wasResourcePlayed(R.raw.end_record));
		assertFalse(sounds.wasResourcePlayed(R.raw.begin_record));

		rec.performClick();
		AppHarness.waitFor(() -> camera.isRecording() && tip.getVisibility() == View.VISIBLE, T);
		assertTrue(sounds.wasResourcePlayed(R.raw.begin_record));
		rec.performClick();
		AppHarness.waitFor(() -> !camera.isRecording(), T);

		TextView photo = a.findViewById(R.id.btnrightLabel);
		photo.performClick();
		// mode 0 is photo mode; the label must take the highlight colour the test expects.
		AppHarness.waitFor(() -> camera.mode == 0 && photo.getCurrentTextColor() == Color.parseColor("#fc3635"), T);
		a.findViewById(R.id.txtcarmeramode).performClick();
		// Switching back to video mode starts recording on its own, so the next tap stops it.
		AppHarness.waitFor(() -> camera.mode == 1 && camera.isRecording() && tip.getVisibility() == View.VISIBLE, T);
		rec.performClick();
		AppHarness.waitFor(() -> !camera.isRecording() && tip.getVisibility() == View.INVISIBLE, T);
	}

	@Test
	public void aModeSwitchTheCameraRefusesOrFailsClosesTheLoadingDialogAndSaysWhichSwitchFailed() throws Exception {
		cam = openCamera();
		CarmeraActivity a = cam.get();
		// A Status of -1 is the camera refusing; the empty body at the second step answers with
		// HTTP 500.
		cameraFails("3001", reply("3001", -1));
		a.findViewById(R.id.txtcarmeramode).performClick();
		AppHarness.waitFor(() -> a.getString(R.string.shift_record_mode_fail).equals(toast()), T);
		// No loading text in any showing dialog means the loading dialog was closed.
		assertNull(CameraSettingsTest.dialogView(R.id.loading_textView1));

		cameraFails("2001", "");
		a.findViewById(R.id.btnrightLabel).performClick();
		AppHarness.waitFor(() -> a.getString(R.string.shift_to_take_photo_fail).equals(toast()), T);
		assertNull(CameraSettingsTest.dialogView(R.id.loading_textView1));
		// The failed photo switch leaves the camera in mode 1.
		assertEquals(1, camera.mode);
	}

	@Test
	public void photoModeTakesOneOrTwoPhotosAndGoesBackToRecordingWhenIdle() throws Exception {
		cam = openCamera();
		CarmeraActivity a = cam.get();
		a.findViewById(R.id.btnrightLabel).performClick();
		AppHarness.waitFor(() -> camera.mode == 0 && !camera.isRecording()
				&& ((TextView) a.findViewById(R.id.btnrightLabel)).getCurrentTextColor() == Color.parseColor("#fc3635"), T);
		int photos = camera.files("PHOTO").size();
		a.findViewById(R.id.btncarmera).performClick();
		// One tap in single-photo mode adds exactly one photo and the success toast.
		AppHarness.waitFor(() -> camera.files("PHOTO").size() == photos + 1 && a.getString(R.string.tack_photo_success).equals(toast()), T);

		// Saves the two-photo setting and reloads DvrSetting, so the next tap takes two photos.
		new LocalConfig().Save("DVR_SETTING_ONE_OR_TWO", "2", System.currentTimeMillis());
		DvrSetting.Init();
		a.findViewById(R.id.btncarmera).performClick();
		AppHarness.waitFor(() -> camera.files("PHOTO").size() == photos + 2, T);
		// The second photo comes later, so the test waits for one new photo, idles two seconds,
		// then waits for the second.
		AppHarness.idleFor(2000);
		AppHarness.waitFor(() -> camera.files("PHOTO").size() == photos + 3, T);

		// auto-record is on: ten seconds without a photo switch the camera back to recording
		AppHarness.waitFor(() -> camera.mode == 1 && camera.isRecording(), 30000);
	}

	@Test
	public void audioSwitchSendsTheSettingAndTheIconAndSavedSettingFollow() throws Exception {
		cam = openCamera();
		CarmeraActivity a = cam.get();
		ImageView audio = a.findViewById(R.id.btnaudioswitch);
		// The _w icon shows audio on; a tap turns it off, sends 0 for 2007 and saves it under its
		// config key.
		assertEquals(R.drawable.iconfont_luyin_w, imageRes(audio));
		audio.performClick();
		AppHarness.waitFor(() -> imageRes(audio) == R.drawable.iconfont_luyin_r, T);
		assertEquals("0", camera.settings.get("2007"));
		assertEquals("0", new LocalConfig().GetConfigByKey("DVR_SETTING_CMD(2007)"));
		audio.performClick();
		AppHarness.waitFor(() -> imageRes(audio) == R.drawable.iconfont_luyin_w, T);
		assertEquals("1", camera.settings.get("2007"));
		// Turning audio back on must also update the in-memory DvrSetting.RecordAudio, not only
		// the camera.
		assertEquals(1, DvrSetting.RecordAudio);
	}

	@Test
	public void fullScreenAndBackAndTheCameraClockIsSetOnResume() throws Exception {
		// Sets the camera clock far in the past, so a clock within 60 seconds of now proves the
		// screen set it on resume.
		cmd("3005&str=2001-01-01");
		cam = openCamera();
		AppHarness.waitFor(() -> Math.abs(Duration.between(camera.now(), LocalDateTime.now()).getSeconds()) < 60, T);

		CarmeraActivity a = cam.get();
		a.findViewById(R.id.rl_full).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
		assertEquals(R.drawable.exit_fullscreen, imageRes(a.findViewById(R.id.iv_full_img)));
		// Robolectric does not reconfigure on setRequestedOrientation, so the test switches
		// qualifiers and sends the configuration change itself.
		RuntimeEnvironment.setQualifiers("+land");
		cam.configurationChange();
		assertEquals(View.GONE, a.findViewById(R.id.carmera_bottom_tool).getVisibility());
		a.findViewById(R.id.rl_full).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
		RuntimeEnvironment.setQualifiers("+port");
		cam.configurationChange();
		assertEquals(View.VISIBLE, a.findViewById(R.id.carmera_bottom_tool).getVisibility());

		// The first back press only toasts and keeps the screen; the second finishes it.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(a.getString(R.string.press_again_exit), toast());
		assertFalse(a.isFinishing());
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
	}

	@Test
	public void fullScreenPlayerPlaysTheStreamAndSwitchesViewModeAndAudio() throws Exception {
		// Must equal the URL the full-screen activity opens, so ShadowMediaPlayer has media info
		// (60 seconds long) for it.
		String path = "http://" + AppHarness.HOST + ":8192/?customer=1&cmd=3028&par=3";
		cmd("3028&par=3");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
		Activity full = AppHarness.start(new Intent(RuntimeEnvironment.getApplication(), FullScreenActivity.class));
		SurfaceView surface = full.findViewById(R.id.videoplaybuffer);
		// Robolectric never creates a surface, so the test calls the holder's callbacks itself to
		// start the player.
		for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
			cb.surfaceCreated(surface.getHolder());
		// mMediaPlayer is the Vitamio player, read by reflection.
		AppHarness.waitFor(() -> ((io.vov.vitamio.MediaPlayer) ReflectionHelpers.getField(full, "mMediaPlayer")).isPlaying(), T);
		assertEquals(AudioManager.STREAM_MUSIC, full.getVolumeControlStream());

		full.findViewById(R.id.right_layout).performClick();
		// Each tap on the right-hand layout sends the next view mode; the camera shows 0, then 2.
		AppHarness.waitFor(() -> camera.viewMode == 0, T);
		full.findViewById(R.id.right_layout).performClick();
		AppHarness.waitFor(() -> camera.viewMode == 2, T);
		ImageView audio = full.findViewById(R.id.record_voice_img);
		audio.performClick();
		AppHarness.waitFor(() -> "0".equals(camera.settings.get("2007")) && imageRes(audio) == R.drawable.iconfont_luyin_r, T);

		// leaving the screen takes its surface away: the player goes with it
		android.media.MediaPlayer player = ReflectionHelpers.getField(ReflectionHelpers.getField(full, "mMediaPlayer"), "player");
		// Finishing does not destroy the surface here, so the callbacks are called by hand; END
		// means the platform player was released.
		full.finish();
		for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
			cb.surfaceDestroyed(surface.getHolder());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

		Activity settings = AppHarness.start(new Intent(RuntimeEnvironment.getApplication(), CarmeraSettingActivity.class));
		// The settings screen opens with its title and a single content child.
		assertEquals("摄像设置", ((TextView) settings.findViewById(R.id.maintitle)).getText().toString());
		assertEquals(1, ((android.view.ViewGroup) settings.findViewById(R.id.baseContent)).getChildCount());
	}

	/** The camera screen sends several commands at once on the one shared client; each gets its reply, even when one is
	 *  still being prepared while another finishes. */
	@Test
	public void commandsSentAtOnceOnTheSharedClientEachGetTheirReply() throws Exception {
		// Counted down when either reply succeeds; the held first request waits on it for at most
		// 5 seconds.
		java.util.concurrent.CountDownLatch secondDone = new java.util.concurrent.CountDownLatch(1);
		// Interceptor at index 0 holds the 3012 request while it is still being prepared, so the
		// 3014 request finishes first.
		org.apache.http.HttpRequestInterceptor holdFirst = (request, context) -> {
			if (request.getRequestLine().getUri().contains("cmd=3012"))
				try {
					secondDone.await(5, java.util.concurrent.TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					// Interceptors may only throw IO or HTTP exceptions, so an interrupt becomes
					// an InterruptedIOException.
					throw new java.io.InterruptedIOException();
				}
		};
		// The shared client's underlying Apache client, cast so an interceptor can be added.
		org.apache.http.impl.client.AbstractHttpClient http = (org.apache.http.impl.client.AbstractHttpClient) HttpUtils.getAsyncHttpClient().getHttpClient();
		http.addRequestInterceptor(holdFirst, 0);
		String[] replies = new String[2];
		try {
			for (int i = 0; i < 2; i++) {
				// A per-iteration copy, since the handler can only capture effectively final
				// values.
				int n = i;
				HttpUtils.getAsyncHttpClient().get("http://" + VLCApplication.LastConnectIP + "/?custom=1&cmd=" + (i == 0 ? "3012" : "3014"),
						new AsyncHttpResponseHandler() {
							@Override
							public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
								// Stores the Cmd element of the reply, which must match the
								// command this handler sent.
								replies[n] = DVRHttp.PraseXML(responseBody, "Cmd").getText();
								secondDone.countDown();
							}

							@Override
							public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
								// Stores the error text, so a failure shows up in the assertion
								// message.
								replies[n] = error.toString();
							}
						});
			}
			AppHarness.waitFor(() -> replies[0] != null && replies[1] != null, T);
		} finally {
			// Removed in finally so the shared client does not keep holding 3012 requests in later
			// tests.
			http.removeRequestInterceptorByClass(holdFirst.getClass());
		}
		assertEquals("3012", replies[0]);
		assertEquals("3014", replies[1]);
	}
}
