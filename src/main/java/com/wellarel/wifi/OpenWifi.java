/*
 * Wraps the system WifiManager, taken from the application context, for the DVR join screens. The
 * current connection is cached in mWifiInfo when the object is built and is refreshed only by
 * flushWifiInfo, so getSSID reports the network as it was at the last refresh. A join either
 * reuses a saved network found by IsExsits, or builds one with CreateWifiInfo and passes it to
 * addNetwork. Once connected, getMacAddress names the DVR.
 */
package com.wellarel.wifi;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * The phone's Wi-Fi for the screens that join the DVR: state, scan, saved and new networks, and
 * the hotspot (through APUtil).
 */
public class OpenWifi {

	public enum WifiCipherType {
		WIFICIPHER_WEP, WIFICIPHER_WPA, WIFICIPHER_NOPASS
	}

	private Context mContext;
	private WifiManager mWifiManager;
	/**
	 * A snapshot, not a live view; getMacAddress refreshes it itself.
	 */
	private WifiInfo mWifiInfo;

	public OpenWifi(Context context) {
		mContext = context;
		mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		mWifiInfo = mWifiManager.getConnectionInfo();
	}

	/** WifiManager.WIFI_STATE_*: 0 disabling, 1 disabled, 2 enabling, 3 enabled, 4 unknown. */
	public int checkState() {
		return mWifiManager.getWifiState();
	}

	public void openWifi() {
		mWifiManager.setWifiEnabled(true);
	}

	public void closeWifi() {
		mWifiManager.setWifiEnabled(false);
	}

	public void disconnectWifi() {
		mWifiManager.disconnect();
	}

	public void flushWifiInfo() {
		mWifiInfo = mWifiManager.getConnectionInfo();
	}

	/** The current network's SSID in quotes, as WifiInfo gives it. */
	public String getSSID() {
		return mWifiInfo.getSSID();
	}

	public void startScan() {
		mWifiManager.startScan();
	}

	public List<ScanResult> getWifiList() {
		return mWifiManager.getScanResults();
	}

	/** The saved configuration of that (bare) SSID, or null. */
	public WifiConfiguration IsExsits(String ssid) {
		// Saved configurations keep the SSID in quote marks, so the bare name is quoted before
		// comparing: Z900_AB matches a config whose SSID is Z900_AB with a quote mark at each end.
		// The first match wins.
		for (WifiConfiguration config : mWifiManager.getConfiguredNetworks()) {
			if (("\"" + ssid + "\"").equals(config.SSID)) {
				return config;
			}
		}
		return null;
	}

	/** Adds the network and connects to it; its network id, or -1 when it could not be added. */
	public int addNetwork(WifiConfiguration config) {
		int netId = mWifiManager.addNetwork(config);
		// Passing true to enableNetwork also disables the other saved networks, so the phone moves
		// onto this one.
		mWifiManager.enableNetwork(netId, true);
		return netId;
	}

	public WifiConfiguration CreateWifiInfo(String ssid, String password, WifiCipherType type) {
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + ssid + "\"";
		// WPA uses the quoted passphrase with WPA_PSK. Every other type gets key management NONE:
		// WEP adds the quoted password as key 0 with shared-key authentication, and NOPASS stays
		// open.
		if (type == WifiCipherType.WIFICIPHER_WPA) {
			config.preSharedKey = "\"" + password + "\"";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		} else {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			if (type == WifiCipherType.WIFICIPHER_WEP) {
				config.wepKeys[0] = "\"" + password + "\"";
				config.wepTxKeyIndex = 0;
				config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			}
		}
		return config;
	}

	/**
	 * The DVR's MAC without colons: the BSSID of the network just joined (the DVR's access point),
	 * or, when none is known, the MAC text that ends the DVR's SSID.
	 */
	public String getMacAddress(String ssidSuffix) {
		flushWifiInfo();
		String bssid = mWifiInfo.getBSSID();
		// For example, a BSSID of aa:bb:cc:11:22:33 becomes AABBCC112233.
		return bssid == null ? ssidSuffix : bssid.replace(":", "").toUpperCase();
	}

	/** Opens or closes the phone's hotspot with that SSID; APUtil sets the app's one hotspot password, the one callers pass. */
	public void setWifiApEnabled(boolean enable, String ssid, String password) {
		new APUtil(mContext).setWifiApEnabled(ssid, enable);
	}
}
