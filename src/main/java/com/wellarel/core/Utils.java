/*
 * Static helpers with no shared state. Each method stands alone and takes everything it needs as
 * arguments.
 */
package com.wellarel.core;

import android.app.ActivityManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.FileWriter;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Text, date, file, bitmap, list and network helpers of the app.
 */
public class Utils {

	/** Scales a bitmap down to at most 720 pixels wide. */
	public static Bitmap compressBitmap(Bitmap bitmap) {
		if (bitmap.getWidth() <= 720) {
			// A bitmap that is already narrow enough comes back as the same object, not a copy.
			return bitmap;
		}
		// Keeps the aspect ratio with integer maths: 1440x900 gives 900*720/1440 = 450, so the
		// result is 720x450.
		int h = bitmap.getHeight() * 720 / bitmap.getWidth();
		return Bitmap.createScaledBitmap(bitmap, 720, h, true);
	}

	/** Appends text to the file at path. */
	public static void addLog(String path, String text) {
		try {
			// The true flag opens the file for appending and creates it if absent. Failures are
			// only printed.
			FileWriter writer = new FileWriter(path, true);
			writer.write(text);
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String replaceBlank(String str) {
		// \s already matches tab, CR and newline, so every whitespace character goes: "a b\n"
		// becomes "ab".
		return str.replaceAll("\\s*|\t|\r|\n", "");
	}

	public static String delHTMLTag(String str) {
		// Removes everything from a < to the next >, so "<b>hi</b>" gives "hi".
		return str.replaceAll("<[^>]*>", "");
	}

	public static String transferLongToDate(String format, Long millis) {
		// The pattern is a SimpleDateFormat pattern, applied in the default locale and time zone.
		return new SimpleDateFormat(format).format(new Date(millis));
	}

	/** Doubles single quotes for a SQL literal. */
	public static String sqliteEscape(String str) {
		// O'Neil becomes O''Neil, which is how a quote is written inside a single-quoted SQL
		// literal.
		return str.replace("'", "''");
	}

	/** Full class name of the activity on top of this app's task. */
	public static String getCurrentActivityName(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Takes the first running task, which is the one in front, and reads its top activity.
		return am.getRunningTasks(1).get(0).topActivity.getClassName();
	}

	/** File path of a file:// or content:// uri, or null. */
	public static String getRealFilePath(Context context, Uri uri) {
		// A file uri carries its path directly. Any other uri is looked up through the content
		// resolver's DATA column.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
		// An empty cursor gives null.
		String path = cursor.moveToFirst() ? cursor.getString(0) : null;
		cursor.close();
		return path;
	}

	/** Decodes the image at path, sampled down to at most 800 pixels a side. */
	public static Bitmap getimage(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first pass only reads the image size and does not allocate pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int sample = 1;
		// Doubles the sample until the longer side divided by it is at most 800. For 3000x2000
		// this goes 3000, 1500, 750, so the sample is 4.
		while (Math.max(opts.outWidth, opts.outHeight) / sample > 800) {
			sample *= 2;
		}
		// The second pass decodes the pixels at that sample size.
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}

	/** Switches mobile data through the hidden ConnectivityManager call, where the system allows it. */
	public static void setMobileData(Context context, boolean enabled) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Looked up by reflection because the method is not in the public API. Any failure is
			// only printed.
			Method m = cm.getClass().getMethod("setMobileDataEnabled", boolean.class);
			m.invoke(cm, enabled);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Whether mobile data is on; false when the system does not say. */
	public static boolean getMobileDataState(Context context, Object[] args) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			Method m = cm.getClass().getMethod("getMobileDataEnabled");
			// args goes straight to invoke on a method without parameters. Any exception,
			// including a wrong number of args, returns false.
			return (Boolean) m.invoke(cm, args);
		} catch (Exception e) {
			return false;
		}
	}

	/** Sets the list's height to the sum of its rows and dividers. */
	public static void setListViewHeight(ListAdapter adapter, ListView listView) {
		int height = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row is built without a recycled view and measured unspecified, so it reports
			// its natural height.
			View item = adapter.getView(i, null, listView);
			item.measure(0, 0);
			height += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Dividers sit only between rows: 3 rows of 50 with a 2-pixel divider give 150 + 2*2 =
		// 154.
		params.height = height + listView.getDividerHeight() * (adapter.getCount() - 1);
		listView.setLayoutParams(params);
	}
}
