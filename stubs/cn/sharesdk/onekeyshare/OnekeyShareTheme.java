package cn.sharesdk.onekeyshare;

/** Stand-in for OnekeyShare's theme (ShareSDK, not served). */
public enum OnekeyShareTheme {
	/**
	 * Only CLASSIC here; OnekeyShare also offers SKYBLUE.
	 */
	CLASSIC
}
