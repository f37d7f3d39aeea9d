/*
 * Rebuilds the service from its BTServiceProfile snapshot, finds the characteristic in it by UUID
 * and stores the notified bytes in that copy before calling the subclass. The service and
 * characteristic are new objects tied to no connection.
 */
package com.dorvalia.deviceService.receivers;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorvalia.deviceService.BTServiceProfile;
import com.dorvalia.deviceService.DeviceService;

import java.util.UUID;

/**
 * Hands each DeviceService.ACTION_CHARACTERISTIC_CHANGED broadcast on as the service, the
 * characteristic (its value set to the notified bytes), the bytes and the GATT status.
 */
public abstract class CharacteristicReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		BluetoothGattService service = ((BTServiceProfile) intent
				.getSerializableExtra(DeviceService.EXTRA_SERVICE)).getService();
		BluetoothGattCharacteristic ch = service.getCharacteristic((UUID) intent
				.getSerializableExtra(DeviceService.EXTRA_CHARACTERISTIC));
		byte[] value = intent.getByteArrayExtra(DeviceService.EXTRA_VALUE);
		// The rebuilt characteristic starts with no value, so this line is what lets subclasses
		// read the bytes through ch.getValue().
		ch.setValue(value);
		// status is always GATT_SUCCESS because the broadcast carries no status.
		onCharacteristic(intent.getStringExtra(DeviceService.EXTRA_DEVICE_ADDRESS), service, ch, value,
				BluetoothGatt.GATT_SUCCESS);
	}

	public abstract void onCharacteristic(String deviceAddress, BluetoothGattService service,
			BluetoothGattCharacteristic ch, byte[] chValue, int status);
}
