/*
 * Checks the start of the app: the launcher screen is FirstPicActivity, which after 1.5 s hands
 * over to SecondPicActivity and finishes itself. SecondPicActivity then opens LoginActivity with
 * "from" set to "splash".
 */
package com.wellarel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.wellarel.testing.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
	@Test
	public void launcherGoesThroughTheSplashScreensToTheLoginScreen() throws Exception {
		AppHarness.boot();
		Activity first = AppHarness.launch();
		assertTrue(first instanceof FirstPicActivity);
		AppHarness.idleFor(1500);
		Activity second = AppHarness.next();
		assertTrue(second instanceof SecondPicActivity);
		assertTrue(first.isFinishing());
		AppHarness.idleFor(1500);
		Activity login = AppHarness.next();
		assertTrue(login instanceof LoginActivity);
		assertEquals("splash", login.getIntent().getStringExtra("from"));
	}
}
