/*
 * Shows the driving-record screen with a back icon that closes it, and tints the status bar each
 * time the activity resumes.
 */
package com.wellarel.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alririx.dzgz.R;
import com.wellarel.core.SystemBarTintManager;

//行车记录
public class TraRecordsActivity extends Activity implements
View.OnClickListener {

	LinearLayout trarecordLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trarecord);
		
		//标题栏布局容器
		trarecordLayout = (LinearLayout) findViewById(R.id.trarecord);
		
		//返回图标
		ImageView rebackImageView = (ImageView) findViewById(R.id.ImageView04);
		//返回点击事件
		rebackImageView.setOnClickListener(this);
	}

	/**
	 * Tinting happens in onResume rather than once in onCreate, so it is applied again whenever
	 * the screen returns to the front.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		//改变状态栏颜色
		setTranslucentStatus();
	}
	
	@SuppressLint("InlinedApi")
	private void setTranslucentStatus() {

		SystemBarTintManager mTintManager = new SystemBarTintManager(this);
		// 激活状态栏设置
		mTintManager.setStatusBarTintEnabled(true);
		// 设置状态栏颜色
		mTintManager.setTintColor(Color.parseColor("#71003E"));

	}
	
	//标题栏点击事件
	@Override
	public void onClick(View view) {
		// Only the back icon is registered with this listener, so every click that arrives here
		// closes the screen.
		reback();
	}
	
	//返回
	void reback(){
		finish();
	}

}
