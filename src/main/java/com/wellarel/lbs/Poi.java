/*
 * Wraps one GeoCoder that reports back to this object. searchButtonProcess stores the button and
 * output view, then starts a search for the input's trimmed text. The callback later updates those
 * views and the map, so searchButtonProcess must run before any result arrives, and each new call
 * replaces the stored views.
 */
package com.wellarel.lbs;

import android.content.Context;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.alririx.dzgz.R;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.wellarel.core.MyDialog2;

/**
 * 百度地图查询: finds the destination typed in the input within the city; writes "lat,lng" into
 * the given TextView, marks it on the map and turns the ok button (tag "1") into "navigate".
 */
public class Poi implements OnGetGeoCoderResultListener {
	private Context context;
	private BaiduMap map;
	private AutoCompleteTextView input;
	/**
	 * One geocoder per Poi, so its results always come back to this instance.
	 */
	private GeoCoder geoCoder = GeoCoder.newInstance();
	private Button okButton;
	private TextView outLatLng;

	public Poi(Context context, BaiduMap map, AutoCompleteTextView input, String city) {
		this.context = context;
		this.map = map;
		this.input = input;
		geoCoder.setOnGetGeoCodeResultListener(this);
	}

	public void searchButtonProcess(Button okButton, String city, TextView outLatLng) {
		this.okButton = okButton;
		this.outLatLng = outLatLng;
		geoCoder.geocode(new GeoCodeOption().city(city).address(input.getText().toString().trim()));
	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
		// Hides MyDialog2 first, whether or not the search found anything.
		MyDialog2.Hide();
		LatLng p = result.getLocation();
		if (p == null) {
			Toast.makeText(context, R.string.lbs_address_not_found, Toast.LENGTH_SHORT).show();
			return;
		}
		// Written as latitude then longitude: 30.5 and 114.3 give "30.5,114.3".
		outLatLng.setText(p.latitude + "," + p.longitude);
		// A marker is added on every successful search, and this code removes none.
		map.addOverlay(new MarkerOptions().position(p).icon(BitmapDescriptorFactory.fromResource(R.drawable.finish)));
		map.animateMapStatus(MapStatusUpdateFactory.newLatLng(p));
		// Tag "1" and the new label together mark the button as ready to navigate instead of
		// search.
		okButton.setTag("1");
		okButton.setText(R.string.txt_navigate);
	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
	}
}
