/*
 * Both forms create a new LocationClient and replace mLocClient, so close() stops only the most
 * recent one. In the Handler form, close() runs inside the first callback before the message is
 * sent, so no further fixes come even when scanSpan asks for repeats.
 */
package com.wellarel.lbs;

import android.content.Context;
import android.os.Handler;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 * 百度定位: a LocationClient asking for Baidu coordinates (bd09ll) with the street address.
 * The Handler form delivers one fix as a Message (what = the fix's location type, obj = the
 * BDLocation) and then stops; the listener form delivers every fix until close().
 */
public class baidu {
	private LocationClient mLocClient;

	public void GetLocation(Context context, int scanSpan, final Handler handler) {
		GetLocation(context, scanSpan, new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				close();
				// The what field carries the location type, so a handler can switch on msg.what to
				// tell success codes from errors.
				handler.obtainMessage(location.getLocType(), location).sendToTarget();
			}
		});
	}

	public void GetLocation(Context context, int scanSpan, BDLocationListener listener) {
		mLocClient = new LocationClient(context);
		mLocClient.registerLocationListener(listener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		option.setScanSpan(scanSpan);
		option.setIsNeedAddress(true);
		mLocClient.setLocOption(option);
		// start returns at once, and fixes arrive on the listener later.
		mLocClient.start();
	}

	public void close() {
		if (mLocClient != null) {
			mLocClient.stop();
			// Cleared so that a second close() does nothing.
			mLocClient = null;
		}
	}
}
