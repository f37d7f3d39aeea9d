/*
 * Bundles a string error value with a CommunityMessage payload. Both fields are public and also
 * exposed through plain getters and setters; a no-argument constructor exists beside the one that
 * sets both.
 */
package com.wellarel.bll;

public class CommunityAllData {

    public String error;
    public CommunityMessage communityMessage;

    public CommunityAllData(String error, CommunityMessage communityMessage) {
        this.error = error;
        this.communityMessage = communityMessage;
    }


    public CommunityAllData() {

    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public CommunityMessage getCommunityMessage() {
        return communityMessage;
    }

    public void setCommunityMessage(CommunityMessage communityMessage) {
        this.communityMessage = communityMessage;
    }
}
