package com.lanravo.model;

import com.google.gson.annotations.Expose;

/**
 * GET /v1/support: the help centre URL and the subjects a support ticket can have.
 */
public class SupportInfo {

    @Expose
    private String helpCategoriesUrl;
    @Expose
    private String[] ticketSubjects;
    @Expose
    private String[] gdprTicketSubjects;

    public String[] getGDPRTicketSubjects() {
        return gdprTicketSubjects;
    }

    public String getHelpCategoriesUrl() {
        return helpCategoriesUrl;
    }

    public String[] getTicketSubjects() {
        return ticketSubjects;
    }
}
