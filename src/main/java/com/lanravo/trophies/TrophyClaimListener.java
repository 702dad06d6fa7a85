package com.lanravo.trophies;

import com.lanravo.model.Trophy;

/**
 * Told when the user closes the claimed-trophy dialog (OK or back); the dialog finds it as its
 * target fragment.
 */
public interface TrophyClaimListener {
    void onTrophyClaimClicked(Trophy trophy);
}
