/*
 * Automatically reconnects to a previously saved Bluetooth device, running as a started Android
 * service. onCreate binds to the device command service, and once bound, onServiceConnected starts
 * a scan. The discovery listener connects when the saved address appears, ConnectionStateReceiver
 * starts service discovery on STATE_CONNECTED, and the services listener turns on notifications
 * for the first characteristic and starts OperateService. A DisconnectBTEvent or a start intent
 * carrying isDisconnectEvent marks a recovery as pending, which makes isNeedRescan keep scanning
 * until the device reports connected; otherwise the service stops itself once a connection attempt
 * ends.
 */
package com.wellarel.bluetooth.ble;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.alririx.dzgz.R;
import com.wellarel.utils.SPUtils;
import com.wellarel.utils.Util;
import com.dorvalia.deviceService.DeviceService;
import com.dorvalia.deviceService.IDeviceCommand;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * 蓝牙自动连接服务
 * 
 */
public class BLEAutoConnectService extends Service implements
		ServiceConnection {
	/**
	 * Used for the service binding and listener registration in onCreate, and for their release in
	 * onDestroy.
	 */
	private BLEUtil bleUtil = new BLEUtil();
	private ConnectionStateReceiver mConnectionStateReceiver;
	// 上次连接的蓝牙地址
	private String savedBTAddress;
	protected ScanStopReceiver mScanStopReceiver;
	private final String PREFS = "BT_PREFS";
	private final String SCAN_TIMEOUT = "scan_timeout";
	/**
	 * Scan length in seconds when BT_PREFS holds no SCAN_TIMEOUT value; scanDevices multiplies it
	 * by 1000, so the default scan lasts 20000 ms.
	 */
	private final int SCAN_TIMEOUT_DEFAULT_SEC = 20;
	private final String CONNECT_TIMEOUT = "connect_timeout";
	/**
	 * Same rule for the connect timeout, which the discovery listener reads with getLong, giving
	 * 20 * 1000 = 20000 ms by default.
	 */
	private final int CONNECT_TIMEOUT_DEFAULT_SEC = 20;
	// 是否扫描状态标识
	private boolean isScaning;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; scanDevices and the
     * connect and discover calls skip their work while it is null.
     */
    private IDeviceCommand mService;
    /**
     * True while a disconnect is being recovered; isNeedRescan reads it to decide whether to keep
     * scanning, and clears it once the saved device reports connected.
     */
    private boolean isDisconnectEvent = false;
	/**
	 * Static, so it outlives this service instance; this file only ever sets it to true, and once
	 * it is true the discovery listener no longer starts a connect.
	 */
	public static boolean hasConnect = false;

	@Override
	public void onCreate() {
		super.onCreate();
		// Read before the listeners are registered because the discovery, connection-state and
		// service-found handlers all use it as the target address.
		savedBTAddress = SPUtils.getBTDeviceAddress(this);
		Util.showPrintMsg("蓝牙自动连接服务");
		// 向EventBus注册事件
		EventBus.getDefault().register(this);
		// 清理蓝牙设备列表缓存
		BLEtoothActivity.bleDeviceList.clear();
		// 初始化
		bleUtil.initializeDeviceService(this, this);
		// 注册结束扫描接收器
		mScanStopReceiver = new ScanStopReceiver();
		addReceiver(mScanStopReceiver, DeviceService.ACTION_STOP_DEVICE_SCAN);
		// 蓝牙设备监听
		bleUtil.addDeviceDiscoveredReceiver(this,
				new BLEUtil.OnDeviceDiscoveredListener() {

					// 发现设备
					@Override
					public void onDeviceDiscovered(BluetoothDevice device) {
						Util.showPrintMsg("onDeviceDiscovered");
						if (!BLEtoothActivity.bleDeviceList.contains(device)) {
							BLEtoothActivity.bleDeviceList.add(device);
						}
						
						String address = device.getAddress();
						// Matching ignores case. Every discovered device goes into the shared list
						// above, but only the first match while hasConnect is false starts a
						// connect.
						if (!hasConnect && savedBTAddress.equalsIgnoreCase(address)) {
							System.out.println("BLEtoothActivity.bleDeviceList.size:"+BLEtoothActivity.bleDeviceList.size());
							hasConnect = true;
							BLEtoothActivity.mDevice = device;
							try {
								long connectTimeoutSeconds = getSharedPreferences(
										PREFS, MODE_PRIVATE).getLong(
										CONNECT_TIMEOUT,
										CONNECT_TIMEOUT_DEFAULT_SEC);
								Util.showPrintMsg("connectTimeoutSeconds="
										+ connectTimeoutSeconds);
								if (mService != null) {
									// The timeout is sent in milliseconds, so a stored 15 becomes
									// 15000.
									mService.connectDevice(savedBTAddress,
											connectTimeoutSeconds * 1000);
								} else {
									Util.showPrintMsg("\ufffd\ufffd\ufffd\ufffd\u02a7\ufffd\u0723\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
								}
							} catch (Exception rex) {
								rex.printStackTrace();
								Util.showPrintMsg(rex.toString());
							}

							
						}

					}
				});

		// 注册连接状态接收器
		mConnectionStateReceiver = new ConnectionStateReceiver();
		addReceiver(mConnectionStateReceiver, DeviceService.ACTION_CONNECTION_STATE);

		bleUtil.addOnServicesDiscoveredReceiverListener(this,
				new BLEUtil.OnServicesDiscoveredReceiverListener() {

					// 发现服务
					@SuppressLint("NewApi")
					@Override
					public void onServiceFound(List<BluetoothGattService> serviceList) {
						
						
						// Any exception in this block, including an empty service list or a first
						// service with no characteristics, goes to the catch, which shows the
						// failure toast and ends the attempt the same way as the success path.
						try {
							// 获取服务UUID
							BluetoothGattService service = serviceList.get(0);
							// 获取特征值UUID
							BluetoothGattCharacteristic characteristic = service
									.getCharacteristics().get(0);

							String address = savedBTAddress;
							String sUUid = service.getUuid().toString();
							String cUUid = characteristic.getUuid().toString();

							Util.showPrintMsg("address=" + address);
							Util.showPrintMsg("sUUid=" + sUUid);
							Util.showPrintMsg("cUUid=" + cUUid);
							// 获取属性值
							int props = characteristic.getProperties();
							// Only a characteristic that supports notifications counts as a
							// successful connection; otherwise the shared mDevice is cleared.
							if ((props & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
								// 开启特征值通知
								mService.setCharacteristicNotification(address,
										sUUid, cUUid, true);
								// 弹出连接成功
								Util.showShortToast(getApplicationContext(), getResources().getString(R.string.connect_bluetooth_success));
								// 判断服务是否存活
								if (Util.isServiceWork(BLEAutoConnectService.this,
										"com.wellarel.bluetooth.ble.OperateService")) {
									Util.showPrintMsg("\ufffd\u047e\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
									stopScan();
									
									if (!isNeedRescan()) {
											stopSelf();
									}
										
									// Returning here stops the stopScan and isNeedRescan tail
									// below from running a second time.
									return;
								} else {
									Util.showPrintMsg("\ufffd\ufffd\ufffd\ufffd\ufffd\u02f2\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
									// 启动操作服务
									Intent intent = new Intent();
									// Starts OperateService by its action, limited to this
									// package, then falls through to the shared stopScan and stop
									// check.
									intent.setAction("com.wellarel.bluetooth.ble.OperateService");
									intent.setPackage(getPackageName());
									startService(intent);
								}
							} else {
								Util.showPrintMsg("setCharacteristicNotification false");
								BLEtoothActivity.mDevice = null;
							}
							// Once an attempt ends, the scan is stopped and the service stops
							// itself unless a disconnect recovery is pending, in which case
							// isNeedRescan has already begun a new scan.
							stopScan();
							if (!isNeedRescan()) {
								stopSelf();
							}
						} catch (Exception e) {
							// 弹出连接失败
							Util.showShortToast(getApplicationContext(), getResources().getString(R.string.connect_bluetooth_fail));
							
							Util.showPrintMsg(e.toString());
							e.printStackTrace();
							stopScan();
							
							if (!isNeedRescan()) {
								stopSelf();
							}
						}
					}

					@Override
					public void onNoServiceFound() {
						Util.showPrintMsg("\u00fb\ufffd\u0432\ufffd\ufffd\u04b5\ufffd\ufffd\ufffd\ufffd\ufffd");
						// With no services found, the attempt ends the same way as a failed one.
						stopScan();
						if (!isNeedRescan()) {
							stopSelf();
						}
					}
				});
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			// The intent is null when the system restarts the service, and the flag then keeps its
			// previous value.
			isDisconnectEvent = intent.getBooleanExtra("isDisconnectEvent", false);
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Each registration made in onCreate is undone here, along with the EventBus subscription.
		bleUtil.onPause(this);
	    if (mScanStopReceiver != null) {
	        unregisterReceiver(mScanStopReceiver);
	    }

		// 注销连接状态接收器
		if (mConnectionStateReceiver != null) {
			unregisterReceiver(mConnectionStateReceiver);
		}
		bleUtil.unBindService(this);
		EventBus.getDefault().unregister(this); 
		isDisconnectEvent = false;
		
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void scanDevices() {
		try {
			isScaning = true;
			// The stored value is in seconds and is sent in milliseconds. isScaning is set even
			// when mService is null and no scan starts.
			int scanTimeoutSeconds = getSharedPreferences(PREFS, MODE_PRIVATE).getInt(SCAN_TIMEOUT, SCAN_TIMEOUT_DEFAULT_SEC);
			if (mService != null) {
				mService.scanDevices(null, scanTimeoutSeconds * 1000);
			}
		} catch (RemoteException rex) {
			rex.printStackTrace();
		}
	}

	/**
	 * 停止扫描
	 */
	private void stopScan() {
		
		// 如果是扫描状态
		if (isScaning) {
			// 设置状态为不是扫描状态
			isScaning = false;
			try {
				mService.stopDeviceScan();
			} catch (RemoteException rex) {
				rex.printStackTrace();
			}
		}
	}
	
	/**
	 * 是否需要重新扫描
	 * @return true需要重新扫描 false不需要重新扫描
	 */
	private boolean isNeedRescan() {
		
		// Returns true only while a disconnect is pending and the saved device is not connected,
		// or the state query fails. In the not-connected case it also starts a new scan.
		boolean isNeedRiScan = true;
		
		// Example: after a DisconnectBTEvent the flag is true. When the scan ends,
		// ScanStopReceiver calls this method; getConnectionState reports not connected, so a new
		// scan starts and true is returned. This repeats after every scan until the device reports
		// STATE_CONNECTED, which clears the flag and returns false. With no pending disconnect, or
		// no bound service, the method returns false at once.
		if (isDisconnectEvent && mService != null) {
			try {
				int stata = mService.getConnectionState(savedBTAddress);
				// Clearing the pending flag ends the rescan loop.
				if (stata == BluetoothProfile.STATE_CONNECTED) {
					isDisconnectEvent = false;
					
				} else {
					scanDevices();
					return isNeedRiScan;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
				return isNeedRiScan;
			}
		} 
		
		return false;
	}

	/**
	 * EventBus calls this on the main thread for each DisconnectBTEvent; it marks a recovery as
	 * pending and starts scanning at once so the saved device can be found again.
	 */
	public void onEventMainThread(DisconnectBTEvent event) {
		isDisconnectEvent = true;
		scanDevices();
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		mService = IDeviceCommand.Stub.asInterface(service);
		Util.showPrintMsg("onServiceConnected() connected");
        Util.showPrintMsg("\ufffd\ufffd\u02bc\u0268\ufffd\ufffd\ufffd\ufffd");
		// Scanning needs the command interface, so the first scan is started here rather than in
		// onCreate.
		scanDevices();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		mService = null;
		Util.showPrintMsg("onServiceDisconnected() disconnected");
	}

	/**
	 * Registers one receiver for one action; onDestroy unregisters each receiver registered
	 * through here.
	 */
	private void addReceiver(BroadcastReceiver receiver, String action) {
		IntentFilter filter = new IntentFilter();
		filter.addAction(action);
		registerReceiver(receiver, filter);
	}
    
    /**
     * Moves the flow from connecting to service discovery on each ACTION_CONNECTION_STATE
     * broadcast; the result arrives through the services listener registered in onCreate.
     */
    private class ConnectionStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra is handled as disconnected.
            int state = intent.getIntExtra(DeviceService.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
            
            // 2 表示已连接
            if (state == BluetoothProfile.STATE_CONNECTED) {
                try {
                	Util.showPrintMsg("\ufffd\ufffd\ufffd\u04f3\u0279\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u04f7\ufffd\ufffd\ufffd...");
                	if (mService != null) {
                		 mService.discoverServices(savedBTAddress);
                	}
                } catch (RemoteException rex) {
                    rex.printStackTrace();
                    Util.showPrintMsg(rex.toString());
                }
            } else {
            	Util.showPrintMsg("\ufffd\ufffd\ufffd\ufffd\u02a7\ufffd\u0723\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
            }
            Util.showPrintMsg(Integer.toString(state));
        }
    }
  /**
   * Runs on each ACTION_STOP_DEVICE_SCAN broadcast. If isNeedRescan has started a new scan it
   * returns true and isScaning stays set; otherwise stopScan clears the flag and stops the scan.
   */
  public class ScanStopReceiver extends BroadcastReceiver {
       
        @Override
        public void onReceive(Context context, Intent intent) {
        	Util.showPrintMsg("onReceive stopScan");
        	if (!isNeedRescan()) {
        		stopScan();
        	}
        }
    }

}
