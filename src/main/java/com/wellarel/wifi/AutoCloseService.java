/*
 * Closes the hotspot after a delay. A receiver registered in onCreate for the "start" action
 * stores the broadcast's ssid and schedules a timer task for 120000 ms later. If APUtil.isSleep is
 * set, the task posts message 1 to a main-thread handler. That handler turns the hotspot off
 * through APUtil when getWifiAPState returns 12 or 13.
 */
package com.wellarel.wifi;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class AutoCloseService extends Service {
	
	private String ssid;
	
	private Handler handler = new Handler()
	{
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// Case 1 has no break and falls through to default, which only breaks.
			case 1:
				APUtil apUtil = new APUtil(getApplicationContext());
				if(13==apUtil.getWifiAPState()||12==apUtil.getWifiAPState())
				{
					apUtil.setWifiApEnabled(ssid,false);
				}
				
				default:
				break;
			}
		};
	};
	
	@Override
	public void onCreate() {
		IntentFilter stopFilter = new IntentFilter("start");  
		CloseReceiver closeReceiver = new AutoCloseService.CloseReceiver();
		registerReceiver(closeReceiver, stopFilter);
		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	class MyTimerTask extends TimerTask{
		@Override
		public void run() {
			if(APUtil.isSleep){
				Log.i("test", "");
				Message message = new Message();      
		        message.what = 1;      
		        handler.sendMessage(message);
			}
		}
		
	}
 
	private class CloseReceiver extends BroadcastReceiver {
		private Timer mTimer;
		@Override
		public void onReceive(Context context, Intent intent) {
			// getExtras() must be non-null; a "start" broadcast without extras throws here.
			ssid = intent.getExtras().getString("ssid");
			 mTimer = new Timer();   
			 // The first run comes after 120000 ms, and the 1000000000 ms period (about 11.6 days)
			 // means it effectively runs once. Each broadcast creates a new Timer.
			 mTimer.schedule(new MyTimerTask(), 120000, 1000000000);   
		}
	}
}
