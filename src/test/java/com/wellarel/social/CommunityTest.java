/*
 * Robolectric tests for the community tab: album topics, topic pages, the nearby and newest lists,
 * post detail actions, and photo and video publishing. Server helpers log users in over HTTP,
 * publish posts with hand-built multipart bodies and read the newest list as JSON, so tests seed
 * data as other users would. Screen helpers log in through the UI, pull or load more on lists,
 * find laid-out rows by text and start whichever activity the app asked for. Failure cases point
 * NetsConstant.HostName or AppConfig.serverString at a loopback relay made by fake, whose replies
 * the test can switch between requests.
 */
package com.wellarel.social;

import static com.wellarel.testing.AppHarness.drag;
import static com.wellarel.testing.AppHarness.text;
import static com.wellarel.testing.AppHarness.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alririx.dzgz.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.wellarel.core.AppConfig;
import com.wellarel.testing.AppHarness;
import com.wellarel.utils.NetsConstant;
import com.wellarel.utils.SystemTools;
import com.wellarel.view.LoginActivity;
import com.wellarel.view.PostActivity;
import com.wellarel.view.PostVideoActivity;
import com.view.xlistview.XListView;

import cn.sharesdk.framework.Platform.ShareParams;
import cn.sharesdk.onekeyshare.OnekeyShare;
import io.vov.vitamio.widget.VideoView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

/** The community jobs, from the main screen's community tab, against the web server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CommunityTest {
	/**
	 * Shared by every phone in these tests, including LbsTest.openMap's logins.
	 */
	static final String PW = "pw1234";

	// ---- the server, as other users see it (HTTP) ----

	/** Registers the phone (if new) and logs it in on the server; returns its session cookie. */
	public static String session(String phone) throws Exception {
		// Boots the harness itself, so it may be the first call of a test. The cookie is the
		// name=value part before the first ";" of Set-Cookie, e.g. "sid=abc; path=/" gives
		// "sid=abc".
		AppHarness.boot();
		AppHarness.registerOnServer(phone, PW);
		HttpURLConnection c = (HttpURLConnection) new URL(AppConfig.serverString + "daza_app/php/login.php?language=zh_cn").openConnection();
		c.setDoOutput(true);
		// The form body is not URL-encoded; phone numbers and PW hold only characters that need
		// none.
		c.getOutputStream().write(("phone=" + phone + "&password=" + PW).getBytes("UTF-8"));
		// The reply body is read and dropped; only the cookie header is used.
		c.getInputStream().readAllBytes();
		return c.getHeaderField("Set-Cookie").split(";")[0];
	}

	/**
	 * GETs the path and parses the reply as one JSON object. A null cookie sends no Cookie header,
	 * so the request is made as a logged-out visitor.
	 */
	public static JSONObject get(String cookie, String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(AppConfig.serverString + path).openConnection();
		if (cookie != null)
			c.setRequestProperty("Cookie", cookie);
		return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
	}

	/** A multipart POST with text fields and one file of the given type, as the app's uploads send it. */
	public static JSONObject upload(String cookie, String path, String fileField, String type, byte[] file, String... fields) throws Exception {
		// fields are name/value pairs in order, so their count must be even.
		String b = "b0undary";
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (int i = 0; i < fields.length; i += 2)
			o.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n").getBytes("UTF-8"));
		// The file part always comes last, named fileField with filename f and the given content
		// type.
		o.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\"f\"\r\nContent-Type: " + type + "\r\n\r\n").getBytes("UTF-8"));
		o.write(file);
		// The CRLF ends the file's bytes before the closing boundary.
		o.write(("\r\n--" + b + "--\r\n").getBytes("UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL(AppConfig.serverString + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Cookie", cookie);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
		try (OutputStream out = c.getOutputStream()) {
			out.write(o.toByteArray());
		}
		return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
	}

	/**
	 * A 16x9 black JPEG, used for every picture upload and, in share, as the bytes of video posts
	 * too.
	 */
	public static byte[] jpeg() throws Exception {
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(16, 9, java.awt.image.BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(img, "jpg", o);
		return o.toByteArray();
	}

	/** Publishes a community post on the server (share.php, as the post screens send it); returns its id. */
	public static String share(String cookie, String text, int tag, double lat, double lng, boolean video) throws Exception {
		// Video posts send the same JPEG bytes labelled video/quicktime; only the content type
		// differs. tag is the topic id, and the new post's id is read from message.id.
		return upload(cookie, "daza_app/php/community/share.php?language=zh_cn&community=1", "profile", video ? "video/quicktime" : "image/jpeg",
				jpeg(), "share_text", text, "gps_x", "" + lat, "gps_y", "" + lng, "tag", "" + tag).getJSONObject("message").getString("id");
	}

	/** A web server on loopback that answers each request (path and query) with answer's reply: a body (status 200), ""
	 *  (status 500), or null: the stand-in server's own answer. Returns its address. */
	public static String fake(Function<String, String> answer) throws Exception {
		// Requests that answer leaves to the server go on to AppHarness.server's base host. Port 0
		// lets the system pick a free port.
		return AppHarness.relay(AppHarness.HOST, 0, AppHarness.server.getBaseHost(), answer);
	}

	/** A post as the server's lists give it. */
	static String fakePost(String id, String title, String media) {
		// Values go into the JSON unescaped, so ids, titles and media must not contain quotes or
		// backslashes.
		return "{\"id\":\"" + id + "\",\"text_content\":\"" + title + "\",\"media\":\"" + media + "\",\"profile\":\"\",\"owner\":\"1\","
				+ "\"nickname\":\"N\",\"create_date\":\"2026-01-01\",\"read_count\":\"0\",\"community\":\"1\",\"tag_id\":\"1\"}";
	}

	/** The newest posts, as the reader with that cookie (or nobody) sees them. */
	static JSONArray newest(String cookie) throws Exception {
		// Reads page 1 of the newest list. The first element of message.list holds the posts, and
		// the tests take index 0 as the newest.
		return get(cookie, "daza_app/php/community/index.php?action=newest&page=1").getJSONObject("message").getJSONArray("list").getJSONArray(0);
	}

	/**
	 * Looks the post up by id in page 1 of the newest list as that reader sees it, so fields such
	 * as favorited reflect that reader. Fails if the post is not on that page.
	 */
	static JSONObject post(String cookie, String id) throws Exception {
		JSONArray a = newest(cookie);
		for (int i = 0; i < a.length(); i++)
			if (a.getJSONObject(i).getString("id").equals(id))
				return a.getJSONObject(i);
		throw new AssertionError("post " + id + " not among the newest");
	}

	// ---- driving the screens ----

	/** Logs in through the login screen and opens the community tab of the main screen. */
	static Activity community(String phone) throws Exception {
		// Returns the main activity itself, since the community tab is part of it.
		Activity main = AppHarness.loginToMain(phone, PW);
		main.findViewById(R.id.btncommunity).performClick();
		return main;
	}

	/** Pulls the list down from its top and lets go (the first drag scrolls it to the top if it is not there). */
	static void pullDown(XListView list) {
		// Each drag runs from y = 1 to y = 400 at x = 100.
		drag(list, 100, 1, 100, 400);
		drag(list, 100, 1, 100, 400);
	}

	/** A tap on the list's load-more footer. */
	static void loadMore(XListView list) {
		// getCount includes header and footer views, so the last position is the footer. Its view
		// is built fresh from the adapter and clicked.
		list.getAdapter().getView(list.getCount() - 1, null, list).performClick();
	}

	/** The laid-out row of a list that shows the text, or null. */
	public static View row(ListView list, String text) {
		// p = -1 first scans the rows already laid out without scrolling. After that each position
		// is selected in turn, with 20 ms idled so the list lays out. A row matches when its texts
		// contain the text followed by " | ", so "Topic post 1" never matches a row showing only
		// "Topic post 12". The list stays scrolled where the match was found.
		for (int p = -1; p < list.getCount(); p++) {
			if (p >= 0)
				list.setSelection(p);
			AppHarness.idleFor(20);
			for (int i = 0; i < list.getChildCount(); i++)
				if (texts(list.getChildAt(i)).contains(text + " | "))
					return list.getChildAt(i);
		}
		return null;
	}

	/** Titles of the posts the list's adapter holds, in order. */
	@SuppressWarnings("unchecked")
	static String titles(ListView list) {
		// Only Map items are read, which skips headers, footers and other items. Each title ends
		// with |, e.g. "A|B|", so a search for "Nearby clip 1|" does not match "Nearby clip 11|".
		StringBuilder sb = new StringBuilder();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof Map)
				sb.append(((Map<String, Object>) list.getAdapter().getItem(i)).get("title")).append('|');
		return sb.toString();
	}

	/** Starts the activity of that class that the app asked for, skipping other requests before it. */
	public static Activity startNext(Class<?> c) throws Exception {
		// Drains the app's queue of started activities until it reaches an intent for class c.
		// Intents skipped on the way are lost, and the test fails if the queue runs out first.
		Intent i;
		do
			i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		while (i != null && (i.getComponent() == null || !i.getComponent().getClassName().equals(c.getName())));
		assertNotNull(c.getSimpleName() + " not started", i);
		return AppHarness.start(i);
	}

	/**
	 * Starts the next post detail screen the app asked for.
	 */
	public static Activity detail() throws Exception {
		return startNext(CommunityViewActivity.class);
	}

	/** Waits, running the main looper and its clock, until cond holds. */
	public static void await(BooleanSupplier cond) {
		// Before each check it runs 50 ms of main-looper time so posted UI work moves on. It gives
		// up after 10 s.
		AppHarness.waitFor(() -> {
			AppHarness.idleFor(50);
			return cond.getAsBoolean();
		}, 10000);
	}

	public static boolean shows(ImageView v, int drawable) {
		// Drawables loaded from the same resource share a constant state, so equal states show the
		// background came from that drawable.
		return v.getBackground() != null && v.getBackground().getConstantState() == v.getResources().getDrawable(drawable).getConstantState();
	}

	// ---- the jobs ----

	@Test
	public void albumTabShowsEachTopicWithItsTwoLatestPostsAndOpensThem() throws Exception {
		// Three posts in topic 2, oldest first; the album row must show only the two latest.
		String me = session("13912000001");
		share(me, "Album old", 2, 39.9, 116.4, false);
		share(me, "Album middle", 2, 39.9, 116.4, false);
		share(me, "Album latest", 2, 39.9, 116.4, false);
		Activity main = community("13912000001");
		XListView list = main.findViewById(R.id.list_view);
		AppHarness.waitFor(() -> row(list, "Scenery") != null, 10000);
		View scenery = row(list, "Scenery");
		String shown = texts(scenery);
		assertTrue(shown, shown.contains("Album latest") && shown.contains("Album middle") && !shown.contains("Album old"));

		// rlmain1 opens the latest post and rlmain2 the one before, and the detail gets the topic
		// id 2 as tid.
		scenery.findViewById(R.id.rlmain1).performClick();
		Activity d = detail();
		assertEquals("Album latest", text(d, R.id.textView4));
		assertEquals("2", d.getIntent().getStringExtra("tid"));
		scenery.findViewById(R.id.rlmain2).performClick();
		assertEquals("Album middle", text(detail(), R.id.textView4));
		// viewall opens the topic page titled with the topic's name.
		scenery.findViewById(R.id.viewall).performClick();
		Activity topic = startNext(CommunityHomeActivityV2.class);
		assertTrue(topic instanceof CommunityHomeActivityV2);
		assertEquals("Scenery", text(topic, R.id.maintitle));

		// later taps of the tab load it through communitychomeXiangCe
		Object first = list.getAdapter();
		// The first adapter was kept, so the wait can tell a fresh load from the old list.
		main.findViewById(R.id.rb_xiangce).performClick();
		AppHarness.waitFor(() -> list.getAdapter() != first && row(list, "Scenery") != null && texts(row(list, "Scenery")).contains("Album latest"), 10000);
		row(list, "Scenery").findViewById(R.id.ImageView01).performClick();
		d = detail();
		assertEquals("Album latest", text(d, R.id.textView4));
		assertEquals("2", d.getIntent().getStringExtra("tid"));
	}

	@Test
	public void albumRowsShowOnlyTheirOwnTopicAndTheTabGetsOverAFailedLoad() throws Exception {
		session("13912000030");
		Activity main = community("13912000030");
		XListView list = main.findViewById(R.id.list_view);
		// Two topics: Full with two posts, and Empty with none.
		String album = "{\"error\":0,\"message\":{\"image_path\":\"\",\"list\":[{\"tag\":{\"id\":1,\"tag\":\"Full\"},\"data\":["
				+ fakePost("9101", "Full one", "a.jpg") + "," + fakePost("9102", "Full two", "b.jpg") + "]},{\"tag\":{\"id\":2,\"tag\":\"Empty\"},\"data\":[]}]}}";
		AtomicInteger asked = new AtomicInteger();
		// Album requests whose path starts with /example_app/ are numbered by asked and answered
		// through later. Other album requests get the album at once, and everything else goes on
		// to the server.
		String fake = fake(u -> !u.contains("action=getAlbum") ? null : !u.startsWith("/example_app/") ? album : later(asked.incrementAndGet(), album));
		// Both the network host and the server base now point at the relay.
		NetsConstant.HostName = fake;
		AppConfig.serverString = fake + "/";
		// the first display's rows: a row bound again to a topic with no posts keeps none of the texts of the one before
		pullDown(list);
		// 4 adapter items: the two topic rows plus the list's header and footer views.
		AppHarness.waitFor(() -> list.getAdapter().getCount() == 4, 10000);
		ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// Binds position 1 (Empty) onto the view first bound to position 0 (Full). Both text views
		// of the reused row must end up empty.
		View row = rows.getView(1, rows.getView(0, null, list), list);
		assertEquals("", text(row, R.id.textView3) + text(row, R.id.textView4));

		// later taps: the first load fails, a pull loads the rows, and a row bound again to the empty topic opens no post
		main.findViewById(R.id.rb_xiangce).performClick();
		// The tab's first album request gets "", which fake answers with status 500.
		AppHarness.waitFor(() -> asked.get() == 1, 10000);
		pullDown(list);
		// Waits for the second and third album requests. The second is held 1 s by later, hence
		// the sleep before checking for a new adapter.
		AppHarness.waitFor(() -> asked.get() == 3, 10000);
		Thread.sleep(1500);
		await(() -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() != rows && list.getAdapter().getCount() == 4);
		ListAdapter second = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// Binds row 0 and then reuses its view for row 1, the empty topic, as a scrolled list
		// would.
		row = second.getView(0, second.getView(0, null, list), list);
		row = second.getView(1, second.getView(1, row, list), list);
		// Empties the started-activity queue so the check below sees only what this tap starts.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null)
			;
		row.findViewById(R.id.ImageView01).performClick();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void albumRowsScrolledOntoATopicWithNoPostsOpenNoPost() throws Exception {
		session("13912000031");
		Activity main = community("13912000031");
		XListView list = main.findViewById(R.id.list_view);
		StringBuilder topics = new StringBuilder();
		// Six topics with two posts each, ids "93" + t + "1" and "93" + t + "2", followed by the
		// empty topic 7.
		for (int t = 1; t <= 6; t++)
			topics.append("{\"tag\":{\"id\":" + t + ",\"tag\":\"Full" + t + "\"},\"data\":[" + fakePost("93" + t + "1", "Post " + t, "a.jpg")
					+ "," + fakePost("93" + t + "2", "Post " + t + "b", "b.jpg") + "]},");
		String album = "{\"error\":0,\"message\":{\"image_path\":\"\",\"list\":[" + topics + "{\"tag\":{\"id\":7,\"tag\":\"Empty\"},\"data\":[]}]}}";
		String fake = fake(u -> u.contains("action=getAlbum") ? album : null);
		NetsConstant.HostName = fake;
		AppConfig.serverString = fake + "/";
		// later taps of the tab: scrolled down, the topic with no posts is first drawn on a row that showed another
		// topic's posts, and its blank picture opens no post
		Object first = list.getAdapter();
		main.findViewById(R.id.rb_xiangce).performClick();
		// 9 items: seven topic rows plus header and footer.
		AppHarness.waitFor(() -> list.getAdapter() != first && list.getAdapter().getCount() == 9, 10000);
		// row scrolls down to Empty, so its view is one that showed another topic's posts before.
		View empty = row(list, "Empty");
		AppHarness.idleFor(100);
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null)
			;
		empty.findViewById(R.id.ImageView01).performClick();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/** The n-th answer of a load: the first fails, the second comes a second late. */
	static String later(int n, String body) {
		// n = 1 returns "", which fake answers with status 500. n = 2 sleeps 1 s and then returns
		// body, and later calls return body at once.
		try {
			Thread.sleep(n == 2 ? 1000 : 0);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		return n == 1 ? "" : body;
	}

	@Test
	public void topicPageListsItsPostsInPagesWithRefreshAndLoadMore() throws Exception {
		String me = session("13912000002");
		// Twelve posts in topic 4, two more than a page of 10.
		for (int i = 1; i <= 12; i++)
			share(me, "Topic post " + i, 4, 39.9, 116.4, false);
		Activity main = community("13912000002");
		XListView album = main.findViewById(R.id.list_view);
		AppHarness.waitFor(() -> row(album, "Other") != null, 10000);
		row(album, "Other").findViewById(R.id.viewall).performClick();
		Activity topic = startNext(CommunityHomeActivityV2.class);
		PullToRefreshListView ptr = topic.findViewById(R.id.pullToRefreshListView);
		ListView list = ptr.getRefreshableView();
		// This count also includes header and footer views; the next line counts posts alone.
		AppHarness.waitFor(() -> list.getAdapter().getCount() > 10, 10000);
		assertNotNull(row(list, "Topic post 12"));
		assertEquals(10, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());

		// Scrolls near the end, then drags upward from y = 300 to y = 20 to pull up and load page
		// 2.
		list.setSelection(list.getCount() - 2);
		AppHarness.idleFor(100);
		drag(ptr, 100, 300, 100, 20);
		AppHarness.waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() > 10, 10000);
		assertNotNull(row(list, "Topic post 1"));

		// A pull-down from the top reloads page 1, leaving exactly 10 posts.
		list.setSelection(0);
		AppHarness.idleFor(100);
		drag(ptr, 100, 20, 100, 400);
		AppHarness.waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 10, 10000);

		View r = row(list, "Topic post 11");
		// The row is opened through performItemClick at its own list position.
		list.performItemClick(r, list.getPositionForView(r), 0);
		assertEquals("Topic post 11", text(detail(), R.id.textView4));
	}

	/**
	 * Builds a topic page of n posts numbered from "from", with ids 9200 + i: topicPage(11, 2)
	 * holds Topic 11 and Topic 12, and topicPage(0, 0) has an empty data array.
	 */
	static String topicPage(int from, int n) {
		StringBuilder b = new StringBuilder();
		for (int i = from; i < from + n; i++)
			b.append(i == from ? "" : ",").append(fakePost("" + (9200 + i), "Topic " + i, "t.jpg"));
		return "{\"error\":0,\"message\":{\"tag_id\":\"4\",\"image_path\":\"\",\"data\":[" + b + "]}}";
	}

	@Test
	public void topicPagePullsEndWhenAPageFailsOrComesBackEmpty() throws Exception {
		session("13912000031");
		String[] pages = { topicPage(1, 10), "", topicPage(11, 2) };
		// Requests ending page=1 or page=2 get pages[0] or pages[1], any other page gets an empty
		// list, and non-topic requests go on to the server. pages is read at each request, so the
		// test can change replies between pulls.
		NetsConstant.HostName = fake(u -> !u.contains("tag_id=") ? null : u.endsWith("page=1") ? pages[0] : u.endsWith("page=2") ? pages[1] : topicPage(0, 0));
		Activity topic = AppHarness.start(new Intent(RuntimeEnvironment.getApplication(), CommunityHomeActivityV2.class).putExtra("tid", "4").putExtra("tagname", "Other"));
		PullToRefreshListView ptr = topic.findViewById(R.id.pullToRefreshListView);
		ListView list = ptr.getRefreshableView();
		// Counts posts only, leaving out header and footer views.
		BooleanSupplier ten = () -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 10;
		AppHarness.waitFor(ten, 10000);

		// pull-up: page 2 fails, the pull ends, and the next pull-up asks for page 2 again
		list.setSelection(list.getCount() - 2);
		AppHarness.idleFor(100);
		drag(ptr, 100, 300, 100, 20);
		// The refresh is running right after the drag, and with page 2 failing it must end.
		assertTrue(ptr.isRefreshing());
		await(() -> !ptr.isRefreshing());
		// Page 2 now holds Topic 11 and Topic 12, and the next pull-up must ask for page 2 again
		// and show them.
		pages[1] = pages[2];
		list.setSelection(list.getCount() - 2);
		AppHarness.idleFor(100);
		drag(ptr, 100, 300, 100, 20);
		AppHarness.waitFor(() -> row(list, "Topic 12") != null, 10000);

		// pull-down: page 1 comes back empty, the pull ends with no post of the old list shown
		pages[0] = topicPage(0, 0);
		list.setSelection(0);
		AppHarness.idleFor(100);
		drag(ptr, 100, 20, 100, 400);
		assertTrue(ptr.isRefreshing());
		await(() -> !ptr.isRefreshing());
		// An empty page 1 leaves no posts, not the ten old ones.
		assertEquals(0, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
	}

	@Test
	public void nearbyTabListsVideosOrPhotosAroundTheLocation() throws Exception {
		String me = session("13912000003");
		// The far posts sit at 0.1, 0.1, away from the fix at 39.9042, 116.4074.
		share(me, "Far photo", 3, 0.1, 0.1, false);
		share(me, "Far clip", 3, 0.1, 0.1, true);
		// Eleven photos and eleven clips nearby, one more of each than a page of ten.
		for (int i = 1; i <= 11; i++) {
			share(me, "Nearby photo " + i, 3, 39.9042, 116.4074, false);
			share(me, "Nearby clip " + i, 3, 39.9042, 116.4074, true);
		}
		Activity main = community("13912000003");
		XListView list = main.findViewById(R.id.list_view);
		main.findViewById(R.id.rb_fujin).performClick();
		// The nearby tab opens on videos: no photo titles, starting with the newest clip and
		// without the far clip.
		AppHarness.waitFor(() -> titles(list).contains("Nearby clip 11|"), 10000);
		assertFalse(titles(list), titles(list).contains("photo"));
		assertTrue(titles(list), titles(list).startsWith("Nearby clip 11|") && !titles(list).contains("Far clip"));
		// load more on the video sub-tab brings the next page of videos
		loadMore(list);
		AppHarness.waitFor(() -> titles(list).contains("Nearby clip 1|"), 10000);
		assertFalse(titles(list), titles(list).contains("photo"));

		// rb_xiangce in the list header switches to photos. The first page lacks the oldest,
		// Nearby photo 1.
		list.findViewById(R.id.rb_xiangce).performClick();
		AppHarness.waitFor(() -> titles(list).contains("Nearby photo 11|"), 10000);
		String photos = titles(list);
		assertFalse(photos, photos.contains("clip") || photos.contains("Nearby photo 1|"));
		// The far photo may appear, but only after the newest nearby one.
		assertTrue(photos, !photos.contains("Far photo") || photos.indexOf("Nearby photo 11") < photos.indexOf("Far photo"));
		loadMore(list);
		AppHarness.waitFor(() -> titles(list).contains("Nearby photo 1|"), 10000);
		// pull down: page 1 again, and load more goes on from there
		pullDown(list);
		// The pull-down goes back to page 1, so the next load more must bring photo 1 again
		// instead of a later page.
		AppHarness.waitFor(() -> titles(list).startsWith("Nearby photo 11|") && !titles(list).contains("Nearby photo 1|"), 10000);
		loadMore(list);
		AppHarness.waitFor(() -> titles(list).contains("Nearby photo 1|"), 10000);

		View r = row(list, "Nearby photo 11");
		r.findViewById(R.id.pimg_mult).performClick();
		assertEquals("Nearby photo 11", text(detail(), R.id.textView4));
	}

	@Test
	public void newestTabListsTheNewestPostsWithRefreshAndLoadMore() throws Exception {
		String me = session("13912000004");
		for (int i = 1; i <= 12; i++)
			share(me, "Newest " + i, 1, 39.9, 116.4, false);
		Activity main = community("13912000004");
		XListView list = main.findViewById(R.id.list_view);
		main.findViewById(R.id.rb_zuixin).performClick();
		AppHarness.waitFor(() -> titles(list).contains("Newest 12|"), 10000);
		loadMore(list);
		AppHarness.waitFor(() -> titles(list).contains("Newest 1|"), 10000);

		pullDown(list);
		AppHarness.waitFor(() -> titles(list).startsWith("Newest 12|") && !titles(list).contains("Newest 1|"), 10000);
		// A refreshed list holds one page: "A|…|J|" splits into 10 titles, because split drops the
		// trailing empty string.
		assertEquals(10, titles(list).split("\\|").length);

		row(list, "Newest 12").findViewById(R.id.pimg_mult).performClick();
		assertEquals("Newest 12", text(detail(), R.id.textView4));
	}

	@Test
	public void nearbyAndNewestTabsGetOverFailedAndEmptyReplies() throws Exception {
		String me = session("13912000032");
		share(me, "Back online", 1, 39.9, 116.4, false);
		Activity main = community("13912000032");
		XListView list = main.findViewById(R.id.list_view);
		// One clip and no photos around. noPhotos keeps this reply so it can be restored later.
		String[] around = { "{\"error\":0,\"message\":{\"image_path\":\"\",\"list\":{\"pic\":[],\"vid\":[" + fakePost("9301", "Lone clip", "movie/9301.m3u8") + "]}}}" };
		String noPhotos = around[0];
		// around[0] is read at each request, so assigning it changes the next reply.
		NetsConstant.HostName = fake(u -> u.contains("action=around") ? around[0] : null);
		main.findViewById(R.id.rb_fujin).performClick();
		AppHarness.waitFor(() -> titles(list).equals("Lone clip|"), 10000);
		// no photos around: the tip shows until the videos are back
		View tip = ((View) list.getParent()).findViewById(R.id.iv_no_shuju);
		list.findViewById(R.id.rb_xiangce).performClick();
		AppHarness.waitFor(() -> tip.getVisibility() == View.VISIBLE, 10000);
		list.findViewById(R.id.rb_shipin).performClick();
		AppHarness.waitFor(() -> titles(list).equals("Lone clip|"), 10000);
		assertEquals(View.GONE, tip.getVisibility());
		// a refresh the server refuses ends the pull and keeps the list
		around[0] = "{\"error\":1}";
		// error 1 is a refused reply: the pull must end and the list keep its clip.
		pullDown(list);
		assertTrue(texts(list).contains("Refreshing..."));
		AppHarness.waitFor(() -> !texts(list).contains("Refreshing..."), 10000);
		assertEquals("Lone clip|", titles(list));

		around[0] = noPhotos;
		list.findViewById(R.id.rb_xiangce).performClick();
		AppHarness.waitFor(() -> tip.getVisibility() == View.VISIBLE, 10000);

		// newest: the first page fails, a refused refresh ends, and the next refresh shows the posts; the
		// nearby tab's tip is gone
		String[] newest = { "" };
		AtomicInteger asked = new AtomicInteger();
		// The newest list is fetched through AppConfig.serverString. incrementAndGet() > 0 holds
		// for every count, so each newest request is counted and answered with newest[0].
		AppConfig.serverString = fake(u -> u.contains("action=newest") && asked.incrementAndGet() > 0 ? newest[0] : null) + "/";
		// The first newest reply is "", a 500, and the nearby tab's tip must be hidden.
		main.findViewById(R.id.rb_zuixin).performClick();
		AppHarness.waitFor(() -> asked.get() == 1, 10000);
		assertEquals(View.GONE, tip.getVisibility());
		newest[0] = "{\"error\":1}";
		pullDown(list);
		assertTrue(texts(list).contains("Refreshing..."));
		AppHarness.waitFor(() -> asked.get() == 2 && !texts(list).contains("Refreshing..."), 10000);
		// null sends the next request on to the server, which holds the Back online post.
		newest[0] = null;
		pullDown(list);
		AppHarness.waitFor(() -> titles(list).startsWith("Back online|"), 10000);
	}

	@Test
	public void postDetailShowsThePictureOwnerAndCommentsAndTakesTheReadersActions() throws Exception {
		String owner = session("13912000010");
		// The owner's nickname and picture are set here, and the detail must later show both.
		upload(owner, "daza_app/php/edit_profile.php?language=zh_cn&platform=0", "profile", "image/jpeg", jpeg(), "nickname", "Road Owner");
		// The owner also comments on the post before the reader opens it.
		String id = share(owner, "Detail photo", 1, 39.9, 116.4, false);
		get(owner, "demo_app/php/community/index.php?language=zh_cn&action=comment&txt=Nice%20road&replyToId=" + id);
		String me = session("13912000011");
		Activity main = community("13912000011");
		XListView list = main.findViewById(R.id.list_view);
		main.findViewById(R.id.rb_zuixin).performClick();
		AppHarness.waitFor(() -> titles(list).contains("Detail photo|"), 10000);
		row(list, "Detail photo").findViewById(R.id.pimg_mult).performClick();
		Activity d = detail();
		assertEquals("Detail photo", text(d, R.id.textView4));
		await(() -> text(d, R.id.nickname).equals("Road Owner") && ((ImageView) d.findViewById(R.id.imageView5)).getDrawable() != null);
		await(() -> texts(d.findViewById(R.id.commentlist)).contains("Nice road"));
		// Opening the detail counts as one read on the server.
		assertEquals(1, post(me, id).getInt("read_count"));

		((TextView) d.findViewById(R.id.edtcomment)).setText("Drive safe");
		d.findViewById(R.id.btncomment).performClick();
		await(() -> texts(d.findViewById(R.id.commentlist)).contains("Drive safe"));

		d.findViewById(R.id.dosuperted).performClick();
		await(() -> "1".equals(text(d, R.id.TextView01)));
		// A second like is refused with a toast, and the count stays 1.
		d.findViewById(R.id.dosuperted).performClick();
		await(() -> "你已经点过赞了".equals(ShadowToast.getTextOfLatestToast()));

		// collect toggles the favourite. The star's drawable and the server's favorited field must
		// both follow it, from 1 back to 0.
		ImageView star = d.findViewById(R.id.iv_collect);
		d.findViewById(R.id.collect).performClick();
		await(() -> shows(star, R.drawable.collected3x));
		assertEquals(1, post(me, id).getInt("favorited"));
		d.findViewById(R.id.collect).performClick();
		await(() -> shows(star, R.drawable.collect3x));
		assertEquals(0, post(me, id).getInt("favorited"));

		// shoucang sends a report, confirmed by a toast.
		d.findViewById(R.id.shoucang).performClick();
		await(() -> "举报成功".equals(ShadowToast.getTextOfLatestToast()));

		// OnekeyShare.shares records each share, so its size before the tap is the index of the
		// new one.
		int shared = OnekeyShare.shares.size();
		// Waits until the cropped picture file under external storage is written and not empty,
		// before sharing.
		await(() -> new File(android.os.Environment.getExternalStorageDirectory(), "dz/cropped/temp_cropped.jpg").length() > 0);
		d.findViewById(R.id.btnshare).performClick();
		await(() -> OnekeyShare.shares.size() > shared);
		ShareParams sent = OnekeyShare.shares.get(shared);
		// The shared url must end with the post's media name, and imagePath must be an existing
		// file.
		assertEquals(post(me, id).getString("media"), ((String) sent.get("url")).substring(((String) sent.get("url")).lastIndexOf('/') + 1));
		assertTrue(new File((String) sent.get("imagePath")).isFile());
	}

	@Test
	public void videoPostPlaysItsStreamAndSharesItsAddress() throws Exception {
		String owner = session("13912000012");
		String id = share(owner, "Detail clip", 1, 39.9042, 116.4074, true);
		Activity main = community("13912000012");
		XListView list = main.findViewById(R.id.list_view);
		main.findViewById(R.id.rb_fujin).performClick();
		AppHarness.waitFor(() -> titles(list).contains("Detail clip|"), 10000);
		row(list, "Detail clip").findViewById(R.id.pimg_mult).performClick();
		Activity d = detail();
		// The stream address is daza_app/upload/movie/<id>.m3u8 under the server base.
		String stream = AppConfig.serverString + "daza_app/upload/movie/" + id + ".m3u8";
		// Gives the media player a 60 s duration for that address so playback can start.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(60000, 0));
		assertEquals(View.VISIBLE, d.findViewById(R.id.btn_mediaplay).getVisibility());
		d.findViewById(R.id.btn_mediaplay).performClick();
		VideoView video = d.findViewById(R.id.mediaplaybuffer);
		await(video::isPlaying);

		int shared = OnekeyShare.shares.size();
		d.findViewById(R.id.btnshare).performClick();
		await(() -> OnekeyShare.shares.size() > shared);
		assertEquals(stream, OnekeyShare.shares.get(shared).get("url"));

		// the newest tab hands on no media root: the share takes the stream address it got
		main.findViewById(R.id.rb_zuixin).performClick();
		// The same post opened from the newest tab must share the same stream address.
		AppHarness.waitFor(() -> titles(list).contains("Detail clip|"), 10000);
		row(list, "Detail clip").findViewById(R.id.pimg_mult).performClick();
		detail().findViewById(R.id.btnshare).performClick();
		await(() -> OnekeyShare.shares.size() > shared + 1);
		assertEquals(stream, OnekeyShare.shares.get(shared + 1).get("url"));
	}

	@Test
	public void readerWhoLoggedOutIsSentToLoginForLikesAndComments() throws Exception {
		share(session("13912000013"), "Members only", 3, 39.9, 116.4, false);
		session("13912000014");
		Activity main = community("13912000014");
		XListView list = main.findViewById(R.id.list_view);
		main.findViewById(R.id.rb_zuixin).performClick();
		AppHarness.waitFor(() -> titles(list).contains("Members only|"), 10000);
		row(list, "Members only").findViewById(R.id.pimg_mult).performClick();
		Activity d = detail();
		// Logs off through the me tab and its confirm dialog, then drains the login screen it
		// starts.
		main.findViewById(R.id.btnme).performClick();
		main.findViewById(R.id.setting_logoff).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_queding).performClick();
		startNext(LoginActivity.class);

		// On the detail that stayed open, a like and a comment must each start LoginActivity.
		d.findViewById(R.id.dosuperted).performClick();
		assertTrue(startNext(LoginActivity.class) instanceof LoginActivity);
		((TextView) d.findViewById(R.id.edtcomment)).setText("Hello");
		d.findViewById(R.id.btncomment).performClick();
		assertTrue(startNext(LoginActivity.class) instanceof LoginActivity);
	}

	@Test
	public void photoPostIsPickedCroppedTitledAndPublishedToItsTopic() throws Exception {
		session("13912000015");
		Activity main = community("13912000015");
		((View) main.findViewById(R.id.list_view).getParent()).findViewById(R.id.right_layout).performClick();
		// rl_pic starts an image pick, answered with a file URI, and the crop request must carry
		// the same URI.
		ShadowDialog.getLatestDialog().findViewById(R.id.rl_pic).performClick();
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File picked = new File(main.getCacheDir(), "picked.jpg");
		Files.write(picked.toPath(), jpeg());
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Uri.fromFile(picked), crop.getData());
		Files.write(new File(SystemTools.HEAD_PATH).toPath(), jpeg()); // what the cropper writes
		shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent());
		Activity post = startNext(PostActivity.class);
		((TextView) post.findViewById(R.id.et_title)).setText("My new photo");
		Spinner topic = post.findViewById(R.id.sp_spinner);
		// Five topics. Position 4 is published with tag_id 5.
		assertEquals(5, topic.getCount());
		topic.setSelection(4);
		AppHarness.idleFor(100);
		post.findViewById(R.id.ll_publish).performClick();
		await(post::isFinishing);
		assertEquals(post.getString(R.string.posting_success), ShadowToast.getTextOfLatestToast());

		JSONObject sent = newest(null).getJSONObject(0);
		assertEquals("My new photo", sent.getString("text_content"));
		assertEquals(5, sent.getInt("tag_id"));
		// The position comes from the fix, checked within 1e-6.
		assertEquals(39.9042, sent.getDouble("gps_x"), 1e-6);
		assertEquals(116.4074, sent.getDouble("gps_y"), 1e-6);
		assertTrue(sent.getString("media").endsWith(".jpg"));

		XListView list = main.findViewById(R.id.list_view);
		main.findViewById(R.id.rb_zuixin).performClick();
		AppHarness.waitFor(() -> titles(list).contains("My new photo|"), 10000);
		main.findViewById(R.id.rb_xiangce).performClick();
		AppHarness.waitFor(() -> row(list, "Traffic") != null && texts(row(list, "Traffic")).contains("My new photo"), 10000);
	}

	/** The phone's media store, as far as the video picker's answer needs it. */
	public static class Videos extends ContentProvider {
		/**
		 * Shared across instances, so it is set before the provider is registered.
		 */
		static String path;

		@Override
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			// Every query returns one row holding path. addRow needs exactly one value per column,
			// so callers must ask for a single column.
			MatrixCursor c = new MatrixCursor(columns);
			c.addRow(new Object[] { path });
			return c;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			// Every uri is reported as video/mp4.
			return "video/mp4";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Inserts, deletes and updates change nothing.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void videoPostShowsAFrameAndUploadsTheVideoUnlessCancelled() throws Exception {
		session("13912000016");
		Activity main = community("13912000016");
		File clip = new File(main.getCacheDir(), "clip.mp4");
		// A small file so the picked path exists on disk.
		Files.write(clip.toPath(), new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' });
		Videos.path = clip.getAbsolutePath();
		// Registers Videos under authority media, so the picker's content URI resolves to the clip
		// path.
		Robolectric.setupContentProvider(Videos.class, "media");
		// The frame at time 1 of that path is a 64x36 bitmap, and the post screen must show it.
		ShadowMediaMetadataRetriever.addFrame(clip.getAbsolutePath(), 1, Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888));
		((View) main.findViewById(R.id.list_view).getParent()).findViewById(R.id.right_layout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.rl_small_video).performClick();
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/video/media/7")));
		Activity post = startNext(PostVideoActivity.class);
		assertEquals(64, ((BitmapDrawable) ((ImageView) post.findViewById(R.id.iv_picture)).getDrawable()).getBitmap().getWidth());
		((TextView) post.findViewById(R.id.et_title)).setText("My new clip");
		((Spinner) post.findViewById(R.id.sp_spinner)).setSelection(1);
		AppHarness.idleFor(100);

		// a server that takes the connection and never answers keeps the first upload in flight until it is cancelled
		String server = AppConfig.serverString;
		// A loopback socket with backlog 1 takes the upload's connection but never replies.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName(AppHarness.HOST))) {
			AppConfig.serverString = "http://" + AppHarness.HOST + ":" + silent.getLocalPort() + "/";
			post.findViewById(R.id.ll_publish).performClick();
			silent.setSoTimeout(5000);
			// accept waits up to 5 s for the upload to connect, so the cancel comes while it is in
			// flight.
			Socket upload = silent.accept();
			Dialog uploading = ShadowDialog.getLatestDialog();
			uploading.findViewById(R.id.btncancel).performClick();
			upload.setSoTimeout(5000);
			upload.getInputStream().readAllBytes(); // ends when the cancelled upload closes its connection
			AppHarness.idleFor(1000);
			assertFalse(uploading.isShowing());
			assertFalse(post.isFinishing());
		} finally {
			// Restores the server base even if an assertion fails.
			AppConfig.serverString = server;
		}
		// an upload the server fails ends with the dialog closed
		AppConfig.serverString = fake(u -> "") + "/";
		post.findViewById(R.id.ll_publish).performClick();
		Dialog failed = ShadowDialog.getLatestDialog();
		await(() -> !failed.isShowing());
		assertFalse(post.isFinishing());
		AppConfig.serverString = server;

		post.findViewById(R.id.ll_publish).performClick();
		await(post::isFinishing);
		JSONObject sent = newest(null).getJSONObject(0);
		assertEquals("My new clip", sent.getString("text_content"));
		assertEquals(2, sent.getInt("tag_id"));
		String media = sent.getString("media");
		assertTrue(media, media.matches("movie/\\d+\\.m3u8"));
		// The server keeps the m3u8 stream plus jpg and mov files with the same base name, and
		// each must answer 200.
		for (String f : new String[] { media, media.replace("m3u8", "jpg"), media.replace("m3u8", "mov") })
			assertEquals(200, ((HttpURLConnection) new URL(AppConfig.serverString + "daza_app/upload/" + f).openConnection()).getResponseCode());
	}
}
