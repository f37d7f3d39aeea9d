/*
 * Holds one track row. Only date, nickname, path and profile have getters, and those are what the
 * list adapter shows or passes on. No parsing or checking is done here.
 */
package com.wellarel.lbs;

/** 行车轨迹: one uploaded track of a user. */
public class TrajectoryEntity {
	private int id;
	private String user_id;
	/** 上传时间 (as shown) */
	private String upload_date;
	private double gps_x;
	private double gps_y;
	private String nickname;
	/** URL of the track file ("lat:lng@lat:lng...") */
	private String path;
	/** URL of the user's avatar */
	private String profile;

	public void setId(int id) {
		this.id = id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public String getUpload_date() {
		return upload_date;
	}

	public void setUpload_date(String upload_date) {
		this.upload_date = upload_date;
	}

	public void setGps_x(double gps_x) {
		this.gps_x = gps_x;
	}

	public void setGps_y(double gps_y) {
		this.gps_y = gps_y;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getProfile() {
		return profile;
	}

	public void setProfile(String profile) {
		this.profile = profile;
	}
}
