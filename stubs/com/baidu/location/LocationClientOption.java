// Stand-in for the Baidu location SDK (not the real SDK): the options of a LocationClient. The
// stand-in acts on the scan span (under 1000 ms = one fix) and on whether an address is asked for.
package com.baidu.location;

public class LocationClientOption {
	public enum LocationMode {
		Hight_Accuracy
	}

	int scanSpan;
	boolean needAddress;
	boolean openGps;

	public void setScanSpan(int scanSpan) { this.scanSpan = scanSpan; }
	public void setIsNeedAddress(boolean needAddress) { this.needAddress = needAddress; }
	/**
	 * Here this only picks the type code a fix reports (61 or 161); the SDK's option turns GPS
	 * positioning on.
	 */
	public void setOpenGps(boolean openGps) { this.openGps = openGps; }
	// The options below change nothing in the stand-in: it has no device to ask and one frame.
	public void setCoorType(String coorType) { }
	public void setLocationMode(LocationMode mode) { }
	public void setIsNeedLocationDescribe(boolean b) { }
	public void setNeedDeviceDirect(boolean b) { }
	public void setLocationNotify(boolean b) { }
	public void setIgnoreKillProcess(boolean b) { }
	public void SetIgnoreCacheException(boolean b) { }
}
