/*
 * Uses the time since the last back press to choose between showing a hint and finishing every
 * activity held in VLCApplication.activityList. The Activity given to the constructor is not kept.
 */
package com.wellarel.core;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.widget.Toast;

import com.alririx.dzgz.R;
import com.tordevia.vlc.VLCApplication;

/**
 * Back once shows a hint; back again within two seconds closes every open screen.
 */
public class DoubleClickExitHelper {
	/**
	 * Starts at zero, so the first press is always more than two seconds after it.
	 */
	private long lastBack = 0;

	public DoubleClickExitHelper(Activity activity) {
	}

	public boolean onKeyDown(int keyCode, KeyEvent event, Context context) {
		long now = System.currentTimeMillis();
		// Presses at 10000 and 11500 ms are 1500 apart, which is not over 2000, so the second
		// press exits.
		if (now - lastBack > 2000) {
			lastBack = now;
			Toast.makeText(context, R.string.press_again_exit, Toast.LENGTH_SHORT).show();
			return true;
		}
		// Iterates over an array copy, so the list can change while activities finish.
		for (Activity a : VLCApplication.activityList.toArray(new Activity[0])) {
			a.finish();
		}
		return true;
	}
}
