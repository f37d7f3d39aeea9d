// Stand-in for the Baidu navigation SDK (not the real SDK): holds the application context that
// BaiduNaviManager.init was given (null before that).
package com.baidu.navisdk;

import android.content.Context;

public class BNaviModuleManager {
	private static Context context;

	public static Context getContext() {
		return context;
	}

	public static void setContext(Context ctx) {
		context = ctx;
	}
}
