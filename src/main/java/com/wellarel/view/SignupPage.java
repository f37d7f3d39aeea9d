/*
 * Uses the base activity's click handling. Only the confirm button is handled here; taps on other
 * views go to BaseActivity. On confirm, the page copies the userId, userName and userIcon extras
 * it was started with, and the typed phone, into the account settings before it starts the login
 * screen.
 */
package com.wellarel.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.alririx.dzgz.R;
import com.wellarel.utils.SPUtils;

/**
 * Signs up a WeChat user whom the server does not know yet: asks for the phone number, keeps it
 * with the WeChat id, name and icon, and opens the login screen, whose third-party login
 * (reg_third.php) registers the account with them and goes on to the main screen. Result code 9
 * closes the login screen that opened this page.
 */
public class SignupPage extends BaseActivity {

	private EditText phoneEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Title.setText(R.string.label_user_register);
		View view = View.inflate(this, R.layout.activity_signup_page, null);
		BaseContent.addView(view);
		phoneEditText = (EditText) view.findViewById(R.id.signup_phone);
		view.findViewById(R.id.signup_ok).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() != R.id.signup_ok) {
			super.onClick(v);
			return;
		}
		Intent intent = getIntent();
		SPUtils.put(this, "userId", intent.getStringExtra("userId"));
		SPUtils.put(this, "userName", intent.getStringExtra("userName"));
		SPUtils.put(this, "userIcon", intent.getStringExtra("userIcon"));
		// The phone is trimmed but not checked, so an empty entry is saved as an empty string.
		SPUtils.put(this, "phone", phoneEditText.getText().toString().trim());
		startActivity(new Intent(this, LoginActivity.class).putExtra("from", "splash"));
		// The result is set before finish, so the opener receives 9.
		setResult(9);
		finish();
	}
}
