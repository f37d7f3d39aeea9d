/*
 * Compresses the bitmap at quality 100 into a file of that name under getCacheDir, replacing any
 * earlier file with the same name.
 */
package io.vov.vitamio.widget;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's own helper in Vitamio's package (not part of Vitamio): writes a bitmap as a JPEG to
 * the app's cache folder and returns the file's absolute path.
 */
public class FileUtil {
	public static String saveFile(Context context, String fileName, Bitmap bitmap) {
		File file = new File(context.getCacheDir(), fileName);
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// An IOException is only printed; the path is returned either way.
		return file.getAbsolutePath();
	}
}
