/*
 * Builds a popup at the bottom of the screen. initPopWindow must run before showPopWindow or
 * hidePopWindow, because both use the window it creates. Album clicks go to the activity given to
 * initPopWindow, which must implement View.OnClickListener; camera and cancel clicks come back
 * here. The camera path creates an empty MediaStore entry, keeps its uri in the static imageUri
 * and starts the camera, so the activity's onActivityResult for request 1001 reads the photo from
 * that uri.
 */
package com.wellarel.lbs;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.alririx.dzgz.R;

/**
 * 图片来源弹窗: album (R.id.item_popupwindows_Photo, handled by the activity's onClick), camera
 * (request 1001, the shot written to imageUri) or cancel.
 */
public class PopWindowUtil implements View.OnClickListener {
	private static final int CAMERA_REQUEST_CODE = 1001;
	/** 拍照保存的位置 */
	public static Uri imageUri;

	private Activity activity;
	private PopupWindow popupWindow;

	public PopWindowUtil(Activity activity) {
		this.activity = activity;
	}

	public void initPopWindow(Activity activity) {
		View view = View.inflate(activity, R.layout.popupwindow_photo_source, null);
		// The cast fails at once if the activity is not a View.OnClickListener.
		view.findViewById(R.id.item_popupwindows_Photo).setOnClickListener((View.OnClickListener) activity);
		view.findViewById(R.id.item_popupwindows_camera).setOnClickListener(this);
		view.findViewById(R.id.item_popupwindows_cancel).setOnClickListener(this);
		popupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		// The background drawable lets outside touches dismiss the popup, and the transparent
		// colour draws nothing.
		popupWindow.setBackgroundDrawable(new ColorDrawable(0));
		popupWindow.setOutsideTouchable(true);
	}

	public void showPopWindow(View parent) {
		popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
	}

	public void hidePopWindow() {
		popupWindow.dismiss();
	}

	@Override
	public void onClick(View v) {
		// Every click handled here closes the popup first; cancel does nothing else.
		hidePopWindow();
		if (v.getId() == R.id.item_popupwindows_camera) {
			imageUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new ContentValues());
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			activity.startActivityForResult(intent, CAMERA_REQUEST_CODE);
		}
	}
}
