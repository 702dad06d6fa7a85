package com.velvetec.internal;

/**
 * State shared by WarmupReceiver's string routine: the lock, its key and loop index. Only the
 * members that code names; the hidden strings are not decoded in this build.
 */
final class XorDecodeState {
    static final Object lock = new Object();
    static int key;
    static int index;

    private XorDecodeState() {
    }
}
