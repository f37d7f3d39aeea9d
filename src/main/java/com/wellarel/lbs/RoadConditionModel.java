/*
 * Serializable so that a report can travel in an Intent extra, which is how
 * RoadMorePictureActivity receives it.
 */
package com.wellarel.lbs;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/** 路况: one road report of getRoadCondition, its photos ('|'-separated media) and place. */
public class RoadConditionModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private String media;
	/** 纬度 */
	private String gps_x;
	/** 经度 */
	private String gps_y;

	public RoadConditionModel(String media, String gps_x, String gps_y) {
		this.media = media;
		this.gps_x = gps_x;
		this.gps_y = gps_y;
	}

	public String getMedia() {
		return media;
	}

	public List<String> getMediaList() {
		// The pipe is escaped because split takes a regex: "a.jpg|b.jpg" gives [a.jpg, b.jpg], and
		// an empty media gives one empty name. The returned list has a fixed size.
		return Arrays.asList(media.split("\\|"));
	}

	public String getGps_x() {
		return gps_x;
	}

	public String getGps_y() {
		return gps_y;
	}

	@Override
	public String toString() {
		return "RoadConditionModel [media=" + media + ", gps_x=" + gps_x + ", gps_y=" + gps_y + "]";
	}
}
