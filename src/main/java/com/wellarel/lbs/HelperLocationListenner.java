/*
 * Handles each location fix produced by the timer-driven client in LocalHelper. It stops the
 * client so that each tick yields one fix, skips fixes closer than 5 m to the stored one, and
 * otherwise uploads the point through LocalHelper.PostTrack when a user is logged in. Every exit
 * path clears LocalHelper.isRuning, which lets the next timer tick start the client again.
 */
package com.wellarel.lbs;

import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.wellarel.core.Global;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 定位SDK监听函数
 */
class HelperLocationListenner implements BDLocationListener {

	@Override
	public void onReceiveLocation(BDLocation location) {
		// Stopping here first makes the client one-shot for each timer tick.
		LocalHelper.mLocClient.stop();
		if (location == null) {
			LocalHelper.isRuning = false;
			return;
		}

		MyLocationData locData = new MyLocationData.Builder().accuracy(location.getRadius())
				// 此处设置开发者获取到的方向信息，顺时针0-360
				.direction(location.getDerect()).latitude(location.getLatitude())
				.longitude(location.getLongitude()).build();
		float gps_x = (float) location.getLatitude();
		float gps_y = (float) location.getLongitude();
		if (Global.global_UserInfo != null) {
			// Sent as latitude, a colon, then longitude, e.g. 30.5:114.3.
			String path_data = gps_x + ":" + gps_y;
			float dis = 0;
			// lastLocal starts as zeros, so a zero latitude means there is no earlier fix and the
			// first fix always uploads.
			if (LocalHelper.lastLocal[0] > 0)
				dis = (float) DistanceUtil.getDistance(new LatLng(gps_x, gps_y),
						new LatLng(LocalHelper.lastLocal[0], LocalHelper.lastLocal[1]));
			// Example: a fix 3 m from the stored one returns here but still becomes the new
			// reference, so movement of under 5 m per tick never uploads.
			if (LocalHelper.lastLocal[0] > 0 && dis < 5) {// 距离不足5米则不上传
				LocalHelper.isRuning = false;
				LocalHelper.lastLocal[0] = gps_x;
				LocalHelper.lastLocal[1] = gps_y;
				return;
			} else {
				LocalHelper.lastLocal[0] = gps_x;
				LocalHelper.lastLocal[1] = gps_y;
			}
			
			LocalHelper.PostTrack(new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					if (statusCode != HttpStatus.SC_OK) {
						LocalHelper.isRuning = false;
						return;
					}

					String result = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(result);
						// An error value of 1 and a normal reply end the same way: the flag is
						// cleared and nothing else happens.
						if (Integer.parseInt(jsonObject.get("error").toString()) == 1) {
							LocalHelper.isRuning = false;
							return;
						}
						LocalHelper.isRuning = false;
					} catch (JSONException e) {
						e.printStackTrace();
						LocalHelper.isRuning = false;
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					Log.println(statusCode, "baidugetlocal", "");
					LocalHelper.isRuning = false;
				}
			}, Global.GetCookies(), path_data, gps_x, gps_y);
		} else {
			LocalHelper.isRuning = false;
		}
	}

}
