/*
 * Loads the signed-in user's track points and lists each one with its coordinates and a looked-up
 * address. onCreate shows a loading dialog and, 100 ms later, messages mHandler, which requests
 * the track with the stored cookies. A successful reply goes through loadTracList into datalist
 * and a new ListView. Each row's getView then starts its own reverse geocode and writes the
 * address into the row. The dialog is hidden on any request error or error reply, when the track
 * is empty, or when the answer for the last row arrives.
 */
package com.wellarel.lbs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.alririx.dzgz.R;
import com.wellarel.core.Global;
import com.wellarel.core.MyDialog2;
import com.wellarel.core.SystemBarTintManager;
import com.wellarel.core.Utils;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TraRecordsActivity extends Activity implements View.OnClickListener ,OnGetGeoCoderResultListener {
	LinearLayout trarecordLayout;
	LinearLayout trarecordscrollcontentLayout;
	
	GeoCoder mSearch = null;

	/**
	 * Each message, whatever its what, sends one track request; the response callbacks update
	 * views and the dialog directly.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			LocalHelper helper = new LocalHelper();
			helper.GetMyTrack(new AsyncHttpResponseHandler() {
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					if (statusCode == HttpStatus.SC_OK) {
						String resp = new String(responseBody);
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(resp);
							// The "error" field is read through its string form, so both a number
							// and a numeric string work; any value of 1 or more is treated as a
							// failure.
							if (Integer.parseInt(jsonObject.get("error").toString()) >= 1) {
								MyDialog2.Hide();
								Toast.makeText(TraRecordsActivity.this,"", Toast.LENGTH_SHORT).show();
							} else {
								// Only a reply with error below 1 reaches here, and it must hold
								// message.data as an array.
								JSONArray jsonArray = jsonObject.getJSONObject("message").getJSONArray("data");
								loadTracList(jsonArray);
							}
						} catch (JSONException e) {
							// A body that is not JSON, or lacks the expected keys, is only printed
							// here.
							e.printStackTrace();
						}

					} else {
						MyDialog2.Hide();
						Toast.makeText(TraRecordsActivity.this,"", Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					MyDialog2.Hide();
					Toast.makeText(TraRecordsActivity.this,"", Toast.LENGTH_SHORT).show();

				}
			}, Global.GetCookies(), 0, 0, 0);
		}
	};
	/**
	 * Row data, one map per track point with Double values under "gps_x" and "gps_y". The
	 * adapter's getView reads this list by position. Entries are only ever added.
	 */
	List<Map<String, Object>> datalist = new ArrayList<Map<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_trarecord);
		trarecordLayout = (LinearLayout) findViewById(R.id.trarecord);
		trarecordscrollcontentLayout = (LinearLayout) findViewById(R.id.trarecodescrollcontent);
		ImageView rebackImageView = (ImageView) findViewById(R.id.ImageView04);
		rebackImageView.setOnClickListener(this);
		
		mSearch = GeoCoder.newInstance();
		
		
		// The dialog is shown before the delayed request so it covers the whole load; the message
		// carries no data.
		MyDialog2.Show("请稍后，正在加载数据...", TraRecordsActivity.this, true);
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mHandler.sendEmptyMessage(0);
			}
		}, 100);

	}

	/**
	 * Adds one map per array element; an element whose gps_x or gps_y is missing or not numeric
	 * throws inside its own try and is skipped, so [{gps_x:1.5,gps_y:2.5},{gps_x:"a"}] adds one
	 * row.
	 */
	void loadTracList(JSONArray jsonArray) {
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				Map<String, Object> map = new HashMap<String, Object>();
				Double gpsx=jsonObject.getDouble("gps_x");
				Double gpsy=jsonObject.getDouble("gps_y");
				map.put("gps_x",gpsx);
				map.put("gps_y",gpsy);

				datalist.add(map);
		

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		// With no track no row looks up its address, so the dialog is hidden here.
		if (datalist.isEmpty()) {
			MyDialog2.Hide();
		}
		// from and to are null, so SimpleAdapter binds nothing itself; the overridden getView
		// fills every row.
		MySimpleAdataper adataper = new MySimpleAdataper(this, datalist, R.layout.listview_trarecords, null, null);
		ListView listView = new ListView(this);
		listView.setAdapter(adataper);
		// Any list from an earlier load is removed, so the content area holds one ListView.
		trarecordscrollcontentLayout.removeAllViews();
		trarecordscrollcontentLayout.addView(listView);
		Utils.setListViewHeight(adataper, listView);
	}

	/**
	 * The status bar tint is applied again on every resume.
	 */
	protected void onResume() {
		super.onResume();
		setTranslucentStatus();
	}

	@SuppressLint("InlinedApi")
	private void setTranslucentStatus() {
		SystemBarTintManager mTintManager = new SystemBarTintManager(this);
		mTintManager.setStatusBarTintEnabled(true);
		mTintManager.setTintColor(Color.parseColor("#71003E"));
	}

	@Override
	public void onClick(View v) {
		// The back image is the only view registered with this listener.
		reback();

	}

	void reback() {
		finish();
	}
	/**
	 * Adapter whose rows show coordinates in textView3 and the reverse-geocoded address in
	 * textView4.
	 */
	class MySimpleAdataper extends SimpleAdapter {

		public MySimpleAdataper(Context context, List<? extends Map<String, ?>> data, int resource, String[] from,
				int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A recycled row view is reused; its text views are overwritten below.
			if (convertView == null) {
				convertView = View.inflate(TraRecordsActivity.this, R.layout.listview_trarecords, null);
			}

			Map<String, Object> map = datalist.get(position);

			TextView tView = (TextView) convertView.findViewById(R.id.textView3);
			tView.setText(map.get("gps_x").toString() + "," + map.get("gps_y").toString());
			final TextView tView2 = (TextView) convertView.findViewById(R.id.textView4);
			GeoCoder mSearch = GeoCoder.newInstance();// one per row: an answer reaches the listener set last
			mSearch.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
				
				@Override
				public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
					// The address goes to the row view captured when the request was made.
					tView2.setText(result.getAddress());
					// Only the answer for the last position hides the dialog; earlier rows leave
					// it shown.
					if(position==datalist.size()-1){
						MyDialog2.Hide();
					}
					
				}
				
				@Override
				public void onGetGeoCodeResult(GeoCodeResult result) {
					tView2.setText(result.getAddress());
				}
			});
		    // gps_x is passed as latitude and gps_y as longitude. A lookup starts on every getView
		    // call, including when a row is redrawn.
		    mSearch.reverseGeoCode(new ReverseGeoCodeOption()
		  .location(new LatLng(Double.parseDouble(map.get("gps_x").toString()), Double.parseDouble(map.get("gps_y").toString()))));
			
			return convertView;

		}
	}

	/**
	 * Empty body; rows geocode through their own listeners.
	 */
	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
	
		
	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		
		
	}

}
