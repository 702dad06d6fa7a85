/*
 * Exposes season lookups and per-user progression data through static entry points that forward to
 * one shared SeasonsUtil and one shared Progression. Each call holds the monitor of the helper it
 * uses. Season calls therefore run one at a time among themselves, and so do data calls, but a
 * season call never waits on a data call. Every method returns void and passes a callback along,
 * so results reach the caller through that callback.
 */
package com.lanravo;

import com.lanravo.progression.CurrentSeasonCallback;
import com.lanravo.progression.MultipleSeasonCallback;
import com.lanravo.progression.ProgressionCallback;
import com.lanravo.progression.ProgressionNamespace;
import com.lanravo.progression.internal.Progression;
import com.lanravo.progression.internal.SeasonsUtil;

import java.util.List;
import java.util.Map;

public class LanravoProgression {
    /**
     * A single instance is shared by all callers, and its monitor guards every user-data call.
     */
    private static final Progression progression = new Progression();

    private static final SeasonsUtil seasonUtil= new SeasonsUtil();

    /**
     * Holding seasonUtil's lock means a cache clear cannot interleave with a season request that
     * is being started.
     */
    public static void clearCurrentSeasonCache() {
        synchronized (seasonUtil) { seasonUtil.clearCurrentSeasonCache(); }
    }

    public static void getCurrentSeason(final CurrentSeasonCallback currentSeasonCallback) {
        synchronized (seasonUtil) { seasonUtil.getCurrentSeason(currentSeasonCallback); }
    }

    public static void getNextSeasons(final long numSeasons, final MultipleSeasonCallback nextSeasonsCallback) {
        synchronized (seasonUtil) { seasonUtil.getNextSeasons(numSeasons, nextSeasonsCallback); }
    }

    public static void getPreviousSeasons(final long numSeasons, final MultipleSeasonCallback prevSeasonCallback) {
        synchronized (seasonUtil) { seasonUtil.getPreviousSeasons(numSeasons, prevSeasonCallback); }
    }

    /**
     * These instance overloads take the enum and pass its constant name as the namespace string to
     * the static versions, so both forms share one lock and path.
     */
    public void getUserData(final ProgressionNamespace namespace, final List<String> keys, final ProgressionCallback progressionCallback) {
        getUserData(namespace.name(), keys, progressionCallback);
    }

    public void updateUserData(final ProgressionNamespace namespace, final Map<String, Object> valueMap, final ProgressionCallback progressionCallback) {
        updateUserData(namespace.name(), valueMap, progressionCallback);
    }

    public static void getUserData(final String namespace, final List<String> keys, final ProgressionCallback progressionCallback) {
        synchronized (progression) { progression.getUserData(namespace, keys, progressionCallback); }
    }

    public static void updateUserData(final String namespace, final Map<String, Object> valueMap, final ProgressionCallback progressionCallback) {
        synchronized (progression) { progression.updateUserData(namespace, valueMap, progressionCallback); }
    }
}
