/*
 * Drives the app's real activities under Robolectric against a local web server and camera server
 * bound to loopback. boot starts both servers once per JVM and rewrites the app's static address
 * fields to the web server's base, so it must run before any screen makes requests. waitFor is the
 * core loop: it drains the main looper, checks a condition and sleeps in real time so background
 * threads can finish; announceCamera, awaitStarted and login build on it. texts and text read what
 * a screen shows, drag feeds touch sequences, and relay starts an HTTP server that answers chosen
 * paths and forwards the rest.
 */
package com.wellarel.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.tordevia.vlc.VLCApplication;
import com.wellarel.core.AppConfig;
import com.wellarel.core.Global;
import com.wellarel.lbs.LbsConfig;
import com.wellarel.utils.NetsConstant;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import com.sun.net.httpserver.HttpServer;

import standin.camera.CameraServer;
import standin.server.WebServer;

/** Runs the real app under Robolectric against the web server and camera stand-ins on loopback. */
public class AppHarness {
	public static final String HOST = "127.0.0.1";
	/**
	 * Comes from the buildDir system property and defaults to "target"; both servers' data folders
	 * are resolved under it.
	 */
	public static final String BUILD = System.getProperty("buildDir", "target");
	/**
	 * Shared static state that is null until boot runs; every helper that reads server or camera
	 * assumes boot has already run.
	 */
	public static WebServer server;
	public static CameraServer camera;

	/** Starts the stand-ins once per JVM and points the app's address settings at them. */
	public static synchronized void boot() throws java.io.IOException {
		// The null check inside a synchronized method means repeated boot calls reuse the same
		// servers, while the address settings below are rewritten on every call.
		if (server == null) {
			server = WebServer.start(HOST, 0, new File(BUILD, "standin-server"));
			camera = CameraServer.start(HOST, 80, 8192, new File(BUILD, "standin-camera"));
		}
		String base = "http://" + server.getBaseHost();
		AppConfig.serverString = base + "/";
		NetsConstant.HostName = base;
		NetsConstant.UPDATE_MOVIE = base + "/daza_app/php/ShortVideo/ShortVideo.php?language=zh_cn&action=upload";
		Global.ServerAddr = base + "/wellarel/";
		// Built from AppConfig.serverString, so the assignment above must come first; the three
		// track URLs then each append their own action parameter to HOST.
		LbsConfig.HOST = AppConfig.serverString + "app/php/community/road.php?language=zh_cn";
		LbsConfig.UPDATE_TRAJECTORY = LbsConfig.HOST + "&action=postTrack";
		LbsConfig.MY_TRAJECTORY_LIST = LbsConfig.HOST + "&action=getMyTrack";
		LbsConfig.FRIEND_TRAJECTORY_LIST = LbsConfig.HOST + "&action=getAroundTrack";
		VLCApplication.LastConnectIP = HOST;
		// Fixed location values, so screens that read the location client's static fields see the
		// same data on every run.
		LocationClient.latitude = 39.9042;
		LocationClient.longitude = 116.4074;
		LocationClient.address = "1 Chang'an Avenue, Beijing";
		LocationClient.city = "Beijing";
	}

	/** The camera announces itself to the phone's port 3333, as it does when it joins the phone. */
	public static void announceCamera() {
		camera.announce(HOST, 3333);
		// Polls until the app has recorded the camera's address in DVR_IP, throwing AssertionError
		// after 5 seconds; if DVR_IP was already set, this returns at once.
		waitFor(() -> VLCApplication.DVR_IP != null, 5000);
	}

	/** Runs the main looper and real time until cond holds; fails after timeoutMs. */
	public static void waitFor(BooleanSupplier cond, long timeoutMs) {
		// The deadline is in nanoseconds, so 5000 ms becomes 5,000,000,000 ns added to the current
		// time.
		long end = System.nanoTime() + timeoutMs * 1000000L;
		while (true) {
			// Runs the main-looper tasks that are due before each check, so callbacks posted from
			// background threads get handled.
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return;
			// The deadline is checked only after the condition, so a condition that becomes true
			// on the last pass still succeeds; the sleep then gives other threads real time.
			if (System.nanoTime() > end)
				throw new AssertionError("condition not met in " + timeoutMs + " ms");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Advances the main looper's clock, running what falls due. */
	public static void idleFor(long ms) {
		// Moves the looper's clock without real waiting, so only delayed main-looper tasks run;
		// background threads get no extra time here.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
	}

	/** The activity the manifest names as launcher, started as the home screen starts it. */
	public static Activity launch() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// found.get(0) throws on an empty list, so the manifest needs at least one launcher
		// activity; with several, the first match is used.
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		main.setClassName(RuntimeEnvironment.getApplication(), found.get(0).activityInfo.name);
		return start(main);
	}

	/** Starts the activity an intent names, through its whole create-start-resume cycle. */
	@SuppressWarnings("unchecked")
	public static Activity start(Intent intent) throws Exception {
		// The intent must name an explicit component; for an implicit intent getComponent returns
		// null and this line throws NullPointerException.
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
		return c.get();
	}

	/** Starts the activity that the app asked for last, or null when it asked for none. */
	public static Activity next() throws Exception {
		// getNextStartedActivity removes the recorded intent, so each request the app makes is
		// started at most once.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return intent == null ? null : start(intent);
	}

	/** Registers an account straight on the stand-in server (for tests whose job is not registering). */
	public static void registerOnServer(String phone, String password) throws java.io.IOException {
		// Values are concatenated without URL encoding, only the @ of the email being written as
		// %40, so phone and password must not contain characters such as & or =.
		String form = "phone=" + phone + "&password=" + password + "&repassword=" + password + "&email=" + phone
				+ "%40mail.test&sex=1&city=Beijing";
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
				AppConfig.serverString + "daza_app/php/reg.php?language=zh_cn").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(form.getBytes("UTF-8"));
		// Reading the response completes the request; the body is discarded, and an error status
		// surfaces as an IOException from getInputStream.
		c.getInputStream().readAllBytes();
	}

	/** Logs in through the real login screen, as the splash screens start it; returns the intent it sends for the main screen. */
	public static Intent login(String phone, String password) throws Exception {
		Activity login = start(new Intent(RuntimeEnvironment.getApplication(), com.wellarel.view.LoginActivity.class)
				.putExtra("from", "splash"));
		((android.widget.EditText) login.findViewById(com.alririx.dzgz.R.id.EditText02)).setText(phone);
		((android.widget.EditText) login.findViewById(com.alririx.dzgz.R.id.EditText1)).setText(password);
		// The click sends the login request asynchronously, so the result is collected by polling
		// up to 10 s for the intent of the next screen the app asks for.
		login.findViewById(com.alririx.dzgz.R.id.button1).performClick();
		return awaitStarted(10000);
	}

	/** Logs in through the real login screen; returns the main screen. */
	public static Activity loginToMain(String phone, String password) throws Exception {
		return start(login(phone, password));
	}

	/** The visible texts of a screen, in order. */
	public static String texts(Activity a) {
		return texts(a.getWindow().getDecorView());
	}

	/** The visible texts under a view, in order. */
	public static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	static void collect(View v, StringBuilder sb) {
		// A view that is not VISIBLE prunes its whole subtree, so texts inside a hidden container
		// are skipped.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			// Each non-empty text is followed by " | ", so a screen showing "OK" then "Cancel"
			// yields "OK | Cancel | ", trailing separator included.
			if (t != null && t.length() > 0)
				sb.append(t).append(" | ");
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), sb);
	}

	/** Waits until the app asks for an activity (running the looper in real time), then starts it. */
	public static Activity awaitNext(long timeoutMs) throws Exception {
		return start(awaitStarted(timeoutMs));
	}

	/** Waits until the app asks for an activity (running the looper in real time); returns its intent. */
	public static Intent awaitStarted(long timeoutMs) {
		Intent[] next = new Intent[1];
		// The lambda cannot assign a local, so it stores into a one-element array; keeping the
		// value matters because getNextStartedActivity consumes the intent it returns.
		waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, timeoutMs);
		return next[0];
	}

	/** Registers the account on the server and logs in with it through the login screen; the user then looks at the main
	 *  screen a while (the login screen's avatar download runs 100 ms on). Returns the main screen. */
	public static Activity registerAndLogin(String phone, String password) throws Exception {
		boot();
		registerOnServer(phone, password);
		Activity main = loginToMain(phone, password);
		// 1000 ms of looper time is well past the avatar download's delay, so that task runs
		// before the screen is returned.
		idleFor(1000);
		return main;
	}

	/** The text of the TextView with this id under v (or on screen a). */
	public static String text(View v, int id) {
		// Throws ClassCastException if the id is not a TextView and NullPointerException if no
		// view has it.
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	public static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** The latest toast's text, or null. */
	public static String toast() {
		return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
	}

	/** A finger drag from (x0,y0) to (x1,y1) on a view. */
	public static void drag(View v, float x0, float y0, float x1, float y1) {
		// All events share down time t; moves fall at t+10 through t+100 and the up at t+120.
		long t = android.os.SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		// Ten equal steps: a drag from (0,0) to (100,50) moves through (10,5), (20,10) and so on
		// to (100,50), so the last move lands on the end point.
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	/** A server on ip:port (0: any free port) that answers a request whose path answer maps to a body: "" with status 500,
	 *  other text with 200; a request it maps to null is passed on to target, a stand-in's host[:port]. Returns its address. */
	public static String relay(String ip, int port, String target, Function<String, String> answer) throws java.io.IOException {
		HttpServer s = HttpServer.create(new InetSocketAddress(ip, port), 0);
		s.createContext("/", ex -> {
			// The request body is read first in every case, so it is drained even when the request
			// is answered locally.
			byte[] sent = ex.getRequestBody().readAllBytes(), b = new byte[0];
			String uri = ex.getRequestURI().toString(), body = answer.apply(uri);
			// The default 500 stays for an empty answer, which sends no body.
			int status = 500;
			if (body == null) {
				HttpURLConnection c = (HttpURLConnection) new URL("http://" + target + uri).openConnection();
				c.setRequestMethod(ex.getRequestMethod());
				// String.valueOf turns a missing Cookie header into the text "null", which is
				// still forwarded.
				c.setRequestProperty("Cookie", String.valueOf(ex.getRequestHeaders().getFirst("Cookie")));
				if (sent.length > 0) {
					c.setRequestProperty("Content-Type", ex.getRequestHeaders().getFirst("Content-Type"));
					c.setDoOutput(true);
					c.getOutputStream().write(sent);
				}
				status = c.getResponseCode();
				// For statuses of 400 and above the target's body is dropped, because
				// getInputStream throws on them; only the status is passed back.
				b = status < 400 ? c.getInputStream().readAllBytes() : new byte[0];
			} else if (!body.isEmpty()) {
				status = 200;
				b = body.getBytes("UTF-8");
			}
			// A length of -1 tells HttpServer there is no body; otherwise the exact byte count is
			// declared.
			ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		// A cached pool serves requests concurrently, so one forwarded request blocking on the
		// target does not hold up others.
		s.setExecutor(Executors.newCachedThreadPool());
		s.start();
		// getAddress reports the bound port, so with port 0 the returned address names the port
		// actually chosen.
		return "http://" + ip + ":" + s.getAddress().getPort();
	}
}
