// Stand-in for the Baidu location SDK (not the real SDK): one fix, its type code and its address.
// Parcelable, so that activities can hand it on in an Intent.
package com.baidu.location;

import android.os.Parcel;
import android.os.Parcelable;

public class BDLocation implements Parcelable {
	public static final int TypeGpsLocation = 61;
	public static final int TypeNetWorkLocation = 161;
	public static final int TypeOffLineLocation = 66;
	/** No fix could be made (the stand-in has no location set). */
	static final int TypeNone = 62;

	private double latitude = Double.MIN_VALUE, longitude = Double.MIN_VALUE;
	private float radius, direction;
	private int locType = TypeNone;
	private String addrStr, city;

	public BDLocation() {
	}

	public double getLatitude() { return latitude; }
	public double getLongitude() { return longitude; }
	public float getRadius() { return radius; }
	public float getDerect() { return direction; }
	public int getLocType() { return locType; }
	public String getAddrStr() { return addrStr; }
	public String getCity() { return city; }

	public Address getAddress() {
		return new Address(addrStr, city);
	}

	/**
	 * Unlike the Baidu SDK, where setRadius is public and setDirection also exists, this stub
	 * keeps setRadius package-private and has no direction setter, so only this package or a
	 * parcel can set radius and direction.
	 */
	void setRadius(float radius) { this.radius = radius; }
	public void setLatitude(double latitude) { this.latitude = latitude; }
	public void setLongitude(double longitude) { this.longitude = longitude; }
	public void setLocType(int locType) { this.locType = locType; }
	public void setAddrStr(String addrStr) { this.addrStr = addrStr; }
	public void setCity(String city) { this.city = city; }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeDouble(latitude);
		out.writeDouble(longitude);
		out.writeFloat(radius);
		out.writeFloat(direction);
		out.writeInt(locType);
		out.writeString(addrStr);
		out.writeString(city);
	}

	public static final Parcelable.Creator<BDLocation> CREATOR = new Parcelable.Creator<BDLocation>() {
		public BDLocation createFromParcel(Parcel in) {
			BDLocation l = new BDLocation();
			l.latitude = in.readDouble();
			l.longitude = in.readDouble();
			l.radius = in.readFloat();
			l.direction = in.readFloat();
			l.locType = in.readInt();
			l.addrStr = in.readString();
			l.city = in.readString();
			return l;
		}

		public BDLocation[] newArray(int size) {
			return new BDLocation[size];
		}
	};
}
