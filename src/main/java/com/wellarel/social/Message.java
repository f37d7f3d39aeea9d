/*
 * Plain holder for one post's fields, all stored as strings, plus its author info and its list of
 * comments.
 */
package com.wellarel.social;

import java.util.List;

public class Message
{
	public String Id;
	public String TagId;
	public String TextContent;
	public String Media;
	public String CreateDate;
	public String ReadCount;
	public String Owner;
	public String GpsX;
	public String GpsY;
	public String HasSupported;
	public String supportCount;
	public CommentUserInfo userInfo;
	public List<Comment> comments;
}
