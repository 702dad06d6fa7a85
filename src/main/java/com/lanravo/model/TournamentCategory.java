package com.lanravo.model;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * One entry of GET /v1/tournament_categories: a category type ("Z", ...) and its tournaments.
 */
public class TournamentCategory {

    @Expose
    private String type;
    @Expose
    private List<Tournament> tournaments;

    public List<Tournament> getTournaments() {
        return tournaments;
    }

    public String getType() {
        return type;
    }
}
