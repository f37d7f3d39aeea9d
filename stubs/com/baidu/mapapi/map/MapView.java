// Stand-in for the Baidu map SDK (not the real SDK): a plain View for layouts that holds a
// BaiduMap. It draws no map tiles; the BaiduMap keeps what the app puts on the map.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {
	private final BaiduMap map = new BaiduMap();

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.rgb(0xE6, 0xE8, 0xD8));
	}

	public BaiduMap getMap() {
		return map;
	}

	/**
	 * Ignored here, as no zoom buttons are drawn; the SDK's MapView shows or hides its zoom
	 * controls.
	 */
	public void showZoomControls(boolean show) {
	}

	// Lifecycle calls: nothing to pause or free in the stand-in.
	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}
}
