package com.velvetec.internal;

/**
 * State shared by LocationExceptionHolder's string routine: the lock, its loop index and key, and
 * the routine's first step. Only the members that code names. The hidden strings are not decoded
 * in this build, so that step is not provided: it always throws.
 */
final class OneTimeWorkRequest {
    static final Object values = new Object();
    static int getCode;
    static int CancelReason;

    private OneTimeWorkRequest() {
    }

    static char[] CancelReason(long key, char[] chars, int seed) {
        throw new UnsupportedOperationException("hidden strings are not decoded in this build");
    }
}
