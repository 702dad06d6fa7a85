package com.lanravo.model.events;

import com.lanravo.model.Match;

import java.util.List;

/**
 * Welcome-back summary: the finished matches and the prizes they paid out in total.
 */
public class MatchSummaryEvent {
    public double totalCash;
    public int totalZ;
    public int totalTicketz;
    public List<Match> matches;
}
