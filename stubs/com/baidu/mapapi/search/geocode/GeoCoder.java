// Stand-in for the Baidu search SDK's geocoder (not the real SDK); there is no map data here.
// A reverse geocode answers with an address text made from the coordinates asked
// ("lat, lng" to five decimals). A geocode finds an address among the places a run registers in
// PLACES (address -> point); any other address gives a result with no location. Answers reach
// the listener set at answer time, on the main thread.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GeoCoder {
	/** The places the stand-in knows, by address (set by a run). */
	public static final Map<String, LatLng> PLACES = new ConcurrentHashMap<String, LatLng>();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetGeoCoderResultListener listener;

	private GeoCoder() {
	}

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	public void reverseGeoCode(ReverseGeoCodeOption option) {
		final LatLng p = option.location;
		final String text = String.format(Locale.US, "%.5f, %.5f", p.latitude, p.longitude);
		handler.post(new Runnable() {
			public void run() {
				listener.onGetReverseGeoCodeResult(new ReverseGeoCodeResult(text));
			}
		});
	}

	public void geocode(GeoCodeOption option) {
		final String address = option.address;
		final LatLng p = PLACES.get(address);
		handler.post(new Runnable() {
			public void run() {
				listener.onGetGeoCodeResult(new GeoCodeResult(p, address));
			}
		});
	}
}
