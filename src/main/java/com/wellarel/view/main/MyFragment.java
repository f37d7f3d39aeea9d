/*
 * Builds the user-center screen: it inflates the settings layout, fills the nickname and avatar
 * from the shared Global.global_UserInfo, and sends each row's click to its own activity.
 * onCreateView and onResume both re-read Global.global_UserInfo, so the name label and the log-off
 * row follow the login state each time the fragment is shown. Logging off goes through a
 * confirmation dialog. On confirm, logoff clears the stored user, the cookie store and the shared
 * preferences, finishes the host activity and opens the login screen.
 */
package com.wellarel.view.main;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alririx.dzgz.R;
import com.wellarel.bll.func;
import com.wellarel.core.Global;
import com.wellarel.core.db.UserInfo;
import com.wellarel.utils.SPUtils;
import com.wellarel.view.AboutActivity;
import com.wellarel.view.HelpActivity;
import com.wellarel.view.LanguageSwitchActivity;
import com.wellarel.view.LoginActivity;
import com.wellarel.view.ModifiUserInfoActivity;
import com.wellarel.view.MyCollectActivity2;
import com.wellarel.view.MyPostingActivity;
import com.wellarel.view.PasswordManagerActivity;
import com.wellarel.view.WifiActivity;
import com.wellarel.widget.CircularImage;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class MyFragment extends Fragment implements View.OnClickListener {
	private CircularImage userImageView01;// 头像
	private TextView usertvMeTextView;// 昵称
	/**
	 * Root view from onCreateView; onResume and logoff check it for null before touching the
	 * widgets.
	 */
	private View view;// 布局

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.activity_setting, null);
		view.findViewById(R.id.ImageView04).setVisibility(View.GONE);
		((TextView) view.findViewById(R.id.maintitle)).setText(R.string.user_center);
		
		usertvMeTextView = (TextView) view.findViewById(R.id.textView2);
		userImageView01 = (CircularImage) view.findViewById(R.id.pimg_single);

		// Nickname and avatar are filled only when a user is logged in; an empty nickname shows
		// the R.string.no_nikename text instead of a blank label.
		if (Global.global_UserInfo != null) {
			if ("".equals(Global.global_UserInfo.nickname)) {
				usertvMeTextView.setText(R.string.no_nikename);
			} else {
				usertvMeTextView.setText(Global.global_UserInfo.nickname);
			}

			// The avatar address is image_path and profile joined with no separator, so image_path
			// must already end where the file name begins.
			ImageLoader.getInstance().displayImage(Global.global_UserInfo.image_path + Global.global_UserInfo.profile, userImageView01);
		}

		view.findViewById(R.id.setting_logoff).setOnClickListener(this);
		userImageView01.setOnClickListener(this);

		// The avatar view is also handed to func.setProfile, here and again in onResume and
		// logoff.
		func fc = new func();
		fc.setProfile(getActivity(), userImageView01);

		view.findViewById(R.id.setting_shop).setOnClickListener(this);
		view.findViewById(R.id.resetconnect).setOnClickListener(this);
		view.findViewById(R.id.setting_passwordm).setOnClickListener(this);
		view.findViewById(R.id.setting_help).setOnClickListener(this);
		view.findViewById(R.id.setting_about).setOnClickListener(this);
		view.findViewById(R.id.ll_modify_person_data).setOnClickListener(this);
		view.findViewById(R.id.setting_collect).setOnClickListener(this);
		view.findViewById(R.id.setting_posting).setOnClickListener(this);
		view.findViewById(R.id.setting_language).setOnClickListener(this);
		if (Global.global_UserInfo == null) {
			view.findViewById(R.id.setting_logoff).setVisibility(View.GONE);
		} else {
			view.findViewById(R.id.setting_logoff).setVisibility(View.VISIBLE);
		}
		// setImage reads its ImageView from view, so it must run after view has been assigned
		// above.
		setImage();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every return to the fragment, so a login or nickname change stored in
		// Global.global_UserInfo elsewhere shows up here. With no user, the label shows
		// R.string.click_into_user_center and the log-off row is hidden.
		if ((view != null) && (Global.global_UserInfo != null)) {
			if ("".equals(Global.global_UserInfo.nickname)) {
				usertvMeTextView.setText(R.string.no_nikename);
			} else {
				usertvMeTextView.setText(Global.global_UserInfo.nickname);
			}
			view.findViewById(R.id.setting_logoff).setVisibility(View.VISIBLE);
		} else if (view != null) {
			usertvMeTextView.setText(getResources().getString(R.string.click_into_user_center));
			view.findViewById(R.id.setting_logoff).setVisibility(View.GONE);
		}
		if (view != null) {
			func fc = new func();
			fc.setProfile(getActivity(), userImageView01);
		}
	}

	private void setImage() {
		ImageView setting_userinfo = (ImageView) view.findViewById(R.id.setting_userinfo);

		// Memory and disk caching are off, and decoding uses RGB_565 at two bytes per pixel with
		// IN_SAMPLE_INT downsampling. The bundled asset is therefore decoded again on each call
		// rather than kept in cache.
		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisk(false).bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
		ImageLoader.getInstance().displayImage("assets://bing.jpg", setting_userinfo, options);
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		// Each case opens one activity; the avatar and the modify-data row both lead to
		// ModifiUserInfoActivity. Ids not listed here do nothing.
		switch (v.getId()) {
		case R.id.setting_about:
			intent = new Intent();
			intent.setClass(getActivity(), AboutActivity.class);
			startActivity(intent);
			break;
		case R.id.pimg_single: // 用户信息
			intent = new Intent();
			intent.setClass(getActivity(), ModifiUserInfoActivity.class);
			startActivity(intent);
			break;

		case R.id.setting_help: // 使用帮助
			intent = new Intent();
			intent.setClass(getActivity(), HelpActivity.class);
			startActivity(intent);
			break;
		case R.id.setting_shop: // 相机模式
			intent = new Intent();
			intent.setClass(getActivity(), WifiActivity.class);
			startActivity(intent);
			break;
		case R.id.setting_passwordm: // 修改密码
			intent = new Intent();
			intent.setClass(getActivity(), PasswordManagerActivity.class);
			startActivity(intent);
			break;
		case R.id.setting_collect:
			intent = new Intent();

			intent.setClass(getActivity(), MyCollectActivity2.class);
			startActivity(intent);
			break;
		case R.id.setting_posting:
			intent = new Intent();

			intent.setClass(getActivity(), MyPostingActivity.class);
			startActivity(intent);
			break;
		case R.id.ll_modify_person_data:
			intent = new Intent();
			intent.setClass(getActivity(), ModifiUserInfoActivity.class);
			startActivity(intent);
			break;
		case R.id.setting_language:
			intent = new Intent();
			intent.setClass(getActivity(), LanguageSwitchActivity.class);
			startActivity(intent);
			break;
		case R.id.setting_logoff: // 切换账号
			showExitDialog();
			break;
		}
	}

	/**
	 * 显示退出对话框
	 */
	private void showExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_exit, null);

		final AlertDialog dialog = builder.create();

		// Zero spacing lets the custom dialog_exit layout fill the dialog without extra padding.
		dialog.setView(view, 0, 0, 0, 0);
		Button bt_ok = (Button) view.findViewById(R.id.btn_queding);
		Button bt_cancel = (Button) view.findViewById(R.id.btn_quxiao);
		// The dialog is dismissed before logoff because logoff finishes the host activity that
		// owns the dialog.
		bt_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dialog.dismiss();
				logoff();
			}
		});

		bt_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/*
	 * 注销
	 */
	protected void logoff() {
		// Requires Global.global_UserInfo to be non-null, since its phone is read first; the
		// log-off row that leads here is visible only when a user exists.
		UserInfo db_userInfo = new UserInfo();
		db_userInfo.logoff(Global.global_UserInfo.phone);
		Global.global_UserInfo = null;
		Global.myCookieStore = null;
		view.findViewById(R.id.setting_logoff).setVisibility(View.GONE);

		Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT).show();
		SPUtils.clear(getActivity());
		// global_UserInfo was set to null just above, so only the else branch can run here.
		if ((view != null) && (Global.global_UserInfo != null)) {
			usertvMeTextView.setText(Global.global_UserInfo.nickname);
		} else if (view != null) {
			usertvMeTextView.setText("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
		}
		// 设置头像
		if (view != null) {
			func fc = new func();
			fc.setProfile(getActivity(), userImageView01);
		}

		// finish() only schedules the activity to close, so getActivity() still returns it for
		// building and starting the LoginActivity intent.
		getActivity().finish();
		Intent intent = new Intent();
		// 退出后进入登录
		intent.putExtra("from", "splash");
		intent.setClass(getActivity(), LoginActivity.class);
		startActivity(intent);
	}

}
