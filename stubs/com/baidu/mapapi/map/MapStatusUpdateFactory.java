// Stand-in for the Baidu map SDK (not the real SDK): makes map status changes.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatusUpdateFactory {
	public static MapStatusUpdate newMapStatus(MapStatus status) {
		return new MapStatusUpdate(status.target, status.zoom);
	}

	public static MapStatusUpdate newLatLng(LatLng latLng) {
		return new MapStatusUpdate(latLng, Float.NaN);
	}
}
