package com.lanravo.model;

import com.google.gson.annotations.Expose;

/**
 * GET /v1/users/{id}/friend_invitation: the bonus the sender gets and the text to share.
 */
public class FriendInvitation {

    @Expose
    private double senderAmount;
    @Expose
    private String imessage;

    public String getImessage() {
        return imessage;
    }

    public double getSenderAmount() {
        return senderAmount;
    }
}
