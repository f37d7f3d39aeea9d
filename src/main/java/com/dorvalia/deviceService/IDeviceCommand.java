/*
 * Declares the commands as a plain Java interface plus a Stub whose asInterface only casts the
 * binder. A client's command is therefore a direct method call that runs on the caller's thread,
 * with no parceling.
 */
package com.dorvalia.deviceService;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * The commands that DeviceService takes from its bound clients, in the form of an AIDL interface.
 * Results come back as DeviceService's broadcasts.
 */
public interface IDeviceCommand {

	/**
	 * periodMsec is how long the scan runs before ACTION_STOP_DEVICE_SCAN is broadcast; a new call
	 * restarts the count.
	 */
	void scanDevices(String[] advertisedServiceUUIDs, int periodMsec) throws RemoteException;

	void stopDeviceScan() throws RemoteException;

	/**
	 * If the device is still not connected after timeoutMsec, error 102 and a disconnected state
	 * are broadcast.
	 */
	void connectDevice(String address, long timeoutMsec) throws RemoteException;

	void disconnectDevice(String address) throws RemoteException;

	void discoverServices(String address) throws RemoteException;

	void setCharacteristicNotification(String address, String serviceUUID, String characteristicUUID,
			boolean enable) throws RemoteException;

	/** A BluetoothProfile state: 2 connected, 0 disconnected. */
	int getConnectionState(String address) throws RemoteException;

	/** The service side. DeviceService runs in the app's process, so a client gets the binder itself. */
	public static abstract class Stub extends Binder implements IDeviceCommand {

		public static IDeviceCommand asInterface(IBinder obj) {
			// A null binder gives null, and a binder from another process fails this cast with
			// ClassCastException.
			return (IDeviceCommand) obj;
		}
	}
}
