// Stand-in for the Baidu map SDK (not the real SDK): makes marker pictures from a drawable
// (read through the context given to SDKInitializer) or from a bitmap.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.baidu.mapapi.SDKInitializer;

public class BitmapDescriptorFactory {
	public static BitmapDescriptor fromResource(int resId) {
		return new BitmapDescriptor(BitmapFactory.decodeResource(SDKInitializer.getContext().getResources(), resId));
	}

	public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
		return new BitmapDescriptor(bitmap);
	}
}
