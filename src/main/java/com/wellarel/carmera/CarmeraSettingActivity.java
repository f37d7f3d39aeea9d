/*
 * Shows the camera settings screen: sets the title, inflates activity_carmera_setting into
 * BaseActivity's content container and stretches that view to fill its parent in both directions.
 */
package com.wellarel.carmera;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.alririx.dzgz.R;
import com.wellarel.view.BaseActivity;

public class CarmeraSettingActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Title.setText("摄像设置");
		LinearLayout mView=(LinearLayout) View.inflate(CarmeraSettingActivity.this, R.layout.activity_carmera_setting, null);
		this.BaseContent.addView(mView);
		LinearLayout.LayoutParams pa = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);
		mView.setLayoutParams(pa);
	}
}
