package cn.sharesdk.framework;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

/**
 * Stand-in for ShareSDK's Platform (sign-in/share SDK, not served). showUser signs in with the
 * account a run sets in ShareSDK.userId/userName/userIcon and reports it to the listener on the
 * main looper; with no account set it reports an error.
 */
public class Platform {
	public static final int ACTION_USER_INFOR = 8;
	public static final int ACTION_SHARE = 9;

	private final String name;
	private final PlatformDb db = new PlatformDb();
	private PlatformActionListener listener;

	protected Platform(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public PlatformDb getDb() {
		return db;
	}

	public boolean isAuthValid() {
		return db.userId != null;
	}

	public void setPlatformActionListener(PlatformActionListener l) {
		listener = l;
	}

	/** No WeChat app here, so sign-in never goes through SSO either way. */
	public void SSOSetting(boolean disable) {
	}

	/**
	 * The account argument is ignored. Instead of authorizing with the platform as ShareSDK does,
	 * this completes with whatever ShareSDK.userId, userName and userIcon held at call time,
	 * posted to the main looper.
	 */
	public void showUser(String account) {
		final String id = ShareSDK.userId;
		final String userName = ShareSDK.userName;
		final String icon = ShareSDK.userIcon;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (id == null) {
					listener.onError(Platform.this, ACTION_USER_INFOR, new IllegalStateException("no " + name + " account signed in"));
					return;
				}
				db.userId = id;
				db.userName = userName;
				db.userIcon = icon;
				HashMap<String, Object> res = new HashMap<String, Object>();
				res.put("userId", id);
				res.put("userName", userName);
				res.put("userIcon", icon);
				listener.onComplete(Platform.this, ACTION_USER_INFOR, res);
			}
		});
	}

	/** What one share sends: the fields OnekeyShare was given, by name. */
	public static class ShareParams extends HashMap<String, Object> {
		public void setImageData(Bitmap bitmap) {
			put("imageData", bitmap);
		}
	}
}
