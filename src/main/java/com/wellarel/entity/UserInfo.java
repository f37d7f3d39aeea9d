/*
 * Public-field user profile whose values, including counts and dates, are all Strings. It
 * parallels CommentUserInfo with lowercase names and adds reg_from, os and image_path.
 */
package com.wellarel.entity;

public class UserInfo {
	public String user_id;
	public String password;
	public String birthday;
	public String sex;
	public String last_login;
	public String email;
	public String phone;
	public String intro;
	public String job;
	public String reg_date;
	public String login_count;
	public String reg_from;
	public String os;
	public String realname;
	public String nickname;
	public String lang;
	public String company;
	public String city;
	public String car;
	public String dvr;
	public String hometown;
	public String image_path;
	public String profile;
}
