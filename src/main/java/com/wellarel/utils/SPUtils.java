/*
 * Stores settings in two private SharedPreferences files and writes each change with commit, so
 * the change is on disk before the call returns. put and get use the first file and keep every
 * value as text. The paired remote's address and the picture quality go through the second file,
 * which device() opens.
 */
package com.wellarel.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Saved settings. The account keys live in "share_data", which clear() empties at logoff; the
 * paired remote and the picture quality live in "device_data" and outlast a logoff.
 */
public class SPUtils {
	private static final String FILE_NAME = "share_data";
	private static final String DEVICE_FILE = "device_data";

	/**
	 * Any value is stored as its String.valueOf text, so an Integer 5 that is put here comes back
	 * from get as the String "5", not as a number.
	 */
	public static void put(Context context, String key, Object value) {
		context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit()
				.putString(key, String.valueOf(value)).commit();
	}

	public static Object get(Context context, String key, Object defaultValue) {
		return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
				.getString(key, defaultValue.toString());
	}

	public static void clear(Context context) {
		context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit().clear().commit();
	}

	public static String getBTDeviceAddress(Context context) {
		return device(context).getString("bt_device_address", "");
	}

	public static void setBTDeviceAddress(Context context, String address) {
		device(context).edit().putString("bt_device_address", address).commit();
	}

	public static void setScreenQuality(Context context, String quality) {
		device(context).edit().putString("screen_quality", quality).commit();
	}

	private static SharedPreferences device(Context context) {
		return context.getSharedPreferences(DEVICE_FILE, Context.MODE_PRIVATE);
	}
}
