package com.lanravo.progression;

import java.util.List;

/**
 * Result of LanravoProgression.getNextSeasons and getPreviousSeasons.
 */
public interface MultipleSeasonCallback {
    void success(List<Season> seasons);

    void failure(String message);
}
