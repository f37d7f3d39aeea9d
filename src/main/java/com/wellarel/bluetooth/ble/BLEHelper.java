/*
 * Turns BLECore events into UI changes and app actions. A status icon goes blue on service
 * discovery and gray on disconnect. Losing the service or disconnecting triggers a reconnect to
 * the last saved address, and incoming data opens or signals CarmeraActivity. One timestamp,
 * receivelastcmd, debounces both disconnect and data events.
 */
package com.wellarel.bluetooth.ble;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import com.alririx.dzgz.R;
import com.wellarel.carmera.CarmeraActivity;
import com.wellarel.core.MyDialog2;
import com.wellarel.core.Utils;
import com.tordevia.vlc.VLCApplication;

public class BLEHelper
{
	public BLEHelper(Context context,ImageView bluetoothstatusImageView)
	{
		this.context=context;
		this.bluetoothstatusImageView=bluetoothstatusImageView;
	}
	@SuppressLint("HandlerLeak")
	public Handler bleHandler = new Handler() 
	{
		public void handleMessage(Message msg) 
		{

			Object[] ms = (Object[]) msg.obj;
			String action = ms[0].toString();
			Log.d("blehelper:",action);
			if (action.equals("BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED")) 
			{
				
				bluetoothstatusImageView.setImageResource(R.drawable.bluetooth);
				// Only GATT events carry the context from BLECore.Connect as a fourth element;
				// when that context is an Activity, the dialog is hidden and that activity is
				// closed after a successful connect.
				if(ms.length==4)
				{
					if(ms[3] instanceof Activity)
					{
						MyDialog2.Hide();
						Activity activity=(Activity)ms[3];
						activity.finish();
					}
				}
			}
			else if (action.equals("BluetoothLeService.ACTION_GATT_DISCONNECTED")	|| action.equals("BluetoothLeService.ACTION_Service_DisConnected")) 
			{
				// Events within 500 ms of the last one, whether handled or ignored, are dropped
				// and extend the window: events at 1000, 1300 and 1700 ms handle only the first. A
				// data event also suppresses a disconnect that arrives within 500 ms of it.
				if (receivelastcmd != 0
						&& (System.currentTimeMillis() - receivelastcmd) <= 500)
					receivelastcmd = System.currentTimeMillis();
				else 
				{

					receivelastcmd = System.currentTimeMillis();
					
					bluetoothstatusImageView.setImageResource(R.drawable.bluetoothgray);
					connectBluetoothDevice();
				}
			}
			else if (action.equals("BluetoothLeService.ACTION_Service_Connected")) 
			{
				connectBluetoothDevice();
			}
			else if (action.equals("BluetoothLeService.ACTION_DATA_AVAILABLE")) 
			{		
				if (receivelastcmd != 0	&& (System.currentTimeMillis() - receivelastcmd) <= 500)
					receivelastcmd = System.currentTimeMillis();			
				else 
				{
					receivelastcmd = System.currentTimeMillis();
					byte[] buf = (byte[]) ms[1];
					if(buf==null || buf.length==0)
						return;
					int num = 0;
					for (int i = 0; i < buf.length; i++)
						num += buf[i];
					String value = Integer.toHexString(num);
					
					String current_activity=Utils.getCurrentActivityName(context);
					// If the camera screen is already in front, a broadcast is sent to it instead
					// of starting it again.
					if(current_activity.equals("com.wellarel.carmera.CarmeraActivity"))
					{
						Intent intent1=new Intent();
						intent1.setAction("WELLAREL.ONE.KEY.SHARE");
						context.sendBroadcast(intent1);
					}
					else
					{
						CarmeraActivity.isCurrentWindow=false;
						Intent intent = new Intent();
						intent.setAction("com.wellarel.onekeyphoto");
						intent.setClass(context, CarmeraActivity.class);// 执行activity
						context.startActivity(intent);
					}
				}			
			}

		}
		private ActivityManager getSystemService(String activityService) 
		{
			return null;
		}
	
		
	};

	Context context;
	ImageView bluetoothstatusImageView;
	long receivelastcmd=0;
	void connectBluetoothDevice() 
	{
		// Makes a single immediate attempt. Connect gets a null context, so later GATT messages
		// carry null, and the activity-closing branch above is skipped.
		if (BLECore.mBluetoothLeService != null&& BLECore.mConnected == false&& VLCApplication.LastConnectedBluetoothDeviceAddress.length() != 0) 
		{
			BLECore.DisConnect();
			BLECore.Connect(VLCApplication.LastConnectedBluetoothDeviceAddress,null, null);
		}
	}
}
