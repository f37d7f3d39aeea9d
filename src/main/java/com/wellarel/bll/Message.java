/*
 * A plain holder that pairs a list of AllList items with an image path; its accessors store and
 * return the references as given.
 */
package com.wellarel.bll;

import java.util.List;

public class Message {
	

	private List<AllList> list;
	private String image_path;

	public void setImage_path(String image_path) {
		this.image_path = image_path;
	}
	public String getImage_path() {
		return image_path;
	}
	public void setList(List<AllList> list) {
		this.list = list;
	}
	public List<AllList> getList() {
		return list;
	}

}
