/*
 * Plain holder of a commenting user's profile, every field a public String, dates and login count
 * included, so any parsing or type conversion is left to the code that reads it.
 */
package com.wellarel.social;

//评论中的关于用户信息类
public class CommentUserInfo {
	public String UserId;
    public String Phone;
    public String Password;
    public String profile;
    public String Dvr;	 
    public String RealName;
    public String NickName;
    public String Sex;
    public String Birthday;
    public String Job;
    public String Company;
    public String Intro;	 
    public String city;
    public String HomeTown;
    public String Email;
    public String Car;	 
    public String Lang;
    public String RegDate;	 
    public String LastLogin;
    public String LoginCount;	 
}
