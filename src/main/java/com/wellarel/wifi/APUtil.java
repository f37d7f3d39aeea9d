/*
 * Turns the device's Wi-Fi hotspot on or off and reads its state and configuration, calling
 * WifiManager methods by name through reflection. setWifiApEnabled first writes a configuration
 * with the given name and the class's fixed password. It reads that configuration back to check
 * for WPA2_PSK and only then invokes the toggle. A reflection failure leaves the toggle result
 * false or the state at -1. isSleep is a static flag read by AutoCloseService's timer task.
 */
package com.wellarel.wifi;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

public class APUtil {

	private WifiManager wifiManager;
	/** 手机热点开启状态值 */
	private static final int WIFI_AP_STATE_UNKNOWN = -1;

	/** wifi热点 密码 */
	private final String APPassword = "12345678";

	public static boolean isSleep = false;

	/**
	 * 构造方法
	 * 
	 * @param contenxt
	 *            上下文 Context
	 */
	public APUtil(Context contenxt) {
		wifiManager = (WifiManager) contenxt.getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * wifi热点开关
	 * 
	 * @param WifiAPName
	 *            wifi热点名称
	 * @param enabled
	 *            true：打开 false:关闭
	 * @return
	 */
	public boolean setWifiApEnabled(String WifiAPName, boolean enabled) {
		boolean isSuccess = false;

		// Station Wi-Fi is switched off only before enabling the hotspot; when disabling, it is
		// left as it is.
		if (enabled) {
			wifiManager.setWifiEnabled(false);
		}
		try {
			// Tries key management value 4 first and falls back to 6 if the read-back
			// configuration text lacks WPA2_PSK. If neither produces it, the toggle is never
			// invoked and false is returned.
			setWifiApConfiguration(WifiAPName, 4);
			WifiConfiguration config = getWifiApConfiguration();
			if (!isWPA2_PSK(config)) {
				setWifiApConfiguration(WifiAPName, 6);
			}
			config = getWifiApConfiguration();
			if (isWPA2_PSK(config)) {

				WifiConfiguration CfgSave = getWifiApConfiguration();

				Method method = wifiManager.getClass().getMethod("setWifiApEnabled", android.net.wifi.WifiConfiguration.class, boolean.class);
				isSuccess = (Boolean) method.invoke(wifiManager, CfgSave, enabled);
			}
		} catch (Exception e) {
		}
		return isSuccess;
	}

	/**
	 * 获取热点是否开启
	 * 
	 * @return
	 */
	public int getWifiAPState() {
		// Stays -1 when the method is missing or the call throws.
		int state = WIFI_AP_STATE_UNKNOWN;
		try {
			Method method = wifiManager.getClass().getMethod("getWifiApState");
			state = ((Integer) method.invoke(wifiManager)).intValue();
		} catch (Exception e) {
		}
		return state;
	}

	/**
	 * 获取热点配置
	 * 
	 * @return
	 */
	public WifiConfiguration getWifiApConfiguration() {
		WifiConfiguration config = null;
		try {
			Method method = wifiManager.getClass().getMethod("getWifiApConfiguration");
			config = (WifiConfiguration) method.invoke(wifiManager);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return config;
	}

	/**
	 * 设置wifi热点
	 * 
	 * @param WifiAPName
	 *            热点名称
	 * @param KeyMgmt
	 *            密钥管理类型
	 */
	public void setWifiApConfiguration(String WifiAPName, int KeyMgmt) {
		try {
			WifiConfiguration config = new WifiConfiguration();
			Method method = wifiManager.getClass().getMethod("setWifiApConfiguration", WifiConfiguration.class);
			config.SSID = WifiAPName;
			config.preSharedKey = APPassword;
			config.allowedKeyManagement.set(KeyMgmt);
			method.invoke(wifiManager, config);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 检查WPA2_PSK
	 * 
	 * @param config
	 * @return
	 */
	public boolean isWPA2_PSK(WifiConfiguration config) {
		// Matches on the text of WifiConfiguration.toString(); a null config throws
		// NullPointerException, which setWifiApEnabled's catch swallows, returning false.
		return config.toString().contains("WPA2_PSK");
	}

}
