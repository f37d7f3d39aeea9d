/*
 * Returns a setting as text; the cast holds because SPUtils.get always reads with getString.
 */
package com.wellarel.utils;

import android.content.Context;

/**
 * Reads a saved setting of SPUtils.
 */
public class SpUtil {

	public static String readSp(Context context, String key, String defaultValue) {
		return (String) SPUtils.get(context, key, defaultValue);
	}
}
