/*
 * Unpacks the BluetoothDevice parcelable from EXTRA_DEVICE and hands it to the subclass. Repeated
 * reports of one device arrive as separate calls.
 */
package com.dorvalia.deviceService.receivers;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorvalia.deviceService.DeviceService;

/** Hands each DeviceService.ACTION_DEVICE_DISCOVERED broadcast on as its device. */
public abstract class DeviceDiscoveredRecevier extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		onDeviceDiscovered(intent.getParcelableExtra(DeviceService.EXTRA_DEVICE));
	}

	public abstract void onDeviceDiscovered(BluetoothDevice device);
}
