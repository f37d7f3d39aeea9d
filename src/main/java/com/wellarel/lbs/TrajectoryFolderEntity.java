/*
 * Groups tracks under one date label. The list starts empty, so a folder with nothing added still
 * iterates without a null check.
 */
package com.wellarel.lbs;

import java.util.ArrayList;

/** 轨迹分组: the tracks of one day. */
public class TrajectoryFolderEntity {
	private String date;
	private ArrayList<TrajectoryEntity> list = new ArrayList<TrajectoryEntity>();

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public ArrayList<TrajectoryEntity> getList() {
		return list;
	}

	public void setList(ArrayList<TrajectoryEntity> list) {
		this.list = list;
	}
}
