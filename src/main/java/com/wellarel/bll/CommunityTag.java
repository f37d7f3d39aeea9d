/*
 * No setters: both fields stay null unless a deserializer fills them.
 */
package com.wellarel.bll;

/**
 * A community topic: its id and name.
 */
public class CommunityTag {
	private String id;
	private String tag;

	public String getId() {
		return id;
	}

	public String getTag() {
		return tag;
	}
}
