/*
 * Shows the device-connected screen in the BaseActivity content area under a connect-device title;
 * its OK button closes the screen.
 */
package com.wellarel.view;

import android.os.Bundle;
import android.view.View;

import com.alririx.dzgz.R;

//连接设备成功后显示界面
public class WifiConnectActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = View.inflate(this, R.layout.activity_wificonnect,null);
		BaseContent.addView(view);
		Title.setText(R.string.connect_device);
		
		//返回按钮点击事件
		view.findViewById(R.id.btnok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clicked) {
				finish();
			}
		});
		
	}
}
