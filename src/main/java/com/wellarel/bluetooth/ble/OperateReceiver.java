/*
 * Shows a broadcast's "hint" extra as a short toast when it is present; no other extra changes
 * what happens.
 */
package com.wellarel.bluetooth.ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.wellarel.utils.Util;

public class OperateReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		intent.getStringExtra("value");
		String hint = intent.getStringExtra("hint");
		if(hint!=null){
			Util.showShortToast(context, hint);
		}
	}

}
