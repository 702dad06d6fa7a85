/*
 * Wraps the text of a new comment on a support ticket as a Gson-serialised request body.
 */
package com.lanravo.model;

import com.google.gson.annotations.Expose;

/**
 * Body of POST .../support_tickets/{ticketId}/comments.
 */
public class SupportTicketComment {

    @Expose
    private String body;

    public SupportTicketComment(String body) {
        this.body = body;
    }
}
