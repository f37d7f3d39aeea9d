/*
 * Shows the settings screen inside BaseActivity's baseContent container. On each resume it shows
 * the log-off row only while a user is logged in, and it turns on status bar and navigation bar
 * tinting.
 */
package com.wellarel.view;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.alririx.dzgz.R;
import com.wellarel.core.Global;
import com.wellarel.core.SystemBarTintManager;

public class SettingActivity extends BaseActivity implements android.view.View.OnClickListener{
    /*setting ，activity布局*/
	LinearLayout settingView;
	//SETTING
	LinearLayout logOffLayout;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Title.setText(getResources().getString(R.string.label_system_setting));
		LinearLayout.LayoutParams paraLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
		LinearLayout contentLayout = (LinearLayout) this.findViewById(R.id.baseContent);
		settingView = (LinearLayout) View.inflate(this, R.layout.activity_setting, null);
		contentLayout.addView(settingView);
		settingView.setLayoutParams(paraLayoutParams);
		
		// Looked up once here. onResume only changes its visibility.
		logOffLayout = (LinearLayout) settingView.findViewById(R.id.setting_logoff); 
	}
	

    @Override
	protected void onResume() {
		super.onResume();
		// The log-off row is visible only while a user is logged in (Global.global_UserInfo set).
		// It is re-checked on every resume, so login changes made on other screens are reflected
		// when returning here.
		logOffLayout.setVisibility(View.GONE);
		if(Global.global_UserInfo != null){
			logOffLayout.setVisibility(View.VISIBLE);
		}
		setTranslucentStatus();

	}
    /**
     * A new tint manager is built on every resume, and both the status bar and the navigation bar
     * tints are enabled.
     */
    @SuppressLint("InlinedApi")
	private void setTranslucentStatus(){
    	//设置系统栏着色
    	SystemBarTintManager mTintManager = new SystemBarTintManager(this);
    	mTintManager.setStatusBarTintEnabled(true);
    	mTintManager.setNavigationBarTintEnabled(true);
    }
	/**
	 * Clicks go only to BaseActivity; no handler is attached to the log-off row in this class.
	 */
	@Override
	public void onClick(View view) {
		super.onClick(view);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
