// Stand-in for the Baidu location SDK (not the real SDK). There is no positioning service here:
// the client reports the location that a run sets in the public static fields below (latitude,
// longitude, address, city). With no latitude/longitude set it reports a failed fix (type 62).
// Fixes are delivered on the main thread: once after start() when the scan span is under 1000 ms,
// else at start() and then every span until stop(). start() after stop() starts again.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	/** The location the stand-in reports (set by a run); NaN = no location known. */
	public static volatile double latitude = Double.NaN, longitude = Double.NaN;
	/** Street address and city of that location (reported when the option asks for an address). */
	public static volatile String address, city;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private volatile boolean started;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (!started) {
				return;
			}
			BDLocation fix = currentFix();
			// The next fix is planned before the listeners run, so a stop() inside one cancels it.
			if (option.scanSpan >= 1000) {
				handler.postDelayed(this, option.scanSpan);
			} else {
				started = false;
			}
			for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
				l.onReceiveLocation(fix);
			}
		}
	};

	/**
	 * The context is ignored and no positioning service is bound, unlike the SDK's client, which
	 * runs its positioning in a service.
	 */
	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		if (!started) {
			started = true;
			handler.post(tick);
		}
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(tick);
	}

	/** The stand-in's fixes are all in one coordinate frame, so there is nothing to convert. */
	public static BDLocation getBDLocationInCoorType(BDLocation location, String coorType) {
		return location;
	}

	private BDLocation currentFix() {
		BDLocation fix = new BDLocation();
		double lat = latitude, lng = longitude;
		if (Double.isNaN(lat) || Double.isNaN(lng)) {
			return fix;
		}
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		// The accuracy is a fixed 10 m here, where the SDK reports an estimate for each fix.
		fix.setRadius(10f);
		// The type code follows only the GPS option here, not the real source of the fix as in the
		// SDK.
		fix.setLocType(option.openGps ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation);
		if (option.needAddress) {
			fix.setAddrStr(address);
			fix.setCity(city);
		}
		return fix;
	}
}
