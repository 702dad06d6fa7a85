package com.velvetec.internal;

/**
 * State shared by IpError's string routine: the lock, the loop index, the current character and
 * the rotation. Only the members that code names; the hidden strings are not decoded in this
 * build.
 */
final class WorkManager {
    static final Object CancelReason = new Object();
    static int values;
    static char valueOf;
    static int BuildConfig;

    private WorkManager() {
    }
}
