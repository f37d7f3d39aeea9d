// Stand-in for the Baidu map SDK (not the real SDK): keeps the application context, which
// BitmapDescriptorFactory.fromResource needs to read drawables.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
	private static Context context;

	/**
	 * Only the context is kept here; the SDK's initialize also sets up the map engine and checks
	 * the app key.
	 */
	public static void initialize(Context ctx) {
		context = ctx.getApplicationContext();
	}

	public static Context getContext() {
		return context;
	}
}
