/*
 * initialize only reports whether the device has a Bluetooth adapter. connect always returns false
 * and the other commands do nothing, so a caller reaching this service through LocalBinder sees
 * every connection attempt fail.
 */
package com.wellarel.bluetooth.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * The service of the legacy BLE path (BLECore), which nothing binds: only the members BLECore
 * calls, and no device behind them. The live path is com.dorvalia.deviceService.DeviceService.
 */
public class BluetoothLeService extends Service {
	private final IBinder mBinder = new LocalBinder();

	public class LocalBinder extends Binder {
		/**
		 * Package-private, so only classes in this package can get the service from the binder.
		 */
		BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public boolean initialize() {
		return BluetoothAdapter.getDefaultAdapter() != null;
	}

	public boolean connect(String address) {
		return false;
	}

	public void disconnect() {
	}

	public void close() {
	}

	public void WriteValue(String cmd) {
	}
}
