/*
 * Keeps retrying a connection to the last connected Bluetooth device on a timer and reacts to BLE
 * events sent to its handler. connectBluetoothDevice installs bleHandler as
 * BLECore.CallbackHandler and schedules a task every 5 s that reconnects through BLECore. The
 * handler reruns that task on disconnect-like events, and on incoming data it opens
 * DazaMainActivity and toasts the hex sum of the bytes. The static context must be set before data
 * arrives.
 */
package com.wellarel.bluetooth.ble;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.wellarel.view.main.DazaMainActivity;
import com.tordevia.vlc.VLCApplication;

import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("HandlerLeak")
public class BLEBluetoothServiceReceiver extends BroadcastReceiver {
	boolean isRunning = false;
 
	public static Context context;
	@Override
	public void onReceive(Context context, Intent intent) {
	}

	void connectBluetoothDevice() 
	{
		BLECore.CallbackHandler = bleHandler;
		if (timer != null) 
		{
			task.cancel();
			timer.cancel();

			task = null;
			timer = null;
		}
		timer = new Timer();
		task = new TimerTask() 
		{
			public void run() 
			{
				// Once these conditions hold, the task cancels itself, so each schedule produces
				// at most one reconnect; later attempts come from the handler calling run
				// directly.
				if (BLECore.mBluetoothLeService != null&& BLECore.mConnected == false&& VLCApplication.LastConnectedBluetoothDeviceAddress.length() != 0) 
				{
					task.cancel();
					isconnectbluetooth = true;
					BLECore.DisConnect();
					BLECore.Connect(VLCApplication.LastConnectedBluetoothDeviceAddress,null, null);
				}
			}
		};
		timer.schedule(task, 0, 5000);
	}

	@SuppressWarnings("deprecation")
	Handler bleHandler = new Handler() 
	{

		public void handleMessage(Message msg) 
		{
			Object[] ms = (Object[]) msg.obj;		
			String action = ms[0].toString();
			if (action.equals("BluetoothLeService.ACTION_DATA_AVAILABLE")) 
			{
				byte[] buf = (byte[]) ms[1];
				int num = 0;
				for (int i = 0; i < buf.length; i++)
					num += buf[i];
				String value = Integer.toHexString(num);
				Intent intent1=new Intent();
				intent1.setClass(context, DazaMainActivity.class);
				intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.getApplicationContext().startActivity(intent1);
				 Toast.makeText(context.getApplicationContext(),value, Toast.LENGTH_SHORT).show();
			}
			else if (action.equals("BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED")) 
			{
				isconnectbluetooth = false;
				// Calling run directly executes the body even after cancel, giving one immediate
				// retry on the handler's thread.
				task.run();

			}
			else if (action.equals("BluetoothLeService.ACTION_GATT_CONNECTED")) {}
			else{
				isconnectbluetooth = false;
				task.run();
			}
		}
	};


	static TimerTask task;

	static Timer timer;
	static boolean isconnectbluetooth = false;
}
