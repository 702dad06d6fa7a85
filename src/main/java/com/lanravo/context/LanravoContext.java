package com.lanravo.context;

import android.content.Intent;

import com.lanravo.model.Match;
import com.lanravo.model.Tournament;

/**
 * Process-wide, in-memory state of the match in progress: the tournament and match set when the
 * player joins and cleared after the score is submitted or the match is left, plus the screen
 * capture consent result used for replay recording. Read from the UI thread, the React Native
 * bridge thread and game threads, hence the volatile fields.
 */
public class LanravoContext {

    private static volatile Tournament sCurrentTournament;
    private static volatile Match sCurrentMatch;

    private static volatile int sReplayResultCode;
    private static volatile Intent sReplayResultData;

    private LanravoContext() {
    }

    public static Match getCurrentMatch() {
        return sCurrentMatch;
    }

    public static Tournament getCurrentTournament() {
        return sCurrentTournament;
    }

    public static synchronized void setCurrentMatch(Tournament tournament, Match match) {
        sCurrentTournament = tournament;
        sCurrentMatch = match;
    }

    public static synchronized void clearCurrentMatch() {
        sCurrentTournament = null;
        sCurrentMatch = null;
    }

    /**
     * Keeps the MediaProjection consent result (result code and data intent) for the replay
     * recorder.
     */
    public static void setReplayPermissions(int resultCode, Intent data) {
        sReplayResultData = data;
        sReplayResultCode = resultCode;
    }

    public static int getReplayResultCode() {
        return sReplayResultCode;
    }

    public static Intent getReplayResultData() {
        return sReplayResultData;
    }
}
