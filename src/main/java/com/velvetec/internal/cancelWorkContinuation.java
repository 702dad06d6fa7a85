package com.velvetec.internal;

/**
 * State shared by VelveTecClientIpChangeListener's string routine: the lock and its loop index.
 * Only the members that code names; the hidden strings are not decoded in this build.
 */
final class cancelWorkContinuation {
    static final Object BuildConfig = new Object();
    static int values;

    private cancelWorkContinuation() {
    }
}
