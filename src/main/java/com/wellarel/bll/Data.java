/*
 * Serializable bean of fifteen String properties, each with a plain getter and setter and no
 * checks. Every value, including ids, dates and counts, is held as text, and nothing in this class
 * parses or validates it. No serialVersionUID is declared, so Java derives one from the class
 * shape, and adding, removing or retyping a field breaks reading instances serialized earlier.
 */
package com.wellarel.bll;

import java.io.Serializable;

public class Data implements Serializable{
    private String community;
    private String create_date;
    /**
     * gps_x and gps_y are stored as text, with no numeric conversion anywhere in this class.
     */
    private String gps_x;
    private String gps_y;
    private String id;
    private String media;
    private String nickname;
    private String owner;
    private String phone;
    private String profile;
    /**
     * read_count and supported are plain strings too, so any arithmetic on them needs parsing
     * outside this class.
     */
    private String read_count;
    private String supported;
    private String tag_id;
    private String text_content;
    private String user_id;
    /**
     * Setters accept any value, including null, and each getter returns exactly what was last set,
     * or null if nothing was set.
     */
    public void setCommunity(String community) {
        this.community = community;
    }
    public String getCommunity() {
        return community;
    }
 
    public void setCreate_date(String create_date) {
        this.create_date = create_date;
    }
    public String getCreate_date() {
        return create_date;
    }
 
    public void setGps_x(String gps_x) {
        this.gps_x = gps_x;
    }
    public String getGps_x() {
        return gps_x;
    }
 
    public void setGps_y(String gps_y) {
        this.gps_y = gps_y;
    }
    public String getGps_y() {
        return gps_y;
    }
 
    public void setId(String id) {
        this.id = id;
    }
    public String getId() {
        return id;
    }
 
    public void setMedia(String media) {
        this.media = media;
    }
    public String getMedia() {
        return media;
    }
 
    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
    public String getNickname() {
        return nickname;
    }
 
    public void setOwner(String owner) {
        this.owner = owner;
    }
    public String getOwner() {
        return owner;
    }
 
    public void setPhone(String phone) {
        this.phone = phone;
    }
    public String getPhone() {
        return phone;
    }
 
    public void setProfile(String profile) {
        this.profile = profile;
    }
    public String getProfile() {
        return profile;
    }
 
    public void setRead_count(String read_count) {
        this.read_count = read_count;
    }
    public String getRead_count() {
        return read_count;
    }
 
    public void setSupported(String supported) {
        this.supported = supported;
    }
    public String getSupported() {
        return supported;
    }
 
    public void setTag_id(String tag_id) {
        this.tag_id = tag_id;
    }
    public String getTag_id() {
        return tag_id;
    }
 
    public void setText_content(String text_content) {
        this.text_content = text_content;
    }
    public String getText_content() {
        return text_content;
    }
 
    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }
    public String getUser_id() {
        return user_id;
    }

}
