/*
 * Shows trajectory records grouped by upload day, either the user's own (paged) or those near a
 * position given in the intent. The request methods call MHttp.connect with a request code, and
 * success dispatches on that code. Each record becomes a TrajectoryEntity filed into a
 * TrajectoryFolderEntity keyed by its "yyyy-MM-dd" day. The list of folders is shared with the
 * adapter. isRequesting and page sit between the XListView refresh and load-more callbacks and the
 * network methods.
 */
package com.wellarel.lbs;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alririx.dzgz.R;
import com.wellarel.utils.MHttp;
import com.wellarel.utils.Util;
import com.loopj.android.http.RequestParams;
import com.view.xlistview.XListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrajectoryActivity extends Activity implements MHttp.HttpCallback, View.OnClickListener, XListView.IXListViewListener {
	/**
	 * Request codes passed to MHttp.connect and handed back to success and fail to tell the two
	 * lists apart.
	 */
	private final int MY_TRAJECTORY_LIST = 0;
	private final int FRIEND_TRAJECTORY_LIST = 1;

	private TrajectoryParentAdapter adapter;
	private XListView listView;
	/** 我的行车轨迹/附近好友轨迹 */
	private boolean isMyTrajectory;
	/** 用户经纬度 */
	private double gps_x, gps_y;
	/**
	 * Page number appended to the request path; it starts at 0, onLoadMore raises it by one and
	 * onRefresh resets it to 0.
	 */
	private int page = 0;
	/**
	 * Set after a request is sent and cleared in success or fail; a request method called while it
	 * is true sends nothing.
	 */
	private boolean isRequesting;
	/**
	 * Day folders in the order they were first created; the adapter shows this same list.
	 */
	private ArrayList<TrajectoryFolderEntity> list = new ArrayList<TrajectoryFolderEntity>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without extras the screen opens in nearby mode at position 0,0.
		isMyTrajectory = this.getIntent().getBooleanExtra("isMyTrajectory", false);
		gps_x = this.getIntent().getDoubleExtra("gps_x", 0);
		gps_y = this.getIntent().getDoubleExtra("gps_y", 0);

		setContentView(R.layout.activity_refresh_listview);
		findViewById(R.id.ImageView04).setOnClickListener(this);
		TextView titleText = (TextView) findViewById(R.id.maintitle);
		listView = (XListView) findViewById(R.id.list_view);
		adapter = new TrajectoryParentAdapter(this, list);
		listView.setAdapter(adapter);
		listView.setXListViewListener(this);

		if (isMyTrajectory) {
			titleText.setText("我的行车轨迹");
			// Only the user's own list pages, so pull-to-load is enabled only here.
			listView.setPullLoadEnable(true);
			getMyTrajectoryList();
		} else {
			titleText.setText("");
			listView.setPullLoadEnable(false);
			getFriendTrajectoryList();
		}

	}

	/** 我的行车轨迹 */
	private void getMyTrajectoryList() {
		if (!isRequesting) {
			// The page is appended with "&", so the configured path must already carry a query
			// string.
			String path = LbsConfig.MY_TRAJECTORY_LIST + "&page=" + page;
			MHttp.connect(this, path, null, MY_TRAJECTORY_LIST, this);
			isRequesting = true;
		}
	}

	/** 附近的行车轨迹 */
	private void getFriendTrajectoryList() {
		Util.showPrintMsg("getFriendTrajectoryList");
		if (!isRequesting) {
			String path = LbsConfig.FRIEND_TRAJECTORY_LIST + "&page=" + page;
			RequestParams params = new RequestParams();
			// The nearby list sends the position as request parameters along with the page in the
			// path.
			params.put("gps_x", gps_x);
			params.put("gps_y", gps_y);
			MHttp.connect(this, path, params, FRIEND_TRAJECTORY_LIST, this);
			isRequesting = true;
		}
	}

	@Override
	public void success(int requestCode, String result) {
		// Flag and spinners are reset before parsing, so a bad body still leaves the list ready
		// for the next pull.
		isRequesting = false;
		listView.stopLoadMore();
		listView.stopRefresh();
		switch (requestCode) {
		case MY_TRAJECTORY_LIST:
			try {
				JSONObject json = new JSONObject(result);
				// A reply with a nonzero error adds nothing, but the adapter is still notified.
				if (json.getInt("error") == 0) {
					JSONObject message = json.getJSONObject("message");
					// In this reply nickname and profile come once from user_info and are copied
					// into every record.
					JSONObject user_info = message.getJSONObject("user_info");
					String nickname = user_info.getString("nickname");
					String profile = user_info.getString("profile");
					JSONArray data = message.getJSONArray("data");
					for (int i = 0, size = data.length(); i < size; i++) {
						JSONObject oi = data.getJSONObject(i);
						int id = oi.getInt("id");
						String user_id = oi.getString("user_id");
						String upload_date = oi.getString("upload_date");
						String path = oi.getString("path");
						double gps_x = oi.getDouble("gps_x");
						double gps_y = oi.getDouble("gps_y");
						// One timestamp gives two strings: the day is the folder key and the time
						// of day is what the record stores.
						String foldDate = Util.TimestampToDate(upload_date, "yyyy-MM-dd");
						String childDate = Util.TimestampToDate(upload_date, "HH:mm:ss");

						TrajectoryEntity entity = new TrajectoryEntity();
						entity.setId(id);
						entity.setUser_id(user_id);
						entity.setUpload_date(childDate);
						entity.setGps_x(gps_x);
						entity.setGps_y(gps_y);
						entity.setNickname(nickname);
						entity.setPath(path);
						entity.setProfile(profile);

						boolean isHasFolder = false;
						// Linear search over the folders. Two records on the same day share one
						// folder, because the second finds the one the first created; a later
						// page's records for a day already shown join that folder.
						for (int j = 0, size2 = list.size(); j < size2; j++) {
							TrajectoryFolderEntity folderEntity = list.get(j);
							if (folderEntity.getDate().equals(foldDate)) {
								folderEntity.getList().add(entity);
								isHasFolder = true;
							}
						}
						// A new folder is appended at the end, so folders keep the order of their
						// first record.
						if (!isHasFolder) {
							TrajectoryFolderEntity newFolderEntity = new TrajectoryFolderEntity();
							ArrayList<TrajectoryEntity> childList = new ArrayList<TrajectoryEntity>();
							childList.add(entity);
							newFolderEntity.setDate(foldDate);
							newFolderEntity.setList(childList);
							list.add(newFolderEntity);
						}
					}
				}
				adapter.notifyDataSetChanged();
			} catch (JSONException e) {
				Util.showShortToast(this, "");
			}
			break;
		case FRIEND_TRAJECTORY_LIST:
			try {
				JSONObject json = new JSONObject(result);
				if (json.getInt("error") == 0) {
					JSONObject message = json.getJSONObject("message");
					JSONArray data = message.getJSONArray("data");
					for (int i = 0, size = data.length(); i < size; i++) {
						JSONObject oi = data.getJSONObject(i);
						int id = oi.getInt("id");
						String user_id = oi.getString("user_id");
						String upload_date = oi.getString("upload_date");
						String path = oi.getString("path");
						double gps_x = oi.getDouble("gps_x");
						double gps_y = oi.getDouble("gps_y");
						// Unlike the user's own list, each nearby record carries its own nickname
						// and profile.
						String nickname = oi.getString("nickname");
						String profile = oi.getString("profile");
						String foldDate = Util.TimestampToDate(upload_date, "yyyy-MM-dd");
						String childDate = Util.TimestampToDate(upload_date, "HH:mm:ss");

						TrajectoryEntity entity = new TrajectoryEntity();
						entity.setId(id);
						entity.setUser_id(user_id);
						entity.setUpload_date(childDate);
						entity.setGps_x(gps_x);
						entity.setGps_y(gps_y);
						entity.setNickname(nickname);
						entity.setPath(path);
						entity.setProfile(profile);

						boolean isHasFolder = false;
						for (int j = 0, size2 = list.size(); j < size2; j++) {
							TrajectoryFolderEntity folderEntity = list.get(j);
							if (folderEntity.getDate().equals(foldDate)) {
								folderEntity.getList().add(entity);
								isHasFolder = true;
							}
						}
						if (!isHasFolder) {
							TrajectoryFolderEntity newFolderEntity = new TrajectoryFolderEntity();
							ArrayList<TrajectoryEntity> childList = new ArrayList<TrajectoryEntity>();
							childList.add(entity);
							newFolderEntity.setDate(foldDate);
							newFolderEntity.setList(childList);
							list.add(newFolderEntity);

						}
					}
				}
				adapter.notifyDataSetChanged();
			} catch (JSONException e) {
				Util.showShortToast(this, "");
			}
			break;
		}
	}

	@Override
	public void fail(int requestCode, int statusCode, Throwable throwable, String errorResponse) {
		// The list is left as it was; only a toast is shown and the flag and spinners are reset.
		Util.showShortToast(this, "");
		isRequesting = false;
		listView.stopLoadMore();
		listView.stopRefresh();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ImageView04:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onRefresh() {
		// The list is cleared and shown empty before the first page is requested again.
		list.clear();
		page = 0;
		adapter.notifyDataSetChanged();
		if (isMyTrajectory){
			getMyTrajectoryList();
		}else{
			getFriendTrajectoryList();
		}
	}

	@Override
	public void onLoadMore() {
		// Nearby mode has no paging, so a load-more there does nothing.
		if (isMyTrajectory){
			page++;
			getMyTrajectoryList();
		}

	}

}
