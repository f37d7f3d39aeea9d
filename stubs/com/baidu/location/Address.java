// Stand-in for the Baidu location SDK (not the real SDK): the street address and city of a fix.
package com.baidu.location;

/**
 * Only the street text and city are kept here; the SDK's Address also carries fields such as
 * province, district and street.
 */
public class Address {
	public final String address;
	public final String city;

	Address(String address, String city) {
		this.address = address;
		this.city = city;
	}
}
