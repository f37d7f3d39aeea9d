/*
 * Broadcast receiver that delivers one connectivity result to whatever Handler a NetWorkHelper
 * method last stored in callBackHandler. On each broadcast it reads the Wi-Fi and mobile states.
 * When both are disconnected it returns without acting; otherwise a waiting handler is cleared,
 * the count is reset, and the handler is sent a message whose obj is ssid.
 */
package com.wellarel.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.State;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.wellarel.core.Global;

/**
 * 网络通讯状态监听广播接收器
 */
public class NetworkReceiver extends BroadcastReceiver {
	public static int recevierCount = 0;// 广播接收次数
	public static String ssid = "";// 要连接的WIFISSID，随回调消息回传
	public static Handler callBackHandler;// 用于网络状态切换成功后的回传消息处理。

	@Override
	public void onReceive(Context context, Intent intent) {
		Global.ShowPrintMsg("");
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// getNetworkInfo returns null for a network type the device lacks, and getState would then
		// throw.
		State wifiState = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
				.getState();
		State mobileState = cm.getNetworkInfo(
				ConnectivityManager.TYPE_MOBILE).getState();

		if (wifiState != null && mobileState != null
				&& State.CONNECTED != wifiState
				&& State.CONNECTED == mobileState) {
			// 由wifi切换成移动网络
			recevierCount++;
			Global.ShowPrintMsg("");
		} else if (wifiState != null && mobileState != null
				&& State.CONNECTED != wifiState
				&& State.CONNECTED != mobileState) {
			// 网络断开
			Global.ShowPrintMsg("");
			Log.i("", "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
			return;
		} else if (wifiState != null && State.CONNECTED == wifiState) {
			// WIFI接入成功
			recevierCount++;
			Global.ShowPrintMsg("");
			Log.i("",
					"");
		}

		if (callBackHandler != null) {
			Global.ShowPrintMsg("");
			Log.i("", "");
			// The field is cleared before sending, so each handler fires once; later broadcasts
			// find null until a new one is set.
			Handler cHandler = callBackHandler;			
			callBackHandler = null;
			recevierCount = 0;
			Message msg = new Message();
			msg.obj = ssid;
			cHandler.sendMessage(msg);
		}
	}
}
