package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.Platform.ShareParams;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Stand-in for ShareSDK's one-key share (not served). There is no platform grid: show() shares to
 * WeChat on the main looper as if its button were tapped (the button listener gets a view tagged
 * with the platform), lets the customize callback edit the params, records them in
 * {@link #shares} (with "platform" = its name) and reports completion to the callback.
 */
public class OnekeyShare {
	/** Every share sent, oldest first. */
	public static final List<ShareParams> shares = new ArrayList<ShareParams>();

	private final ShareParams params = new ShareParams();
	private PlatformActionListener callback;
	private ShareContentCustomizeCallback customizeCallback;
	private PlatformListFakeActivity.OnShareButtonClickListener buttonListener;

	public void setTitle(String s) { params.put("title", s); }
	public void setTitleUrl(String s) { params.put("titleUrl", s); }
	public void setText(String s) { params.put("text", s); }
	public void setImagePath(String s) { params.put("imagePath", s); }
	public void setImageUrl(String s) { params.put("imageUrl", s); }
	public void setUrl(String s) { params.put("url", s); }
	public void setFilePath(String s) { params.put("filePath", s); }
	public void setComment(String s) { params.put("comment", s); }
	public void setSite(String s) { params.put("site", s); }
	public void setSiteUrl(String s) { params.put("siteUrl", s); }
	public void setVenueName(String s) { params.put("venueName", s); }
	public void setVenueDescription(String s) { params.put("venueDescription", s); }

	/** The edit page, its look and SSO don't exist here: these change nothing. */
	public void setSilent(boolean silent) {}
	public void setShareFromQQAuthSupport(boolean support) {}
	public void setTheme(OnekeyShareTheme theme) {}
	public void setDialogMode() {}
	public void disableSSOWhenAuthorize() {}

	public void setCallback(PlatformActionListener l) {
		callback = l;
	}

	public void setShareContentCustomizeCallback(ShareContentCustomizeCallback c) {
		customizeCallback = c;
	}

	public void setOnShareButtonClickListener(PlatformListFakeActivity.OnShareButtonClickListener l) {
		buttonListener = l;
	}

	public void show(final Context context) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Platform platform = ShareSDK.getPlatform(Wechat.NAME);
				if (buttonListener != null) {
					View button = new View(context);
					button.setTag(platform);
					buttonListener.onClick(button, new ArrayList<Object>(Collections.singletonList(platform)));
				}
				if (customizeCallback != null) {
					customizeCallback.onShare(platform, params);
				}
				params.put("platform", platform.getName());
				shares.add(params);
				if (callback != null) {
					callback.onComplete(platform, Platform.ACTION_SHARE, new HashMap<String, Object>());
				}
			}
		});
	}
}
