// Stand-in for the Baidu map SDK (not the real SDK): a line through points on the map.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class Polyline extends Overlay {
	private final List<LatLng> points;

	Polyline(List<LatLng> points) {
		super(null);
		this.points = new ArrayList<LatLng>(points);
	}

	public List<LatLng> getPoints() {
		return new ArrayList<LatLng>(points);
	}
}
