package cn.jpush.android.api;

import android.content.Context;

/** Stand-in for the JPush SDK (push service, not served): no pushes arrive here. */
public class JPushInterface {
	public static void setDebugMode(boolean on) {
	}

	/**
	 * This init is empty, while JPush's own init starts its push service.
	 */
	public static void init(Context context) {
	}
}
