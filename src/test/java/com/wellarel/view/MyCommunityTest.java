/*
 * Checks the Me tab's favourites and my-posts lists against the server. Items are created and
 * favourited through CommunityTest's server helpers. The test then logs in, opens a list,
 * swipe-deletes rows and opens the first row's detail. A temporary server address answers only the
 * delete call badly, to show that a failed delete puts the row back. awaitServer polls the server
 * until the delete has landed, because a row leaves the list before the server confirms.
 */
package com.wellarel.view;

import static com.wellarel.social.CommunityTest.await;
import static com.wellarel.social.CommunityTest.get;
import static com.wellarel.social.CommunityTest.session;
import static com.wellarel.social.CommunityTest.share;
import static com.wellarel.testing.AppHarness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.alririx.dzgz.R;
import com.wellarel.core.AppConfig;
import com.wellarel.social.CommunityTest;
import com.wellarel.testing.AppHarness;

import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Me tab's community lists: my favourites and my posts. */
@RunWith(RobolectricTestRunner.class)
public class MyCommunityTest {
	/**
	 * The adapter is set only once the list's data has loaded, so callers can read the count right
	 * away.
	 */
	static ListView open(String phone, int button, Class<?> screen) throws Exception {
		Activity main = AppHarness.loginToMain(phone, "pw1234");
		main.findViewById(R.id.btnme).performClick();
		main.findViewById(button).performClick();
		ListView list = CommunityTest.startNext(screen).findViewById(R.id.listview);
		AppHarness.waitFor(() -> list.getAdapter() != null, 10000);
		return list;
	}

	/** The server's answer to path once it meets done: a deleted row leaves the list before the server answers. */
	static JSONObject awaitServer(String cookie, String path, Predicate<JSONObject> done) {
		// The one-slot array lets the lambda hand out the last answer it checked. A checked
		// exception from get is rethrown unchecked because the await condition cannot throw one.
		JSONObject[] r = new JSONObject[1];
		await(() -> {
			try {
				return done.test(r[0] = get(cookie, path));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return r[0];
	}

	/** Swipes the list's first row open and taps its delete action. */
	static void swipeDeleteFirst(ListView list) {
		// The idle lets the list lay out its rows; before that, getChildAt(0) can be null.
		AppHarness.idleFor(100);
		View row = list.getChildAt(0);
		AppHarness.drag(row, 300, 20, 10, 20);
		// A positive scroll shows the row has slid open and exposes del_layout before it is
		// tapped.
		assertTrue(row.getScrollX() > 0);
		row.findViewById(R.id.del_layout).performClick();
	}

	static void openFirst(ListView list) {
		AppHarness.idleFor(100);
		list.getChildAt(0).findViewById(R.id.all_content).performClick();
	}

	@Test
	public void favouritesAreListedSwipeDeletedAndOpened() throws Exception {
		String owner = session("13912000020");
		String first = share(owner, "Fav first", 1, 39.9, 116.4, false), second = share(owner, "Fav second", 1, 39.9, 116.4, false);
		String me = session("13912000021");
		for (String id : new String[] { first, second })
			get(me, "demo_app/php/fav/favorites.php?action=add&language=zh-cn&item_id=" + id);
		String list = "example_app/php/fav/favorites.php?action=getList&language=zh-cn";
		ListView favs = open("13912000021", R.id.setting_collect, MyCollectActivity2.class);
		assertEquals(2, favs.getAdapter().getCount());

		// a delete answered with no JSON: the list shows again what the server holds
		String server = AppConfig.serverString;
		// The lambda answers delete requests with "<html>", which is not JSON, and returns null
		// for every other URL. The real address is restored afterwards.
		AppConfig.serverString = CommunityTest.fake(u -> u.contains("action=delete") ? "<html>" : null) + "/";
		swipeDeleteFirst(favs);
		// The row goes at once and comes back when the list reloads, for example 2 to 1 and then 2
		// again.
		assertEquals(1, favs.getAdapter().getCount());
		await(() -> favs.getAdapter().getCount() == 2);
		AppConfig.serverString = server;

		swipeDeleteFirst(favs);
		await(() -> favs.getAdapter().getCount() == 1);
		// Only "second" remains, so the first row was the favourite of "first".
		JSONArray left = awaitServer(me, list, j -> j.optJSONArray("message").length() < 2).getJSONArray("message");
		assertEquals(1, left.length());
		assertEquals(second, left.getJSONObject(0).getString("item_id"));

		openFirst(favs);
		Activity d = CommunityTest.detail();
		assertEquals("Fav second", text(d, R.id.textView4));
		ImageView star = d.findViewById(R.id.iv_collect);
		// The star shows the favourited icon. Tapping collect unfavourites the item, the star
		// switches back, and the server's list becomes empty.
		await(() -> CommunityTest.shows(star, R.drawable.collected3x));
		d.findViewById(R.id.collect).performClick();
		await(() -> CommunityTest.shows(star, R.drawable.collect3x));
		assertEquals(0, get(me, list).getJSONArray("message").length());
	}

	@Test
	public void myPostsAreListedSwipeDeletedAndOpened() throws Exception {
		String me = session("13912000022");
		for (String t : new String[] { "Mine one", "Mine two", "Mine three" })
			share(me, t, 1, 39.9, 116.4, false);
		ListView posts = open("13912000022", R.id.setting_posting, MyPostingActivity.class);
		assertEquals(3, posts.getAdapter().getCount());
		// Newer posts are listed first: "Mine three" was shared last and comes before "Mine two".
		assertTrue(AppHarness.texts(posts).indexOf("Mine three") < AppHarness.texts(posts).indexOf("Mine two"));

		// a delete that fails: the list shows again what the server holds
		String server = AppConfig.serverString;
		// Answering the article delete with an empty body makes it fail.
		AppConfig.serverString = CommunityTest.fake(u -> u.contains("action=deleteArticle") ? "" : null) + "/";
		swipeDeleteFirst(posts);
		assertEquals(2, posts.getAdapter().getCount());
		await(() -> posts.getAdapter().getCount() == 3);
		AppConfig.serverString = server;

		swipeDeleteFirst(posts);
		await(() -> posts.getAdapter().getCount() == 2);
		String mine = awaitServer(me, "example_app/php/community/index.php?language=zh_cn&action=getMyArticleList",
				j -> !j.toString().contains("Mine three")).toString();
		assertTrue(mine, !mine.contains("Mine three") && mine.contains("Mine two"));

		openFirst(posts);
		// With "Mine three" deleted, the first row is now "Mine two".
		assertEquals("Mine two", text(CommunityTest.detail(), R.id.textView4));
	}
}
