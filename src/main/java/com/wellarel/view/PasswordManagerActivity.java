/*
 * Lets the user change their password. The screen's layout is inflated into the BaseActivity
 * content area, and the right-hand title label acts as the submit button. On tap, the two
 * new-password fields are compared locally, and only if they match is a POST sent to the changePwd
 * endpoint. It carries the old password, the new one and its repeat, with a cookie store kept in
 * Global. The JSON reply decides between a success toast that closes the screen and a toast
 * showing the server's message.
 */
package com.wellarel.view;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alririx.dzgz.R;
import com.wellarel.core.FinalAsyncHttpClient;
import com.wellarel.core.Global;
import com.wellarel.core.AppConfig;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class PasswordManagerActivity extends BaseActivity {

	/**
	 * Inputs for the old password, the new password and its repeat. The view IDs are not in that
	 * order: EditText02 is the old password and EditText01 the new one.
	 */
	EditText oldpwdEditText;
	EditText newpwdEditText;
	EditText newpwdeEditText2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is inflated without a parent and stretched to fill BaseContent, which comes
		// from BaseActivity along with Title and RightLabel.
		View v = View.inflate(this, R.layout.activity_password_manager, null);
		LinearLayout.LayoutParams paraLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		v.setLayoutParams(paraLayoutParams);
		this.BaseContent.addView(v);
		this.Title.setText(R.string.manage_password);
		this.oldpwdEditText = (EditText) v.findViewById(R.id.EditText02);
		this.newpwdEditText = (EditText) v.findViewById(R.id.EditText01);
		this.newpwdeEditText2 = (EditText) v.findViewById(R.id.EditText03);
		// 右上角为保存文字按钮
		this.RightLabel.setVisibility(View.VISIBLE);
		this.RightLabel.setText(R.string.modify);
		this.RightLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The match check runs on the client, so a mismatch never reaches the server. Two
				// empty fields count as matching.
				if (newpwdEditText.getText().toString()
						.equals(newpwdeEditText2.getText().toString())) {
					String ServerString = AppConfig.serverString + "daza_app/php/changePwd.php?language=zh_cn";
					// The cookie store is rebuilt from this context and stored back in
					// Global.myCookieStore before being attached to the client, so the request
					// carries the persisted session cookies.
					Global.myCookieStore = new PersistentCookieStore(
							PasswordManagerActivity.this);
					FinalAsyncHttpClient FinalHttpClient = new FinalAsyncHttpClient();
					AsyncHttpClient httpClient = FinalHttpClient
							.getAsyncHttpClient();
					RequestParams params = new RequestParams();
					params.put("oldPwd", oldpwdEditText.getText().toString());
					params.put("password", newpwdEditText.getText().toString());
					params.put("repassword", newpwdeEditText2.getText()
							.toString());
					httpClient.setCookieStore(Global.myCookieStore);
					httpClient.post(ServerString, params,
							new AsyncHttpResponseHandler() {
								// These are fields of the handler and stay null if the reply is
								// not valid JSON or a key is missing. Because message is read
								// first, a missing error key still leaves message set.
								private String message;
								private String error;

								@Override
								public void onSuccess(int statusCode,
										Header[] headers, byte[] responseBody) {
									String response = new String(responseBody);
									try {
										JSONObject jobj = new JSONObject(
												response);
										message = jobj.getString("message");
										error = jobj.getString("error");
									} catch (JSONException e) {
										e.printStackTrace();
									}
									// Success is judged by the error value ending in "0", e.g.
									// "0". A null error, left by a parse failure, takes the else
									// branch, which shows whatever message was read.
									if (error != null && error.endsWith("0")) {
										Toast.makeText(
												PasswordManagerActivity.this,
												R.string.modify_success,
												Toast.LENGTH_SHORT).show();
										finish();
									} else {
										Toast.makeText(
												PasswordManagerActivity.this,
												message, Toast.LENGTH_SHORT)
												.show();
									}
								}

								@Override
								public void onFailure(int statusCode,
										Header[] headers, byte[] responseBody,
										Throwable throwable) {
									// Transport failures and non-2xx statuses arrive here and only
									// show a generic failure toast; the screen stays open so the
									// user can retry.
									Toast.makeText(
											PasswordManagerActivity.this,
											R.string.modify_fail,
											Toast.LENGTH_SHORT).show();
								}
							});
				} else {
					Toast.makeText(PasswordManagerActivity.this,
							R.string.password_not_the_same, Toast.LENGTH_SHORT)
							.show();
				}
			}
		});

	}

}
