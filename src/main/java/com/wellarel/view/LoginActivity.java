/*
 * Android login screen that signs a user in by stored or typed account and password, or through
 * WeChat via ShareSDK, and then fills the shared Global.global_UserInfo. On start it reads saved
 * credentials and a saved third-party identity from preferences and logs in automatically when
 * they are present. Password logins go through User.Login into ahandler, which retries failures,
 * saves the parsed profile to the local database, starts an avatar download and may open
 * DazaMainActivity. WeChat logins pass from authorize through the ShareSDK callbacks and
 * handleMessage to reqData, which either opens SignupPage or calls reqLogin to post the identity
 * to reg_third.php.
 */
package com.wellarel.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

import com.alririx.dzgz.R;
import com.wellarel.bll.User;
import com.wellarel.bll.func;
import com.wellarel.core.Global;
import com.wellarel.core.MyDialog2;
import com.wellarel.core.db.UserInfos;
import com.wellarel.entity.UserInfo;
import com.wellarel.utils.OnLoginListener;
import com.wellarel.utils.SPUtils;
import com.wellarel.utils.Util;
import com.wellarel.view.main.DazaMainActivity;
import com.wellarel.core.AppConfig;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.mob.tools.utils.UIHandler;

import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "ShowToast", "HandlerLeak" })
public class LoginActivity extends BaseActivity implements PlatformActionListener, Handler.Callback, OnLoginListener {
	
	private RelativeLayout loginView;
	private EditText accountEditText, passwordEditText;
	// Holds the "from" extra read in onCreate; ahandler reads it when a response arrives, and only
	// the value "splash" makes a successful password login open the main screen.
	private String comfString = "" ; // 记录登陆的activity.
	// Number of resends for the current password login: relogin sets it to 0 and each onFailure
	// adds 1, so with the cap of 10 one login makes at most 11 requests.
	int loginRetryCount = 0;
	// One handler instance serves the first request and every retry, so the success and retry
	// logic below applies to each attempt.
	AsyncHttpResponseHandler ahandler = new AsyncHttpResponseHandler() { //返回的登陆信息
        public void onSuccess(int httpStatus, Header[] headers, byte[] body) {
        	Util.showPrintMsg("login onSuccess");
        	MyDialog2.Hide();
            // Only HTTP 200 is parsed; any other status just leaves the dialog hidden.
            if(httpStatus==200){//返回信息      	
               String result = new String(  body);                 	                         	
               try {
            	   JSONObject json = new JSONObject(result);  	                   	   
            	   // An "error" of "1" means the server refused the account and its message is
            	   // shown; any other value is taken as success. A missing key throws
            	   // JSONException, which the outer catch prints.
            	   if(json.getString("error").equals("1")) { // 帐号错误
            		   Toast.makeText(LoginActivity.this, json.getString("message"), Toast.LENGTH_SHORT).show();
            	   }
            	   else { // 登陆成功
	                    // Credentials are saved only when neither an account nor a password was
	                    // stored at onCreate, so later automatic logins never overwrite them; the
	                    // values come from the edit texts, not from s_username.
	                    if (TextUtils.isEmpty(account) && TextUtils.isEmpty(password)) {
	                    	//保存密码
	                    	SPUtils.put(LoginActivity.this, "password", passwordEditText.getText().toString().trim());
	                    	//保存帐号
	                    	SPUtils.put(LoginActivity.this, "account", accountEditText.getText().toString().trim());
	                    } 
	                    
	            		// The "message" field is itself a JSON string and is parsed a second time
	            		// to get the profile fields.
	            		JSONObject json2 = new JSONObject(json.getString("message"));	            		
	            		// Global.global_UserInfo is replaced before parsing, so a missing key
	            		// partway through stops the assignments and leaves the new object partly
	            		// filled.
	            		Global.global_UserInfo=new  UserInfo();
	            		Global.global_UserInfo.user_id=json2.getString("user_id");
	            		Global.global_UserInfo.phone=json2.getString("phone");
	            		// The password is the one just sent (s_passwd), not a value from the
	            		// response.
	            		Global.global_UserInfo.password=s_passwd;
	            		Global.global_UserInfo.email=json2.getString("email");
	            		Global.global_UserInfo.sex=json2.getString("sex");
	            		Global.global_UserInfo.city=json2.getString("city");
	            		Global.global_UserInfo.lang=json2.getString("lang");
	            		Global.global_UserInfo.reg_date=json2.getString("reg_date");
	            		Global.global_UserInfo.nickname=json2.getString("nickname");
	            		Global.global_UserInfo.job=json2.getString("job");
	            		Global.global_UserInfo.realname=json2.getString("realname");
	            		Global.global_UserInfo.company=json2.getString("company");	            		
	            		Global.global_UserInfo.hometown = json2.getString("hometown");	            		
	            		Global.global_UserInfo.car   =  json2.getString("car");
	            		Global.global_UserInfo.intro = json2.getString("intro");
	            		Global.global_UserInfo.birthday=json2.getString("birthday");	            		
	            		Global.global_UserInfo.profile=json2.getString("profile");
	            		Global.global_UserInfo.dvr= json2.getString("dvr");
	            		Global.global_UserInfo.last_login=json2.getString("last_login");
	            		Global.global_UserInfo.login_count=json2.getString("login_count");
	            		Global.global_UserInfo.reg_from=json2.getString("reg_from") ;
	            		Global.global_UserInfo.os=json2.getString("os");
	            		// image_path is optional in the response; when it is absent the path falls
	            		// back to the server's profile folder.
	            		try {            			
		            		Global.global_UserInfo.image_path=json2.getString("image_path");
	            		}
	            		catch(JSONException je)
	            		{
		            		Global.global_UserInfo.image_path=AppConfig.serverString + "daza_app/profile/";
	            		}
	            		com.wellarel.core.db.UserInfo db_userInfo = new com.wellarel.core.db.UserInfo();
	            		// The profile is written to the local database before the avatar download
	            		// and navigation begin.
	            		db_userInfo.Save(Global.global_UserInfo);  // 保存信息
	            		
	            		
	            		// The avatar download runs 100 ms later on a Handler made in this
	            		// callback. For os "2" it passes mode 0, profile_url and an empty path;
	            		// for any other os it passes mode 1, the profile name and image_path.
	            		new Handler().postDelayed(new Runnable(){					// 下载头像
	        				public void run() {		
	        					User bllUser = new User();	   	     
	        					if(Global.global_UserInfo.os.equals("2"))
	        					{
	        						bllUser.downloadFile(0, profile_url, "", Handler_downloadFile);
	        					}
	        					else 
	        					{
	        						bllUser.downloadFile(1, Global.global_UserInfo.profile, Global.global_UserInfo.image_path , Handler_downloadFile);
	        					}
	        				}
	        	  
	        			}, 100);		
	            		
	        			MyDialog2.Hide();	            		            		
	        			// The null check covers a launch without the "from" extra; any start other
	        			// than "splash" stays on this screen after a successful login.
	        			if(comfString != null && comfString.equals("splash"))
	        			{ 
	        				Intent intent = new Intent();
	         				// FLAG_ACTIVITY_NO_ANIMATION and overridePendingTransition(0, 0)
	         				// together suppress both the opening and the closing transition.
	         				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	         				intent.setClass(LoginActivity.this, DazaMainActivity.class);
	         				LoginActivity.this.startActivity(intent);
	         				LoginActivity.this.finish();
	         				LoginActivity.this.overridePendingTransition(0, 0);	            		   							
	        			} 
            	   }
               } catch (JSONException e) {
				e.printStackTrace();
               }
            }
        }
        
        // On a network failure the same request is resent after a delay until ten retries have
        // been made.
        public void onFailure(int httpStatus, Header[]  headers,  byte[]  body,  Throwable  error)
        {
        	  error.printStackTrace();        	  
        	  // Counts 0 to 9 pass this test, so ten retries are made; when the count reaches 10
        	  // the user gets the network toast instead.
        	  if(loginRetryCount<10) // 重发10次登陆包
        	  {
				 Global.ShowPrintMsg("\ufffd\ufffd"+loginRetryCount+"");
        		 loginRetryCount++; 
        		 // Each retry builds a new User and resends s_username and s_passwd as they stand
        		 // at that moment, 500 ms later, back into ahandler.
        		 new Handler().postDelayed(new Runnable(){
 					public void run() {		 					
 	 					User bllUser = new User();												
 						bllUser.Login(LoginActivity.this, s_username, s_passwd, ahandler);
 					}
 	 		  
 				 }, 500); 
        	  }        	  
        	  else
        	  {
        		  Global.ShowPrintMsg("" + loginRetryCount);
        		  // Shown once retries are used up, together with hiding the progress dialog.
        		  Toast.makeText(LoginActivity.this, R.string.fail_to_check_network, Toast.LENGTH_SHORT).show();
        		  MyDialog2.Hide();
        	  } 
        }
    };
    
    // Receives the avatar bytes from User.downloadFile and saves them as a bitmap named after
    // Global.global_UserInfo.profile.
    AsyncHttpResponseHandler Handler_downloadFile = new AsyncHttpResponseHandler() { //下载文件
        public void onSuccess(int httpStatus, Header[] headers, byte[] file_body) {        	
            if(httpStatus==200){ // 图片信息         	
            	int lenght = file_body.length;
            	// An empty body is skipped, so nothing is decoded or saved.
            	if(lenght > 0) // 图片不为空
            	{
            		try {
        	    		// Any exception thrown while decoding or saving is logged and ignored, so
        	    		// a bad image never interrupts the login flow.
        	    		Bitmap b = BitmapFactory.decodeByteArray(file_body, 0, lenght);
        	    		func fc = new   func();
        				fc.saveBitmap(Global.global_UserInfo.profile, b);
            		}
            		catch(Exception e) // 下载报错
            		{
            			Log.d("wellarel.login.downusericon", e.getMessage() );
            		}
        	    	
            	}            	               	   
            }
        }        
        public void onFailure(int httpStatus, Header[]  headers,  byte[]  body,  Throwable  error)
        {
        	  error.printStackTrace();                	                 
        }
    };
    
    // 用于登录的filed
    String s_username = "";
    private String s_passwd;
    String []connectObjects;    
    static String _ssid="";    
    String   connectSSID = "";
    String connectMac = "";
    
    // Third-party identity restored from the preference keys "userId", "userName", "userIcon" and
    // "phone"; login_three sends these fields.
    private String userId;
	private String userName;
	private String userIcon;
	String profile_url = "";
	private String phone;
	private Handler handler;
	// Stored password-login credentials; besides gating automatic login, their emptiness decides
	// whether ahandler saves new ones.
	private String account;
	private String password;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	
		super.onCreate(savedInstanceState);
		// Bound to the main thread's looper because it is created in onCreate, so messages sent to
		// it run handleMessage there.
		handler = new Handler(this);
		Title.setText(R.string.label_user_login);
		Reback.setVisibility(View.GONE);
		
		// SPUtils.get is given "" as the default, so a missing key reads as an empty string rather
		// than null.
		account = (String) SPUtils.get(this, "account", "");
		password = (String) SPUtils.get(this, "password", "");
		userId = (String) SPUtils.get(this, "userId", "");
		phone = (String) SPUtils.get(this, "phone", "");
		userName = (String) SPUtils.get(this, "userName", "");
		userIcon = (String) SPUtils.get(this, "userIcon", "");
		// Automatic password login starts only when both an account and a password are stored.
		if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)) {
			MyDialog2.Show(getResources().getString(R.string.user_logining), this, true);
			// 登陆
			s_username = account;
			s_passwd = password;
			login(0); // 正常登陆
		}
		// Automatic third-party login needs the id, name and icon, but not the phone; if both
		// stored sets exist, both logins start.
		if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(userName) && !TextUtils.isEmpty(userIcon)) {
			MyDialog2.Show(getResources().getString(R.string.user_logining), this, true);
			// 登陆
			login_three(userId, phone, userName, userIcon);
		}
		// ShareSDK must be initialized before a WeChat login can call getPlatform; onDestroy stops
		// it again.
		ShareSDK.initSDK(this); 
		comfString = getIntent().getStringExtra("from");  // 获取是从哪里启动的       	
		
		// The login layout is inflated into the baseContent container of the base layout and
		// stretched to fill it.
		LinearLayout.LayoutParams paraLayoutParams = new  LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,  LinearLayout.LayoutParams.MATCH_PARENT); 
		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.baseContent);
		 loginView=(RelativeLayout) View.inflate(this, R.layout.activity_login, null);
		 contentLayout.addView(loginView);
		 loginView.setLayoutParams(paraLayoutParams);
		 
		 TextView registerTextView = (TextView) loginView.findViewById(R.id.rightLabel);
		 TextView forgetpwdTextView = (TextView) loginView.findViewById(R.id.textView2);
		 accountEditText = (EditText) loginView.findViewById(R.id.EditText02);
		 passwordEditText = (EditText) loginView.findViewById(R.id.EditText1);
		 
		forgetpwdTextView.setOnClickListener(this);
		 
		// Underlines the register and forgot-password labels so they read as links.
		registerTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);	
		registerTextView.setOnClickListener(this);
		
		forgetpwdTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		forgetpwdTextView.setOnClickListener(this);

		// The login button is looked up on the activity, not on loginView; either way the click
		// goes to onClick.
		Button userinfoButton = (Button) findViewById(R.id.button1);
		userinfoButton.setOnClickListener(this);
		
		findViewById(R.id.login_weixin).setOnClickListener(this);
	}

	// Posts the stored third-party identity to reg_third.php with os "2" and a 25-second timeout.
	// When the nested message parses, it stores the identity and phone, rebuilds
	// Global.global_UserInfo, saves it, schedules the avatar download and opens the main screen.
	@SuppressWarnings("deprecation")
	private void login_three(String userId, String phone, String userName, String userIcon) {
		// 请求数据
		AsyncHttpClient client = new AsyncHttpClient();
		// A PersistentCookieStore keeps cookies in the app's preferences; it is also stored in
		// Global.myCookieStore so the session cookies set by this request persist.
		Global.myCookieStore = new PersistentCookieStore(this);			
		client.setTimeout(25000);		
		RequestParams params = new RequestParams();
		params.put("uid", this.userId);
		params.put("phone", this.phone);
		params.put("nickname", this.userName);
		params.put("email", "");
		params.put("profile_url", this.userIcon);
		params.put("os", "2");
		client.setCookieStore(Global.myCookieStore);
		client.post(AppConfig.serverString + "daza_app/php/reg_third.php?language=zh_cn&from=1", params, new AsyncHttpResponseHandler() {
			public void onSuccess(int httpStatus, Header[] headers, byte[] body) {
				MyDialog2.Hide();				
				try {
					String string = new String(body);
					JSONObject json = new JSONObject(string);					
					// These preferences are written before the message is parsed, so they stay
					// even if parsing then fails.
					SPUtils.put(LoginActivity.this, "userId", LoginActivity.this.userId);
					SPUtils.put(LoginActivity.this, "userName", LoginActivity.this.userName);
					SPUtils.put(LoginActivity.this, "userIcon", LoginActivity.this.userIcon);
					
				    //登陆成功
              		JSONObject json2 = new JSONObject(json.getString("message"));	            		
              		Global.global_UserInfo = new  UserInfo();
              		Global.global_UserInfo.user_id = json2.getString("user_id");
              		Global.global_UserInfo.phone = json2.getString("phone");
              		SPUtils.put(LoginActivity.this, "phone", json2.getString("phone"));
              		// Unlike the password path, the password here comes from the server response.
              		Global.global_UserInfo.password = json2.getString("password");
              		Global.global_UserInfo.email = json2.getString("email");
              		Global.global_UserInfo.sex = json2.getString("sex");
              		Global.global_UserInfo.city = json2.getString("city");
              		Global.global_UserInfo.lang = json2.getString("lang");
              		Global.global_UserInfo.reg_date = json2.getString("reg_date");
              		Global.global_UserInfo.nickname = json2.getString("nickname");
              		Global.global_UserInfo.job = json2.getString("job");
              		Global.global_UserInfo.realname = json2.getString("realname");
              		Global.global_UserInfo.company = json2.getString("company");	            		
              		Global.global_UserInfo.hometown = json2.getString("hometown");	            		
              		Global.global_UserInfo.car   =  json2.getString("car");
              		Global.global_UserInfo.intro = json2.getString("intro");
              		Global.global_UserInfo.birthday = json2.getString("birthday");	            		
              		Global.global_UserInfo.profile = json2.getString("profile");
              		Global.global_UserInfo.dvr = json2.getString("dvr");
              		Global.global_UserInfo.last_login = json2.getString("last_login");
              		Global.global_UserInfo.login_count = json2.getString("login_count");
              		Global.global_UserInfo.reg_from = json2.getString("reg_from") ;
              		Global.global_UserInfo.os = json2.getString("os");
              		// Third-party accounts always use the server's profile folder as the image
              		// path.
              		Global.global_UserInfo.image_path = AppConfig.serverString + "daza_app/profile/";	            		
              		com.wellarel.core.db.UserInfo db_userInfo = new com.wellarel.core.db.UserInfo();
              		db_userInfo.Save(Global.global_UserInfo);  // 保存信息
              		
              		
              		new Handler().postDelayed(new Runnable(){					// 下载头像
          				public void run() {		
          					User bllUser = new User();	
          					bllUser.downloadFile(1, Global.global_UserInfo.profile, Global.global_UserInfo.image_path , Handler_downloadFile);
          				}
          	  
          			}, 100);		

					// 跳转到首页
					Intent intent = new Intent();
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					intent.setClass(LoginActivity.this, DazaMainActivity.class);
					LoginActivity.this.startActivity(intent);
					LoginActivity.this.finish();
					LoginActivity.this.overridePendingTransition(0, 0);				    
				} catch (JSONException e) {
					e.printStackTrace();
				}
            }

			
			// A failed request is ignored here.
			public void onFailure(int httpStatus, Header[] headers, byte[] body, Throwable error) {
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Pairs with ShareSDK.initSDK in onCreate.
		ShareSDK.stopSDK(this);
		super.onDestroy();
		
	}
	
    // Shows the progress dialog and, for type 0, requires a username and a password, each either
    // typed or stored. For example, automatic login from onCreate copies the stored account into
    // s_username, so the checks pass. Type 1 skips the checks and goes to WeChat.
    @SuppressLint("ShowToast")
	protected void login(int type) {	
   	MyDialog2.Show(getResources().getString(R.string.user_logining), this, true);
	if (type == 0) {
		if (TextUtils.isEmpty(s_username) && TextUtils.isEmpty(account)) {
			Toast.makeText(this, R.string.username_can_not_null, Toast.LENGTH_SHORT).show();
			return;
		} else if (TextUtils.isEmpty(s_passwd) && TextUtils.isEmpty(password)) {
			Toast.makeText(this, R.string.password_can_not_null, Toast.LENGTH_SHORT).show();
			return;
		}
	}
	connectSSID = "";
	
	relogin(type);
    }
    
    
    @SuppressWarnings("deprecation")
	private void relogin(int type) {
		// Setting the counter to 0 gives every new login its own ten retries, even after an
		// earlier one used them up.
		loginRetryCount = 0; //登陆包重发数
		if (type == 1) {
			authorize(ShareSDK
				.getPlatform(Wechat.NAME));
		} else {
			User bllUser = new User();
			bllUser.Login(this, s_username, s_passwd, ahandler);
		}	
	}
	
	// 注册
	private void register() {
		// Opens RegisterActivity2 without finishing this screen, so Back returns here.
		Intent intent = new Intent();
		intent.setClass(this, RegisterActivity2.class);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case  R.id.button1:
			// The trimmed edit text values replace any stored credentials for this attempt.
			s_username = accountEditText.getText().toString().trim();
			s_passwd = passwordEditText.getText().toString().trim();
				login(0); // 正常登陆
			break;
		//注册	
		case  R.id.rightLabel:
			register();     
		    break;

		// 忘记密码
		case R.id.textView2:
			Intent intent2 = new Intent();
			intent2.setClass(LoginActivity.this, ForgetPwdActivity.class);
			startActivity(intent2);
			break;
		// 微信登陆
		case R.id.login_weixin:
			login(1);
		default:
			super.onClick(v);
			break;
		}
	}
    
	// If ShareSDK already holds a valid authorization with a user id, it posts MSG_USERID_FOUND
	// and MSG_LOGIN through UIHandler. Otherwise it registers this activity as listener and calls
	// showUser, whose result comes back in onComplete, onError or onCancel.
	private void authorize(Platform plat) {
		if (plat == null) {
			return;
		}
		
		 if(plat.isAuthValid()) {
			  
			  String userId = plat.getDb().getUserId(); 
			  String userName = plat.getDb().getUserName();
			  String userIcon = plat.getDb().getUserIcon();
			  // With no cached user id, even a valid authorization falls through to a fresh
			  // showUser request.
			  if(userId != null) { 
				  UIHandler.sendEmptyMessage(MSG_USERID_FOUND, LoginActivity.this);
				  login(plat.getName(), userId, userName, userIcon, null);
				  
				  return;
			  }
			 
		 }    
		plat.setPlatformActionListener(this);
		// true不使用SSO授权，false使用SSO授权
		plat.SSOSetting(true);
		// 获取用户资料
		plat.showUser(null);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	// Only the user-info action is forwarded; handleMessage does not read the platform name and
	// result map put into obj.
	@Override
	public void onComplete(Platform platform, int action,
			HashMap<String, Object> res) {
		if (action == Platform.ACTION_USER_INFOR) {
			Message msg = new Message();
			msg.what = MSG_AUTH_COMPLETE;
			msg.obj = new Object[] { platform.getName(), res };
			handler.sendMessage(msg);
		}
	}
	
	@Override
	public void onError(Platform platform, int action, Throwable t) {
		// Only user-info errors reach the UI; the stack trace is printed for every action.
		if (action == Platform.ACTION_USER_INFOR) {
			handler.sendEmptyMessage(MSG_AUTH_ERROR);
		}
		t.printStackTrace();
	}

	@Override
	public void onCancel(Platform platform, int action) {
		if (action == Platform.ACTION_USER_INFOR) {
			handler.sendEmptyMessage(MSG_AUTH_CANCEL);
		}
	}
	
	// Message codes shared by handler and UIHandler; handleMessage switches on them, so they must
	// stay distinct.
	private static final int MSG_USERID_FOUND = 1;
	private static final int MSG_LOGIN = 2;
	private static final int MSG_AUTH_CANCEL = 3;
	private static final int MSG_AUTH_ERROR = 4;
	private static final int MSG_AUTH_COMPLETE = 5;
	
	// Packs the third-party identity into a Bundle and sends it as MSG_LOGIN through UIHandler, so
	// reqData starts from handleMessage.
	private void login(String plat, String userId, String userName,
			String userIcon, HashMap<String, Object> userInfo) {
		Message msg = new Message();
		msg.what = MSG_LOGIN;
		msg.obj = plat;
		Bundle bundle = new Bundle();
		bundle.putString("userId", userId);
		bundle.putString("userName", userName);
		bundle.putString("userIcon", userIcon);
		msg.setData(bundle);
		
		UIHandler.sendMessage(msg, this);
	
	}

	@Override
	public boolean onSignin(String platform, HashMap<String, Object> res) {
		return true;
	}

	@Override
	public boolean onSignUp(UserInfos info) {
		return true;
	}

	@Override
	public boolean handleMessage(Message msg) {
		
		switch(msg.what) {
		case MSG_USERID_FOUND: {
			MyDialog2.Hide();
		}
		break;
		case MSG_LOGIN: {
			MyDialog2.Hide();
			//第三方登陆
			reqData(msg.getData().getString("userId"), msg.getData().getString("userName"), msg.getData().getString("userIcon"));
		}
		break;
		case MSG_AUTH_CANCEL: {
			MyDialog2.Hide();
			Toast.makeText(this, R.string.cancel_authorize, Toast.LENGTH_SHORT).show();
		}
		break;
		case MSG_AUTH_ERROR: {
			MyDialog2.Hide();
			Toast.makeText(this, R.string.authorize_fail, Toast.LENGTH_SHORT).show();
		}
		break;
		case MSG_AUTH_COMPLETE: {
			// 取消对话框
			MyDialog2.Hide();
			Toast.makeText(this, R.string.authorize_success, Toast.LENGTH_SHORT).show();
			// Runs authorize again now that showUser has succeeded, so this time it takes the
			// cached-identity branch and sends MSG_LOGIN.
			authorize(ShareSDK
					.getPlatform(Wechat.NAME));
		}
		break;
		}
		return false;
	}
	
	// Asks the server whether the WeChat uid is already known. "1" opens SignupPage with the
	// identity, using request code 0, and "0" calls reqLogin. Any other value, a parse error or a
	// request failure does nothing.
	private void reqData(final String userId, final String userName, final String userIcon) {
		// 判断用户是否存在
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(AppConfig.serverString + "daza_app/php/user/checkUserPhone.php?language=zh_cn&from=1&uid=" + userId, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int httpStatus, Header[] headers, byte[] body) {
				String string = new String(body);
				try {
					JSONObject json = new JSONObject(string);	
					String regResult = json.getString("error");
					if ("1".equals(regResult)) { //不存在，跳到客户端注册页面
						Intent intent = new Intent();
						intent.putExtra("userId", userId);
						intent.putExtra("userName", userName);
						intent.putExtra("userIcon", userIcon);
						intent.setClass(LoginActivity.this, SignupPage.class);
						startActivityForResult(intent, 0);
					}else if ("0".equals(regResult)) {
						reqLogin(userId, userName, userIcon);
					}
				} catch (JSONException e) {
				}
			}
			
			@Override
			public void onFailure(int httpStatus, Header[] headers, byte[] body, Throwable error) {
			}
		});
	}
	
	/**
	 * 第三方登陆
	 */
	@SuppressWarnings("deprecation")
	private void reqLogin(final String userId, final String userName, final String userIcon) {
		AsyncHttpClient client = new AsyncHttpClient();
		Global.myCookieStore = new PersistentCookieStore(this);
		RequestParams params = new RequestParams();
		params.put("uid", userId);
        // The phone comes from preferences, "" if none was saved, and the field is updated too.
        phone = (String) SPUtils.get(LoginActivity.this, "phone", "");
		params.put("phone", phone);
		params.put("nickname", userName);
		params.put("email", "");
		params.put("profile_url", userIcon);
		params.put("os", "2");
		client.setCookieStore(Global.myCookieStore);
		client.post(AppConfig.serverString + "daza_app/php/reg_third.php?language=zh_cn&from=1", params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int httpStatus, Header[] headers, byte[] body) {
				String string = new String(body);
				try {
					JSONObject json = new JSONObject(string);	
					String regResult = json.getString("error");
					// Only an "error" of "0" is handled; any other value leaves the screen as it
					// is.
					if ("0".equals(regResult)) { 
						JSONObject json2 = new JSONObject(json.getString("message"));
						Global.global_UserInfo = new  UserInfo();
                    	Global.global_UserInfo.user_id = json2.getString("user_id");
                    	// The stored id drops the prefix, so a user_id of "platform_wechat_abc" is
                    	// saved as "abc".
                    	SPUtils.put(LoginActivity.this, "userId", json2.getString("user_id").replace("platform_wechat_", ""));
                        Global.global_UserInfo.phone = json2.getString("phone");
                        SPUtils.put(LoginActivity.this, "phone", json2.getString("phone"));
                        Global.global_UserInfo.password = json2.getString("password");
                        Global.global_UserInfo.email = json2.getString("email");
                        Global.global_UserInfo.sex = json2.getString("sex");
                        Global.global_UserInfo.city = json2.getString("city");
                        Global.global_UserInfo.lang = json2.getString("lang");
                        Global.global_UserInfo.reg_date = json2.getString("reg_date");
                        Global.global_UserInfo.nickname = json2.getString("nickname");
                        SPUtils.put(LoginActivity.this, "userName", json2.getString("nickname"));
                        Global.global_UserInfo.job = json2.getString("job");
                        Global.global_UserInfo.realname = json2.getString("realname");
                        Global.global_UserInfo.company = json2.getString("company");	            		
                        Global.global_UserInfo.hometown = json2.getString("hometown");	            		
                        Global.global_UserInfo.car   =  json2.getString("car");
                        Global.global_UserInfo.intro = json2.getString("intro");
                        Global.global_UserInfo.birthday=json2.getString("birthday");	            		
                        Global.global_UserInfo.profile=json2.getString("profile"); 
                        Global.global_UserInfo.dvr= json2.getString("dvr");
                        Global.global_UserInfo.last_login=json2.getString("last_login");
                        Global.global_UserInfo.login_count=json2.getString("login_count");
                        Global.global_UserInfo.reg_from=json2.getString("reg_from") ;
                        Global.global_UserInfo.os=json2.getString("os");
                        Global.global_UserInfo.image_path=AppConfig.serverString + "daza_app/profile/";	            		
                        // Unlike image_path, the stored icon is a full URL: the profile folder
                        // followed by the profile file name.
                        SPUtils.put(LoginActivity.this, "userIcon", AppConfig.serverString + "daza_app/profile/" + json2.getString("profile"));
                        com.wellarel.core.db.UserInfo db_userInfo = new com.wellarel.core.db.UserInfo();
                        db_userInfo.Save(Global.global_UserInfo);  // 保存信息
                        
                        new Handler().postDelayed(new Runnable(){					// 下载头像
            				public void run() {		
            					User bllUser = new User();	
            					bllUser.downloadFile(1, Global.global_UserInfo.profile, Global.global_UserInfo.image_path , Handler_downloadFile);
            				}
            	  
            			}, 100);	

						// 跳转到首页
						Intent intent = new Intent();
						intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						intent.setClass(LoginActivity.this, DazaMainActivity.class);
						LoginActivity.this.startActivity(intent);
						LoginActivity.this.finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(int httpStatus, Header[] headers, byte[] body, Throwable error) {
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 9 from a started activity closes this screen; every other result keeps
		// it open.
		switch (resultCode) {
		case 9:
			finish();
			break;

		}
	}
 
}
