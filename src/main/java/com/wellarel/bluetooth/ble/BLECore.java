/*
 * Static bridge between a bound BluetoothLeService, its GATT broadcasts and a BLEHelper.
 * mServiceConnection stores the service and tells Helper whether it connected or disconnected.
 * mGattUpdateReceiver, registered with makeGattUpdateIntentFilter, renames the incoming actions,
 * tracks mConnected and forwards each event to Helper.bleHandler as an Object array of action,
 * data bytes and device address. GATT events also carry the context given to Connect as a fourth
 * element. Connect and DisConnect do nothing until the service is bound, and events are dropped
 * while Helper is null.
 */
package com.wellarel.bluetooth.ble;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;

public class BLECore
{
	public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
	public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
	static Context FromContext;
    private static String mDeviceAddress;
    private String mDeviceName;
    
    public static Handler CallbackHandler;	
    static HashMap<String, String> _map;
    static void sendbrodcast(Context context, String action)
	{
		context.sendBroadcast(new Intent(action));
	}
	public static BluetoothLeService mBluetoothLeService;
	private static final String TAG = BLECore.class.getSimpleName();

	public static final ServiceConnection mServiceConnection = new ServiceConnection() 
	{

		public void onServiceConnected(ComponentName componentName,IBinder service) 
		{
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();

			// The connected message below is sent whether or not initialize succeeded.
			if (!mBluetoothLeService.initialize()) 
			{
				Log.e(TAG, "Unable to initialize Bluetooth");
			}
			Log.e(TAG, "mBluetoothLeService is okay");
			
			if (Helper != null) 
			{
				Message msMessage = new Message();
				// Service events carry three elements, so BLEHelper's check for a fourth element
				// never passes for them.
				msMessage.obj = new Object[] { "BluetoothLeService.ACTION_Service_Connected", null,mDeviceAddress };
				Helper.bleHandler.sendMessage(msMessage);
			}
			
			
		}

		public void onServiceDisconnected(ComponentName componentName) 
		{
			mBluetoothLeService = null;
			if (Helper != null) 
			{
				Message msMessage = new Message();
				msMessage.obj = new Object[] { "BluetoothLeService.ACTION_Service_DisConnected", null,mDeviceAddress };
				Helper.bleHandler.sendMessage(msMessage);
			}
		}
	};

	public static BLEHelper Helper;
	public static final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			String _action = null;
			byte[] buffer = null;
			if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) 
			{
				_action = "BluetoothLeService.ACTION_GATT_CONNECTED";

			}
			else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) 
			{
				// mConnected becomes true only after services are discovered, not on the GATT
				// connect itself, so reconnect checks treat a link without discovered services as
				// not connected.
				mConnected = false;
				_action = "BluetoothLeService.ACTION_GATT_DISCONNECTED";
			}
			else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) 
			{
				mConnected = true;
				_action = "BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED";
			}
			else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) 
			{
				buffer = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
				_action = "BluetoothLeService.ACTION_DATA_AVAILABLE";
			}
			else if ("com.example.bluetooth.le.ACTION_CONNECTE_FAILED".equals(action)) 
			{
				_action = "BluetoothLeService.ACTION_GATT_CONNECTE_FAILED";
			}
			else
			{
				// Actions not listed above, such as the UUID action in the filter, are passed on
				// under their own name.
				_action = action;
			}

			if (Helper != null) 
			{
				Log.d("blecore:",_action);
				Message msMessage = new Message();
				// FromContext is whatever the last Connect received; the reconnect paths pass
				// null, so their events carry null here.
				msMessage.obj = new Object[] { _action, buffer,mDeviceAddress ,FromContext};
				Helper.bleHandler.sendMessage(msMessage);
			}
		}
	};

	protected void onPause() 
	{
	}

	public static void StopBLEServer()
	{

	}
	protected void onDestroy() 
	{
		if (mBluetoothLeService != null) 
		{
			mBluetoothLeService.close();
			mBluetoothLeService = null;
		}
	}

	public static boolean mConnected = false;
	public static void Connect(String address,HashMap<String, String> map,Context fromContext) 
	{
		if (mBluetoothLeService != null) 
		{	
			// The address, map and context are recorded only while the service is bound; otherwise
			// the call is ignored and the previous values remain.
			FromContext=fromContext;
			_map=map;	
			mDeviceAddress=address;
			mBluetoothLeService.connect(mDeviceAddress);
		}
	}

	public static void DisConnect() 
	{
		if (mBluetoothLeService != null) 
		{
			mBluetoothLeService.disconnect();
		}
	}

	public static void SendMsg(String cmd) 
	{
		// Writes the same command three times 50 ms apart, which blocks the caller for about 100
		// ms. It uses the service without a null check, so it must only run while the service is
		// bound.
		mBluetoothLeService.WriteValue(cmd);
		try 
		{
			Thread.sleep(50);
		}
		catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
		
		mBluetoothLeService.WriteValue(cmd);
		try 
		{
			Thread.sleep(50);
		}
		catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
		
		mBluetoothLeService.WriteValue(cmd);
		
	}



	public static IntentFilter makeGattUpdateIntentFilter() 
	{
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_CONNECTE_FAILED");
		// Included so that this system action's broadcasts reach Helper under their own name.
		intentFilter.addAction("android.bluetooth.device.action.UUID");
		return intentFilter;
	}
}
