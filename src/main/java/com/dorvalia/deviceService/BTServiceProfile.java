/*
 * Copies a GATT service into plain fields in the constructor and builds a fresh
 * BluetoothGattService from them in getService; getServiceList does the same for a whole list. A
 * receiver can therefore rebuild, from a broadcast extra, the services a device reported. Every
 * field is a Serializable type (UUID, ArrayList, int[]), which is what lets the object travel in
 * an Intent.
 */
package com.dorvalia.deviceService;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A GATT service in a form that crosses an Intent: its UUID and type and, for each characteristic
 * in order, its UUID, properties and permissions.
 */
public class BTServiceProfile implements Serializable {

	private final UUID uuid;
	private final int type;
	private final ArrayList<UUID> charUuids = new ArrayList<UUID>();
	/**
	 * Kept in step with charUuids: index i holds {properties, permissions} for the characteristic
	 * at index i of charUuids.
	 */
	private final ArrayList<int[]> charFlags = new ArrayList<int[]>();

	public BTServiceProfile(BluetoothGattService service) {
		uuid = service.getUuid();
		type = service.getType();
		for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
			charUuids.add(ch.getUuid());
			// Properties go first and permissions second, and getService reads them back by those
			// two indexes.
			charFlags.add(new int[] { ch.getProperties(), ch.getPermissions() });
		}
	}

	/** A new service object holding the characteristics in their order (values are not kept). */
	public BluetoothGattService getService() {
		BluetoothGattService service = new BluetoothGattService(uuid, type);
		for (int i = 0; i < charUuids.size(); i++) {
			service.addCharacteristic(new BluetoothGattCharacteristic(charUuids.get(i),
					charFlags.get(i)[0], charFlags.get(i)[1]));
		}
		return service;
	}

	public static List<BluetoothGattService> getServiceList(List<BTServiceProfile> profiles) {
		List<BluetoothGattService> list = new ArrayList<BluetoothGattService>();
		// Output order follows input order, and an empty list gives an empty list.
		for (BTServiceProfile profile : profiles) {
			list.add(profile.getService());
		}
		return list;
	}
}
