/*
 * Clients bind, call the IDeviceCommand methods on mBinder and register receivers for the ACTION_
 * broadcasts, because results, state changes and errors leave the service only as broadcasts. A
 * connect puts the BluetoothGatt into mGatts and a state into mStates, both keyed by address. The
 * GATT callback updates or closes those entries, and close is the one place that removes both.
 * Scan and connection timeouts are Runnables posted on a main-looper Handler, and each is re-armed
 * by first removing any earlier post. mAddress marks the device of the latest connectDevice call.
 */
package com.dorvalia.deviceService;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's BLE module: a bound service that drives Android's Bluetooth LE API for its clients
 * (scan, connect, discover services, enable notifications) and reports every result as a
 * broadcast. Error codes: 102 connection timeout, 104 bad GATT status on a connection change,
 * 105 service discovery error, 109 set notification failed, 110 descriptor write failed,
 * 123 discover services failed.
 */
public class DeviceService extends Service {

	public static final String ACTION_DEVICE_DISCOVERED = "com.dorvalia.deviceService.ACTION_DEVICE_DISCOVERED";
	public static final String ACTION_STOP_DEVICE_SCAN = "com.dorvalia.deviceService.ACTION_STOP_DEVICE_SCAN";
	public static final String ACTION_CONNECTION_STATE = "com.dorvalia.deviceService.ACTION_CONNECTION_STATE";
	public static final String ACTION_SERVICES_DISCOVERED = "com.dorvalia.deviceService.ACTION_SERVICES_DISCOVERED";
	public static final String ACTION_CHARACTERISTIC_CHANGED = "com.dorvalia.deviceService.ACTION_CHARACTERISTIC_CHANGED";
	public static final String ACTION_ERROR = "com.dorvalia.deviceService.ACTION_ERROR";

	public static final String EXTRA_DEVICE = "com.dorvalia.deviceService.EXTRA_DEVICE";
	public static final String EXTRA_DEVICE_ADDRESS = "com.dorvalia.deviceService.EXTRA_DEVICE_ADDRESS";
	public static final String EXTRA_STATE = "com.dorvalia.deviceService.EXTRA_STATE";
	public static final String EXTRA_IS_SAME_DEVICE = "com.dorvalia.deviceService.EXTRA_IS_SAME_DEVICE";
	public static final String EXTRA_SERVICES = "com.dorvalia.deviceService.EXTRA_SERVICES";
	public static final String EXTRA_SERVICE = "com.dorvalia.deviceService.EXTRA_SERVICE";
	public static final String EXTRA_CHARACTERISTIC = "com.dorvalia.deviceService.EXTRA_CHARACTERISTIC";
	public static final String EXTRA_VALUE = "com.dorvalia.deviceService.EXTRA_VALUE";
	public static final String EXTRA_ERROR_CODE = "com.dorvalia.deviceService.EXTRA_ERROR_CODE";
	public static final String EXTRA_ERROR_MESSAGE = "com.dorvalia.deviceService.EXTRA_ERROR_MESSAGE";

	// Client Characteristic Configuration descriptor, written to switch notifications on or off
	private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * Set once in onCreate, which runs before onBind can hand out the binder that uses it.
	 */
	private BluetoothAdapter mAdapter;
	// GATT callbacks come on binder threads, so the per-device maps are concurrent
	private final Map<String, BluetoothGatt> mGatts = new ConcurrentHashMap<String, BluetoothGatt>();
	/**
	 * Only tracked connections have an entry here; getState maps a missing address to
	 * STATE_DISCONNECTED.
	 */
	private final Map<String, Integer> mStates = new ConcurrentHashMap<String, Integer>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * True from scanDevices until stopScan, so stopScan broadcasts ACTION_STOP_DEVICE_SCAN once
	 * per scan and not on repeated stops.
	 */
	private boolean mScanning;
	private String mAddress; // the device last asked for through connectDevice

	/**
	 * Ends the scan when the period given to scanDevices runs out, and stopScan then broadcasts
	 * the end.
	 */
	private final Runnable mScanTimeout = new Runnable() {
		public void run() {
			stopScan();
		}
	};

	private final Runnable mConnectTimeout = new Runnable() {
		public void run() {
			// Only one connection timeout is ever pending, and it checks mAddress alone. If
			// connectDevice is called for B while A is still connecting, A's timeout is removed
			// and only B is timed.
			if (getState(mAddress) != BluetoothProfile.STATE_CONNECTED) {
				error(102, "Connection timeout", mAddress);
				// close removes the GATT and the state, so getState afterwards returns
				// STATE_DISCONNECTED, which the next line broadcasts.
				close(mAddress);
				sendState(mAddress, BluetoothProfile.STATE_DISCONNECTED);
			}
		}
	};

	private final ScanCallback mScanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			// Called for each advertisement the scanner reports, so one device can be broadcast
			// many times during a scan.
			sendBroadcast(new Intent(ACTION_DEVICE_DISCOVERED).putExtra(EXTRA_DEVICE, result.getDevice()));
		}
	};

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			String address = gatt.getDevice().getAddress();
			// A failed status is reported as error 104, but the new state is still stored and
			// broadcast below.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				error(104, "Bad status code " + status, address);
			}
			if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// A disconnect removes the entry and closes the GATT instead of storing
				// STATE_DISCONNECTED.
				close(address);
			} else {
				mStates.put(address, newState);
			}
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				// Removes the timeout when any device connects, whatever the address, since only
				// one timeout is ever pending.
				mHandler.removeCallbacks(mConnectTimeout);
			}
			// Sent in every case, including after close on a disconnect.
			sendState(address, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			String address = gatt.getDevice().getAddress();
			ArrayList<BTServiceProfile> list = new ArrayList<BTServiceProfile>();
			// On failure the list stays empty and error 105 goes out first.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				for (BluetoothGattService service : gatt.getServices()) {
					// Generic Access and Generic Attribute come first on every device; the
					// clients take the first service as the device's own, so those two are left out.
					String uuid = service.getUuid().toString();
					if (!uuid.startsWith("00001800-") && !uuid.startsWith("00001801-")) {
						list.add(new BTServiceProfile(service));
					}
				}
			} else {
				error(105, "Services discovered error " + status, address);
			}
			// Every onServicesDiscovered callback is answered with ACTION_SERVICES_DISCOVERED,
			// with an empty list when discovery failed.
			sendServices(address, list);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch) {
			// The service goes out as a BTServiceProfile snapshot that carries no values, so the
			// notified bytes travel only in EXTRA_VALUE.
			sendBroadcast(new Intent(ACTION_CHARACTERISTIC_CHANGED)
					.putExtra(EXTRA_DEVICE_ADDRESS, gatt.getDevice().getAddress())
					.putExtra(EXTRA_SERVICE, new BTServiceProfile(ch.getService()))
					.putExtra(EXTRA_CHARACTERISTIC, ch.getUuid())
					.putExtra(EXTRA_VALUE, ch.getValue()));
		}
	};

	private final IDeviceCommand.Stub mBinder = new IDeviceCommand.Stub() {

		public void scanDevices(String[] advertisedServiceUUIDs, int periodMsec) {
			BluetoothLeScanner scanner = mAdapter.getBluetoothLeScanner();
			// Removing the old timeout first makes each call restart the period. A call at 0 ms
			// with 10000 ms followed by one at 4000 ms with 10000 ms ends the scan at 14000 ms.
			mHandler.removeCallbacks(mScanTimeout);
			// with Bluetooth off (no scanner) the scan finds nothing and still ends after the period
			if (scanner != null) {
				// a scan already running is restarted without reporting its end
				if (mScanning) {
					scanner.stopScan(mScanCallback);
				}
				// the callers ask for no service filter (null)
				scanner.startScan(mScanCallback);
			}
			mScanning = true;
			mHandler.postDelayed(mScanTimeout, periodMsec);
		}

		public void stopDeviceScan() {
			stopScan();
		}

		public void connectDevice(String address, long timeoutMsec) {
			// Any earlier GATT for this address is closed and removed first, so a repeated connect
			// replaces the old BluetoothGatt instead of leaving it open.
			close(address);
			mAddress = address;
			BluetoothDevice device = mAdapter.getRemoteDevice(address);
			// autoConnect false asks for a direct connection attempt, and its outcome arrives
			// through mGattCallback.
			mGatts.put(address, device.connectGatt(DeviceService.this, false, mGattCallback));
			// Stored before any callback arrives, so getConnectionState reports connecting at
			// once; onConnectionStateChange overwrites it later.
			mStates.put(address, BluetoothProfile.STATE_CONNECTING);
			// A timeout from an earlier connect is dropped, so the new timeoutMsec counts from
			// now.
			mHandler.removeCallbacks(mConnectTimeout);
			mHandler.postDelayed(mConnectTimeout, timeoutMsec);
		}

		public void disconnectDevice(String address) {
			BluetoothGatt gatt = mGatts.get(address);
			// Only a connected device gets a real disconnect. A connecting or unknown one is
			// closed at once, and in that branch no state broadcast is sent.
			if (gatt != null && getState(address) == BluetoothProfile.STATE_CONNECTED) {
				gatt.disconnect(); // the callback closes it and reports the state
			} else {
				close(address);
			}
		}

		public void discoverServices(String address) {
			BluetoothGatt gatt = mGatts.get(address);
			// The result normally arrives later in onServicesDiscovered. A false return means the
			// request did not start, so an empty list is broadcast now in its place.
			if (!gatt.discoverServices()) {
				error(123, "Discover services failed", address);
				sendServices(address, new ArrayList<BTServiceProfile>());
			}
		}

		public void setCharacteristicNotification(String address, String serviceUUID,
				String characteristicUUID, boolean enable) {
			BluetoothGatt gatt = mGatts.get(address);
			// UUID.fromString throws IllegalArgumentException for a malformed UUID string.
			BluetoothGattCharacteristic ch = gatt.getService(UUID.fromString(serviceUUID))
					.getCharacteristic(UUID.fromString(characteristicUUID));
			// setCharacteristicNotification only turns on local delivery of changes; the CCCD
			// write below is what asks the peripheral to send them.
			if (!gatt.setCharacteristicNotification(ch, enable)) {
				error(109, "Set notification failed", address);
			} else {
				BluetoothGattDescriptor descriptor = ch.getDescriptor(CCCD);
				descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
						: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
				// writeDescriptor only starts the write. With no onDescriptorWrite override, the
				// completion is not broadcast, and only a failure to start gives error 110.
				if (!gatt.writeDescriptor(descriptor)) {
					error(110, "Write descriptor failed", address);
				}
			}
		}

		public int getConnectionState(String address) {
			// Reads mStates, so the value reflects the last connectDevice call or callback and is
			// not a fresh query of the Bluetooth stack.
			return getState(address);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		mAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		// Stops the scan, broadcasting its end if one was running, and the connection timeout
		// before closing every GATT. The devices closed here get no state broadcast.
		stopScan();
		mHandler.removeCallbacks(mConnectTimeout);
		// close removes entries while this loop runs, which a ConcurrentHashMap key set allows
		// without ConcurrentModificationException.
		for (String address : mGatts.keySet()) {
			close(address);
		}
		super.onDestroy();
	}

	private int getState(String address) {
		Integer state = mStates.get(address);
		// An absent entry means disconnected, because close removes the entry instead of storing a
		// state.
		return state == null ? BluetoothProfile.STATE_DISCONNECTED : state;
	}

	private void stopScan() {
		// The pending timeout is removed even when no scan is running, so a stop leaves no post
		// behind.
		mHandler.removeCallbacks(mScanTimeout);
		if (mScanning) {
			mScanning = false;
			BluetoothLeScanner scanner = mAdapter.getBluetoothLeScanner();
			if (scanner != null) {
				scanner.stopScan(mScanCallback);
			}
			sendBroadcast(new Intent(ACTION_STOP_DEVICE_SCAN));
		}
	}

	private void close(String address) {
		// For an unknown address both removes find nothing and nothing else happens.
		BluetoothGatt gatt = mGatts.remove(address);
		if (gatt != null) {
			gatt.close();
		}
		mStates.remove(address);
	}

	private void sendState(String address, int state) {
		sendBroadcast(new Intent(ACTION_CONNECTION_STATE).putExtra(EXTRA_DEVICE_ADDRESS, address)
				.putExtra(EXTRA_STATE, state).putExtra(EXTRA_IS_SAME_DEVICE, address.equals(mAddress)));
	}

	private void sendServices(String address, ArrayList<BTServiceProfile> list) {
		sendBroadcast(new Intent(ACTION_SERVICES_DISCOVERED).putExtra(EXTRA_DEVICE_ADDRESS, address)
				.putExtra(EXTRA_SERVICES, list));
	}

	/**
	 * Every error carries the device address, so a client with several devices can tell which one
	 * failed.
	 */
	private void error(int code, String message, String address) {
		sendBroadcast(new Intent(ACTION_ERROR).putExtra(EXTRA_ERROR_CODE, code)
				.putExtra(EXTRA_ERROR_MESSAGE, message).putExtra(EXTRA_DEVICE_ADDRESS, address));
	}
}
