/*
 * A base screen for activities. It inflates a shared layout with a title bar and a content
 * container, and adds itself to an app-wide activity list in onCreate, removing itself in finish.
 * The back key and the back image both lead to finish. On resume it reports to analytics. If a
 * sleep flag was set, it also turns the Wi-Fi hotspot back on with the saved SSID when the hotspot
 * is off.
 */
package com.wellarel.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alririx.dzgz.R;
import com.wellarel.wifi.APUtil;
import com.tordevia.vlc.VLCApplication;
import com.umeng.analytics.MobclickAgent;

public class BaseActivity extends FragmentActivity implements	View.OnClickListener {
	/**
	 * Container from the base layout for a screen's own content; calling setContentView again
	 * would replace the whole base layout, title bar included.
	 */
	public LinearLayout BaseContent;// 布局容器
	public LinearLayout ActionMenu;// 菜单
	public TextView Title;// 标题
	public ImageView Reback;// 返回按钮
	
	public TextView RightLabel;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VLCApplication.addActivity(this);
		setContentView(R.layout.activity_base);
		BaseContent = (LinearLayout) findViewById(R.id.baseContent);
		ActionMenu = (LinearLayout) findViewById(R.id.actionMenu);
		
		// Looked up inside ActionMenu, so these ids must sit in the menu part of activity_base.
		Title = (TextView)ActionMenu.findViewById(R.id.maintitle);
		Reback = (ImageView)ActionMenu.findViewById(R.id.ImageView04);
		
		RightLabel = (TextView)ActionMenu.findViewById(R.id.rightLabel);
		Reback.setOnClickListener(this);
	}
	
	@Override
	public void finish() {
		// Removing the activity before super.finish keeps the app-wide list in step for every path
		// that ends here, including Close and the back image.
		VLCApplication.removeActivity(this);
		super.finish();
	}

	// 拦截返回键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed here and routed through Close, so the default back handling
		// never runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Close();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/** 页面关闭 */
	void Close(){
		finish();
	}
	/**
	 * 点击事件
	 */
	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.ImageView04:
			finish();
			break;
		}

	}
	/** 横竖屏翻转的时候进入 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		
		if (APUtil.isSleep){
			// Cleared first, so the hotspot is restored at most once for each time the flag is
			// set.
			APUtil.isSleep = false;
			APUtil mAPUtil = new APUtil(this.getApplicationContext());
			// 11: 热点已关闭
			if (11 == mAPUtil.getWifiAPState()){
				// If no SSID was saved under this config, an empty string is passed on.
				SharedPreferences config = this.getSharedPreferences("DVR_CONNECT_CONFIG", Context.MODE_PRIVATE);
				String ssid = config.getString("ssid", "");
				mAPUtil.setWifiApEnabled(ssid, true);
			}
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
