/*
 * Fills this object's image path prefix and list of RoadConditionModel from the reply and returns
 * itself, so the call can be chained.
 */
package com.wellarel.lbs;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 路况数据: the getRoadCondition reply,
 * {"error":0,"message":{"image_path":"http://.../","data":[{"media":"a.jpg|b.jpg","gps_x":..,"gps_y":..},..]}}.
 */
public class RoadConditionData {
	private String image_path;
	private List<RoadConditionModel> data;

	/** @return this, filled, or null when the reply is not such a JSON */
	public RoadConditionData parseJson(String json) {
		try {
			JSONObject message = new JSONObject(json).getJSONObject("message");
			image_path = message.getString("image_path");
			JSONArray array = message.getJSONArray("data");
			data = new ArrayList<RoadConditionModel>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				// media is optional and becomes an empty string when absent. gps_x and gps_y are
				// required, and a missing one fails the whole parse.
				data.add(new RoadConditionModel(o.optString("media"), o.getString("gps_x"), o.getString("gps_y")));
			}
			return this;
		} catch (JSONException e) {
			e.printStackTrace();
			// The fields keep whatever was assigned before the error, which is why null is
			// returned instead of this.
			return null;
		}
	}

	public String getImage_path() {
		return image_path;
	}

	public List<RoadConditionModel> getData() {
		return data;
	}
}
