// Stand-in for the Baidu search SDK (not the real SDK): the place of an address; getLocation()
// is null when the address is not known.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;

public class GeoCodeResult {
	private final LatLng location;
	private final String address;

	GeoCodeResult(LatLng location, String address) {
		this.location = location;
		this.address = address;
	}

	public String getAddress() {
		return address;
	}

	public LatLng getLocation() {
		return location;
	}
}
