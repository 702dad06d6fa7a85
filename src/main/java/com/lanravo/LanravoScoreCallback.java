package com.lanravo;

/**
 * Result of Lanravo.submitScore: success once the score has been reported for the current match,
 * failure with the reason otherwise.
 */
public interface LanravoScoreCallback {
    void success();

    void failure(Exception exception);
}
