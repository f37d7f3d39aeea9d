package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.wechat.friends.Wechat;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for ShareSDK (sign-in/share SDK, not served). A run sets the account that sign-in
 * completes with: userId (null = no account, sign-in fails), userName, userIcon. Platforms keep
 * their sign-in until stopSDK.
 */
public class ShareSDK {
	public static String userId;
	public static String userName;
	public static String userIcon;

	private static final Map<String, Platform> platforms = new HashMap<String, Platform>();

	public static void initSDK(Context context) {
	}

	public static synchronized void stopSDK(Context context) {
		platforms.clear();
	}

	public static synchronized Platform getPlatform(String name) {
		Platform p = platforms.get(name);
		// Only Wechat.NAME yields a platform here; any other name gives null, unlike ShareSDK.
		if (p == null && Wechat.NAME.equals(name)) {
			p = new Wechat();
			platforms.put(name, p);
		}
		return p;
	}
}
