/*
 * Robolectric tests that register an account, log in through the real login screen, build
 * DazaMainActivity from the intent that login sends, and then probe the home tab's weather, ad
 * banner and news, the news list screens and the messages tab. setUp boots the harness and
 * registers PHONE before every test, so each test starts from a fresh login. Loads finish
 * asynchronously, so tests poll with AppHarness.waitFor for up to 20 seconds. Several tests point
 * AppConfig.serverString at an unreachable path, a raw socket or a fake server, and restore it in
 * finally so later requests and tests reach the harness server again. The helpers find views by
 * walking the view tree, and frames drives both the clock and drawing so the banner's automatic
 * paging can advance.
 */
package com.wellarel.view.main;

import static com.wellarel.testing.AppHarness.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alririx.dzgz.R;
import com.baidu.location.LocationClient;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.wellarel.core.AppConfig;
import com.wellarel.core.Global;
import com.wellarel.core.Utils;
import com.wellarel.social.CommunityTest;
import com.wellarel.testing.AppHarness;
import com.wellarel.view.LoginActivity;
import com.wellarel.view.NewViewActivity;
import com.wellarel.view.NewsInfoListActivity;
import com.wellarel.view.NewsListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** Issue 8: the home tab (weather, ads, news), the news screens and the messages tab, from the login. */
@RunWith(RobolectricTestRunner.class)
public class HomeMessagesTest {
	/**
	 * Every login() call uses this account, which setUp registers on the harness server before
	 * each test.
	 */
	static final String PHONE = "13981000008", PW = "secret8";
	/**
	 * The served news list must contain this title: openNews and the NewsInfoListActivity check
	 * match rows that start with it.
	 */
	static final String FIRST_TITLE = "Setting up your dash camera";

	@Before
	public void setUp() throws Exception {
		// Runs before every test, so each test logs in with an account the server already holds.
		AppHarness.boot();
		AppHarness.registerOnServer(PHONE, PW);
	}

	@Test
	public void weatherShowsTheCityAndForecastAndTheButtonAsksAgain() throws Exception {
		// Page 0 of the main pager is the home tab; setup() has already created and attached its
		// fragment view.
		View home = tab(main(login()).get(), 0);
		TextView city = (TextView) home.findViewById(R.id.textView3), weather = (TextView) home.findViewById(R.id.textView4);
		// The city label becomes visible once the weather reply has been shown, so waiting on it
		// waits for the first load.
		AppHarness.waitFor(() -> city.getVisibility() == View.VISIBLE, 20000);
		assertEquals("Beijing", city.getText().toString());
		assertEquals("Sunny 28~17", weather.getText().toString());
		home.findViewById(R.id.gettqinfo).performClick();
		// The refresh click sets the "getting" text synchronously, so it is checked at once,
		// before the new reply replaces it.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.getting_wether_information), weather.getText().toString());
		AppHarness.waitFor(() -> weather.getText().toString().equals("Sunny 28~17"), 20000);
	}

	@Test
	public void weatherOfACityTheServerDoesNotKnowShowsTheFailureText() throws Exception {
		// The located city is set before the main screen starts, so the first weather request asks
		// about a city with no forecast on the harness server.
		LocationClient.city = "Atlantis";
		View home = tab(main(login()).get(), 0);
		TextView weather = (TextView) home.findViewById(R.id.textView4);
		String fail = RuntimeEnvironment.getApplication().getString(R.string.get_weather_fail);
		AppHarness.waitFor(() -> weather.getText().toString().equals(fail), 20000);
		// When the weather fails, the city label stays GONE and only the failure text shows.
		assertEquals(View.GONE, home.findViewById(R.id.textView3).getVisibility());
	}

	@Test
	public void weatherFailingAfterTheUserLeftTheHomeScreenShowsTheFailureText() throws Exception {
		ActivityController<DazaMainActivity> c = main(login());
		View home = tab(c.get(), 0);
		TextView weather = (TextView) home.findViewById(R.id.textView4);
		AppHarness.waitFor(() -> weather.getText().toString().equals("Sunny 28~17"), 20000);
		String server = AppConfig.serverString;
		// The socket listens on a free port (0) with a backlog of 1. It accepts the refresh
		// request but answers only when the test decides.
		try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getByName(AppHarness.HOST))) {
			AppConfig.serverString = "http://" + AppHarness.HOST + ":" + slow.getLocalPort() + "/";
			home.findViewById(R.id.gettqinfo).performClick();
			// Restored straight after the click. The test relies on the request having taken its
			// URL when it started, so every later call goes to the harness server again.
			AppConfig.serverString = server;
			try (Socket asked = slow.accept()) {
				BufferedReader request = new BufferedReader(new InputStreamReader(asked.getInputStream(), "UTF-8"));
				// Reads header lines up to the blank line that ends them, so the reply goes out
				// only after the whole request has arrived.
				while (!request.readLine().isEmpty())
					;
				c.pause().stop().destroy(); // the user leaves while the weather request is out
				// A 500 reply with an empty body and Connection: close makes the request fail;
				// leaving the try closes the socket.
				asked.getOutputStream().write("HTTP/1.1 500 Error\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("UTF-8"));
			}
		} finally {
			AppConfig.serverString = server;
		}
		String fail = RuntimeEnvironment.getApplication().getString(R.string.get_weather_fail);
		// The weather TextView was captured before the activity was destroyed, so this checks that
		// the failure text still reaches the view after the user has left.
		AppHarness.waitFor(() -> weather.getText().toString().equals(fail), 20000);
	}

	@Test
	public void adsWrapAroundAdvanceByThemselvesAndOpenTheirLink() throws Exception {
		Activity main = main(login()).get();
		// The banner's ViewPager is found by a depth-first walk of the view of the fragment in
		// fragment_cycle_viewpager_content.
		ViewPager pager = first(((DazaMainActivity) main).getSupportFragmentManager()
				.findFragmentById(R.id.fragment_cycle_viewpager_content).getView(), ViewPager.class);
		// The pager's parent also holds the row of indicator dots as its second child, which
		// selectedDot reads.
		ViewGroup banner = (ViewGroup) pager.getParent();
		// Waits until the adapter exists and the page in view is an ImageView whose image has
		// loaded.
		AppHarness.waitFor(() -> pager.getAdapter() != null && page(pager) instanceof ImageView
				&& ((ImageView) page(pager)).getDrawable() != null, 20000);
		// Three ads plus two wrap-around copies give 5 positions. The real ads sit at 1 to 3, and
		// the copy of ad 1 follows ad 3.
		assertEquals(3 + 2, pager.getAdapter().getCount());
		frames(banner, 1000); // look halfway between the turns
		// After 1000 ms, each 2000 ms step samples halfway between turns, so each sample catches
		// one settled page.
		int[] seen = new int[5];
		for (int i = 0; i < 5; i++) {
			seen[i] = pager.getCurrentItem();
			// The selected dot is the page position minus one: position 3 gives dot 2. Only
			// positions 1 to 3 are ever sampled.
			assertEquals(seen[i] - 1, selectedDot(banner));
			frames(banner, 2000);
		}
		// ad 1, 2, 3, then the copy of ad 1 settles back on ad 1
		assertEquals("[1, 2, 3, 1, 2]", java.util.Arrays.toString(seen));
		// The last 2000 ms step after the fifth sample has moved the pager from 2 on to 3.
		assertEquals(3, pager.getCurrentItem());
		// Tapping the ad in view starts an ACTION_VIEW intent for that ad's link.
		page(pager).performClick();
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("http://www.vendor.example/service", open.getDataString());
	}

	@Test
	public void homeNewsOpenInTheNewsViewWithTitleAndText() throws Exception {
		View home = tab(main(login()).get(), 0);
		// The home tab's news list appears inside localservicescontent once it has rows.
		ListView list = newsList((LinearLayout) home.findViewById(R.id.localservicescontent));
		Activity view = openNews(list, FIRST_TITLE);
		WebView web = (WebView) view.findViewById(R.id.webView1);
		// The news screen loads a bundled asset page; the next lines check that the page defines
		// the setTitle and setContent functions that the javascript: URLs call.
		assertEquals("file:///android_asset/html/main/newview.html", shadowOf(web).getLastLoadedUrl());
		String page = new String(view.getAssets().open("html/main/newview.html").readAllBytes(), "UTF-8");
		assertTrue(page.contains("function setTitle(") && page.contains("function setContent("));
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl()); // the page has loaded
		// Once the page has finished, the WebView is shown, the progress view is hidden, and the
		// article is pushed in through a javascript:setContent call, which is the last URL loaded.
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.newsloadingprogress).getVisibility());
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:setContent(\"<p>Fix the camera behind"));
	}

	@Test
	public void homeNewsThatFailToLoadShowTheRetryViewAndATapLoadsAgain() throws Exception {
		Intent next = login();
		String server = AppConfig.serverString;
		// With gone/ appended, every request goes to a path that fails, so the first news load
		// shows the retry view.
		AppConfig.serverString = server + "gone/";
		View home;
		try {
			// The main screen is built inside the try so its first news request uses the broken
			// base; serverString is restored before the retry tap.
			home = tab(main(next).get(), 0);
			View fail = home.findViewById(R.id.loadnewsfail);
			AppHarness.waitFor(() -> fail.getVisibility() == View.VISIBLE, 20000);
			assertEquals(View.GONE, home.findViewById(R.id.loadnewsprocess).getVisibility());
		} finally {
			AppConfig.serverString = server;
		}
		LinearLayout content = (LinearLayout) home.findViewById(R.id.localservicescontent);
		// Tapping the content area retries. The progress view shows at once, and the list then
		// loads from the restored server.
		content.performClick();
		assertEquals(View.VISIBLE, content.findViewById(R.id.loadnewsprocess).getVisibility());
		assertNotNull(newsList(content));
	}

	@Test
	public void newsListFromMoreRefreshesOnPullAndOpensAnItem() throws Exception {
		View home = tab(main(login()).get(), 0);
		// btnnewsmore opens NewsListActivity, which AppHarness.next() hands back.
		home.findViewById(R.id.btnnewsmore).performClick();
		Activity news = AppHarness.next();
		assertTrue(news instanceof NewsListActivity);
		PullToRefreshListView ptr = (PullToRefreshListView) news.findViewById(R.id.list_view);
		ListView list = ptr.getRefreshableView();
		// Waits for at least four attached rows, so the list has loaded before it is pulled.
		AppHarness.waitFor(() -> list.getAdapter() != null && list.getChildCount() > 3, 20000);
		assertEquals(View.GONE, news.findViewById(R.id.localservicescontent).getVisibility());
		AppHarness.drag(ptr, ptr.getWidth() / 2f, 10, ptr.getWidth() / 2f, 300); // pulled down from the top
		// The drag from y 10 to y 300 is long enough to start a refresh at once.
		assertTrue(ptr.isRefreshing());
		AppHarness.waitFor(() -> !ptr.isRefreshing(), 20000);
		Activity view = openNews(list, "Sharing road reports");
		assertEquals("Sharing road reports", view.getIntent().getStringExtra("title"));

		// NewsInfoListActivity, started directly by intent, shows the same news list inside
		// ll_layout.
		Activity info = AppHarness.start(new Intent(RuntimeEnvironment.getApplication(), NewsInfoListActivity.class));
		assertTrue(texts(newsList((LinearLayout) info.findViewById(R.id.ll_layout))).contains(FIRST_TITLE));
	}

	@Test
	public void newsRefreshThatFailsOrIsRefusedEndsThePullAndSaysSo() throws Exception {
		View home = tab(main(login()).get(), 0);
		home.findViewById(R.id.btnnewsmore).performClick();
		Activity news = AppHarness.next();
		PullToRefreshListView ptr = (PullToRefreshListView) news.findViewById(R.id.list_view);
		ListView list = ptr.getRefreshableView();
		AppHarness.waitFor(() -> list.getAdapter() != null && list.getChildCount() > 3, 20000);
		String server = AppConfig.serverString;
		// the second server refuses the news list with an error code
		String refused = CommunityTest.fake(u -> u.contains("getArticleList") ? "{\"error\":1,\"message\":\"busy\"}" : null) + "/";
		try {
			for (String base : new String[] { server + "gone/", refused }) { // unreachable, then refused
				AppConfig.serverString = base;
				// Reset so the toast checked below comes from this round, not the previous one.
				ShadowToast.reset();
				AppHarness.drag(ptr, ptr.getWidth() / 2f, 10, ptr.getWidth() / 2f, 300);
				assertTrue(ptr.isRefreshing());
				AppHarness.waitFor(() -> !ptr.isRefreshing(), 20000);
				// An unreachable server and an error reply both end the pull and show the same
				// load-fail toast.
				assertEquals(news.getString(R.string.txt_news_load_fail), ShadowToast.getTextOfLatestToast());
			}
		} finally {
			AppConfig.serverString = server;
		}
	}

	@Test
	public void messagesAreListedMarkedReadAndDeletedOnce() throws Exception {
		// Two times an hour (3600000 ms) apart; t2 is newer, so its message is listed first.
		long t1 = 1700000000000L, t2 = t1 + 3600000L;
		com.wellarel.core.db.TMessage db = new com.wellarel.core.db.TMessage();
		db.Save("1", "m1", "Firmware", "Camera firmware V2.1.0 is out", t1, 0, 1);
		db.Save("1", "m2", "Road", "A road report near you", t2, 0, 1);
		ActivityController<DazaMainActivity> c = main(login());
		// btnmsg moves the pager to the messages page, index 2.
		c.get().findViewById(R.id.btnmsg).performClick();
		View tab = tab(c.get(), 2);
		LinearLayout content = (LinearLayout) tab.findViewById(R.id.communityscrollcontent);
		AppHarness.idleFor(100);
		String shown = texts(first(content, ListView.class));
		// Rows read as "date | text | ", newest first. The dates use the same pattern through
		// Utils.transferLongToDate, so the check holds in any time zone.
		assertEquals(Utils.transferLongToDate("yyyy-MM-dd HH:mm:ss", t2) + " | A road report near you | "
				+ Utils.transferLongToDate("yyyy-MM-dd HH:mm:ss", t1) + " | Camera firmware V2.1.0 is out | ", shown);
		// Showing the tab moved both messages out of the GetMessages(0) set and into the
		// GetMessages(1) set.
		assertEquals(0, db.GetMessages(0).size());
		assertEquals(2, db.GetMessages(1).size());

		c.pause().resume();
		AppHarness.idleFor(100);
		// Pausing and resuming must not add a second list.
		assertEquals(2, content.getChildCount()); // ll_pb and one list

		// right_layout opens a confirm dialog, and btn_queding confirms the delete.
		tab.findViewById(R.id.right_layout).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(confirm.isShowing());
		confirm.findViewById(R.id.btn_queding).performClick();
		assertEquals(0, db.GetMessages(-1).size());
		// The list is replaced by a no-data image, so the child count stays 2 and no ListView
		// remains.
		assertEquals(2, content.getChildCount());
		assertEquals(null, first(content, ListView.class));
		ImageView noData = first(content, ImageView.class);
		// The no-data image is filled in asynchronously, so the test waits for its drawable.
		AppHarness.waitFor(() -> noData.getDrawable() != null, 20000);
	}

	@Test
	public void messagesTabWithNobodyLoggedInSendsTheUserToTheLoginScreen() throws Exception {
		// With no user info, starting DazaMainActivity finishes it at once and starts
		// LoginActivity instead.
		Global.global_UserInfo = null;
		Activity main = AppHarness.start(new Intent(RuntimeEnvironment.getApplication(), DazaMainActivity.class));
		assertTrue(main.isFinishing());
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}

	/** Logs in through the real login screen; returns the intent it sends for the main screen. */
	static Intent login() throws Exception {
		Intent next = AppHarness.login(PHONE, PW);
		// Fails early if login lands on any screen other than DazaMainActivity.
		assertEquals(DazaMainActivity.class.getName(), next.getComponent().getClassName());
		return next;
	}

	static ActivityController<DazaMainActivity> main(Intent intent) {
		// setup() runs create, start, postCreate, resume and visible, so the views are attached
		// and the pager fragments exist.
		return Robolectric.buildActivity(DazaMainActivity.class, intent).setup();
	}

	/** The view of the main screen's page i (FragmentPagerAdapter tags its pages by pager id and index). */
	static View tab(Activity main, int i) {
		return ((DazaMainActivity) main).getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + i).getView();
	}

	/** Waits for bll.News to put its list into the given content view. */
	static ListView newsList(LinearLayout content) {
		// Waits for a PullToRefreshListView that already has rows, then returns its inner ListView
		// rather than the wrapper.
		AppHarness.waitFor(() -> first(content, PullToRefreshListView.class) != null
				&& first(content, PullToRefreshListView.class).getRefreshableView().getChildCount() > 0, 20000);
		return first(content, PullToRefreshListView.class).getRefreshableView();
	}

	/** Taps the news row showing title and starts the screen it asks for. */
	static Activity openNews(ListView list, String title) throws Exception {
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// Matches by prefix because a row's text goes on after the title.
			if (texts(row).startsWith(title)) {
				// The position comes from getPositionForView, so it is the adapter position the
				// list's click listener expects.
				list.performItemClick(row, list.getPositionForView(row), 0);
				Activity view = AppHarness.next();
				assertTrue(view instanceof NewViewActivity);
				assertEquals(title, view.getIntent().getStringExtra("title"));
				return view;
			}
		}
		// No row matched, so the failure message lists what was shown.
		throw new AssertionError(title + " not listed in " + texts(list));
	}

	/** Runs the clock for ms, drawing the view every 20 ms as the display does (a ViewPager scrolls on draws). */
	static void frames(View v, long ms) {
		// One bitmap the size of the view is reused as the target for every frame; a view with
		// zero width or height would make createBitmap throw.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		// ms = 1000 gives 50 frames and ms = 2000 gives 100, each after 20 ms of idle.
		for (long t = 0; t < ms; t += 20) {
			AppHarness.idleFor(20);
			v.draw(new Canvas(b));
		}
	}

	/** The page the pager shows. */
	static View page(ViewPager pager) {
		// The page in view is the child whose left edge equals the pager's scroll offset; returns
		// null mid-scroll or before layout.
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).getLeft() == pager.getScrollX())
				return pager.getChildAt(i);
		return null;
	}

	/** Index of the indicator dot drawn in the selected colour. */
	static int selectedDot(ViewGroup banner) {
		LinearLayout dots = (LinearLayout) banner.getChildAt(1);
		int selected = -1;
		for (int i = 0; i < dots.getChildCount(); i++) {
			GradientDrawable d = (GradientDrawable) dots.getChildAt(i).getBackground();
			// Only one dot may have the selected colour, because a second match fails
			// assertEquals(-1, selected). If no dot matches, -1 is returned.
			if (d.getColor().getDefaultColor() == 0xFF71003E) {
				assertEquals(-1, selected);
				selected = i;
			}
		}
		return selected;
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T first(View v, Class<T> type) {
		// Pre-order, depth-first: checks v itself, then each child in order, and returns the first
		// match or null.
		if (type.isInstance(v))
			return (T) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T f = first(((ViewGroup) v).getChildAt(i), type);
				if (f != null)
					return f;
			}
		return null;
	}
}
