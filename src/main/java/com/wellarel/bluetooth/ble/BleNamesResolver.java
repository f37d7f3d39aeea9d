/*
 * Turns raw characteristic values into display names by indexing fixed tables, with a fallback
 * string for any index past the table.
 */
package com.wellarel.bluetooth.ble;

/** Names for the values of the SIG Appearance and Body Sensor Location characteristics. */
public class BleNamesResolver {

	// Appearance categories: the value's upper ten bits
	private static final String[] APPEARANCES = { "Unknown", "Phone", "Computer", "Watch", "Clock",
			"Display", "Remote Control", "Eye-glasses", "Tag", "Keyring", "Media Player",
			"Barcode Scanner", "Thermometer", "Heart Rate Sensor", "Blood Pressure",
			"Human Interface Device", "Glucose Meter", "Running Walking Sensor", "Cycling" };

	private static final String[] SENSOR_LOCATIONS = { "Other", "Chest", "Wrist", "Finger", "Hand",
			"Ear Lobe", "Foot" };

	public static String resolveAppearance(int value) {
		// Masks to 16 bits and shifts right by six to keep the category. 833 (13 * 64 + 1) gives
		// 13, "Heart Rate Sensor", and -1 becomes 1023, which gives "Unknown appearance".
		int category = (value & 0xffff) >> 6;
		return category < APPEARANCES.length ? APPEARANCES[category] : "Unknown appearance";
	}

	public static String resolveHeartRateSensorLocation(int value) {
		// Negative values and values from 7 up return "Reserved".
		return value >= 0 && value < SENSOR_LOCATIONS.length ? SENSOR_LOCATIONS[value] : "Reserved";
	}
}
