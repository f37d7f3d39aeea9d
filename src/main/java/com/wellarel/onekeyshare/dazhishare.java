/*
 * Opens ShareSDK one-key share dialogs for a local image, a remote image with a link, a captioned
 * link, or a fully configured share. The first three methods follow one pattern: init the SDK,
 * disable SSO, set content, register this object as share callback, attach a button listener, then
 * show the dialog. Both that listener, for WeChat buttons, and the three callbacks reset the
 * application's DoingBT and ShareDvr flags through VLCApplication.getAppContext().
 */
package com.wellarel.onekeyshare;

import android.content.Context;
import android.util.Log;
import android.view.View;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;
import cn.sharesdk.onekeyshare.PlatformListFakeActivity;

import com.alririx.dzgz.R;
import com.tordevia.vlc.VLCApplication;

import java.util.HashMap;
import java.util.List;

public class dazhishare implements PlatformActionListener {
	
    private static final String TAG = dazhishare.class.getCanonicalName();

	/**
	 * Shares a local image file; ShareSDK is initialized with the given context on every call,
	 * before the dialog is built.
	 */
	public void Share2WX(String filepath, Context context){
		ShareSDK.initSDK(context);
		
		OnekeyShare oks = new OnekeyShare();
		
    	//关闭sso授权
		oks.disableSSOWhenAuthorize(); 
		
    			// title标题
    			oks.setTitle("\ufffd\ufffd\ufffd\u01f3\ufffd\ufffd\ufffd,\u04bb\ufffd\ufffd\ufffd\ufffd\ufffd");
    			// text是分享文本
    			oks.setText("\ufffd\ufffd\ufffd\u01f3\ufffd\ufffd\ufffd");
    			oks.setImagePath(filepath);
    			
    			oks.setCallback(this);  
    			
    			
    			
    		    //点击微信按钮时重置分享标识
		oks.setOnShareButtonClickListener(new PlatformListFakeActivity.OnShareButtonClickListener() {
			
			@Override
			public void onClick(View v, List<Object> listPlatform) {
				// Concatenating with an empty string turns a null tag into "null" instead of
				// throwing.
				String tag="" + v.getTag();
    		    Log.e("Share2WX setOnShareButtonClickListener",tag);
				// Any tag containing this prefix clears both flags as soon as the button is
				// tapped, before the share itself ends.
				if(tag.contains("cn.sharesdk.wechat")){
					VLCApplication.getAppContext().setDoingBT(false);
					VLCApplication.getAppContext().setShareDvr(false);
				}
				
			}
		});
		oks.show(context);		
	}
	
	/**
	 * imgUrl is the image shown and linkUrl is the link opened on click.
	 */
	public void Share2WXUrl(Context context, final String linkUrl, String imgUrl){
		ShareSDK.initSDK(context);
		
		OnekeyShare oks = new OnekeyShare();
		
    	//关闭sso授权
		oks.disableSSOWhenAuthorize(); 
		
    			// title标题
    			oks.setTitle("\ufffd\ufffd\ufffd\u01f3\ufffd\ufffd\ufffd,\u04bb\ufffd\ufffd\ufffd\ufffd\ufffd");
    			// text是分享文本
    			oks.setText("\ufffd\ufffd\ufffd\u01f3\ufffd\ufffd\ufffd");
    			// Same flow as Share2WX, but a remote image and a link take the place of a local
    			// file.
    			oks.setImageUrl(imgUrl);
    			oks.setUrl(linkUrl);// 直接点击分享的内嵌网址
    			
    			oks.setCallback(this);  
    			
    			
    			
    		    //点击微信按钮时重置分享标识
		oks.setOnShareButtonClickListener(new PlatformListFakeActivity.OnShareButtonClickListener() {
			
			@Override
			public void onClick(View v, List<Object> listPlatform) {
				String tag="" + v.getTag();
    		    Log.e("Share2WX setOnShareButtonClickListener",tag);
				if(tag.contains("cn.sharesdk.wechat")){
					VLCApplication.getAppContext().setDoingBT(false);
					VLCApplication.getAppContext().setShareDvr(false);
				}
				
			}
		});
		oks.show(context);		
	}

	
	// 分享内嵌视频的链接
	public void showShareVideo(Context context, String linkUrl, String imgUrl, String contextText) {
		ShareSDK.initSDK(context);
		OnekeyShare oks = new OnekeyShare();
		//关闭sso授权
		oks.disableSSOWhenAuthorize(); 
 		// Title comes from the app_name resource and text from the caller, unlike the fixed
 		// strings of the two methods above.
 		oks.setTitle(context.getString(R.string.app_name));
 		oks.setText(contextText);
 		oks.setImageUrl(imgUrl); // 分享的图片
 		oks.setUrl(linkUrl);// 直接点击分享的内嵌网址
         
 		oks.setCallback(this);
 		
 		  //点击微信按钮时重置分享标识
		oks.setOnShareButtonClickListener(new PlatformListFakeActivity.OnShareButtonClickListener() {
			
			@Override
			public void onClick(View v, List<Object> listPlatform) {
				String tag="" + v.getTag();
    		    Log.e("setOnShareButtonClickListener",tag);
				if(tag.contains("cn.sharesdk.wechat")){
					VLCApplication.getAppContext().setDoingBT(false);
					VLCApplication.getAppContext().setShareDvr(false);
				}
				
			}
		});
		oks.show(context);		
		
	}	
	
	/**
	 * Unlike the other three methods, this one neither calls ShareSDK.initSDK nor registers this
	 * object as callback or button listener, so the flag resets below do not run for shares
	 * started here.
	 */
	public void showShare(Context context, boolean silent,  String title, String titleurl, String text,
			final String imagePath, String url, final String filePath){
		OnekeyShare oks = new OnekeyShare();
		// title标题
		oks.setTitle(title);
		// titleUrl标题链接
		oks.setTitleUrl(titleurl);
		// text是分享文本
		oks.setText(text);
		// imagePath是图片的本地路径
		oks.setImagePath(imagePath);//确保SDcard下面存在此张图片
		 
		oks.setUrl(url);
		oks.setFilePath(filePath);
		// comment是对这条分享的评论
		oks.setComment("\ufffd\ufffd\ufffd\ufffd");
		// site是分享此内容的网站名称
		oks.setSite("\ufffd\ufffd\ufffd\u01f3\ufffd\ufffd\ufffd");
		// siteUrl是分享此内容的网站地址
		oks.setSiteUrl("http://www.vendor.example");
		
		// venueName是分享社区名称
		oks.setVenueName("\ufffd\ufffd\ufffd\u01f3\ufffd\ufffd\ufffd");
		// venueDescription是分享社区描述
		oks.setVenueDescription("This is a beautiful place!");
		// 是否直接分享（true则直接分享）
		oks.setSilent(silent);
		oks.setShareFromQQAuthSupport(false);

		// 快捷分享时启动的GUI风格为经典九宫格
		oks.setTheme(OnekeyShareTheme.CLASSIC);
		
		// 令编辑页面显示为Dialog模式
		oks.setDialogMode();
		
		// 在自动授权时禁用SSO方式
		oks.disableSSOWhenAuthorize();
		
		//启动分享
		oks.show(context);
	}
  
	/**
	 * Cancel, completion and error each clear the same two flags, so whichever way a share ends
	 * they are left false; the arguments are not used.
	 */
	@Override
	public void onCancel(Platform arg0, int arg1) {
		VLCApplication.getAppContext().setDoingBT(false);
		VLCApplication.getAppContext().setShareDvr(false);
		Log.e(TAG, "onCancel");
	}
	@Override
	public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
		VLCApplication.getAppContext().setDoingBT(false);
		VLCApplication.getAppContext().setShareDvr(false);
		Log.e(TAG, "onComplete");
	}
	@Override
	public void onError(Platform arg0, int arg1, Throwable arg2) {
		VLCApplication.getAppContext().setDoingBT(false);
		VLCApplication.getAppContext().setShareDvr(false);
		Log.e(TAG, "onError");
	}

}
