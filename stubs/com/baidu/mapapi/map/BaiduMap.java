// Stand-in for the Baidu map SDK (not the real SDK): keeps the map status, the my-location data
// and the overlays the app adds, and hands marker taps to the marker click listener.
// getOverlays() and clickMarker() let a test read what was drawn and tap a marker.
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private MapStatus status = new MapStatus(null, 12f);
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private boolean myLocationEnabled;
	private MyLocationData locationData;
	private OnMarkerClickListener markerClickListener;

	BaiduMap() {
	}

	public void setMapStatus(MapStatusUpdate update) {
		status = update.applyTo(status);
	}

	/** No animation here: the new status holds at once. */
	public void animateMapStatus(MapStatusUpdate update) {
		setMapStatus(update);
	}

	public MapStatus getMapStatus() {
		return status;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public void setMyLocationData(MyLocationData data) {
		if (myLocationEnabled) {
			locationData = data;
		}
	}

	public MyLocationData getLocationData() {
		return locationData;
	}

	public Overlay addOverlay(OverlayOptions options) {
		Overlay overlay = options.build();
		overlays.add(overlay);
		return overlay;
	}

	public void clear() {
		overlays.clear();
	}

	public List<Overlay> getOverlays() {
		return new ArrayList<Overlay>(overlays);
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	/** A tap on a marker of this map. */
	public boolean clickMarker(Marker marker) {
		return markerClickListener.onMarkerClick(marker);
	}
}
