/*
 * Public-field user profile attached to comments and messages. Every value is held as a String,
 * including counts and dates such as LoginCount and RegDate.
 */
package com.wellarel.entity;

public class CommentUserInfo {
	public String UserId;
    public String Password;
    public String NickName;
    public String RealName;
    public String Email;
    public String Phone;
    public String Sex;
    public String Birthday;
    public String Lang;
    public String Company;
    public String Car;
    public String Dvr;
    public String Intro;
    public String Job;
    public String HomeTown;
    public String RegDate;
    public String LastLogin;
    public String LoginCount;
	public String profile;
	public String city;
}
