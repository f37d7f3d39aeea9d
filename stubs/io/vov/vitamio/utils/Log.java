package io.vov.vitamio.utils;

import android.text.TextUtils;

/** Stand-in for Vitamio's Log (video player SDK, not served): writes to android.util.Log. */
public class Log {
	public static void i(String tag, Object... args) {
		android.util.Log.i(tag, TextUtils.join(" ", args));
	}
}
