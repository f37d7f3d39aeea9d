// Stand-in for the Baidu map SDK (not the real SDK): the map's centre and zoom level.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatus {
	/** Centre of the map, null until one is set. */
	public final LatLng target;
	public final float zoom;

	MapStatus(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	public static class Builder {
		private LatLng target;
		private float zoom = Float.NaN;

		public Builder target(LatLng target) {
			this.target = target;
			return this;
		}

		public Builder zoom(float zoom) {
			this.zoom = zoom;
			return this;
		}

		/** What is left unset keeps the map's present value when the status is applied. */
		public MapStatus build() {
			return new MapStatus(target, zoom);
		}
	}
}
