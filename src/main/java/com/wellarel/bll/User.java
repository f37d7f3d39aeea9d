/*
 * Client for the account server at AppConfig.serverString. It handles password login, third-party
 * registration, profile saving and file download, each sent with loopj AsyncHttpClient and
 * answered through the caller's AsyncHttpResponseHandler. Each call starts a new Thread that
 * builds the client and issues the asynchronous request. Login and reg_third replace
 * Global.myCookieStore with a new PersistentCookieStore, while the other calls attach
 * Global.GetCookies(). A second Login overload posts the credentials through an off-screen WebView
 * and delivers each loaded page's HTML to a Handler through a JavaScript bridge.
 */
package com.wellarel.bll;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.wellarel.core.AppConfig;
import com.wellarel.core.FinalAsyncHttpClient;
import com.wellarel.core.Global;
import com.wellarel.lbs.RoadConditionModel;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import java.io.File;

import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.util.EncodingUtils;

public class User {
	/**
	 * These relative paths are appended to AppConfig.serverString with no separator added between
	 * them.
	 */
	String loginAPI="daza_app/php/login.php?language=zh_cn";
	String reg_thirdAPI="daza_app/php/reg_third.php?language=zh_cn&from=1";
	String save_userinfoAPI="daza_app/php/edit_profile.php?language=zh_cn&platform=0";	
	String downloadjpegAPI="daza_app/profile/";
	
	public void Login(final Context context,final String uName,final String uPWD,final AsyncHttpResponseHandler handler)//登录--异步
	{
		 new Thread(new Runnable() {					
			@Override
			public void run() {
				//初始化cookie
				Global.myCookieStore = new PersistentCookieStore(context);
				//serverSring + API
				String api=AppConfig.serverString+loginAPI;
				//http
				FinalAsyncHttpClient finalAsyncHttpClient=new FinalAsyncHttpClient();
				AsyncHttpClient client=finalAsyncHttpClient.getAsyncHttpClient();
				// Timeout in milliseconds, so 10000 means ten seconds.
				client.setTimeout(10000);				
				//参数
				RequestParams params=new RequestParams();
				params.put("phone", uName);
				params.put("password", uPWD);
				params.put("os", "android");
				// Attaching the newly created store lets cookies from the login response be saved
				// into it.
				client.setCookieStore(Global.myCookieStore);
				client.post(api,params,handler);
			}
		}).start();
	}
	
	/**     
	 * 保存用户资料 --异步
	 * @param File profile
	 * @param String city
	 * @param String birthday
	 * @param String email
	 * @param String nickname
	 * @param String job
	 * @param String realname
	 * @param String company    
	 * @param String hometown
	 * @param String car
	 * @param String intro
	 * @param String platform
	 * @param AsyncHttpResponseHandler handler
	 */
	public void save_userinfo(final File profile,final String city,final String birthday,final String email,final String nickname,final String job,final String realname,
			final String company,final String hometown,final String car,final String intro,final String platform,final AsyncHttpResponseHandler handler)
	{
		new Thread(new Runnable() {					
			@Override
			public void run() {

				//serverString + api
				String api=AppConfig.serverString+save_userinfoAPI;	
				try
				{
					{
						//http
						AsyncHttpClient client=new AsyncHttpClient();		
						BasicCookieStore bcs=Global.GetCookies();
						client.setCookieStore(bcs);       				
						//参数
						RequestParams params=new RequestParams();
						// The image is attached only when profile is a regular, non-empty file.
						// Otherwise the other fields are posted without it.
						if (profile.isFile()&&profile.length()>0)
							params.put("profile", profile,"image/jpeg");
						params.put("city", city);
						params.put("birthday", birthday);
						params.put("email", email);
						params.put("nickname", nickname);
						params.put("job", job);
						params.put("realname", realname);
						params.put("company", company);
						params.put("hometown", hometown);
						params.put("car", car);
						params.put("intro", intro);					
						client.post(api,params,handler);				
					}
				}
				catch(Exception ex)
				{
					Log.d("wellarel.user.client", "save_userinfo", ex);
					// Any exception while building the request, such as a null profile or a
					// missing file, reaches the caller as a failure with status 0 and no headers
					// or body.
					handler.sendFailureMessage(0, null, null, ex);
				}
			}
		}).start();
	}

	
	/**
	 * 第三方登录注册  --异步
	 * @param Context context
	 * @param String uid
	 * @param String phone
	 * @param String nickname
	 * @param String email
	 * @param String profile_url
	 * @param AsyncHttpResponseHandler handler
	 */
	public void reg_third(final Context context,final String uid,final String phone,final String nickname,final String email,final String profile_url,final AsyncHttpResponseHandler handler)
	{
		 new Thread(new Runnable() {					
			@Override
			public void run() {
				//初始化cookie
				Global.myCookieStore = new PersistentCookieStore(context);
				//serverSring + API
				String api=AppConfig.serverString+reg_thirdAPI;
				//http
				AsyncHttpClient client=new AsyncHttpClient();
				BasicCookieStore bcs=Global.GetCookies();
				client.setCookieStore(bcs);
				//参数
				RequestParams params=new RequestParams();
				params.put("uid", uid);
				params.put("phone", phone);
				params.put("nickname", nickname);
				params.put("email", email);
				params.put("profile_url", profile_url);
				params.put("os", "2");
				client.post(api,params,handler);
			}
		}).start();
	}
	
	/**     
	 * 下载文件 --异步
	 * @param int method 0-get 1-post
	 * @param String filename
	 * @param String image_path
	 * @param AsyncHttpResponseHandler handler
	 */
	public void downloadFile(final int method,final String filename,final String image_path,final AsyncHttpResponseHandler handler)
	{
		new Thread(new Runnable() {					
			@Override
			public void run() {

				//image_path + filename
				String api=image_path+filename;	
				//http
				AsyncHttpClient client=new AsyncHttpClient();		
				BasicCookieStore bcs=Global.GetCookies();
				client.setCookieStore(bcs);       				
				//参数
				RequestParams params=new RequestParams();
				// method 0 sends a GET; every other value sends a POST with empty parameters.
				if (method==0) //GET
					client.get(api,params,handler);
				else //post
					client.post(api,params,handler);	
			}
		}).start();
	}
	
	
    /**
     * Holds the model from the latest downloadFile2 call, so the next call replaces it.
     */
    private RoadConditionModel model;

    public RoadConditionModel getModel() {
        return model;
    }

    public void setModel(RoadConditionModel model) {
        this.model = model;
    }

    /**
     * 下载文件 --异步
     *
     * @param String filename
     * @param String image_path
     * @param AsyncHttpResponseHandler handler
     */
    public void downloadFile2(final int method, final String filename, final String image_path, final AsyncHttpResponseHandler handler, RoadConditionModel model) {
        // The model is set before the thread starts, so a handler that calls getModel() sees it,
        // unless another downloadFile2 call on the same User has replaced it in the meantime.
        setModel(model);
        new Thread(new Runnable() {
            @Override
            public void run() {
                //image_path + filename
                String api = image_path + filename;
                //http
                AsyncHttpClient client = new AsyncHttpClient();
                BasicCookieStore bcs = Global.GetCookies();
                client.setCookieStore(bcs);
                //参数
                RequestParams params = new RequestParams();
                if (method == 0) //GET
                    client.get(api, params, handler);
                else //post
                    client.post(api, params, handler);
            }
        }).start();
    }

	
	
	// Login(uName,uPWD,context,h)'s handler: gets the login page's text as obj of a message
	Handler loginHandler;

	/**
	 * Exposed to page scripts as window.local_obj. showSource forwards the HTML as obj of a
	 * message with what 0 to loginHandler, which handles it on that Handler's own Looper.
	 */
	public final class InJavaScriptLocalObj {

		/**
		 * Android API 17 and later only let page JavaScript call methods carrying this annotation.
		 */
		@JavascriptInterface
		public void showSource(String html) {
			Log.d("HTML", html);
			loginHandler.obtainMessage(0, html).sendToTarget();
		}
	}

	public final class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true after loading the URL here keeps every link and redirect inside this
			// WebView.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d("WebView", "onPageStarted");
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.d("WebView", "onPageFinished ");
			// Runs after every finished page, including intermediate pages in a redirect, so
			// loginHandler may get more than one message. The html element's innerHTML is wrapped
			// in <head> tags before it is passed.
			view.loadUrl("javascript:window.local_obj.showSource('<head>'+" + "document.getElementsByTagName('html')[0].innerHTML+'</head>');");
			super.onPageFinished(view, url);
		}
	}

	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
	public void Login(String uName,String uPWD, Context context,Handler h) // 提交登陆信息
	{
		// Both values are URL-encoded into a form body. For example, "a b" becomes "a%20b".
		String paramsString = "phone="+Uri.encode(uName)+"&password="+Uri.encode(uPWD);
		// Stored in a field, so a later Login on the same User sends results from an earlier
		// WebView to the new Handler.
		loginHandler = h;
		String api=AppConfig.serverString+loginAPI;
		// A WebView must be created on the main thread, so this overload, unlike the Thread-based
		// Login, must be called there.
		WebView wView = new WebView(context);
		WebSettings wSet = wView.getSettings();
		wSet.setJavaScriptEnabled(true);
		wView.addJavascriptInterface(new InJavaScriptLocalObj(), "local_obj");
		wView.setWebViewClient(new MyWebViewClient());
		wView.postUrl(api, EncodingUtils.getBytes(paramsString, "utf-8"));
	}
}
