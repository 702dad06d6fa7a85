package com.lanravo.util;

import com.lanravo.model.Match;

import java.util.Random;

/**
 * Holds the random source of the current match. The same match (by id) always gets the same
 * generator, seeded from the match's seed(s) with the match's strategy, so a generator created at
 * join time (ReactVersusManagerModule.seedRandomForJoin) is the one the game draws from later.
 */
public class LanravoRandomUtils {

    private static final String TAG = "LanravoRandomUtils";

    private static LanravoRandomUtils sInstance;

    private final String mMatchId;
    private final LanravoRandom mRandom;

    private LanravoRandomUtils(Match match) {
        mMatchId = (match != null) ? match.getId() : null;
        mRandom = createRandom(match);
    }

    /**
     * With no match (none in progress) the current generator is kept, or an unseeded one is
     * created when there is none yet.
     */
    public static synchronized LanravoRandomUtils getInstance(Match match) {
        if (sInstance == null
                || (match != null && (match.getId() == null || !match.getId().equals(sInstance.mMatchId)))) {
            sInstance = new LanravoRandomUtils(match);
        }
        return sInstance;
    }

    public LanravoRandom getRandom() {
        return mRandom;
    }

    private static LanravoRandom createRandom(Match match) {
        if (match == null) {
            ContraUtils.log(TAG, "d", "no match: unseeded random");
            return LanravoRandom.withJavaRandom(new Random().nextLong());
        }

        if (match.isStrategyMersenne()) {
            int[] seeds = match.getRandomNumberSeeds();
            if (seeds != null && seeds.length > 0) {
                return LanravoRandom.withMersenneTwister(seeds);
            }
            return LanravoRandom.withMersenneTwister((int) match.getRandomNumberSeed());
        }
        return LanravoRandom.withJavaRandom(match.getRandomNumberSeed());
    }
}
