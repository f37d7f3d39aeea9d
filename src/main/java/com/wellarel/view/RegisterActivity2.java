/*
 * Registers a new user in two stages. Getting a code asks SMSSDK to send an SMS to the entered
 * number with country code "86" and starts a 90-second countdown on the code button; a Timer posts
 * ticks to a main-thread Handler that drives it. Registering validates the form, opens a loading
 * dialog and submits the code to SMSSDK. When the SDK's event handler receives a successful
 * verification, it posts the stored form fields to the registration endpoint, unless the user has
 * cancelled the dialog. The event handler is registered in onCreate and unregistered in onDestroy.
 */
package com.wellarel.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.alririx.dzgz.R;
import com.wellarel.core.AppConfig;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity2 extends BaseActivity{	
	LinearLayout registerView;//主布局
	LinearLayout manLayout,wonmenLayout;
	EditText phoneEditText,registerCodeEditText;
	Button registerButton,captButton;
	/**
	 * Created in onCreate on the main thread. It receives the Timer's what==1 ticks, so the
	 * countdown always updates the button on the UI thread.
	 */
	Handler handler = null;
	EventHandler eventHandler;
	/**
	 * Relative path that subReg appends to AppConfig.serverString.
	 */
	String regAPI = "daza_app/php/reg.php?language=zh_cn&from=0";
	String regCodeCheckAPI = "daza_app/php/verifySms.php";
	@Override
	@SuppressLint("HandlerLeak")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Title.setText(R.string.label_user_register);
		
		LinearLayout.LayoutParams paraLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
		LinearLayout contentLayout = (LinearLayout) this.findViewById(R.id.baseContent);
		// The registration form is inflated into the base layout's baseContent container and fills
		// it.
		View loginView = View.inflate(this, R.layout.activity_user_register, null);
		contentLayout.addView(loginView);
		loginView.setLayoutParams(paraLayoutParams);
		
		phoneEditText = (EditText)loginView.findViewById(R.id.txtPhone);
		
		registerButton = (Button)loginView.findViewById(R.id.btnreg);
		registerButton.setOnClickListener(this);
		Button captBtn = (Button)loginView.findViewById(R.id.button1);
		captBtn.setOnClickListener(this);
		
		// This searches the whole activity hierarchy, which includes the form added above, so it
		// finds the same button1 as captBtn. It only works after addView.
		captButton = (Button)findViewById(R.id.button1);
		
		manLayout = (LinearLayout)loginView.findViewById(R.id.man);
		manLayout.setOnClickListener(this);
		wonmenLayout = (LinearLayout)loginView.findViewById(R.id.women);
		wonmenLayout.setOnClickListener(this);
		
		registerCodeEditText = (EditText)loginView.findViewById(R.id.EditText01);
		
		// Each tick with capt above 0 shows the remaining seconds and then decrements. At 0 it
		// restores the button and stops the timer. Example: the tick at time 0 shows 90, and the
		// tick at about 90 seconds finds 0 and re-enables the button.
		handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				if(msg.what == 1){
					if(capt == 0){
						captButton.setBackgroundResource(R.drawable.buttonselector); 
						captButton.setText(getResources().getString(R.string.get_checkcode)); 
						capt = 90; 
						timer.cancel(); 
						captButton.setEnabled(true);						
					}else{
						captButton.setBackgroundResource(R.drawable.buttonrectgraynormal);
						captButton.setText(capt+getResources().getString(R.string.after_seconds_to_retry)); 
						capt--; 
					}
				}
				super.handleMessage(msg);
			}
			
		};
		
		// Every UI change in this callback is wrapped in runOnUiThread. A completed verification
		// moves on to subReg, and a completed code request shows a toast.
		eventHandler = new EventHandler() {
		
		public void afterEvent(final int event, final int result, final Object data) {
		
		if(result == SMSSDK.RESULT_COMPLETE) {
		////回调完成
			if(event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE){
			//提交验证码成功
				RegisterActivity2.this.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// cancelReg is set when the loading dialog is cancelled. It stops the
						// upload even though SMS verification has already succeeded.
						if(cancelReg)
							return;
						loadingTextView.setText(getResources().getString(R.string.is_committing_information));
						subReg();
					}
				});
			}else if(event == SMSSDK.EVENT_GET_VERIFICATION_CODE){
				//获取验证码成功
				RegisterActivity2.this.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Toast.makeText(RegisterActivity2.this, R.string.checkcode_success, Toast.LENGTH_SHORT).show();	
					}
				});
			}
		}else{
			((Throwable)data).printStackTrace();
			// Any result other than RESULT_COMPLETE treats data as a Throwable. It also closes the code-check
			// dialog, stops the countdown and re-enables the code button right away.
			RegisterActivity2.this.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// The dialog can still be null when the failure comes from a code request made
					// before any register attempt.
					if(dialog!=null)
						dialog.dismiss();
					Toast.makeText(RegisterActivity2.this, R.string.checkcode_failed, Toast.LENGTH_SHORT).show();
					capt = 90; 
					if(timer!=null)
						timer.cancel(); 
					captButton.setEnabled(true);
					captButton.setBackgroundResource(R.drawable.buttonselector); 
					captButton.setText(getResources().getString(R.string.get_checkcode)); 						
				}
			});
		}
		}
		};
		SMSSDK.registerEventHandler(eventHandler);
	}

	@Override
	protected void onResume() {     
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Unregistering stops the SDK from delivering events to this activity after it is
		// destroyed.
		SMSSDK.unregisterEventHandler(eventHandler);
		super.onDestroy();
	}
	private List<String> list = new ArrayList<String>();
	private List<String> listTag = new ArrayList<String>();
	/**
	 * Sex sent at registration until a row is tapped; "1" is the value selectSex uses for male.
	 */
	private String s_sex = "1";
	/**
	 * 注册之前先检查手机号的合法性,通过Web服务进行注册
	 * ***********************************************************************
	 */
	String s_userphone ,s_passwd,s_email,s_city,s_sex_new;
	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
	public void register()
	{
		// Copies the sex at submit time, so tapping a row while verification is pending does not
		// change what gets uploaded.
		s_sex_new = s_sex;
		EditText text_userphone = (EditText)this.findViewById(R.id.txtPhone);
	    EditText text_passwd = (EditText)this.findViewById(R.id.txtpassword);
		EditText text_passwd2 = (EditText)this.findViewById(R.id.txtpassword2);
		EditText text_email = (EditText)this.findViewById(R.id.txtemail);
		Spinner  text_city = (Spinner) this.findViewById(R.id.txteaddress);
		
		s_userphone = text_userphone.getText().toString().trim();	
		s_passwd = text_passwd.getText().toString().trim();
		String s_passwd2 = text_passwd2.getText().toString().trim();
		s_email = text_email.getText().toString().trim();
		s_city = ((TextView) text_city.getSelectedView()).getText().toString().trim();
		String reCode = registerCodeEditText.getText().toString().trim();
		
		// The checks run in order and the first failure shows its toast and stops: code, phone
		// empty, phone length 11, confirm password empty, password length 6 to 20, email empty,
		// email contains "@", and passwords match. Example: a 10-digit phone shows
		// mobile_number_illegal.
		if(reCode.length() == 0){
			Toast.makeText(this, R.string.input_checkcode, Toast.LENGTH_SHORT).show();
			return ;
		}	
		
		if(s_userphone==null || s_userphone.equals(""))
		{
			Toast.makeText(this,R.string.mobile_number_not_null ,Toast.LENGTH_SHORT).show();
		}			
		else if(s_userphone.length()!=11)
		{
			Toast.makeText(this,R.string.mobile_number_illegal ,Toast.LENGTH_SHORT).show();
		}							
		else if(s_passwd==null || s_passwd2.equals(""))
			Toast.makeText(this,R.string.password_not_null ,Toast.LENGTH_SHORT).show();
		else if(s_passwd.length()<6 || s_passwd.length()>20)
			Toast.makeText(this,R.string.password_length_condition ,Toast.LENGTH_SHORT).show();
		else if(s_email==null || s_email.equals(""))
			Toast.makeText(this,R.string.email_not_null ,Toast.LENGTH_SHORT).show();
		else if(s_email.contains("@")==false)
			Toast.makeText(this,R.string.email_illegal,Toast.LENGTH_SHORT).show();	
		else if(s_passwd2.equals(s_passwd)==false)	
			Toast.makeText(this,R.string.password_not_the_same ,Toast.LENGTH_SHORT).show();	
		else
		{
			// Clears any earlier cancellation so this attempt can reach subReg.
			cancelReg = false;
			checkRegCode(s_userphone, reCode);
		}	
	}
	boolean cancelReg = false;
	/**
	 * Must run before the verification result arrives, because the submit-code callback writes to
	 * loadingTextView and later handlers cancel this dialog.
	 */
	void checkRegCode(String phone,String regcode){
		
		View view = LayoutInflater.from(this).inflate(R.layout.view_loading, null);
		loadingTextView = (TextView)view.findViewById(R.id.loading_textView1);
		loadingTextView.setText(getResources().getString(R.string.is_checking_code));
		// Cancelling the dialog only sets cancelReg. The SDK verification still completes, and its
		// callback then skips the upload.
		dialog = new Dialog(this,R.style.dialog);
		dialog.setContentView(view);
		dialog.show();
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface arg0) {
				cancelReg = true;
			}
		});
		// "86" is the country code sent with the phone number.
		SMSSDK.submitVerificationCode("86", phone, regcode);
	}
	
	/**
	 * Sends the fields saved by register() along with os "2". No cookie store is set, and the
	 * reply goes to ahandler2.
	 */
	void subReg(){
		String api = AppConfig.serverString + regAPI;
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("phone", s_userphone);
		params.put("password", s_passwd);
		params.put("email", s_email);
		params.put("sex",s_sex_new);
		params.put("city", s_city);
		params.put("os", "2");
        client.post(api,params,ahandler2);//发送请求
	}
	
	/**
	 * A single handler instance is shared by every registration post. Failures log the error,
	 * close the dialog and show the failure toast.
	 */
	AsyncHttpResponseHandler ahandler2 = new AsyncHttpResponseHandler(){
        public void onFailure(int statusCode,Header[] headers, byte[] responseBody,Throwable error)
        {
        	error.printStackTrace();
        	dialog.cancel();
        	Toast.makeText(RegisterActivity2.this, R.string.register_fail, Toast.LENGTH_SHORT).show();
        }
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody){
            if(statusCode!=200)return;
            String result  = new String(responseBody);
            JSONObject ml;
            try
            {
            	ml = new JSONObject(result);
            	// "error" is read as a string and compared with "0". Anything else shows the
            	// failure toast and leaves the screen open.
            	if(ml.getString("error").equals("0"))
            	{
            		Toast.makeText(RegisterActivity2.this, R.string.register_success, Toast.LENGTH_SHORT).show();
            		RegisterActivity2.this.finish();
            	}
            	else
            	{
            		Toast.makeText(RegisterActivity2.this, R.string.register_fail, Toast.LENGTH_SHORT).show();
            	}
            } catch (JSONException e) {
				e.printStackTrace();
			}   
            // Reached after success, a non-zero error or a JSON parse error, so the dialog closes
            // in each of those cases.
            dialog.cancel();
        }
	};
		
	/**
	 * Only the length is checked, so any 11-character string passes.
	 */
	public boolean CheckPhoneNumber(String mobiles){  
	boolean re = true;
	if(mobiles.length()!=11)  
	re = false;
	return re; 
	}
	/**
	 * Returns whether Matcher.find matches pattern1 in email. The ^ and $ anchors require the
	 * whole string to match.
	 */
	public static boolean CheckEmailAddress(String email)
	{
	  boolean tag = true;  
	  final String pattern1 ="^([a-z0-9A-Z]+[-|//.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?//.)+[a-zA-Z]{2,}$";  
	  final Pattern pattern = Pattern.compile(pattern1);  
	  final Matcher mat =pattern.matcher(email);
	  if (!mat.find())
	    tag = false;
	  return  tag ;  
	} 
	
	/**
	 * An empty phone number only shows a toast. Otherwise the button is disabled before the SMS
	 * request, so it cannot be tapped again until the countdown or a failure re-enables it.
	 */
	protected void capt() {
		String phone = phoneEditText.getText().toString().trim();
		if(phone.length() == 0){
			Toast.makeText(RegisterActivity2.this, R.string.mobile_number_not_null, Toast.LENGTH_SHORT).show();
			return;
		}		
		captButton.setEnabled(false);
		SMSSDK.getVerificationCode("86", phone);
		capt = 90; 
		timer = new Timer(); 
		task = new TimerTask() { 
		@Override 
		public void run() { 
		Message message = new Message(); 
		message.what = 1; 
		handler.sendMessage(message); 
		} 
		}; 
		// The first tick runs immediately, with no delay, and then one runs every 1000 ms.
		timer.schedule(task, 0, 1000); 					
	}
	
	private Timer timer;
	/**
	 * Seconds left on the countdown. It is set to 90 when the countdown starts and reset to 90
	 * when it ends or a code request fails.
	 */
	int capt;
	private TimerTask task;
	
	/**
	 * 0 selects the male row and any other value selects the female row. It shows that row's
	 * indicator and records the sex sent at registration: "1" male, "0" female.
	 */
	void selectSex(int sex){
		s_sex = sex == 0 ? "1" : "0";
		// In each row, the first child of its first child is the selection indicator. Both
		// indicators are hidden first, so exactly one is shown afterwards.
		LinearLayout cLayout1 = (LinearLayout)manLayout.getChildAt(0);
		LinearLayout cLayout2 = (LinearLayout)wonmenLayout.getChildAt(0);
		cLayout1.getChildAt(0).setVisibility(View.GONE);
		cLayout2.getChildAt(0).setVisibility(View.GONE);		
		if(sex == 0){
			cLayout1.getChildAt(0).setVisibility(View.VISIBLE);
		}else{
			cLayout2.getChildAt(0).setVisibility(View.VISIBLE);
		}
	}
	Dialog dialog;
	TextView loadingTextView;
	/**
	 * The base class handles the click first, and then the view id picks the row, the register
	 * button or the code button.
	 */
	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch(view.getId()){
		case R.id.man:
			selectSex(0);
			break;
		case R.id.women:
			selectSex(1);
			break;
		case R.id.btnreg:
			register();
			break;
		case R.id.button1:			
			capt();
			break;
		}
	}
	
	static String _ssid="";
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
