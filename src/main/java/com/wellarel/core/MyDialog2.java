/*
 * Shows one loading dialog at a time through static state. Show dismisses any earlier dialog, then
 * inflates the loading layout with the message. The cancel button, and back press or outside touch
 * when isCanCancel is true, all cancel the dialog, which fires its cancel listener. updateMessage
 * changes the current text, and Cancel or Hide dismiss the dialog.
 */
package com.wellarel.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alririx.dzgz.R;
import com.wellarel.utils.Util;

public class MyDialog2 {

	static Dialog _builder = null;
 
	/**
	 * When set, this handler receives message 99 whenever the dialog is cancelled. Show resets it
	 * to null, so assign it after calling Show.
	 */
	public static Handler cancelHandler = null;
 
	static TextView tv = null;
 

 
	public static void Show(String Msg, Context context,boolean isCanCancel) {
		// The context must be an Activity or the cast throws, and a finishing Activity gets no
		// dialog.
		if (((Activity) context).isFinishing()) {
			Util.showPrintMsg("(Activity)context).isFinishing()");
			return;
		}
		// Clearing the handler before Cancel keeps the old dialog's cancellation from sending 99.
		cancelHandler = null;
		Cancel();

		
		
		_builder = null;

		// 获取整个布局
		View view = LayoutInflater.from(context).inflate(R.layout.loading, null);
		// 获取提示文本控件
		TextView tv = (TextView) view.findViewById(R.id.loading_textView1);
		tv.setText(Msg);
		// 加载dialog布局style
		_builder = new Dialog(context,R.style.dialog);
		// 设置内容
		_builder.setContentView(view);
		// 显示Dialog
		_builder.show();
		// 设置是否可以按返回键取消
		_builder.setCancelable(isCanCancel);
		// 点击外边是否可以退出
		_builder.setCanceledOnTouchOutside(isCanCancel);
		
		view.findViewById(R.id.btncancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_builder != null) {
					_builder.cancel();
				}
			}
		});


		_builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (cancelHandler != null) {
					cancelHandler.sendEmptyMessage(99);
				}
			}
		});
	}

	public static void updateMessage(String Msg) {
		if (_builder != null) {
			TextView tView = (TextView) _builder.findViewById(R.id.loading_textView1);
			tView.setText(Msg);
		}
	}

	public static void Cancel() {
		if (_builder != null)
			_builder.cancel();
	}

	public static void Hide() {
		if (_builder != null)
			_builder.cancel();
	}
}
