/*
 * Registers a receiver for network state changes. On each connected state it reads the SSID and
 * calls one of the listener's two methods. Each call registers another receiver.
 */
package com.wellarel.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/** Tells whether each Wi-Fi network the phone joins is a DVR's (SSID starting "Z900_"). */
public class WifiDiscover {

	public interface OnZ9WifiConnectListener {
		void onZ9WifiConnectSuccess(String ssid);

		void onZ9WifiConnectFail();
	}

	public void registerWifiBroadcast(Context context, final OnZ9WifiConnectListener listener) {
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				// Disconnected and connecting states are ignored, so the listener hears only of
				// connections that have completed.
				if (!info.isConnected()) {
					return;
				}
				String ssid = ((WifiManager) c.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
						.getConnectionInfo().getSSID().replace("\"", "");
				if (ssid.toUpperCase().startsWith("Z900_")) {
					listener.onZ9WifiConnectSuccess(ssid);
				} else {
					listener.onZ9WifiConnectFail();
				}
			}
		}, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
	}
}
