/*
 * Lists the app's languages and switches the locale when one is tapped. initView builds
 * LanguageEntity rows from I18nUtil.name and I18nUtil.locales, marks the row whose locale equals
 * the current configuration locale, and passes the rows to LanguageAdapter. A tap applies that
 * locale through I18nUtil, closes the most recently registered activity through finishActivity,
 * then starts CarmeraActivity with FLAG_ACTIVITY_CLEAR_TOP. The activity adds itself to
 * VLCApplication in onCreate and removes itself in onDestroy.
 */
package com.wellarel.view;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alririx.dzgz.R;
import com.wellarel.carmera.CarmeraActivity;
import com.wellarel.utils.I18nUtil;
import com.tordevia.vlc.VLCApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LanguageSwitchActivity extends Activity {

	private LanguageAdapter mAdapter = null;
	private Locale currentLocale = null;// 当前语言环境
	private List<LanguageEntity> mList = new ArrayList<LanguageEntity>();
	private ListView listview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VLCApplication.addActivity(this);
		this.setContentView(R.layout.language_switch_layout);
		initView();
	}

	private void initView() {
		TextView textView = (TextView) findViewById(R.id.maintitle);
		textView.setText(getResources().getString(R.string.switch_language));
		findViewById(R.id.ImageView04).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
		TextView rightLabel = (TextView) findViewById(R.id.rightLabel);
		rightLabel.setVisibility(View.GONE);
		listview = (ListView) findViewById(R.id.listview);
		mList.clear();
		Resources resources = getResources();// 获得res资源对象
		Configuration config = resources.getConfiguration();// 获得设置对象
		this.currentLocale = config.locale;
		// name and locales are read with the same index, so row i of the list matches locales[i].
		// Locale.equals needs language, country and variant all to match before a row is marked
		// current.
		for (int i = 0; i < I18nUtil.name.length; i++) {
			LanguageEntity entity = new LanguageEntity();
			entity.setLanaguage(I18nUtil.name[i]);// 语言名称
			entity.setCurrent(currentLocale.equals(I18nUtil.locales[i]));// 设置当前语言
			mList.add(entity);
		}
		mAdapter = new LanguageAdapter(this, mList);
		listview.setAdapter(mAdapter);
		// 点击语言选项事件
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// 修改当前语言
				Locale locate = I18nUtil.locales[position];
				// The clicked position indexes I18nUtil.locales directly, because mList was built
				// in the same order as that array.
				I18nUtil.setSystemLacate(LanguageSwitchActivity.this, locate);
				finishActivity();
				Intent intent = new Intent();
				intent.setClass(LanguageSwitchActivity.this,
						CarmeraActivity.class);
				// CLEAR_TOP closes the activities above an existing CarmeraActivity in the task
				// and brings that one back, instead of stacking a new screen on top of the old
				// ones.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				LanguageSwitchActivity.this.startActivity(intent);
			}
		});
	}

	/**
	 * 若本应用在前台，结束最后加入的Activity
	 */
	private void finishActivity() {
		ActivityManager manager = (ActivityManager) this
				.getSystemService(Context.ACTIVITY_SERVICE);
		// getRunningTasks(1) returns the top task. Only when its top activity belongs to this
		// package does the method clear the doingBT flag and finish the last entry of
		// VLCApplication.activityList.
		ActivityManager.RunningTaskInfo info = manager.getRunningTasks(1).get(
				0);
		ComponentName cn = info.topActivity;
		String currentPackageName = cn.getPackageName();
		if (currentPackageName != null
				&& currentPackageName.equals(getPackageName())) {
			VLCApplication.getAppContext().setDoingBT(false);
			int position = VLCApplication.activityList.size() - 1;
			VLCApplication.finishActivity(position);
		}
	}

	@Override
	protected void onDestroy() {
		VLCApplication.removeActivity(this);
		super.onDestroy();
	}

}
