/*
 * Builds the share screen by setting the inherited title text and inflating the share layout into
 * the inherited content container.
 */
package com.wellarel.carmera;

import android.os.Bundle;
import android.view.View;

import com.alririx.dzgz.R;
import com.wellarel.view.BaseActivity;

public class PhotoShareActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Title.setText("6月20日");

		View viewl = View.inflate(this, R.layout.activity_share, null);
		BaseContent.addView(viewl);
	}
}
