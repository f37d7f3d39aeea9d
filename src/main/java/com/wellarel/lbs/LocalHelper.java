/*
 * Runs periodic background location tracking and wraps the road.php track requests. Start builds
 * one location client with GPS enabled and bd09ll coordinates, registers HelperLocationListenner,
 * and schedules a timer that starts the client every 5 s. The static isRuning flag is set by the
 * timer and cleared by the listener, so a new request cannot start while one is in flight.
 * lastLocal holds the last stored position for the listener's distance check.
 */
package com.wellarel.lbs;

import android.content.Context;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.impl.client.BasicCookieStore;
import com.wellarel.core.AppConfig;

public class LocalHelper {
	static Timer timer;

	static LocationClient mLocClient;
	/**
	 * If this ever stayed true, the timer would never start the client again and tracking would
	 * stop.
	 */
	static boolean isRuning = false;
	/**
	 * Index 0 holds latitude and index 1 longitude; all zeros means no fix yet.
	 */
	static float[] lastLocal = new float[2];

	public static void Start(Context context) {
		// Returns at once if a client already exists. Nothing here resets mLocClient, so a second
		// call never builds another client or timer.
		if (mLocClient != null)
			return;
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		lastLocal = new float[2];
		mLocClient = new LocationClient(context);
		mLocClient.registerLocationListener(new HelperLocationListenner()); // 注册监听函数

		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true); // 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		
		mLocClient.setLocOption(option);
		// Daemon timer: the first run comes after 5000 ms, then one every 5000 ms.
		timer = new Timer(true);
		TimerTask ttTask = new TimerTask() {
			@Override
			public void run() {
				if (!isRuning) {
					isRuning = true;
					mLocClient.start();
				}
			}
		};
		timer.schedule(ttTask, 5000, 5000);
	}

	public static void PostTrack(AsyncHttpResponseHandler callBackHandler, BasicCookieStore cookieStore,
			String path_data, float gps_x, float gps_y) {
		// Sends path_data, gps_x and gps_y as form parameters using the caller's cookie store, and
		// hands the reply to the given handler.
		String urlString =AppConfig.serverString + "app/php/community/road.php?language=zh_cn&action=postTrack";
		AsyncHttpClient client = new AsyncHttpClient();
		client.setCookieStore(cookieStore);
		RequestParams params = new RequestParams();
		// ----传入参数
		params.put("path_data", path_data);
		params.put("gps_x", gps_x);
		params.put("gps_y", gps_y);
		client.post(urlString, params, callBackHandler);
	}

	public void GetAroundTrack(AsyncHttpResponseHandler callBackHandler, BasicCookieStore cookieStore, float gps_x,
			float gps_y) {
		String urlString =AppConfig.serverString + "app/php/community/road.php?language=zh_cn&action=getAroundTrack";
		AsyncHttpClient client = new AsyncHttpClient();
		client.setCookieStore(cookieStore);
		RequestParams params = new RequestParams();
		// ----传入参数
		params.put("gps_x", gps_x);
		params.put("gps_y", gps_y);
		client.post(urlString, params, callBackHandler);
	}

	public void GetMyTrack(AsyncHttpResponseHandler callBackHandler, BasicCookieStore cookieStore, float gps_x,
			float gps_y, int pageindex) {
		// The page number is part of the query string, while the coordinates go in the POST body.
		String urlString =AppConfig.serverString + "app/php/community/road.php?language=zh_cn&action=getMyTrack&page="
				+ pageindex;
		AsyncHttpClient client = new AsyncHttpClient();
		client.setCookieStore(cookieStore);
		RequestParams params = new RequestParams();
		// ----传入参数
		params.put("gps_x", gps_x);
		params.put("gps_y", gps_y);
		client.post(urlString, params, callBackHandler);
	}

	public void GetRoadCondition(AsyncHttpResponseHandler callBackHandler, BasicCookieStore cookieStore,
			double gps_x, double gps_y) {
		String urlString =AppConfig.serverString + "app/php/community/road.php?language=zh_cn&action=getRoadCondition";
		AsyncHttpClient client = new AsyncHttpClient();
		client.setCookieStore(cookieStore);
		RequestParams params = new RequestParams();
		// ----传入参数
		params.put("gps_x", gps_x);
		params.put("gps_y", gps_y);
		// Unlike the other calls, this one sends a GET, so its double coordinates travel as query
		// parameters.
		client.get(urlString, params, callBackHandler);
	}

}
