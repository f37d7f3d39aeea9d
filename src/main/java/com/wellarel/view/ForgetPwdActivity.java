/*
 * Resets an account password in two stages: the user requests an SMS code, then submits it
 * together with the new password. The get-code button calls capt(), which asks SMSSDK to send a
 * code and starts a one-second Timer whose ticks pass through handler to count the button label
 * down. The confirm button calls checkRegCode(), which shows a cancelable loading dialog and asks
 * SMSSDK to verify the code. The eventHandler registered in init() receives that result and,
 * unless the dialog was cancelled, calls findPsw() to post the form to the server; ahandler3
 * handles the reply. The event handler is unregistered in onDestroy.
 */
package com.wellarel.view;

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
import android.widget.TextView;
import android.widget.Toast;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.alririx.dzgz.R;
import com.wellarel.core.MyDialog2;
import com.wellarel.core.AppConfig;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPwdActivity extends BaseActivity {

	private Button affirmButton;// 确定按钮
	private EditText txtPhone;// 手机号
	private EditText registerCodeEditText;// 验证码
	private EditText txtpassword;// 密码

	private EditText txtpassword2;// 确定密码

	private Timer timer;
	private TimerTask task;
	/**
	 * Seconds left on the code button: set to 90 when a request starts, and set back to 90 when
	 * the countdown ends or the SMS call fails.
	 */
	private int capt;// 定义一个计时
	private Button get_code;// 获取验证码button
	Dialog dialog;
	TextView loadingTextView;

	private String s_userphone;

	Handler handler = null;
	EventHandler eventHandler;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View view = View.inflate(this, R.layout.activity_forgetpwd, null);
		BaseContent.addView(view);
		LinearLayout.LayoutParams paraLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		view.setLayoutParams(paraLayoutParams);
		Title.setText(R.string.label_forget_password);
		init(view);
	}

	private void init(View view) {
		affirmButton = (Button) view.findViewById(R.id.btnreg);
		txtPhone = (EditText) view.findViewById(R.id.txtPhone);
		registerCodeEditText = (EditText) view.findViewById(R.id.EditText01);
		txtpassword = (EditText) view.findViewById(R.id.txtpassword);
		txtpassword2 = (EditText) view.findViewById(R.id.txtpassword2);

		affirmButton.setOnClickListener(this);
		get_code = (Button) view.findViewById(R.id.button1);
		get_code.setOnClickListener(this);
		// The handler is created in init(), which runs from onCreate, so it uses the main looper.
		// Timer ticks run on the Timer's own thread and only post message what=1 here, so the
		// button is changed only on the main thread.
		handler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				if (msg.what == 1) {
					// Trace: capt starts at 90, so the first tick shows "90" plus the afterwards
					// text and drops capt to 89. When a tick finds capt at 0, the button is
					// restored, capt is reset and the timer is cancelled.
					if (capt == 0) {
						get_code.setBackgroundResource(R.drawable.buttonselector);
						get_code.setText(R.string.get_checkcode);
						capt = 90;
						timer.cancel();
						get_code.setEnabled(true);
					} else {
						get_code.setBackgroundResource(R.drawable.buttonrectgraynormal);
						get_code.setText(capt + getResources().getString(R.string.afterwards));
						capt--;
					}
				}

				super.handleMessage(msg);
			}
		};
		// Receives the results of the SMSSDK calls made in capt() and checkRegCode(). UI work goes
		// through runOnUiThread so that it runs on the main thread, whatever thread afterEvent is
		// called on.
		eventHandler = new EventHandler() {
			@Override
			public void afterEvent(int event, int result, Object data) {
				if (result == SMSSDK.RESULT_COMPLETE) {
					// 回调完成
					if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
						// 提交验证码成功
						runOnUiThread(new Runnable() {
							public void run() {
								// cancelReg is true when the user dismissed the loading dialog;
								// the code has still been verified, but the password request is
								// not sent.
								if (!cancelReg) {
									findPsw();
								}
							}
						});
					} else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
						// 获取验证码成功
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(
										ForgetPwdActivity.this,
										getResources().getString(
												R.string.checkcode_success),
										Toast.LENGTH_SHORT).show();
							}
						});
					}
				} else {
					((Throwable) data).printStackTrace();
					// Any result other than RESULT_COMPLETE is handled here: the loading dialog
					// closes and the countdown and button are reset, so the user can request a new
					// code at once.
					runOnUiThread(new Runnable() {
						public void run() {
							if (dialog != null) {
								dialog.dismiss();
							}
							Toast.makeText(
									ForgetPwdActivity.this,
									getResources().getString(
											R.string.checkcode_failed),
									Toast.LENGTH_SHORT).show();
							capt = 90;
							if (timer != null) {
								timer.cancel();
							}
							get_code.setEnabled(true);
							get_code.setBackgroundResource(R.drawable.buttonselector);
							get_code.setText(R.string.get_checkcode);
						}
					});
				}
			}
		};
		// Registered before any button can start an SMSSDK call, so results of later calls reach
		// eventHandler. It is paired with the unregister call in onDestroy.
		SMSSDK.registerEventHandler(eventHandler);
	}

	@Override
	protected void onDestroy() {
		SMSSDK.unregisterEventHandler(eventHandler);
		super.onDestroy();
	}

	boolean cancelReg = false;

	void checkRegCode(String phone, String regcode) {
		// Reset on each attempt so that a cancel from an earlier dialog does not block this one.
		cancelReg = false;
		View loadingView = LayoutInflater.from(this).inflate(
				R.layout.view_loading, null);
		loadingTextView = (TextView) loadingView.findViewById(R.id.loading_textView1);
		loadingTextView.setText(R.string.checkcode_checking);
		// Kept in a field because the eventHandler failure branch and ahandler3 dismiss this same
		// instance; each check attempt replaces it.
		dialog = new Dialog(this, R.style.dialog);
		dialog.setContentView(loadingView);
		dialog.show();
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				cancelReg = true;
			}
		});
		SMSSDK.submitVerificationCode("86", phone, regcode);
	}

	private void findPsw() {
		String path = AppConfig.serverString + "daza_app/php/changePwd.php?language=zh_cn&getPassword";
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		// Both password fields are sent trimmed, and no local comparison of the two is made; the
		// server reply decides whether the change succeeds.
		params.put("password", txtpassword.getText().toString().trim());
		params.put("repassword", txtpassword2.getText().toString().trim());
		params.put("phone", txtPhone.getText().toString().trim());
		params.put("verifySmsCode", registerCodeEditText.getText().toString()
				.trim());
		params.put("os", "0");
		client.post(path, params, ahandler3);
	}

	/**
	 * Receives the reply to findPsw(). Both outcomes call MyDialog2.Hide() and dismiss the loading
	 * dialog.
	 */
	AsyncHttpResponseHandler ahandler3 = new AsyncHttpResponseHandler() {
		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			error.printStackTrace();
			MyDialog2.Hide();
			dialog.dismiss();
			Toast.makeText(ForgetPwdActivity.this,
					getResources().getString(R.string.password_modify_fail),
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
			MyDialog2.Hide();
			dialog.dismiss();
			// Only status 200 is parsed. The body must be JSON with a string field "error"; "0"
			// shows success and closes the activity, and any other value shows a failure toast. A
			// body that is not valid JSON is only logged, and no toast appears.
			if (statusCode == 200) {
				String str = new String(responseBody);

				try {
					JSONObject jo = new JSONObject(str);
					String error = jo.getString("error");
					if (error.equals("0")) {
						Toast.makeText(
								ForgetPwdActivity.this,
								getResources().getString(
										R.string.password_modify_success),
								Toast.LENGTH_SHORT).show();
						finish();
					} else {
						Toast.makeText(
								ForgetPwdActivity.this,
								getResources().getString(
										R.string.password_modify_fail),
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		// button1 is the get-code button and btnreg is the confirm button; see init().
		case R.id.button1:
			capt();

			break;
		case R.id.btnreg:
			checkRegCode(txtPhone.getText().toString().trim(),
					registerCodeEditText.getText().toString().trim());
			break;
		default:
			break;
		}

	}

	/**
	 * 获取验证码倒计时
	 */
	@SuppressWarnings("unused")
	protected void capt() {
		String phone = txtPhone.getText().toString().trim();
		// An empty phone number after trimming only shows a toast, and no SMS request or countdown
		// starts.
		if (phone.length() == 0) {
			Toast.makeText(this,
					getResources().getString(R.string.permit_mobile_number_null), Toast.LENGTH_SHORT).show();
		} else {
			// The button is disabled at once, so repeated taps cannot start a second timer. It is
			// enabled again by handler when capt reaches 0, or by the failure branch of
			// eventHandler.
			get_code.setEnabled(false);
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
			// A delay of 0 makes the first tick run at once, then one tick every 1000 ms.
			timer.schedule(task, 0, 1 * 1000);
		}
	}

}
