/*
 * Robolectric tests of the main screen after AppHarness.registerAndLogin, each with its own phone
 * number. They check the bottom-bar tabs switched by button and by swipe, the two-press Back exit,
 * the language choice from the me tab, and the help, about and shop screens. colours encodes the
 * four tab label colours as one string, so a single assertion shows which tab is highlighted. The
 * language test feeds the ActivityManager shadow a task list before each pick, then checks that a
 * main screen created afterwards uses the chosen locale.
 */
package com.wellarel.view.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.alririx.dzgz.R;
import com.wellarel.carmera.CarmeraActivity;
import com.wellarel.core.AppConfig;
import com.wellarel.testing.AppHarness;
import com.wellarel.view.AboutActivity;
import com.wellarel.view.BaseActivity;
import com.wellarel.view.HelpActivity;
import com.wellarel.view.LanguageEntity;
import com.wellarel.view.ShopActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Locale;

/** Issue 7's main screen and settings pages: tabs, Back twice, language, help, about and shop. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * RED marks the current tab's label and GREY the others; any other colour shows as '?' in
	 * colours().
	 */
	static final int RED = Color.parseColor("#d33d3c"), GREY = Color.parseColor("#848484");

	/** The colour of each bottom-bar label, home to me. */
	static String colours(Activity main) {
		// Each pair is a bottom-bar button and the label looked up inside it, in the order home,
		// community, messages, me.
		int[][] tabs = { { R.id.btnhome, R.id.TextView03 }, { R.id.btncommunity, R.id.TextView02 }, { R.id.btnmsg, R.id.TextView01 },
				{ R.id.btnme, R.id.textView2 } };
		StringBuilder sb = new StringBuilder();
		for (int[] t : tabs) {
			int c = ((TextView) main.findViewById(t[0]).findViewById(t[1])).getCurrentTextColor();
			sb.append(c == RED ? 'R' : c == GREY ? 'g' : '?');
		}
		return sb.toString();
	}

	@Test
	public void tabsSwitchByButtonAndBySwipeWithTheirColoursAndBackTwiceExits() throws Exception {
		Activity main = AppHarness.registerAndLogin("13970000008", "pw1234");
		ViewPager pager = (ViewPager) main.findViewById(R.id.view_pager);
		main.findViewById(R.id.btnme).performClick();
		// btnme is page 3, so only the fourth label is red: "gggR".
		assertEquals(3, pager.getCurrentItem());
		assertEquals("gggR", colours(main));
		main.findViewById(R.id.btncommunity).performClick();
		assertEquals(1, pager.getCurrentItem());
		assertEquals("gRgg", colours(main));
		float w = pager.getWidth(), y = pager.getHeight() / 2f;
		AppHarness.drag(pager, w * 0.9f, y, w * 0.1f, y); // a swipe to the left
		// One second of idle lets the swipe settle one page forward, from 1 to 2.
		AppHarness.idleFor(1000);
		assertEquals(2, pager.getCurrentItem());
		assertEquals("ggRg", colours(main));

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		main.dispatchKeyEvent(back);
		// The first Back only shows the press_again_exit toast; a second one sent right after
		// finishes the activity.
		assertEquals(main.getString(R.string.press_again_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.dispatchKeyEvent(back);
		assertTrue(main.isFinishing());
	}

	@Test
	public void languageIsPickedFromTheMeTabMarkedAppliedAndKept() throws Exception {
		Activity main = AppHarness.registerAndLogin("13970000009", "pw1234");
		String[] picked = new String[2];
		// Picks entry 0, then entry 1. Before each pick the other entry is current, so the first
		// round switches away from entry 1 and the second switches back.
		for (int pick : new int[] { 0, 1 }) {
			main.findViewById(R.id.setting_language).performClick();
			Activity lang = AppHarness.next();
			ListView list = (ListView) lang.findViewById(R.id.listview);
			assertEquals(2, list.getAdapter().getCount());
			assertTrue(((LanguageEntity) list.getAdapter().getItem(1 - pick)).isCurrent());
			assertFalse(((LanguageEntity) list.getAdapter().getItem(pick)).isCurrent());
			// the task list Android gives an app about its own task
			ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
			task.topActivity = lang.getComponentName();
			// Before the click, the ActivityManager is given one task whose top activity is the
			// language screen.
			shadowOf((ActivityManager) lang.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
			shadowOf(list).performItemClick(pick);
			assertTrue(lang.isFinishing());
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			// A pick finishes the language screen and starts CarmeraActivity.
			assertEquals(CarmeraActivity.class.getName(), next.getComponent().getClassName());
			// a screen made later takes the kept language
			Activity later = AppHarness.start(new Intent(main, DazaMainActivity.class));
			// Pick 0 gives SIMPLIFIED_CHINESE and pick 1 gives US, and the bottom-bar labels
			// follow.
			assertEquals(pick == 0 ? Locale.SIMPLIFIED_CHINESE : Locale.US, later.getResources().getConfiguration().locale);
			assertTrue(AppHarness.texts(later).contains(pick == 0 ? "| 首页 | 社区 | 消息 | 我的 |" : "| Home | Community | Messages | Me |"));
		}
	}

	@Test
	public void helpAboutAndShopOpenFromTheirButtons() throws Exception {
		Activity main = AppHarness.registerAndLogin("13970000010", "pw1234");
		main.findViewById(R.id.setting_help).performClick();
		BaseActivity help = (BaseActivity) AppHarness.next();
		assertTrue(help instanceof HelpActivity);
		// Title is BaseActivity's title view; help sets it to label_help.
		assertEquals(main.getString(R.string.label_help), help.Title.getText().toString());
		main.findViewById(R.id.setting_about).performClick();
		Activity about = AppHarness.next();
		assertTrue(about instanceof AboutActivity);
		assertEquals("Ver 1.0", ((TextView) about.findViewById(R.id.tv_app_ver)).getText().toString());
		main.findViewById(R.id.hometopshop).performClick();
		BaseActivity shop = (BaseActivity) AppHarness.next();
		assertTrue(shop instanceof ShopActivity);
		// The shop page loads AppConfig.shopUrlString into the WebView that is BaseContent's first
		// child.
		assertEquals(AppConfig.shopUrlString, shadowOf((android.webkit.WebView) shop.BaseContent.getChildAt(0)).getLastLoadedUrl());
	}
}
