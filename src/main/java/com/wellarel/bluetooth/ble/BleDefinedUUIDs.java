/*
 * Holds the UUIDs as constants in a nested Characteristic class, to be compared with a
 * characteristic's getUuid().
 */
package com.wellarel.bluetooth.ble;

import java.util.UUID;

/** Bluetooth SIG characteristic UUIDs that Util.getAsciiValue reads in their own formats. */
public class BleDefinedUUIDs {

	public static class Characteristic {
		/**
		 * All six differ only in their first group, and the rest is the shared SIG base also used
		 * by the CCCD constant.
		 */
		public static final UUID HEART_RATE_MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
		public static final UUID MODEL_NUMBER_STRING = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
		public static final UUID FIRMWARE_REVISION_STRING = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
		public static final UUID APPEARANCE = UUID.fromString("00002a01-0000-1000-8000-00805f9b34fb");
		public static final UUID BODY_SENSOR_LOCATION = UUID.fromString("00002a38-0000-1000-8000-00805f9b34fb");
		public static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
	}
}
