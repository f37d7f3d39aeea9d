/*
 * Records a movement path from location fixes and uploads it on a schedule. onCreate passes this
 * service as listener to baidu.GetLocation with a 10-second interval, starts a timer and registers
 * a receiver for REQUEST_ACTION. Each fix adds to a running distance and appends a point once
 * enough travel has built up. Every ten minutes the timer broadcasts, the receiver joins the
 * points into one string and posts them with the latest position through MHttp, and a reply with
 * error 0 clears the buffer. locatList and currentLocation are shared by the location callback,
 * the timer thread and the receiver.
 */
package com.wellarel.lbs;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.wellarel.utils.MHttp;
import com.wellarel.utils.Util;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class TrajectoryService extends Service implements BDLocationListener, MHttp.HttpCallback {
	private RequestBroadcast requestBroadcast;
	private Timer time;
	private baidu baidu;
	private BDLocation currentLocation;
	// 计算当前里程
	private double currentDistance = 0.0d;
	// 记录坐标点
	private ArrayList<BDLocation> locatList = new ArrayList<BDLocation>();
	// 地位扫描时间间隔
	private int scanTime = 1000 * 10;
	// 记录坐标点的距离阈值
	private int recordDistance = 10;
	// 轨迹服务上传时间
	private int upDateTime = 60 * 10 * 1000;
	/**
	 * 轨迹更新requestCode
	 */
	private final int UPDATE_TRAJECTORY = 0;
	/**
	 * TimeTask broadcasts with this action and the receiver's filter is built from it, so the two
	 * always match.
	 */
	private final String REQUEST_ACTION = "request_action";

	@Override
	public void onCreate() {
		super.onCreate();
		// 在点轨迹之前获取当前位置
		baidu = new baidu();
		baidu.GetLocation(this, scanTime, this);
		TimeTask timeTask = new TimeTask();
		time = new Timer();
		// The first run fires at once, then every upDateTime (600000 ms, ten minutes); the task
		// only sends a broadcast, so the upload itself runs in the receiver and not on the Timer
		// thread.
		time.schedule(timeTask, 0, upDateTime);
		
		//注册广播
		requestBroadcast = new RequestBroadcast();
		IntentFilter filter = new IntentFilter();
		filter.addAction(REQUEST_ACTION);
		registerReceiver(requestBroadcast, filter);
	}
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onDestroy() {
		if (requestBroadcast != null) {
			unregisterReceiver(requestBroadcast);
		}
		if (baidu != null) {
			baidu.close();
		}
		if (time != null) {
			time.cancel();
		}
		super.onDestroy();
	}
	// 百度定位
	@Override
	public void onReceiveLocation(BDLocation location) {
		// The first fix after start, or after a successful upload, begins a new path: it is stored
		// and listed, and the distance computed below is then zero.
		if (currentLocation == null) {
			currentLocation = location;
			locatList.add(location);
		}
		LatLng p1LL = new LatLng(currentLocation.getLatitude(),
				currentLocation.getLongitude());
		LatLng p2LL = new LatLng(location.getLatitude(), location.getLongitude());
		double distance = DistanceUtil.getDistance(p1LL, p2LL);
		currentDistance += distance;
		currentLocation = location;
		// 累计距离除以10超过recordDistance时记录一个点
		if ((currentDistance / 10) > recordDistance) {
			locatList.add(location);
			currentDistance = 0;
		}
	}
	/**
	 * 发送广播
	 * @param hint
	 */
	private void sendBroadcast(String hint) {
		Intent intent = new Intent("com.wellarel.bluetooth.ble.OperateReceiver");
		intent.putExtra("hint", hint);
		sendBroadcast(intent);
	}

	@Override
	public void success(int requestCode, String resultString) {
		switch (requestCode) {
		case UPDATE_TRAJECTORY:
			try {
				JSONObject jsonResults = new JSONObject(resultString);
				int error = jsonResults.getInt("error");
				// Only error 0 clears the points and currentLocation; any other value keeps them,
				// so the next round resends the same path plus newer points. Clearing
				// currentLocation also makes TimeTask skip rounds until a new fix arrives.
				if (error == 0) {
					// 清空坐标点
					locatList.clear();
					currentLocation = null;
				}
			} catch (JSONException e) {
				Util.showPrintMsg("数据解析出错");
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void fail(int requestCode, int statusCode, Throwable error,
			String errorResponse) {
		Util.showPrintMsg("errorResponse=" + errorResponse);
	}

	private class RequestBroadcast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(REQUEST_ACTION)) {
				updateTrajectory();
			}
		}
		
	}

	private void updateTrajectory() {
		Util.showPrintMsg("提交代码");
		String path_data = "";
		int size = locatList.size();
		for (int i=0; i< size; i++) {
			if (size == 0) {
				return;
			}
			BDLocation bdLocation = locatList.get(i);
			if (bdLocation == null) {
				continue;
			}
			if (i == 0) {
				path_data = bdLocation.getLatitude() + ":" + bdLocation.getLongitude();
			} else {
				path_data += "@" + bdLocation.getLatitude() + ":" + bdLocation.getLongitude();
			}
		}
		Util.showPrintMsg("path_data="+ path_data);
		RequestParams params = new RequestParams();
		params.put("path_data", path_data);
		// Needs a non-null currentLocation; TimeTask only broadcasts while it is set.
		params.put("gps_x", currentLocation.getLatitude());
		params.put("gps_y", currentLocation.getLongitude());
		MHttp.connect(this, LbsConfig.UPDATE_TRAJECTORY, params, UPDATE_TRAJECTORY, this);
	}
	private class TimeTask extends TimerTask {
		@Override
		public void run() {
			// Runs on the Timer thread; with no fix yet, or after a cleared upload, the round is
			// skipped.
			if (currentLocation != null) {
				Intent intent = new Intent(REQUEST_ACTION);
				sendBroadcast(intent);
			}
		}
	}
}
