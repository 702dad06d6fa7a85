package com.lanravo.trophies;

/**
 * Told when the user taps the highlighted trophy in the trophy tutorial; the tutorial finds it as
 * its target fragment.
 */
public interface TrophyTutorialListener {
    void onTrophyTutorialClicked();
}
