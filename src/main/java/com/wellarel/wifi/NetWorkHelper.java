/*
 * Switches the phone between the camera's Wi-Fi, a remembered internet Wi-Fi and mobile data, and
 * reports results on a caller's Handler. Before starting a change, the methods set
 * NetworkReceiver's static callBackHandler, recevierCount and ssid, and the receiver then sends
 * one message once connectivity changes. The static _context is set by NetWorkIsConnected and
 * CheckNetWork and used by changeWifi, connectWIFI and the toast in connetDVR, so one of those two
 * must run first. Steps that touch Wi-Fi are posted with short delays on Handlers created on the
 * calling thread.
 */
package com.wellarel.wifi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alririx.dzgz.R;
import com.wellarel.core.MyDialog2;
import com.wellarel.core.Utils;
import com.tordevia.vlc.VLCApplication;

@SuppressLint({ "InflateParams", "HandlerLeak", "DefaultLocale" })
public class NetWorkHelper {
	static Context _context;
	static NetworkReceiver _receiver;
	
	//连接行车记录仪
	public static void ConnectDVR(final Context context,final Handler callHandler){
		// Mobile data is switched off first. If Wi-Fi is not enabled, the receiver's callback is
		// set to run connetDVR on the next connectivity broadcast after openWifi.
		new android.os.Handler().postDelayed(new Runnable() {				
			@Override
			public void run() {
				Utils.setMobileData(context,false);
				final OpenWifi OWifi=new OpenWifi(context);
				if(OWifi.checkState()==WifiManager.WIFI_STATE_ENABLED)
				{
					connetDVR(OWifi,context,callHandler);
				}else
				{						
					NetworkReceiver.recevierCount=0;
					NetworkReceiver.ssid="";
					NetworkReceiver.callBackHandler=new Handler(){
						public void handleMessage(Message msg) {				
							connetDVR(OWifi,context,callHandler);
						};
					};			
					OWifi.openWifi();						
				}				
			}
		}, 10);		
	}
	
	static void connetDVR(final OpenWifi OWifi,final Context context,final Handler callHandler){
		new android.os.Handler().postDelayed(new Runnable() {				
			@Override
			public void run() {
				String deviceName= VLCApplication.LastConnectDeviceWifiSSID;
				if(deviceName.trim()==null){
					
					Toast.makeText(_context, R.string.shou_dong_lian_jie, Toast.LENGTH_LONG).show();
					
				}else
				{					
					
					if(deviceName.length()==0)deviceName="";
					deviceName=deviceName.toLowerCase();
					if(deviceName.indexOf("")==-1)deviceName="";
					
					
					String _ssid = OWifi.getSSID().replace("\"", "").toLowerCase();
					// When the current SSID does not contain the device name, the scan results are
					// checked in order. The first SSID containing it that also has a saved
					// configuration from IsExsits is joined; results without one are skipped.
					if (_ssid==null||_ssid.indexOf(deviceName)==-1) {					 				
							OWifi.startScan();													
							for (ScanResult sr : OWifi.getWifiList()) {
								String ssid = sr.SSID.replace("\"", "").toLowerCase();
								if(ssid.toLowerCase().indexOf(deviceName) != -1){								
									final WifiConfiguration _w = OWifi.IsExsits(sr.SSID);
									if(_w==null)continue;										
									
									new android.os.Handler().postDelayed(new Runnable() {
										
										@Override
										public void run() {	
											NetworkReceiver.recevierCount=0;
											NetworkReceiver.ssid="";
											// callHandler receives the receiver's message, whose
											// obj is NetworkReceiver.ssid, set to empty here.
											NetworkReceiver.callBackHandler=callHandler;						
											OWifi.addNetwork(_w);					
											OWifi.flushWifiInfo();											
										}
									}, 500);									
									return ;
								}							
							}
							
							// -1 means no matching saved network was found; 0 below means the
							// current SSID already contains the device name.
							callHandler.sendEmptyMessage(-1);
							
					}else
					{
						callHandler.sendEmptyMessage(0);					
					}			
				}
			}
		}, 500);	
		
	}
	
	//开启移动网络
	public static void open34G(final Context context,final Handler callHandler)
    {
		// With mobile data off, Wi-Fi is closed and mobile data is turned on, and NetworkReceiver
		// delivers to callHandler. If mobile data is already on, 900 is sent at once.
		if(!Utils.getMobileDataState(context, null)){			
			
			new android.os.Handler().postDelayed(new Runnable() {				
				@Override
				public void run() {
					OpenWifi OWifi=new OpenWifi(context);
					OWifi.closeWifi();
					NetworkReceiver.recevierCount=0;
					NetworkReceiver.ssid="";
					NetworkReceiver.callBackHandler=callHandler;						
					Utils.setMobileData(context,true);					
				}
			}, 10);
			
		}else{
			callHandler.sendEmptyMessage(900);
		}
    }
	
	//注销网络变化接收器
	public static void unRegisterReceiver() {
		if (_context == null)
			return;
	}

	public static boolean NetWorkIsConnected(Context context) {
		_context = context;
		ConnectivityManager connMgr = (ConnectivityManager) _context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = connMgr.getActiveNetworkInfo();// 获取网络连接的信息
		if (ni == null) {
			return false;
		} else {
			return true;
		}
	}

	// Stores context for the static helpers and then runs changeWifi; a null context does nothing.
	public static void CheckNetWork(Context context, int connectType,
			Handler callBackHandler) {
		_context = context;

		if (_context != null) {
			changeWifi(connectType, callBackHandler);
		} else {
			return;
		}
	}

	// 连接WIFI
	// connectType==1
	// 需要连接VLCApplication.LastConnectIntenetWifiSSID对应的网络然后再动作
	static void connectWIFI(int connectType, String connectString,
			Handler callBackHandler) {
		final OpenWifi OWifi = new OpenWifi(_context);
		boolean isconnected = false;

		// Joins the first scanned network whose SSID contains connectString; an empty
		// connectString matches any SSID.
		OWifi.startScan();
		for (ScanResult sr : OWifi.getWifiList()) {
			String _ssid = sr.SSID.replace("\"", "");
			if (_ssid != null && ((_ssid.indexOf(connectString) != -1))) {
				MyDialog2.Show("请稍后，正在切换网络连接...", _context, true);
				final WifiConfiguration _w = OWifi.IsExsits(_ssid);
				if (_w == null) {
					return;
				}
				// Receiver state is set before disconnecting, so the broadcasts from the switch
				// reach callBackHandler carrying this SSID.
				NetworkReceiver.callBackHandler = callBackHandler;
				NetworkReceiver.recevierCount = 0;
				NetworkReceiver.ssid = _ssid;
				OWifi.disconnectWifi();
				isconnected = true;
				// The saved network is added 1000 ms after the disconnect.
				new android.os.Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						OWifi.addNetwork(_w);
						OWifi.flushWifiInfo();
					}
				}, 1000);
				break;

			}
		}
		if (connectType == 1) {
			if (!isconnected
					&& connectString
							.equals(VLCApplication.LastConnectIntenetWifiSSID)) {
			}
		} else if (!isconnected) {
			View view = LayoutInflater.from(_context).inflate(
					R.layout.view_dialog, null);
			((TextView) view.findViewById(R.id.textView2)).setText("");
			final Dialog dialog = new Dialog(_context, R.style.dialog);
			view.findViewById(R.id.ok).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							((Activity) _context).finish();
							_context.startActivity(new Intent(
									Settings.ACTION_WIFI_SETTINGS));
						}
					});
			view.findViewById(R.id.cancel).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							dialog.hide();
							((Activity) _context).finish();
						}
					});

			dialog.setContentView(view);
			dialog.show();
		}
	}

	// 更换
	static void changeWifi(int connectType, Handler callBackHandler) {
		ConnectivityManager connMgr = (ConnectivityManager) _context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = connMgr.getActiveNetworkInfo();// 获取网络连接的信息
		OpenWifi OWifi = new OpenWifi(_context);
		if (ni == null) {
			Toast.makeText(_context, "网络未启用，请先开启！",
					Toast.LENGTH_SHORT).show();
		} else {
			int type = ni.getType();
			// On Wi-Fi with connectType 1, {"1", ssid} is sent directly when no internet SSID is
			// remembered or the phone is already on it; otherwise it switches to it. Other types
			// switch to the device SSID. On mobile, {"0", ""} is sent; other network types send
			// nothing.
			if (type == ConnectivityManager.TYPE_WIFI) {// wifi
				String ssid = OWifi.getSSID().replace("\"", "");
				if (connectType == 1) {
					if (ssid == null
							|| VLCApplication.LastConnectIntenetWifiSSID
									.length() == 0
							|| ssid.equals(VLCApplication.LastConnectIntenetWifiSSID)) {
						Message msg = new Message();
						String[] objStrings = new String[] { "1", ssid };
						msg.obj = objStrings;
						callBackHandler.sendMessage(msg);
					} else {
						connectWIFI(1,
								VLCApplication.LastConnectIntenetWifiSSID,
								callBackHandler);
					}
				} else {
					if (VLCApplication.LastConnectDeviceWifiSSID.length() == 0) {
						VLCApplication.LastConnectDeviceWifiSSID = "";
					}
					connectWIFI(0, VLCApplication.LastConnectDeviceWifiSSID,
							callBackHandler);
				}
			} else if (type == ConnectivityManager.TYPE_MOBILE) {// MOBILE

				Message msg = new Message();
				String[] objStrings = new String[] { "0", "" };
				msg.obj = objStrings;
				callBackHandler.sendMessage(msg);
			}
		}
	}

}
