/*
 * Public-field record of one posted item: its text, media, tag, GPS pair and counters, all as
 * Strings, plus the author's profile and a list of comments.
 */
package com.wellarel.entity;

import java.util.List;

public class Message {
	public String Id;
	public String CreateDate;
	public String Owner;
	public String Media;
	public String TextContent;
	public String TagId;
	public String ReadCount;
	public String GpsX;
	public String GpsY;
	public String supportCount;
	public String HasSupported;
	public CommentUserInfo userInfo;
	public List<Comment> comments;
}
