/*
 * Lets the user scan for Bluetooth LE devices through a bound device service, pick one, connect to
 * it, and turn on notifications for the first characteristic of its first GATT service. The flow
 * starts when the service binds: onServiceConnected calls checkHasConnect and scans if the
 * remembered device is not connected. Each discovered device is added to the shared list, and
 * tapping one stops the scan and asks the service to connect with a timeout.
 * ConnectionStateReceiver then requests service discovery, and onServiceFound finishes the setup.
 * The static list and mDevice outlive each instance, and one progress dialog tracks every stage
 * until success, failure or cancel.
 */
package com.wellarel.bluetooth.ble;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alririx.dzgz.R;
import com.wellarel.utils.SPUtils;
import com.wellarel.utils.Util;
import com.wellarel.view.CustomMyDialog;
import com.tordevia.vlc.VLCApplication;
import com.dorvalia.deviceService.DeviceService;
import com.dorvalia.deviceService.IDeviceCommand;

import io.vov.vitamio.Vitamio;

import java.util.ArrayList;
import java.util.List;

@SuppressLint({ "DefaultLocale", "HandlerLeak" })
public class BLEtoothActivity extends Activity implements View.OnClickListener, ServiceConnection{
	// Static, so a new instance of this screen reuses the last scan results and the last selected
	// device.
	public static ArrayList<BluetoothDevice> bleDeviceList = new ArrayList<BluetoothDevice>();
	// Set to null whenever a scan starts or a connect or discovery step fails; the broadcast and
	// discovery callbacks act on whatever device this holds.
	public static BluetoothDevice mDevice;
	public static String BLE_CONFIG = "ble_config";  //蓝牙主要参数的配置表名
	private BLEAdapter adapter;
	protected ScanStopReceiver mScanStopReceiver;
	// True only between scanDevices and stopScan, so the service's stopDeviceScan runs at most
	// once per scan.
	private boolean isScaning;
	private final String PREFS = "BT_PREFS";
	private final String SCAN_TIMEOUT = "scan_timeout";
    private final int SCAN_TIMEOUT_DEFAULT_SEC = 20;
    
    // Read with getLong, while the scan timeout is read with getInt, so each key must be stored
    // with the matching type.
    private final String CONNECT_TIMEOUT = "connect_timeout";
    private final int CONNECT_TIMEOUT_DEFAULT_SEC = 20;
    private BLEUtil bleUtil = new BLEUtil();
    private IDeviceCommand mService;
    
    private ConnectionStateReceiver mConnectionStateReceiver;
	private CustomMyDialog progressDialog = null;

	// The back key while the dialog shows cancels the scan; returning false leaves the key event
	// unconsumed.
	private DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getAction() == KeyEvent.ACTION_DOWN) {
				handleCancel();
			}
			return false;
		}
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			handleCancel();
		}
	};
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	System.out.println("bleDeviceList.size:"+bleDeviceList.size());
		VLCApplication.addActivity(this);
		Vitamio.isInitialized(this);
		setContentView(R.layout.activity_bletooth);
		// Binds the device service with this activity as the ServiceConnection; mService stays
		// null, and nothing can be scanned, until onServiceConnected runs.
		bleUtil.initializeDeviceService(this, this);
		TextView head = (TextView)findViewById(R.id.maintitle);
		head.setText(getResources().getString(R.string.connect_bluetooth_device));
		findViewById(R.id.ImageView04).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView rightLabel = (TextView) findViewById(R.id.rightLabel);
		rightLabel.setText(getResources().getString(R.string.search));
		rightLabel.setVisibility(View.VISIBLE);
		findViewById(R.id.right_layout).setOnClickListener(this);
		ListView list_view = (ListView) findViewById(R.id.list_view);
		adapter = new BLEAdapter(this, bleDeviceList);
		list_view.setAdapter(adapter);
		// Highlights the device kept from an earlier visit in the reused list.
		if(mDevice!=null){
			adapter.setConnectingAddress(mDevice.getAddress());
		}
		//停止扫描的广播
		mScanStopReceiver = new ScanStopReceiver();
		addReceiver(mScanStopReceiver, DeviceService.ACTION_STOP_DEVICE_SCAN);
		bleUtil.addDeviceDiscoveredReceiver(this, new BLEUtil.OnDeviceDiscoveredListener() {
			
			@Override
			public void onDeviceDiscovered(BluetoothDevice device) {
				Util.showPrintMsg("onDeviceDiscovered");
				// Drops repeats from the same scan, because BluetoothDevice equality compares
				// hardware addresses.
				if(!bleDeviceList.contains(device)){
					bleDeviceList.add(device);
					adapter.notifyDataSetChanged();
				}
			}
		});
		list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Stops scanning before connecting, which also closes the scan dialog before the
				// connect dialog opens.
				stopScan();
				// Tapping the device that is already selected returns RESULT_OK at once, with no
				// reconnect.
				if(mDevice!=null&&bleDeviceList.get(position).getAddress().equals(mDevice.getAddress())){
					setResult(Activity.RESULT_OK);
					finish();
				}else{
					Util.showPrintMsg("position="+position);
					mDevice = bleDeviceList.get(position);
					// The new device is not connected yet, so its failure is reported.
					hasConnect = false;
					showDialog(getResources().getString(R.string.is_connecting)+mDevice.getName());
					try {
						// With the default of 20 seconds, connectDevice receives 20000 ms.
						long connectTimeoutSeconds = getSharedPreferences(PREFS, 0).getLong(CONNECT_TIMEOUT, CONNECT_TIMEOUT_DEFAULT_SEC);
						Util.showPrintMsg("connectTimeoutSeconds="+connectTimeoutSeconds);
						if(mService!=null&&mDevice!=null){
							mService.connectDevice(mDevice.getAddress(), connectTimeoutSeconds * 1000L);
						}else{
							// Without a bound service, the selection is cleared so that a later
							// broadcast does not act on it.
							mDevice = null;
							dismissDialog();
							Util.showShortToast(getApplicationContext(), getResources().getString(R.string.connect_fail_and_retry));
						}
					} catch (Exception rex) {
						rex.printStackTrace();
						Util.showPrintMsg(rex.toString());
					}
				}
			}
		});
		mConnectionStateReceiver = new ConnectionStateReceiver();
		addReceiver(mConnectionStateReceiver, DeviceService.ACTION_CONNECTION_STATE);
		bleUtil.addOnServicesDiscoveredReceiverListener(this, new BLEUtil.OnServicesDiscoveredReceiverListener() {

			@SuppressLint("NewApi") @Override
			public void onServiceFound(List<BluetoothGattService> serviceList) {
				try {
					// Uses only the first service and its first characteristic; an empty list
					// throws, and the catch below reports that as a failed connection.
					BluetoothGattService service=serviceList.get(0);
					BluetoothGattCharacteristic characteristic=service.getCharacteristics().get(0);
					String address = mDevice.getAddress();
					String sUUid = service.getUuid().toString();
					String cUUid = characteristic.getUuid().toString();
					Util.showPrintMsg("address="+address);
					Util.showPrintMsg("sUUid="+sUUid);
					Util.showPrintMsg("cUUid="+cUUid);
					
					int characteristicProperties = characteristic.getProperties();
					// Only a characteristic that supports notify is accepted; otherwise the
					// selection is cleared and a failure is shown.
					if ((characteristicProperties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
						SPUtils.setBTDeviceAddress(BLEtoothActivity.this, address);
						mService.setCharacteristicNotification(address, sUUid, cUUid, true);
						Util.showShortToast(getApplicationContext(), getResources().getString(R.string.connect_bluetooth_success));
						// If the operate service is already running, the screen finishes without
						// setting RESULT_OK or rewriting BLE_CONFIG.
						if(Util.isServiceWork(BLEtoothActivity.this, "com.wellarel.bluetooth.ble.OperateService")){
							dismissDialog();
							finish();
							return;
						}else{
							Util.showPrintMsg("\ufffd\ufffd\ufffd\ufffd\ufffd\u02f2\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
							// Starts the operate service by action, limited to this package, and
							// saves the address and both UUIDs to BLE_CONFIG; commit writes
							// synchronously before finish.
							Intent in = new Intent();
							in.setAction("com.wellarel.bluetooth.ble.OperateService");
							in.setPackage(getPackageName());
							startService(in);
							SharedPreferences sp = getSharedPreferences(BLE_CONFIG, Context.MODE_PRIVATE);
							SharedPreferences.Editor edit = sp.edit();
							edit.putString("address", address);
							edit.putString("sUUid", sUUid);
							edit.putString("cUUid", cUUid);
							edit.commit();
							setResult(Activity.RESULT_OK);
							finish();
						}
					}else {
						Util.showPrintMsg("setCharacteristicNotification false");
						mDevice = null;
						Util.showShortToast(getApplicationContext(), getResources().getString(R.string.connect_bluetooth_fail));
					}
					dismissDialog();
					
				} catch (Exception e) {
					mDevice = null;
					dismissDialog();
					Util.showShortToast(getApplicationContext(), getResources().getString(R.string.connect_bluetooth_fail));
					Util.showPrintMsg(e.toString());
					e.printStackTrace();
				}
				
			}

			@Override
			public void onNoServiceFound() {
				mDevice = null;
				dismissDialog();
				Util.showShortToast(getApplicationContext(), getResources().getString(R.string.no_find_server));
			}
		});
		Util.showPrintMsg("BLEtoothActivity oncreate ");
    }
    
    /**
	 * 显示一个dialog
	 * 
	 * @param hintText
	 */
	private void showDialog(String hintText) {
		// One dialog is reused while it is showing; dismissDialog nulls it, so the next call
		// builds a fresh one.
		if (progressDialog == null) {
			progressDialog = new CustomMyDialog(this, onKeyListener, clickListener);
			progressDialog.setCanceledOnTouchOutside(false);
		}
		progressDialog.show();
		progressDialog.setHintMessage(hintText);
	}

	private void handleCancel() {
		dismissDialog();
		Util.showPrintMsg("dismissDialog");
		stopScan();
	}

	/**
	 * 维护一个dialog
	 */
	private void dismissDialog() {
		// 释放资源
		if (progressDialog != null) {
			// The dialog is released only when it is showing; a hidden instance is kept and reused
			// by showDialog.
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	}

    @Override
    protected void onResume() {
    	super.onResume();
    	Util.showPrintMsg("BLEtoothActivity onResume..."); 
    }
	@Override
	public void finish() {
		VLCApplication.removeActivity(this);
		super.finish();
    }
	// Set only by checkHasConnect and reset when a new device is tapped; while true,
	// ConnectionStateReceiver ignores states other than connected.
	private boolean hasConnect = false;
	private void checkHasConnect(){
		if(mService!=null && mDevice!=null){
			try {
				// The result is true only when both the service and the device exist and the
				// service reports STATE_CONNECTED for that address; a remote error counts as not
				// connected.
				if(mService.getConnectionState(mDevice.getAddress())==BluetoothGatt.STATE_CONNECTED){
					hasConnect = true;
				}else{
					hasConnect = false;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
				hasConnect = false;
			}
		}else{
			Util.showPrintMsg("mService == null&&mDevice==null");
			hasConnect = false;
		}
	}
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	Util.showPrintMsg("onDestroy");
    	// Stops the scan while the service is still bound, then unregisters the receivers, then
    	// unbinds.
    	stopScan();
    	bleUtil.onPause(this);
    	if((mScanStopReceiver != null)){
    		unregisterReceiver(mScanStopReceiver);
    	}
    	if((mConnectionStateReceiver != null)){
    		unregisterReceiver(mConnectionStateReceiver);
    	}
    	bleUtil.unBindService(this);
    	dismissDialog();
    }
    private void disconnect(){
    	try {
			if(mService!=null&&mDevice!=null)
				mService.disconnectDevice(mDevice.getAddress());
		} catch (RemoteException e) {
			e.printStackTrace();
		}
    }
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.right_layout:
			stopScan();
			// Records whether the current device was connected before scanDevices disconnects it,
			// so the resulting disconnect broadcast is not reported as a failed connection.
			checkHasConnect();
			scanDevices();
			break;
		default:
			break;
		}
		
	}
    
    private void addReceiver(BroadcastReceiver receiver, String action) {
    	IntentFilter filter = new IntentFilter();
        filter.addAction(action);
        registerReceiver(receiver, filter);
	}
    
	private void scanDevices() {
    	// Must run before mDevice is cleared, because it needs the device's address.
    	disconnect();
		try {
			mDevice = null;
			isScaning = true;
			showDialog(getResources().getString(R.string.is_scanning_nearby));
			bleDeviceList.clear();
			adapter.setConnectingAddress("");
			adapter.notifyDataSetChanged();
			// With the default of 20 seconds, scanDevices receives 20000 ms and a null filter.
			int scanTimeoutSeconds = getSharedPreferences(PREFS, 0).getInt(SCAN_TIMEOUT, SCAN_TIMEOUT_DEFAULT_SEC);
			if(mService!=null){
				mService.scanDevices(null, scanTimeoutSeconds * 1000);
			}
		} catch (RemoteException rex) {
			rex.printStackTrace();
		}
	}
	private void stopScan() {
		if(isScaning){
			isScaning = false;
			try {
				dismissDialog();
				if(mService!=null){
					mService.stopDeviceScan();
				}
			} catch (RemoteException rex) {
				rex.printStackTrace();
			}
		}
	}
	@Override
	public void onServiceConnected(ComponentName arg0, IBinder service) {
		mService = IDeviceCommand.Stub.asInterface(service);
		Util.showPrintMsg("onServiceConnected() connected");
		checkHasConnect();
		// Scans automatically only when the remembered device is not already connected.
		if(!hasConnect){
			scanDevices();
		}
	}
	@Override
	public void onServiceDisconnected(ComponentName name) {
		mService = null;
		Util.showPrintMsg("onServiceDisconnected() disconnected");
	}
	private class ConnectionStateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without the state extra is treated as disconnected.
			int state = intent.getIntExtra(DeviceService.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
			if (state == BluetoothGatt.STATE_CONNECTED) {
				try {
					Util.showPrintMsg("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u04f7\ufffd\ufffd\ufffd...");
					showDialog(getResources().getString(R.string.is_connecting_server));
					if(mService!=null&&mDevice!=null){
						// Asks for GATT service discovery; the result arrives through
						// onServiceFound or onNoServiceFound.
						mService.discoverServices(mDevice.getAddress());
					}else{
						dismissDialog();
					}
				}catch (RemoteException rex) {
					rex.printStackTrace();
					Util.showPrintMsg(rex.toString());
				}
			} else {
				// A failure is reported only for a device the user has just tapped, and not for
				// one that was connected earlier.
				if(!hasConnect){
					Util.showPrintMsg("\ufffd\ufffd\ufffd\ufffd\u02a7\ufffd\u0723\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
					Util.showShortToast(getApplicationContext(),getResources().getString(R.string.connect_fail_and_retry));
					mDevice = null;
					dismissDialog();
				}
					
			}
			Util.showPrintMsg(Integer.toString(state));
		}
	
	}
	// Receives the service's scan-stopped broadcast, for example when a scan times out, so the
	// dialog closes and isScaning is reset.
	public class ScanStopReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Util.showPrintMsg("onReceive stopScan");
			stopScan();
		}
	
	}
}
