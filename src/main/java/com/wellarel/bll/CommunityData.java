/*
 * Groups a list of SingleData items with one CommunityTag. The fields are public and mirrored by
 * getters and setters; the empty constructor leaves both null.
 */
package com.wellarel.bll;

import java.util.List;

public class CommunityData{
    public List<SingleData> data;
    public CommunityTag tag;

    public CommunityData() {
    }

    public CommunityData(List<SingleData> data, CommunityTag tag) {
        this.data = data;
        this.tag = tag;
    }

    public List<SingleData> getData() {
        return data;
    }

    public void setData(List<SingleData> data) {
        this.data = data;
    }

    public CommunityTag getTag() {
        return tag;
    }

    public void setTag(CommunityTag tag) {
        this.tag = tag;
    }
}
