package cn.sharesdk.framework;

/** Stand-in for ShareSDK's PlatformDb: the account a platform signed in with (null until then). */
public class PlatformDb {
	String userId, userName, userIcon;

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserIcon() {
		return userIcon;
	}
}
