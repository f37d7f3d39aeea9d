// Stand-in for the Baidu map SDK (not the real SDK): something added to the map, with the Bundle
// given to its options as extra info.
package com.baidu.mapapi.map;

import android.os.Bundle;

public class Overlay {
	private final Bundle extraInfo;

	Overlay(Bundle extraInfo) {
		this.extraInfo = extraInfo;
	}

	public Bundle getExtraInfo() {
		return extraInfo;
	}
}
