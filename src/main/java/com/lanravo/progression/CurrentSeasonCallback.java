package com.lanravo.progression;

/**
 * Result of LanravoProgression.getCurrentSeason. success gets null when there is no season.
 */
public interface CurrentSeasonCallback {
    void success(Season season);

    void failure(String message);
}
