/*
 * Shows a Wi-Fi on/off control and a list of nearby networks, and connects the phone to a chosen
 * device network. On first window focus two threads start. One scans every five seconds while
 * Wi-Fi is enabled, swaps in a fresh ScanResultMap and messages ScanInMapHandler, whose onFlush
 * rebuilds the rows on the UI thread. The other messages ScanWifiStateHandler once a second to
 * refresh the control label. A row tap goes through SetListener to onLine, which adds a network
 * configuration and installs a NetworkReceiver callback that sends the device a command and
 * enables a hotspot.
 */
package com.wellarel.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alririx.dzgz.R;
import com.wellarel.core.MyDialog2;
import com.wellarel.core.db.LocalConfig;
import com.wellarel.wifi.NetworkReceiver;
import com.wellarel.wifi.OpenWifi;
import com.wellarel.wifi.ScanListRowView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.tordevia.vlc.VLCApplication;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

public class WifiActivity extends BaseActivity {
	/**
	 * Read from the "uitype" extra. Only 0 has a layout in the onCreate switch.
	 */
	int UIType = 0 ;//WiFi状态类型 0 正常 
	private TextView TextView_control,TextView_state,TextView_msg,TextView_current_SSID;
	private LinearLayout LinearLayout_wifi_control,LinearLayout_state, LinearLayout_wifilist,LinearLayout_connect_control;
	private ImageView ImageView_state;
	/**
	 * Rows of the current list keyed by SSID. onFlush rebuilds it, and tap handlers use it to find
	 * the row for a view tag.
	 */
	private Map<String,ScanListRowView> ScanResultDrawMap = new HashMap<String, ScanListRowView>();
	/**
	 * Latest scan results keyed by SSID. The scan thread replaces the whole map rather than
	 * editing it, and volatile makes the new reference visible to the UI thread.
	 */
	private volatile Map<String,ScanResult> ScanResultMap = new HashMap<String, ScanResult>();
	private Handler _ScanInMapHandler;
	private Handler _ScanWifiStateHandler;
	private Runnable _ScanDrawMapRunble;
	private Thread _ScanDrawMapRunbleThread;
	private Thread _ScanWifiStateThread;
	/**
	 * Loop flag of the scan thread. It is set true on first focus and false in disableScan.
	 */
	private boolean enable = false;
	/**
	 * Row the user last selected, toggled in SetListener.
	 */
	private ScanListRowView _nowScanListRowView;
	/**
	 * Row of the network the phone is connected to, set by onFlush and onLine_.
	 */
	private ScanListRowView _nowStateScanListRowView
	;
	/**
	 * Lets onWindowFocusChanged start the background threads only once.
	 */
	boolean isfrist = true; //第一次加载
	private OpenWifi OWifi;
	private ProgressDialog dialog;
	/**
	 * Loop flag of the state thread. That thread clears it itself once its handler has become
	 * null.
	 */
	boolean isrunning = false;
	
	/**
	 * Device part of the hotspot name, filled in by the NetworkReceiver callback from the SSID
	 * suffix.
	 */
	String connectMac ="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//获取标题
		Intent intent = this.getIntent();
		intent.getStringExtra("title");
		String equipment = this.getResources().getString(R.string.equipment);
		Title.setText(equipment);
		//进入这个界面第一步首先应该获取数据
		UIType = intent.getIntExtra("uitype", UIType);
		//获取视图
		View view = null;
		// Only uitype 0 inflates a view, which BaseContent then hosts with full-size layout
		// parameters.
		switch(UIType){
			//开 关 部分
			case 0:
				view = View.inflate(this, R.layout.view_select_wifi,null);
				break;
		}
		
		BaseContent.addView(view);
	
		//设置视图边距
		LinearLayout.LayoutParams paraLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		view.setLayoutParams(paraLayoutParams);
		
		// 第一步获取必要的控件
		TextView_control = (TextView) this.findViewById(R.id.rightLabel);
		LinearLayout_wifi_control = (LinearLayout) this
				.findViewById(R.id.LinearLayout_wifi_control);
		LinearLayout_state = (LinearLayout) this
				.findViewById(R.id.linearhuazhisetting);
		TextView_state = (TextView) this.findViewById(R.id.TextView06);
		TextView_msg = (TextView) this.findViewById(R.id.textView1);
		LinearLayout_wifilist = (LinearLayout) this
				.findViewById(R.id.LinearLayout_wifilist);
		LinearLayout_connect_control = (LinearLayout) this.findViewById(R.id.linearlayout_connect_control);
		TextView_current_SSID = (TextView) this.findViewById(R.id.TextView03);
		
		// Tapping the control row toggles Wi-Fi at once. It moves the label to the right and shows
		// the list when turning on, and moves it left and hides the list when turning off.
		LinearLayout_wifi_control.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Throughout this class a checkState value below WIFI_STATE_ENABLING is handled as Wi-Fi
				// off, so this tap turns it on.
				if (OWifi.checkState() < WifiManager.WIFI_STATE_ENABLING) {
					WifiActivity.this.LinearLayout_wifi_control
							.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
					WifiActivity.this.TextView_control.setText(WifiActivity.this
							.getResources().getString(R.string.close_wifi));
					WifiActivity.this.LinearLayout_wifilist
							.setVisibility(LinearLayout.VISIBLE);
					OWifi.openWifi();
				} else {
					WifiActivity.this.LinearLayout_wifi_control
							.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
					WifiActivity.this.TextView_control.setText(WifiActivity.this
							.getResources().getString(R.string.open_wifi));
					WifiActivity.this.LinearLayout_wifilist
							.setVisibility(LinearLayout.GONE);
					OWifi.closeWifi();
				}
			}
		});
		
		// OWifi is null on every new instance, so this runs in each onCreate. The handlers are
		// created here on the UI thread, which ties their messages to it, and Wi-Fi is switched on
		// if it is off.
		if(OWifi==null){
			OWifi = new OpenWifi(this);
			_ScanDrawMapRunble = new ScanDrawMapRunble();
			_ScanInMapHandler = new ScanInMapHandler();
			_ScanWifiStateHandler = new ScanWifiStateHandler();		
			if (OWifi.checkState() < WifiManager.WIFI_STATE_ENABLING) 
				OWifi.openWifi();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The threads start on the first gain of focus only, after the layout is on screen. Later
		// focus changes do nothing.
		if(hasFocus==true&&isfrist==true)
		{
			isfrist=false;
			enable = true;
			_ScanWifiStateThread = new ScanWifiStateThread();
			_ScanWifiStateThread.start();
			// A new runnable replaces the one made in onCreate before the scan thread starts.
			_ScanDrawMapRunble = new ScanDrawMapRunble();
			_ScanDrawMapRunbleThread = new Thread(_ScanDrawMapRunble);
			_ScanDrawMapRunbleThread.start();
			
		}
	}
	
	/*
	 * 操作函数 OFFON 开关wifi，onLine 选择连接单个wifi， unLine 取消连接
	 */
	// 开关wifi
	public void OFFON(View v) {
		// A non-null dialog means a toggle is still in progress, so repeated taps are ignored
		// until that dialog is cleared.
		if (dialog == null) {
			TextView t = TextView_control;
			// The label decides the direction: when it reads my_close Wi-Fi is switched off,
			// otherwise it is switched on.
			if (t.getText().toString()
					.equals(this.getResources().getString(R.string.my_close))) {
				OWifi.closeWifi();
				// List rows and the scan map are emptied at once, so old networks do not stay
				// visible while Wi-Fi goes down.
				if (LinearLayout_wifilist.getChildCount() > 0)
					LinearLayout_wifilist.removeAllViews();
				cleanmsg();
				ScanResultMap = new HashMap<String, ScanResult>();
				dialog = new ProgressDialog(this);
				dialog.setTitle(this.getResources().getString(R.string.wifi_is_closing));
				dialog.setMessage(this.getResources().getString(R.string.please_wait));
				dialog.setCancelable(true);
				dialog.show();
				// The state is polled from the UI thread's queue, not in a loop on it, so the dialog
				// draws; a cancel ends the wait.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						if (OWifi.checkState() != WifiManager.WIFI_STATE_DISABLED && dialog.isShowing()) {
							new Handler().postDelayed(this, 100);
							return;
						}
						dialog.dismiss();
						dialog = null;
						t.setText(WifiActivity.this.getResources().getString(R.string.my_open));
					}
				});
			} else {
				OWifi.openWifi();
				dialog = new ProgressDialog(this);
				dialog.setTitle(this.getResources().getString(R.string.wifi_is_opening));
				dialog.setMessage(this.getResources().getString(R.string.please_wait));
				dialog.setCancelable(true);
				dialog.show();
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						if (OWifi.checkState() != WifiManager.WIFI_STATE_ENABLED && dialog.isShowing()) {
							new Handler().postDelayed(this, 100);
							return;
						}
						dialog.dismiss();
						dialog = null;
						t.setText(WifiActivity.this.getResources().getString(R.string.my_close));
						// Once Wi-Fi is enabled, the list is redrawn from ScanResultMap right away
						// rather than waiting for the next scan message.
						try {
							onFlush();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				});
			}
		}
	}



	//取消连接
	public void unLine(View v) {
		// After disconnecting, the tapped button becomes a connect action: its label changes and
		// its click now calls onLine.
		OWifi.disconnectWifi();
		cleanmsg();
		Button b = (Button) v;
		b.setText(this.getResources().getString(R.string.connect));

		OWifi.flushWifiInfo();
		b.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onLine(v);
			}
		});

	}
	
	//连接wifi
	public void onLine(final View v) {
		String ssid = v.getTag().toString();
		// The prefix check ignores case. For example, "z900_ab12" passes, while "Home" gets a
		// toast and nothing else happens.
		if(!ssid.toUpperCase().startsWith("Z900_")){
			Toast.makeText(this, R.string.current_wifi_not_dvr_wifi, Toast.LENGTH_SHORT).show();
			return;
		}
		final String ssid_ = ssid;
		final OpenWifi.WifiCipherType wct;
		
		ScanResult sr = ScanResultMap.get(ssid);
		// The network left the latest scan (the list is redrawn next); there is nothing to join.
		if (sr == null)
			return;
		String cap = sr.capabilities;
		// Capabilities are tested in the order WPA, WEP, none. For example, "[WPA2-PSK-CCMP][ESS]"
		// contains WPA and is treated as WPA, and a string with neither marker means no password.
		if (cap.contains("WPA") || cap.contains("wpa"))
			wct = OpenWifi.WifiCipherType.WIFICIPHER_WPA;
		else if (cap.contains("WEP") || cap.contains("wep"))
			wct = OpenWifi.WifiCipherType.WIFICIPHER_WEP;
		else
			wct = OpenWifi.WifiCipherType.WIFICIPHER_NOPASS;

		WifiConfiguration w = OWifi.CreateWifiInfo(v.getTag().toString(), "", wct);

		// 无密码的wifi直接连接
		if (wct == OpenWifi.WifiCipherType.WIFICIPHER_NOPASS && OWifi.addNetwork(w) != -1) {
			onLine_(v);
			return;
		}
		// The receiver's static fields are reset and its callback is installed before the network
		// is added below, so the callback is in place before any connection attempt starts.
		connectMac="";
		NetworkReceiver.recevierCount=0;
		NetworkReceiver.ssid="";
		NetworkReceiver.callBackHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				Toast.makeText(WifiActivity.this, ssid_, Toast.LENGTH_SHORT).show();
				LocalConfig localConfig  = new LocalConfig();
				localConfig.Save("LastConnectDeviceWifiSSID", ssid_, System.currentTimeMillis());
				VLCApplication.LastConnectDeviceWifiSSID = ssid_;
				
				// The device part is the text after the last underscore. "Z900_AB12" splits into
				// "Z900" and "AB12", and "AB12" goes to getMacAddress.
				String[] arrStrings = ssid_.split("\\_");
				String macString = arrStrings[arrStrings.length-1];
				connectMac = OWifi.getMacAddress(macString);
				// the hotspot the DVR is told to join, kept for reopening it
				getSharedPreferences(VLCApplication.DVR_CONNECT_CONFIG, Context.MODE_PRIVATE).edit().putString("ssid", "DAZA_Z900_" + connectMac)
						.putBoolean("isHasAPConfig", true).putBoolean("isFirstConnect", true).commit();
				// The device at LastConnectIP receives cmd 3030 with the hotspot name and its
				// fixed password as query parameters.
				String url = "http://" + VLCApplication.LastConnectIP + "/?custom=1&cmd=3030&str=DAZA_Z900_"+connectMac+"&pwd=12345678";
				AsyncHttpClient client = new AsyncHttpClient();
				client.get(url, new AsyncHttpResponseHandler() {
					
					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						new String(arg2);
						
						// On success the callback is swapped, so the next receiver event only
						// shows a success toast and hides the progress dialog. The hotspot is then
						// turned on.
						NetworkReceiver.callBackHandler = new Handler(){
							@Override
							public void handleMessage(Message msg) {
								Toast.makeText(WifiActivity.this, R.string.AP_connect_success, Toast.LENGTH_SHORT).show();
								MyDialog2.Hide();	
							}
						};
							
						 NetworkReceiver.recevierCount = 0;
				            NetworkReceiver.ssid = "";
							OWifi.setWifiApEnabled(true, "DAZA_Z900_" + connectMac ,"12345678");
					}
					
					// The hotspot is turned on even when the request fails. Only the toast differs
					// from the success path.
					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
					Toast.makeText(WifiActivity.this, R.string.shift_wifi_mode_fail, Toast.LENGTH_SHORT).show();
					MyDialog2.Hide();
					OWifi.setWifiApEnabled(true, "DAZA_Z900_" + connectMac ,"12345678");
						
					}
				});
			}
		};
		// 查看有没有已保存的wifi配置信息
		// A saved configuration is tried first. The password prompt appears only when none exists
		// or it cannot be added.
		w = OWifi.IsExsits(v.getTag().toString());
		if (w != null) {
			if (OWifi.addNetwork(w) != -1) {
				MyDialog2.Show(this.getResources().getString(R.string.is_connecting_wifi), this, true);
				onLine_(v);
			} else
				alertinputpassword(wct, v);
		} else
			alertinputpassword(wct, v);
	}

	/**
	 * OK shows the progress dialog and adds a configuration with the typed password. If adding
	 * returns -1 a new prompt opens, and the current dialog is dismissed in both cases.
	 */
	public void alertinputpassword(final OpenWifi.WifiCipherType wct, final View v) {
		View view = LayoutInflater.from(this).inflate(R.layout.view_dialog2,
				null);
		final Dialog dialog = new Dialog(this, R.style.dialog);
		dialog.setContentView(view);
		TextView tView = (TextView) view.findViewById(R.id.tvdialogtitle);
		LinearLayout tcontentLayout = (LinearLayout) view
				.findViewById(R.id.dialogcontent);
		Button okButton = (Button) view.findViewById(R.id.ok);
		Button cancelButton = (Button) view.findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clicked) {
				dialog.dismiss();
			}
		});
		// The field is built in code and added to the dialog content, with a password input type
		// so typed characters are hidden.
		final EditText e = new EditText(this);
		e.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clicked) {
				MyDialog2.Show(WifiActivity.this.getResources().getString(R.string.is_connecting_wifi), WifiActivity.this, true);
				WifiConfiguration w = OWifi.CreateWifiInfo(v.getTag().toString(), e.getText()
						.toString(), wct);
				if (OWifi.addNetwork(w) != -1) {
					onLine_(v);
				} else
					alertinputpassword(wct, v);
				dialog.dismiss();
			}
		});

		tView.setText(this.getResources().getString(R.string.input_wifi_password));
		e.setTextSize(14);
		e.setFocusable(true);
		e.setBackgroundResource(R.drawable.texteditselector);
		tcontentLayout.addView(e);
		dialog.show();
	}

	/**
	 * Refreshes the connection info and, if the tapped SSID has a row, records that row as the
	 * connected one.
	 */
	public void onLine_(View v) {
		OWifi.flushWifiInfo();
		if (ScanResultDrawMap.containsKey(v.getTag().toString()))
			_nowStateScanListRowView = ScanResultDrawMap.get(v.getTag()
					.toString());
	}

	/**
	 * Button handler that redraws the list and ignores interruption.
	 */
	public void onFlush(View v) {
		cleanmsg();
		try {
			onFlush();
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Synchronized so a redraw from a button cannot interleave with one from ScanInMapHandler.
	 * flage ends up true exactly when the map is non-empty; otherwise the list is only cleared.
	 */
	public synchronized void onFlush() throws InterruptedException {
		boolean flage = false;
		if (ScanResultMap != null && ScanResultMap.size() > 0)
			flage = true;
		else if (ScanResultMap != null && ScanResultMap.size() == 0) {
			if (ScanResultMap != null && ScanResultMap.size() > 0)
				flage = true;
		}
		ScanResultDrawMap = new HashMap<String, ScanListRowView>();
		if (LinearLayout_wifilist.getChildCount() > 0)
			LinearLayout_wifilist.removeAllViews();
		if (flage == true) {
			int i = 0;
			ScanListRowView s;
			for (Map.Entry<String, ScanResult> entry : ScanResultMap.entrySet()) {
				// Only results with level at most 49 get a row. i counts the rows made so far and
				// is passed as each new row's index.
				if (entry.getValue().level <= 49) {
					s = new ScanListRowView(this, entry.getValue(), i);
					ScanResultDrawMap.put(entry.getValue().SSID, s);

					// The row name is wrapped in double quotes before the comparison, so
					// "Z900_AB12" matches a getSSID of "\"Z900_AB12\"". That row fills the
					// current-network label instead of the list and gets no click listener.
					if (OWifi.getSSID() != null
							&& OWifi.getSSID().equals(
									"\""
											+ s.getTextViewSSID().getText()
													.toString()
											+ "\"")) {
						_nowStateScanListRowView = s;
						TextView_current_SSID.setText(s.getTextViewSSID()
								.getText().toString());
						Thread.sleep(100);
					} else {
						LinearLayout_wifilist.addView(s.getRowLinearLayout());
						// 所有选项之间加入横线
						LinearLayout Temp_LinearLayout = new LinearLayout(this);
						// Divider height is one density-independent pixel; at density 2.0 it is 2
						// px tall.
						Temp_LinearLayout
								.setLayoutParams(new ViewGroup.LayoutParams(
										ViewGroup.LayoutParams.MATCH_PARENT,
										(int) (1 * this.getResources()
												.getDisplayMetrics().density)));
						Temp_LinearLayout.setBackgroundColor(Color
								.parseColor("#fff1f1f1"));
						LinearLayout_wifilist.addView(Temp_LinearLayout);
						SetListener(s);
					}
					i++;
				}
			}
		}
	}

	public void cleanmsg() {
	}

	/**
	 * Clearing enable ends the scan loop after its current sleep, and a null _ScanWifiStateHandler
	 * ends the state loop on its next pass. The thread fields are only dropped, not interrupted.
	 */
	public void disableScan() {
		enable = false;
		if (_ScanDrawMapRunbleThread != null) {
			_ScanDrawMapRunbleThread = null;
			_ScanDrawMapRunble = null;
		}
		if (_ScanWifiStateThread != null) {
			_ScanWifiStateThread = null;
		}
		if (_ScanInMapHandler != null)
			_ScanInMapHandler = null;
		if (_ScanWifiStateHandler != null)
			_ScanWifiStateHandler = null;
	}

	/**
	 * If Wi-Fi is off when a row is tapped, the list and both maps are cleared and a toast is
	 * shown. Otherwise the selection is toggled, and onLine runs for the tapped row in either
	 * case.
	 */
	protected void SetListener(ScanListRowView s) {
		s.getRowLinearLayout().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (OWifi.checkState() < WifiManager.WIFI_STATE_ENABLING) {
					ScanResultDrawMap = new HashMap<String, ScanListRowView>();
					if (LinearLayout_wifilist.getChildCount() > 0)
						LinearLayout_wifilist.removeAllViews();
					cleanmsg();
					ScanResultMap = new HashMap<String, ScanResult>();
					Toast.makeText(WifiActivity.this, R.string.not_open_wifi,
							Toast.LENGTH_SHORT).show();
				} else {
					// A selection whose tag is no longer in the redrawn map is dropped first, so
					// the comparison below only uses current rows.
					if (_nowScanListRowView != null) {
						if (!ScanResultDrawMap.containsKey(_nowScanListRowView
								.getRowLinearLayout().getTag().toString())) {
							_nowScanListRowView = null;
						}
					}
					if (_nowScanListRowView != null) {
						// 如果选择的项和当前已经选择的项相同那么取消选择 如果不同 那么把当前选择的项取到
						if (!_nowScanListRowView.getRowLinearLayout().getTag()
								.toString().equals(v.getTag().toString())) {
							_nowScanListRowView = ScanResultDrawMap.get(v
									.getTag().toString());
						} else {
							_nowScanListRowView = null;
						}
					} else {
						
						_nowScanListRowView = ScanResultDrawMap.get(v.getTag()
								.toString());
					}

					onLine(v);
					
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		disableScan();
	}

	/**
	 * Runs onFlush on the UI thread for each message the scan thread sends, ignoring interruption.
	 */
	class ScanInMapHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			try {
				onFlush();
			} catch (InterruptedException e) {

			}
		}
	}

	class ScanDrawMapRunble implements Runnable {
		@Override
		public void run() {
			while (enable) {
				int state;
				try {
					state = OWifi.checkState();
					if (state == WifiManager.WIFI_STATE_ENABLED) {
						// A new map is filled on each pass, so networks missing from the latest
						// scan disappear. For duplicate SSIDs the last result wins. It is filled
						// before it replaces the field, so the UI thread never sees it half-filled.
						Map<String, ScanResult> map = new HashMap<String, ScanResult>();

						OWifi.startScan();
						for (ScanResult sr : OWifi.getWifiList()) {
							map.put(sr.SSID, sr);
						}
						ScanResultMap = map;
						_ScanInMapHandler.sendMessage(new Message());
					}
					// While Wi-Fi is below the enabling state the loop checks every second. In any
					// other state it waits five seconds between passes.
					if (state < WifiManager.WIFI_STATE_ENABLING)
						Thread.sleep(1000);
					else
						Thread.sleep(5000);
				} catch (Exception e) {
					// Any exception is printed, and the loop carries on with the next pass.
					e.printStackTrace();
				}
			}
		}
	}

	class ScanWifiStateHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Off states show open_wifi. Enabled shows close_wifi only once an SSID is known, and
			// other states, such as enabling, show open_wifi.
			if (OWifi.checkState() < WifiManager.WIFI_STATE_ENABLING) {
				TextView_control.setText(WifiActivity.this.getResources()
						.getString(R.string.open_wifi));
				cleanmsg();
			}
			else if(OWifi.checkState() == WifiManager.WIFI_STATE_ENABLED ){
				OWifi.flushWifiInfo();
				if(OWifi != null && OWifi.getSSID()!=null && OWifi.getSSID().length()>0){
					TextView_control.setText(WifiActivity.this.getResources()
							.getString(R.string.close_wifi));
				}
			} 
			else 
			{
				TextView_control.setText(WifiActivity.this.getResources()
						.getString(R.string.open_wifi));
				cleanmsg();
			}
		}
	}

	class ScanWifiStateThread extends Thread {
		@Override
		public void run() {
			isrunning = true;
			// Sends one state message per second until disableScan clears the handler. An
			// interrupt only skips that pass.
			while (isrunning) {
				try {
					if (_ScanWifiStateHandler != null) {
						_ScanWifiStateHandler.sendMessage(new Message());
						Thread.sleep(1000);
					} else {
						isrunning = false;
					}
				} catch (InterruptedException e) {

				}
			}
		}
	}
}
