/*
 * Plain data holder for one comment, every field a string, with the replier's details nested.
 */
package com.wellarel.social;

//评论类
public class Comment{
    public String Id;
    public String SendId;
    public String SendDate;
    public String CommentText;
    public String Supported;
    public String CommentedShareId;
    public CommentUserInfo replierInfo;		
}
