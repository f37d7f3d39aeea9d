/*
 * Asks the baidu helper for the device location, passing 3000, and for GPS, network or offline
 * fixes reads the address text from the returned BDLocation.
 */
package com.wellarel.social;

import android.os.Handler;

import com.baidu.location.Address;
import com.baidu.location.BDLocation;
import com.wellarel.lbs.baidu;
import com.wellarel.view.BaseActivity;

public class GpsActivity extends BaseActivity {

	void loadAddress() {
		baidu bd = new baidu();
		// The Handler receives the fix as msg.obj and its location type in msg.what.
		bd.GetLocation(this, 3000, new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {

				if (msg.what == BDLocation.TypeGpsLocation || msg.what == BDLocation.TypeNetWorkLocation || msg.what == BDLocation.TypeOffLineLocation) {
					BDLocation local = (BDLocation) msg.obj;
					Address address = local.getAddress();
					String addressString = address.address;

				}
			}
		});
	}

}
