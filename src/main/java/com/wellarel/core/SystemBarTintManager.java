/*
 * Stores which bars to tint, and setTintColor applies one colour to those bars of the activity's
 * window. The flags are read when setTintColor is called, so they must be set before it.
 */
package com.wellarel.core;

import android.app.Activity;
import android.view.Window;

/**
 * Colours the status bar (and the navigation bar) of an activity's window.
 */
public class SystemBarTintManager {
	private Window window;
	private boolean statusBar;
	private boolean navigationBar;

	public SystemBarTintManager(Activity activity) {
		this.window = activity.getWindow();
	}

	public void setStatusBarTintEnabled(boolean enabled) {
		statusBar = enabled;
	}

	public void setNavigationBarTintEnabled(boolean enabled) {
		navigationBar = enabled;
	}

	/**
	 * With neither flag on, this call changes nothing.
	 */
	public void setTintColor(int color) {
		if (statusBar) {
			window.setStatusBarColor(color);
		}
		if (navigationBar) {
			window.setNavigationBarColor(color);
		}
	}
}
