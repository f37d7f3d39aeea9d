/*
 * Adapts day folders for a ListView. Each row shows the date and builds one child view per track
 * inside a nested LinearLayout. Rows are recycled, but their children are rebuilt on every
 * getView. Clicking a child starts TrajectoryRecordActivity with that track's URL, and avatars
 * load asynchronously through ImageLoader.
 */
package com.wellarel.lbs;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alririx.dzgz.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tordevia.vlc.VLCApplication;

import java.util.ArrayList;

/** 轨迹列表: one row per day with its tracks; a track opens TrajectoryRecordActivity ("path"). */
public class TrajectoryParentAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<TrajectoryFolderEntity> list;

	public TrajectoryParentAdapter(Context context, ArrayList<TrajectoryFolderEntity> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.listview_trajectory_folder, null);
		}
		TrajectoryFolderEntity folder = list.get(position);
		((TextView) convertView.findViewById(R.id.trajectory_date)).setText(folder.getDate());
		LinearLayout children = (LinearLayout) convertView.findViewById(R.id.trajectory_children);
		// A recycled row still holds the previous day's children, so they are cleared before this
		// day's are added.
		children.removeAllViews();
		// Declared final so the click listener below captures this loop's entity.
		for (final TrajectoryEntity entity : folder.getList()) {
			View child = View.inflate(context, R.layout.listview_trajectory_item, null);
			((TextView) child.findViewById(R.id.trajectory_nickname)).setText(entity.getNickname());
			((TextView) child.findViewById(R.id.trajectory_time)).setText(entity.getUpload_date());
			ImageLoader.getInstance().displayImage(entity.getProfile(),
					(ImageView) child.findViewById(R.id.trajectory_profile), VLCApplication.optionsPicture);
			child.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, TrajectoryRecordActivity.class);
					// Only the path URL is passed on.
					intent.putExtra("path", entity.getPath());
					context.startActivity(intent);
				}
			});
			children.addView(child);
		}
		return convertView;
	}
}
