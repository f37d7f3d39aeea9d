/*
 * Holds a list of CommunityData groups together with an image_path string, and is the payload type
 * inside CommunityAllData. Public fields are mirrored by getters and setters; the empty
 * constructor leaves both null.
 */
package com.wellarel.bll;

import java.util.List;

public class CommunityMessage {
    public String image_path;
    public List<CommunityData> message;

    public CommunityMessage(String image_path, List<CommunityData> message) {
        this.image_path = image_path;
        this.message = message;
    }

    public CommunityMessage() {
    }

    public String getImage_path() {
        return image_path;
    }

    public void setImage_path(String image_path) {
        this.image_path = image_path;
    }

    public List<CommunityData> getMessage() {
        return message;
    }

    public void setMessage(List<CommunityData> message) {
        this.message = message;
    }
}
