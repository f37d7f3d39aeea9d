/*
 * Public-field record of one comment on a share, with the replier's user info attached.
 */
package com.wellarel.entity;

public class Comment {
	public String Id;
	public String SendId;
	public String CommentedShareId;
	public String CommentText;
	public String Supported;
	public String SendDate;
	public CommentUserInfo replierInfo;
}
