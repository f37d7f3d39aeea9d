package io.vov.vitamio.utils;

/** Stand-in for Vitamio's Log (video player SDK, not served): writes to android.util.Log. */
public class Log {
	public static void i(String tag, String msg) {
		android.util.Log.i(tag, msg);
	}
}
