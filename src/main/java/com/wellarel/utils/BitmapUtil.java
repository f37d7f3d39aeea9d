/*
 * A path gives its File only when the file exists. A bitmap is written as JPEG at quality 90 to
 * one fixed file in AppConfig.appCachePath.
 */
package com.wellarel.utils;

import android.graphics.Bitmap;

import com.wellarel.core.AppConfig;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Gives the photo viewer a file to show: the local file itself, or a downloaded photo written to
 * the cache folder. null when there is nothing to show.
 */
public class BitmapUtil {

	public static File getBitmapFile(String path) {
		File file = new File(path);
		return file.exists() ? file : null;
	}

	public static File getBitmapFile(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		// The name is fixed, so each call overwrites the previous photo.
		File file = new File(AppConfig.appCachePath, "photo_view.jpg");
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			return file;
		} catch (Exception e) {
			e.printStackTrace();
			// A write failure gives the same null as having no bitmap.
			return null;
		}
	}
}
