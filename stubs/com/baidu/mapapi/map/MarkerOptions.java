// Stand-in for the Baidu map SDK (not the real SDK): the options of a marker.
package com.baidu.mapapi.map;

import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

public class MarkerOptions extends OverlayOptions {
	private LatLng position;
	private BitmapDescriptor icon;
	private Bundle extraInfo;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MarkerOptions extraInfo(Bundle extraInfo) {
		this.extraInfo = extraInfo;
		return this;
	}

	// Stacking order and dragging mean nothing on a map that draws nothing.
	public MarkerOptions zIndex(int zIndex) {
		return this;
	}

	public MarkerOptions draggable(boolean draggable) {
		return this;
	}

	@Override
	Overlay build() {
		return new Marker(position, icon, extraInfo);
	}
}
