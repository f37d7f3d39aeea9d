/*
 * Draws one recorded trajectory on a Baidu map. The intent's "path" is fetched through MHttp, and
 * the reply is split on "@" into "lat:lng" points collected in list. The map moves to the first
 * point and marks it as the start. With two or more points it also marks the last point as the
 * finish and draws a line through all of them. The MapView is told of each pause, resume and
 * destroy.
 */
package com.wellarel.lbs;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.nplatform.comapi.map.MapController;
import com.alririx.dzgz.R;
import com.wellarel.utils.MHttp;
import com.wellarel.utils.Util;

import java.util.ArrayList;

public class TrajectoryRecordActivity extends Activity implements MHttp.HttpCallback, View.OnClickListener {
	/**
	 * Request code for the track download, checked in success.
	 */
	private final int PATH = 0;
	private MapView mMapView;
	private BaiduMap mBaiduMap;
	private MapController mMapController;
	/**
	 * Holds the line overlay added by addCustomElementsDemo.
	 */
	private Polyline mPolyline;

	private String path;
	/**
	 * Parsed track points in reply order; success appends to it.
	 */
	private ArrayList<LatLng> list = new ArrayList<LatLng>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trajectory_record);
		findViewById(R.id.ImageView04).setOnClickListener(this);
		TextView titleText = (TextView) findViewById(R.id.maintitle);
		titleText.setText("");

		mMapView = (MapView) findViewById(R.id.bmapView);
		mMapView.showZoomControls(false);
		mBaiduMap = mMapView.getMap();
		// Zoom 18 is set before any point is known; moveLatLngToMapCenter keeps the same zoom.
		mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().zoom(18).build()));

		path = this.getIntent().getStringExtra("path");
		Util.showPrintMsg("path=" + path);
		// The path extra is used directly as the request address.
		MHttp.connect(this, path, null, PATH, this);

	}

	private void moveLatLngToMapCenter(LatLng latLng) {

		MapStatus mMapStatus = new MapStatus.Builder().target(latLng).zoom(18).build();
		MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
		// Animated, so the map pans to the point and does not jump.
		mBaiduMap.animateMapStatus(mMapStatusUpdate);
	}

	/**
	 * Draws a line through every point in list; success calls it only with two or more points,
	 * since a polyline needs at least two.
	 */
	public void addCustomElementsDemo() {

		// 0xAAFF0000 is ARGB: red with alpha 0xAA, partly see-through.
		OverlayOptions ooPolyline = new PolylineOptions().width(10).color(0xAAFF0000).points(list);
		mPolyline = (Polyline) mBaiduMap.addOverlay(ooPolyline);

	}

	public void addMarker(LatLng Point, int drawId) {
		BitmapDescriptor bd = BitmapDescriptorFactory.fromResource(drawId);
		MarkerOptions mk = new MarkerOptions().position(Point).icon(bd);
		mBaiduMap.addOverlay(mk);

	}

	protected void onPause() {
		// MapView must receive the activity's pause, resume and destroy to manage its rendering.
		mMapView.onPause();
		super.onPause();
	}

	protected void onResume() {
		mMapView.onResume();
		super.onResume();
	}

	protected void onDestroy() {
		mMapView.onDestroy();
		super.onDestroy();
	}

	@Override
	public void success(int requestCode, String result) {
		switch (requestCode) {
		case PATH:
			String[] latlngList = result.split("@");
			Util.showPrintMsg("latlngList[0]=" + latlngList[0]);
			for (int i = 0, size = latlngList.length; i < size; i++) {
				// A point that is not "lat:lng" (an empty track gives one empty point) is left out.
				String[] latlngS = latlngList[i].split(":");
				if (latlngS.length < 2) {
					continue;
				}
				String latS = latlngS[0];
				String lngS = latlngS[1];
				double lat, lng;
				// A point with non-numeric text is skipped, not the whole track.
				try {
					lat = Double.parseDouble(latS);
					lng = Double.parseDouble(lngS);
				} catch (NumberFormatException e) {
					continue;
				}
				LatLng latLng = new LatLng(lat, lng);
				list.add(latLng);
			}
			if(list.size()!=0){
				moveLatLngToMapCenter(list.get(0));
				addMarker(list.get(0), R.drawable.start);
				// A single point gets only the start marker.
				if (list.size() > 1){
					addMarker(list.get(list.size()-1), R.drawable.finish);
					addCustomElementsDemo();
				}
			}
			

			break;
		}
	}

	@Override
	public void fail(int requestCode, int statusCode, Throwable throwable, String errorResponse) {
		// A failed download leaves the map empty and shows a toast.
		Util.showShortToast(this, "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ImageView04:
			// Same as the system back action, which finishes the activity.
			super.onBackPressed();
			break;
		default:
			break;
		}
	}
}
