// Stand-in for the Baidu search SDK (not the real SDK): the address text of a point.
package com.baidu.mapapi.search.geocode;

/**
 * Only the address text is kept; the SDK's result also carries the location, address details and
 * nearby points of interest.
 */
public class ReverseGeoCodeResult {
	private final String address;

	ReverseGeoCodeResult(String address) {
		this.address = address;
	}

	public String getAddress() {
		return address;
	}
}
