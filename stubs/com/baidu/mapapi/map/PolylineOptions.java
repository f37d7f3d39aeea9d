// Stand-in for the Baidu map SDK (not the real SDK): the options of a line.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class PolylineOptions extends OverlayOptions {
	private List<LatLng> points;

	public PolylineOptions points(List<LatLng> points) {
		this.points = points;
		return this;
	}

	// Colour and width mean nothing on a map that draws nothing.
	public PolylineOptions color(int color) {
		return this;
	}

	public PolylineOptions width(int width) {
		return this;
	}

	@Override
	Overlay build() {
		return new Polyline(points);
	}
}
