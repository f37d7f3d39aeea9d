/*
 * Robolectric tests that drive the road-conditions map and the screens it opens, against the HTTP
 * server at AppConfig.serverString. Static helpers seed server state over raw HTTP: road reports
 * go as a hand-built multipart body and tracks as form posts. Other helpers read tracks back as
 * JSON, find markers on a BaiduMap and collect rows from list views. Each test gets cookies from
 * CommunityTest.session, seeds data, opens the map through openMap (log in, wait for the first
 * fix), then checks overlays, started activities, toasts and what the server stored.
 */
package com.wellarel.lbs;

import static com.wellarel.social.CommunityTest.session;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alririx.dzgz.R;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.navisdk.adapter.BNRoutePlanNode;
import com.baidu.navisdk.adapter.BaiduNaviManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wellarel.core.AppConfig;
import com.wellarel.core.Global;
import com.wellarel.social.LukActivity;
import com.wellarel.testing.AppHarness;
import com.wellarel.view.LoginActivity;
import com.view.xlistview.XListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

/** Issue 13: the road-conditions map, road reports, navigation and tracks, from the home tab's road-conditions button. */
@RunWith(RobolectricTestRunner.class)
public class LbsTest {
	/**
	 * Runs before every test: boots the harness, then reports external storage as mounted so code
	 * that checks its state sees it available.
	 */
	@Before
	public void setUp() throws Exception {
		AppHarness.boot();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * setDoOutput makes HttpURLConnection send a POST, even when body is empty. The reply comes
	 * back as UTF-8 text. A 4xx or 5xx status makes getInputStream throw, so a refused request
	 * fails the calling test.
	 */
	static String http(String path, String cookie, String type, byte[] body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(AppConfig.serverString + path).openConnection();
		c.setRequestProperty("Cookie", cookie);
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", type);
		// try-with-resources closes the stream, so the whole body is sent before the response is
		// read.
		try (OutputStream out = c.getOutputStream()) {
			out.write(body);
		}
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}

	/**
	 * Callers append the action name, so ROAD + "postTrack" ends in action=postTrack.
	 */
	static final String ROAD = "app/php/community/road.php?language=zh_cn&action=";

	/** A road report, as share.php?community=0 takes it, with the given number of photos. */
	static void report(String cookie, double lat, double lng, int photos) throws Exception {
		// The body is built by hand with the fixed boundary B, which must match the Content-Type
		// sent below, so field values must never contain a line starting with --B.
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		// gps_x carries the latitude and gps_y the longitude, the same order markerAt compares.
		String[][] f = { { "share_text", "jam" }, { "gps_x", "" + lat }, { "gps_y", "" + lng }, { "tag", "0" } };
		for (String[] kv : f)
			o.write(("--B\r\nContent-Disposition: form-data; name=\"" + kv[0] + "\"\r\n\r\n" + kv[1] + "\r\n").getBytes("UTF-8"));
		// Each photo is its own part, named photo0, photo1 and so on: photos = 2 adds photo0 and
		// photo1, and photos = 0 sends only the four text fields.
		for (int i = 0; i < photos; i++) {
			o.write(("--B\r\nContent-Disposition: form-data; name=\"photo" + i + "\"; filename=\"p.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
			// ImageIO encodes an all-black 40x30 image as JPEG straight into the body.
			ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", o);
			o.write("\r\n".getBytes("UTF-8"));
		}
		// The closing delimiter --B-- ends the body. The reply below is dropped, and only a
		// failing status surfaces, as an exception.
		o.write("--B--\r\n".getBytes("UTF-8"));
		http("daza_app/php/community/share.php?language=zh_cn&community=0", cookie, "multipart/form-data; boundary=B", o.toByteArray());
	}

	static void track(String cookie, String path, double lat, double lng) throws Exception {
		http(ROAD + "postTrack", cookie, "application/x-www-form-urlencoded",
				("path_data=" + path + "&gps_x=" + lat + "&gps_y=" + lng).getBytes("UTF-8"));
	}

	/**
	 * Returns message.data of one page of the session's own tracks. Pages start at 0, and the
	 * tests treat element 0 as the newest upload.
	 */
	static JsonArray myTracks(String cookie, int page) throws Exception {
		String r = http(ROAD + "getMyTrack&page=" + page, cookie, "application/x-www-form-urlencoded", new byte[0]);
		return JsonParser.parseString(r).getAsJsonObject().getAsJsonObject("message").getAsJsonArray("data");
	}

	/**
	 * Downloads the point text stored at the track's path URL so it can be compared with what was
	 * posted.
	 */
	static String trackPoints(JsonObject t) throws Exception {
		return new String(new URL(t.get("path").getAsString()).openStream().readAllBytes(), "UTF-8");
	}

	/**
	 * Keeps only Marker overlays. Polylines and other overlays are skipped.
	 */
	static List<Marker> markers(BaiduMap map) {
		List<Marker> l = new ArrayList<>();
		for (Overlay o : map.getOverlays())
			if (o instanceof Marker)
				l.add((Marker) o);
		return l;
	}

	/**
	 * Matches by exact double equality, so coordinates must be written exactly as the app placed
	 * them. Returns null when none matches, which tests use both to wait for a marker and to prove
	 * one is absent.
	 */
	static Marker markerAt(BaiduMap map, double lat, double lng) {
		for (Marker m : markers(map))
			if (m.getPosition().latitude == lat && m.getPosition().longitude == lng)
				return m;
		return null;
	}

	/**
	 * The map behind the bmapView of any screen that has one.
	 */
	static BaiduMap map(Activity a) {
		return ((MapView) a.findViewById(R.id.bmapView)).getMap();
	}

	/** Logs in, opens the road-conditions map from the home tab and waits for its first fix. */
	static Activity openMap(String phone) throws Exception {
		// All test phones share the password set by CommunityTest.session.
		Activity main = AppHarness.loginToMain(phone, "pw1234");
		// The home tab's hometopbtnluk button starts the map screen, which AppHarness.next hands
		// back.
		main.findViewById(R.id.hometopbtnluk).performClick();
		Activity map = AppHarness.next();
		assertTrue(map instanceof ActivityLbsLocal);
		// getLocationData stays null until the first fix reaches the map, so waiting here keeps
		// tests from acting before the map knows its position.
		AppHarness.waitFor(() -> map(map).getLocationData() != null, 5000);
		return map;
	}

	/**
	 * Builds the adapter's last view, the load-more footer, fresh from the adapter, rather than a
	 * laid-out child that may be scrolled off screen.
	 */
	static View footer(ListView list) {
		return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
	}

	/** The track rows (one per track) that the list shows now, in order. */
	static List<View> trackRows(ListView list) {
		// Each list item is a group whose trajectory_children container holds one row per track;
		// items without that container add nothing. Only laid-out children are read, so
		// scrolled-off groups are not counted.
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			ViewGroup children = list.getChildAt(i).findViewById(R.id.trajectory_children);
			for (int k = 0; children != null && k < children.getChildCount(); k++)
				rows.add(children.getChildAt(k));
		}
		return rows;
	}

	/**
	 * Three reports with 2, 1 and 0 photos: only the first two are expected on the map. Tapping
	 * the two-photo marker opens its pictures.
	 */
	@Test
	public void roadConditionsMapShowsEachReportWithPhotosAndOpensItsPictures() throws Exception {
		String ck = session("13913000001");
		report(ck, 39.9051, 116.4081, 2);
		report(ck, 39.9061, 116.4091, 1);
		report(ck, 39.9071, 116.4071, 0);
		Activity map = openMap("13913000001");
		BaiduMap bm = map(map);
		// The first fix is 39.9042, 116.4074, and the map centres there at zoom 18. Each check
		// uses zero tolerance.
		assertEquals(39.9042, bm.getMapStatus().target.latitude, 0);
		assertEquals(116.4074, bm.getMapStatus().target.longitude, 0);
		assertEquals(18f, bm.getMapStatus().zoom, 0);
		// Waits up to 10 s for both photo reports. After that the no-photo report at 39.9071,
		// 116.4071 must still have no marker.
		AppHarness.waitFor(() -> markerAt(bm, 39.9051, 116.4081) != null && markerAt(bm, 39.9061, 116.4091) != null, 10000);
		assertNull(markerAt(bm, 39.9071, 116.4071));
		Marker two = markerAt(bm, 39.9051, 116.4081);
		assertTrue(two.getIcon().getBitmap() != null);

		// clickMarker is true when the map handled the tap. The handler opens the picture screen,
		// which must show one child per uploaded photo, here 2.
		assertTrue(bm.clickMarker(two));
		Activity pictures = AppHarness.next();
		assertTrue(pictures instanceof RoadMorePictureActivity);
		assertEquals(2, ((ViewGroup) pictures.findViewById(R.id.road_pictures)).getChildCount());
	}

	/**
	 * Publishes a report with one gallery photo and one camera photo. Both uploads must reach the
	 * server as different files.
	 */
	@Test
	public void reportRoadConditionsWithPhotosFromGalleryAndCamera() throws Exception {
		String ck = session("13913000002");
		Activity map = openMap("13913000002");
		map.findViewById(R.id.llpublishluku).performClick();
		LukActivity luk = (LukActivity) AppHarness.next();
		assertEquals("\u00b7\ufffd\ufffd", luk.Title.getText().toString());
		TextView address = luk.findViewById(R.id.address);
		// The address view is filled from LocationClient.address after the screen opens, hence the
		// wait.
		AppHarness.waitFor(() -> LocationClient.address.equals(address.getText().toString()), 5000);
		((EditText) luk.findViewById(R.id.editText1)).setText("Lorry stuck on the ring road");

		// Publishing with no photo must toast the request for a picture and leave the screen open.
		luk.RightLabel.performClick();
		assertEquals("请至少添加一张图片！", ShadowToast.getTextOfLatestToast());
		assertFalse(luk.isFinishing());

		GridView grid = luk.findViewById(R.id.gridView1);
		String[] sources = { "item_popupwindows_Photo", "item_popupwindows_camera" };
		// Round i = 0 uses the gallery entry: ACTION_GET_CONTENT, answered with a content URI.
		// Round i = 1 uses the camera entry: IMAGE_CAPTURE, answered with no data, after which the
		// crop reads PopWindowUtil.imageUri.
		for (int i = 0; i < 2; i++) {
			// Lets the grid lay out, so getChildAt(i) returns the current cell.
			AppHarness.idleFor(100);
			// The add cell sits at position 0 with no photo and at position 1 after the first, so
			// position i is the add cell on both rounds.
			grid.performItemClick(grid.getChildAt(i), i, i);
			View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
			popup.findViewById(i == 0 ? R.id.item_popupwindows_Photo : R.id.item_popupwindows_camera).performClick();
			IntentForResult pick = shadowOf(luk).getNextStartedActivityForResult();
			assertEquals(i == 0 ? Intent.ACTION_GET_CONTENT : "android.media.action.IMAGE_CAPTURE", pick.intent.getAction());
			shadowOf(luk).receiveResult(pick.intent, Activity.RESULT_OK,
					i == 0 ? new Intent().setData(Uri.parse("content://media/external/images/media/7")) : null);
			// Either source leads to a crop request. Its data is the picked URI for the gallery
			// and PopWindowUtil.imageUri for the camera.
			IntentForResult crop = shadowOf(luk).getNextStartedActivityForResult();
			assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
			assertEquals(i == 0 ? Uri.parse("content://media/external/images/media/7") : PopWindowUtil.imageUri, crop.intent.getData());
			// The cropped bitmap is 300x200 on round 0 and 300x300 on round 1 (200 + 100 * i).
			// This makes the two uploaded files differ, and the final byte comparison relies on
			// that.
			shadowOf(luk).receiveResult(crop.intent, Activity.RESULT_OK,
					new Intent().putExtra("data", Bitmap.createBitmap(300, 200 + 100 * i, Bitmap.Config.ARGB_8888)));
		}
		luk.RightLabel.performClick();
		// Publishing runs off the main thread; the screen finishes with RESULT_OK once it is done.
		AppHarness.waitFor(luk::isFinishing, 10000);
		assertEquals(Activity.RESULT_OK, shadowOf(luk).getResultCode());

		// Robolectric does not deliver results between activities, so the report screen's result
		// is handed to the map by hand. The map must then show the new report at the fix position.
		shadowOf(map).receiveResult(luk.getIntent(), Activity.RESULT_OK, null);
		BaiduMap bm = map(map);
		AppHarness.waitFor(() -> markerAt(bm, 39.9042, 116.4074) != null, 10000);
		RoadConditionModel posted = (RoadConditionModel) markerAt(bm, 39.9042, 116.4074).getExtraInfo().getSerializable("info");
		List<String> photos = posted.getMediaList();
		assertEquals(2, photos.size());
		// Media names are relative to daza_app/upload/ on the server.
		byte[] first = new URL(AppConfig.serverString + "daza_app/upload/" + photos.get(0)).openStream().readAllBytes();
		byte[] second = new URL(AppConfig.serverString + "daza_app/upload/" + photos.get(1)).openStream().readAllBytes();
		assertFalse(java.util.Arrays.equals(first, second));
	}

	@Test
	public void aPhotoFromTheCameraEntryIsPublishedWithTheReport() throws Exception {
		String ck = session("13913000010");
		AppHarness.loginToMain("13913000010", "pw1234");
		// The photo goes in twice: as a JPEG file whose URI is the intent data, and as a Bitmap
		// inside a Bundle under data.
		File shot = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.jpg");
		Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		try (OutputStream out = new FileOutputStream(shot)) {
			photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		Bundle data = new Bundle();
		data.putParcelable("data", photo);
		// from=camera starts the report screen with the photo already in its grid.
		LukActivity luk = (LukActivity) AppHarness.start(new Intent(RuntimeEnvironment.getApplication(), LukActivity.class)
				.putExtra("from", "camera").putExtra("data", data).setData(Uri.fromFile(shot)));
		GridView grid = luk.findViewById(R.id.gridView1);
		assertEquals(2, grid.getAdapter().getCount()); // the photo and the add cell
		((EditText) luk.findViewById(R.id.editText1)).setText("Camera shot");
		luk.RightLabel.performClick();
		AppHarness.waitFor(luk::isFinishing, 10000);
		// Reads the reports around the fix straight from road.php and picks this one by its text.
		String r = http(ROAD + "getRoadCondition&gps_x=39.9042&gps_y=116.4074", ck, "application/x-www-form-urlencoded", new byte[0]);
		String media = null;
		for (com.google.gson.JsonElement p : JsonParser.parseString(r).getAsJsonObject().getAsJsonObject("message").getAsJsonArray("data"))
			if (p.getAsJsonObject().get("text_content").getAsString().equals("Camera shot"))
				media = p.getAsJsonObject().get("media").getAsString();
		// media separates names with |, so a single .jpg name with no | means exactly one picture
		// was stored.
		assertTrue(media.matches("[^|]+\\.jpg")); // one picture
	}

	@Test
	public void nearbyTracksTappedBeforeTheFirstFixWaitForIt() throws Exception {
		// Built directly instead of through openMap, so the first fix has not arrived when the
		// button is tapped.
		Activity map = Robolectric.buildActivity(ActivityLbsLocal.class).create().start().resume().get(); // the fix is not in yet
		assertNull(map(map).getLocationData());
		map.findViewById(R.id.llnearbyusertrac).performClick();
		// A tap before the fix starts nothing, and the same tap after the fix starts
		// TrajectoryActivity.
		assertNull(shadowOf(map).getNextStartedActivity());
		AppHarness.waitFor(() -> map(map).getLocationData() != null, 5000);
		map.findViewById(R.id.llnearbyusertrac).performClick();
		assertEquals(TrajectoryActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void navigationIsRefusedByTheNaviLicenceCheck() throws Exception {
		// GeoCoder.PLACES maps search text to coordinates. Only Tiananmen Square is entered, so
		// Nowhere Street finds nothing.
		GeoCoder.PLACES.put("Tiananmen Square", new LatLng(39.9087, 116.3975));
		session("13913000003");
		Activity map = openMap("13913000003");
		// Opening the map runs the navi licence check, and its refusal is the latest toast.
		assertEquals(BaiduNaviManager.AUTH_REFUSED_MSG, ShadowToast.getTextOfLatestToast());
		map.findViewById(R.id.lldaohang).performClick();
		Activity select = AppHarness.next();
		assertTrue(select instanceof AddressSelectActivity);

		select.findViewById(R.id.address_text2).performClick();
		Activity search = AppHarness.next();
		// The search screen receives the city of the current fix as an extra.
		assertEquals("Beijing", search.getIntent().getStringExtra("city"));
		EditText where = search.findViewById(R.id.address_search_text);
		where.setText("Nowhere Street");
		search.findViewById(R.id.address_search_button).performClick();
		AppHarness.idleFor(100);
		// An unknown address keeps the search screen open and shows the not-found hint.
		assertFalse(search.isFinishing());
		assertEquals(search.getString(R.string.lbs_address_not_found), ((TextView) search.findViewById(R.id.address_search_hint)).getText().toString());
		where.setText("Tiananmen Square");
		search.findViewById(R.id.address_search_button).performClick();
		AppHarness.idleFor(100);
		assertTrue(search.isFinishing());
		// Hands the search screen's result to the address screen by hand, as Robolectric does not
		// chain results.
		shadowOf(select).receiveResult(search.getIntent(), shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
		assertEquals("Tiananmen Square", ((TextView) select.findViewById(R.id.address_text2)).getText().toString());

		// right_layout asks for navigation. With the licence refused it only toasts the failure
		// and starts no activity.
		select.findViewById(R.id.right_layout).performClick();
		AppHarness.idleFor(100);
		assertEquals("导航失败！", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// BNGuideActivity is started directly with a route node, longitude first and then latitude
		// in GCJ02. It must still open and show the node's name.
		Activity guide = AppHarness.start(new Intent(RuntimeEnvironment.getApplication(), BNGuideActivity.class).putExtra(
				AddressSelectActivity.ROUTE_PLAN_NODE, new BNRoutePlanNode(116.4074, 39.9042, "Home", null, BNRoutePlanNode.CoordinateType.GCJ02)));
		assertFalse(guide.isFinishing());
		assertTrue(AppHarness.texts(guide).contains("Home"));
	}

	/**
	 * Moves the position in steps and checks which points the service keeps and what it posts on
	 * two upload ticks.
	 */
	@Test
	public void trackServiceKeepsAPointEach100mAndPostsThem() throws Exception {
		String ck = session("13913000004");
		// The static LocationClient fields are the position the app reads, so later changes move
		// the device.
		double lat = 30.0, lng = 120.0;
		LocationClient.latitude = lat;
		LocationClient.longitude = lng;
		AppHarness.loginToMain("13913000004", "pw1234");
		// Logging in starts TrajectoryService. The test finds its start intent among all started
		// services and reuses it to build the service.
		Intent bind = null;
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices())
			if (i.getComponent() != null && TrajectoryService.class.getName().equals(i.getComponent().getClassName()))
				bind = i;
		assertNotNull(bind);
		// BIND_AUTO_CREATE: the system creates the service. Its 10-minute upload Timer runs on real time (not the
		// looper's clock); its first run is at once, before any fix, and sends nothing: wait for it to pass.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		// buildService does not call onCreate, so it is called directly, and that starts the
		// service's Timer.
		ServiceController<TrajectoryService> service = Robolectric.buildService(TrajectoryService.class, bind);
		service.get().onCreate();
		Thread timer = null;
		// The Timer thread is the one thread not present before onCreate whose name starts with
		// Timer. TIMED_WAITING shows it is sleeping between runs. If 5 s pass first, the assertion
		// fails the test.
		for (long end = System.currentTimeMillis() + 5000; (timer = Thread.getAllStackTraces().keySet().stream().filter(t -> !before.contains(t)
				&& t.getName().startsWith("Timer") && t.getState() == Thread.State.TIMED_WAITING).findFirst().orElse(null)) == null; Thread.sleep(10))
			assertTrue(System.currentTimeMillis() < end);
		try {
			// Runs pending main-looper work before the position starts to move.
			AppHarness.idleFor(0);
			// Latitude steps of about 60 m, 44 m and 33 m, at roughly 111 km per degree. The first
			// two add up to about 104 m, over 100 m, so the second position is kept. The third is
			// only about 33 m further, so it is not.
			double[] moves = { 0.00054, 0.0004, 0.0003 };
			for (double d : moves) {
				LocationClient.latitude += d;
				// Advances the looper clock 10 s after each move so the new position is picked up.
				AppHarness.idleFor(10000);
			}
			// The Timer's 10-minute tick: the broadcast its task sends when a fix is known.
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent("request_action"));
			// One tick posts the kept points as one track: the start and the point about 104 m
			// north.
			AppHarness.waitFor(() -> count(ck) == 1, 5000);
			JsonObject t = myTracks(ck, 0).get(0).getAsJsonObject();
			assertEquals(lat + ":" + lng + "@" + (lat + 0.00054 + 0.0004) + ":" + lng, trackPoints(t));
			// The track's gps_x is the latest position, including the third move that was not kept
			// as a point.
			assertEquals(LocationClient.latitude, t.get("gps_x").getAsDouble(), 0);

			// After an upload the points start again from the current position, so the second
			// track holds that single point.
			AppHarness.idleFor(10000);
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent("request_action"));
			AppHarness.waitFor(() -> count(ck) == 2, 5000);
			assertEquals(LocationClient.latitude + ":" + lng, trackPoints(myTracks(ck, 0).get(0).getAsJsonObject()));
		} finally {
			// Destroying the service in finally stops it even when an assertion fails, so its
			// Timer does not outlive the test.
			service.destroy();
		}
		// Destroyed, the service's Timer ends with it.
		timer.join(5000);
		// join waits up to 5 s; a Timer still alive after that fails the test.
		assertFalse(timer.isAlive());
	}

	/**
	 * Wraps myTracks' checked exceptions so the count can be used inside a waitFor lambda.
	 */
	static int count(String ck) {
		try {
			return myTracks(ck, 0).size();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void myTracksByDayWithLoadMoreAndNearbyTracksOpenTheirMap() throws Exception {
		// The fix is set at the other user's track start, so that track counts as nearby.
		LocationClient.latitude = 31.2304;
		LocationClient.longitude = 121.4737;
		String other = session("13913000006");
		track(other, "31.2304:121.4737@31.2314:121.4747", 31.2304, 121.4737);
		String ck = session("13913000005");
		// Eleven tracks, one more than a page of ten. Each ends at "121.4" + i, so the oldest (i =
		// 0) ends at 31.25, 121.40, where the finish marker is checked later.
		for (int i = 0; i < 11; i++)
			track(ck, "31.23:121.47@31.24:121.48@31.25:121.4" + i, 31.25, 121.4);
		JsonArray page0 = myTracks(ck, 0);
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd"), time = new SimpleDateFormat("HH:mm:ss");
		// upload_date is in seconds, hence * 1000 for Date.
		Date newest = new Date(page0.get(0).getAsJsonObject().get("upload_date").getAsLong() * 1000);
		Activity map = openMap("13913000005");

		map.findViewById(R.id.llmetrac).performClick();
		Activity mine = AppHarness.next();
		XListView list = mine.findViewById(R.id.list_view);
		// The first page shows 10 rows under day headings. The newest track's day and time must
		// match its upload_date.
		AppHarness.waitFor(() -> trackRows(list).size() == 10, 10000);
		assertTrue(AppHarness.texts(mine).contains(day.format(newest)));
		assertEquals(time.format(newest), ((TextView) trackRows(list).get(0).findViewById(R.id.trajectory_time)).getText().toString());
		footer(list).performClick();
		// The footer tap loads the next page with the eleventh, oldest track.
		AppHarness.waitFor(() -> trackRows(list).size() == 11, 10000);

		trackRows(list).get(10).performClick();
		Activity record = AppHarness.next();
		assertTrue(record instanceof TrajectoryRecordActivity);
		BaiduMap bm = map(record);
		AppHarness.waitFor(() -> bm.getOverlays().size() == 3, 10000);
		// The record map centres on the track's first point.
		assertEquals(31.23, bm.getMapStatus().target.latitude, 0);
		// getCreatedFromResId tells which drawable each marker's bitmap was made from.
		assertEquals(R.drawable.start, shadowOf(markerAt(bm, 31.23, 121.47).getIcon().getBitmap()).getCreatedFromResId());
		assertEquals(R.drawable.finish, shadowOf(markerAt(bm, 31.25, 121.40).getIcon().getBitmap()).getCreatedFromResId());
		assertEquals(3, ((Polyline) bm.getOverlays().get(2)).getPoints().size());

		map.findViewById(R.id.llnearbyusertrac).performClick();
		Activity nearby = AppHarness.next();
		XListView near = nearby.findViewById(R.id.list_view);
		// Nearby tracks list the other user's track, labelled with that phone as nickname.
		AppHarness.waitFor(() -> trackRows(near).size() > 0, 10000);
		assertEquals("13913000006", ((TextView) trackRows(near).get(0).findViewById(R.id.trajectory_nickname)).getText().toString());
		// One short page hides the load-more footer's first child.
		assertEquals(View.GONE, ((ViewGroup) footer(near)).getChildAt(0).getVisibility());
	}

	@Test
	public void aTrackUploadedWithNoPointsOpensOnAnEmptyMap() throws Exception {
		String ck = session("13913000009");
		// An empty path_data stores a track whose point text is empty.
		track(ck, "", 39.91, 116.41);
		Activity record = AppHarness.start(new Intent(RuntimeEnvironment.getApplication(), TrajectoryRecordActivity.class)
				.putExtra("path", myTracks(ck, 0).get(0).getAsJsonObject().get("path").getAsString()));
		long until = System.currentTimeMillis() + 2000; // the track's text arrives from the server meanwhile
		AppHarness.waitFor(() -> System.currentTimeMillis() > until, 5000);
		assertFalse(record.isFinishing());
		// With no points nothing is drawn, and the screen stays open.
		assertEquals(0, map(record).getOverlays().size());
	}

	@Test
	public void drivingRecordsShowMyTracksWithTheirAddresses() throws Exception {
		String ck = session("13913000007");
		Activity map = openMap("13913000007");
		// No track yet: the empty list is shown and its loading dialog goes.
		map.findViewById(R.id.button3).performClick();
		Activity none = AppHarness.next();
		LinearLayout nothing = none.findViewById(R.id.trarecodescrollcontent);
		AppHarness.idleFor(100);
		// With no tracks the scroll content still gets exactly one child.
		AppHarness.waitFor(() -> nothing.getChildCount() == 1, 10000);
		// The loading dialog must be dismissed even when the list is empty.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// Two tracks at different positions, posted in order. The records list must show the newer
		// one first.
		track(ck, "39.9:116.4", 39.91, 116.41);
		track(ck, "39.9:116.4", 39.95, 116.45);
		map.findViewById(R.id.button3).performClick();
		Activity records = AppHarness.next();
		assertTrue(records instanceof TraRecordsActivity);
		LinearLayout content = records.findViewById(R.id.trarecodescrollcontent);
		AppHarness.idleFor(100);
		// The rows appear before their formatted positions, so the wait also needs "39.91000,
		// 116.41000" among the screen's texts.
		AppHarness.waitFor(() -> content.getChildCount() == 1 && ((ListView) content.getChildAt(0)).getChildCount() == 2
				&& AppHarness.texts(records).contains("39.91000, 116.41000"), 10000);
		ListView rows = (ListView) content.getChildAt(0);
		// textView3 shows the position as posted, and textView4 shows it with five decimals, e.g.
		// 39.95 as 39.95000. The 39.95 track, posted last, comes first.
		String[][] want = { { "39.95,116.45", "39.95000, 116.45000" }, { "39.91,116.41", "39.91000, 116.41000" } };
		for (int i = 0; i < 2; i++) {
			assertEquals(want[i][0], ((TextView) rows.getChildAt(i).findViewById(R.id.textView3)).getText().toString());
			assertEquals(want[i][1], ((TextView) rows.getChildAt(i).findViewById(R.id.textView4)).getText().toString());
		}
	}

	@Test
	public void reportAndDrivingRecordsAskALoggedOutUserToLogIn() throws Exception {
		session("13913000008");
		Activity map = openMap("13913000008");
		// Clearing the global user makes the app see a logged-out user while the map stays open.
		Global.global_UserInfo = null;
		// Both the report button and the driving-records button must start LoginActivity instead
		// of their screens.
		for (int id : new int[] { R.id.llpublishluku, R.id.button3 }) {
			map.findViewById(id).performClick();
			assertEquals(LoginActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
