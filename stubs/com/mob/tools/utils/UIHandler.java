package com.mob.tools.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** Stand-in for mob's UIHandler (not served): hands a message to a callback on the main looper. */
public class UIHandler {
	public static boolean sendMessage(final Message msg, final Handler.Callback callback) {
		return new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.handleMessage(msg);
			}
		});
	}

	public static boolean sendEmptyMessage(int what, Handler.Callback callback) {
		Message msg = new Message();
		msg.what = what;
		return sendMessage(msg, callback);
	}
}
