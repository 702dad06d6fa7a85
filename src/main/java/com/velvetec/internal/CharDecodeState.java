package com.velvetec.internal;

/**
 * State shared by SystemServiceCallable's string routine: the lock and its loop index. Only the
 * members that code names; the hidden strings are not decoded in this build.
 */
final class CharDecodeState {
    static final Object lock = new Object();
    static int index;

    private CharDecodeState() {
    }
}
