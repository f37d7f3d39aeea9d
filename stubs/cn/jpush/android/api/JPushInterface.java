package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the JPush SDK (push service, not served): init only logs that the app registered;
 * no pushes arrive here.
 */
public class JPushInterface {
	private static boolean debug;

	public static void setDebugMode(boolean on) {
		debug = on;
	}

	public static void init(Context context) {
		if (debug) {
			Log.d("JPush", "stand-in init for " + context.getPackageName());
		}
	}
}
