package com.lanravo.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Summary of the match in progress handed to the game, as an object and as JSON (plain Gson, so
 * the JSON names are the field names). Built once per match from the current tournament and
 * match.
 */
public class MatchInfo {

    private String id;
    private String name;
    private String tournamentId;
    private Map<String, String> rules;
    private int entryPoints;
    private double entryCash;
    private boolean isCash;
    private boolean isSynchronous;
    private boolean isLanravoServerSync;
    private boolean isCustomServerSync;
    private SyncConnectionInfo connectionInfo;

    /**
     * The match must be non-null. Without a tournament the fees read 0 and isCash false. A rule
     * name that repeats keeps its last value.
     */
    public MatchInfo(Tournament tournament, Match match, SyncConnectionInfo connectionInfo) {
        this.id = match.getId();
        this.name = match.getName();
        this.tournamentId = String.valueOf(match.getTournamentId());
        this.rules = new HashMap<>();
        for (Tournament.Rule rule : match.getRules()) {
            this.rules.put(rule.getName(), rule.getValue());
        }
        this.entryPoints = tournament != null ? tournament.getZFee() : 0;
        this.entryCash = tournament != null ? tournament.getCashFee() : 0;
        this.isCash = tournament != null && tournament.isCash();
        this.isSynchronous = match.isSynchronous();
        this.isLanravoServerSync = match.isLanravoServerSync();
        this.isCustomServerSync = match.isCustomServerSync();
        this.connectionInfo = connectionInfo;
    }

    public double getEntryCash() {
        return this.entryCash;
    }

    public int getEntryPoints() {
        return this.entryPoints;
    }

    public String getId() {
        return this.id;
    }

    public boolean isLanravoServerSync() {
        return this.isLanravoServerSync;
    }
}
