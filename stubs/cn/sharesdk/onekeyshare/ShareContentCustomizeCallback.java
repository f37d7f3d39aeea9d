package cn.sharesdk.onekeyshare;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.Platform.ShareParams;

/** Stand-in for OnekeyShare's customize callback (ShareSDK, not served): called before a share is sent. */
public interface ShareContentCustomizeCallback {
	void onShare(Platform platform, ShareParams paramsToShare);
}
