/*
 * Holds a support ticket's text, timestamps, comment flags and optional report links, read through
 * getters and summarised by toString. The two factories build tickets to send: one with only
 * subject and message, the other also naming a match, a reported user and a chat message. Several
 * getters use names that differ from their fields, such as getMatch_id returning matchId.
 */
package com.lanravo.model;

public class SupportTicket {

    private String created_at;
    private String from;
    private Boolean has_unread_comments;
    private Boolean has_user_comments;
    private String id;
    private String last_updated;
    private String matchId;
    private String message;
    private String reportedChatMessageId;
    /**
     * A primitive long, so it reads 0 rather than null when no reported user is set.
     */
    private long reportedUserId;
    private String subject;
    private String to;

    public String getCreated_at() {
        return created_at;
    }

    public String getFrom() {
        return from;
    }

    public Boolean getHas_unread_comments() {
        return has_unread_comments;
    }

    public Boolean getHas_user_comments() {
        return has_user_comments;
    }
    public String getId() {
        return id;
    }
    public String getLast_updated() {
        return last_updated;
    }

    public String getMatch_id() {
        return matchId;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Returns the reported chat message id, not the message text.
     */
    public String getMessage_id() {
        return reportedChatMessageId;
    }

    public long getReported_User_id() {
        return reportedUserId;
    }

    public String getSubject() {
        return subject;
    }

    public String getTo() {
        return to;
    }

    /**
     * With String.format, a null Boolean under %b prints false and a null String under %s prints
     * null; %d takes the primitive reportedUserId.
     */
    @Override
    public String toString() {
        return String.format("SupportTicket: id: %s" +
                ", created at: %s" +
                ", last updated: %s" +
                ", subject: %s" +
                ", message: %s" +
                ", match id: %s" +
                ", reported user id: %d" +
                ", reported chat message id: %s" +
                ", has unread comments: %b" +
                ", has user comments: %b" +
                ", to: %s" +
                ", from: %s",
                id, created_at, last_updated, subject, message, matchId, reportedUserId, reportedChatMessageId,
                has_unread_comments, has_user_comments, to, from);
    }

    /**
     * Leaves matchId and reportedChatMessageId null and reportedUserId at 0.
     */
    public static SupportTicket createContactUsSupportTicket(String subject, String message) {
        SupportTicket supportTicket = new SupportTicket();
        supportTicket.subject = subject;
        supportTicket.message = message;
        return supportTicket;
    }

    /**
     * Takes snake_case parameters and stores them in the camelCase report fields.
     */
    public static SupportTicket createContactUsSupportTicket(String subject, String message,
                String match_id, long reported_user_id, String message_id) {
        SupportTicket supportTicket = new SupportTicket();
        supportTicket.subject = subject;
        supportTicket.message = message;
        supportTicket.matchId = match_id;
        supportTicket.reportedUserId = reported_user_id;
        supportTicket.reportedChatMessageId = message_id;
        return supportTicket;
    }
}
