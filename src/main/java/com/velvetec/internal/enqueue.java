package com.velvetec.internal;

/**
 * State shared by VelveTecClient's string routine: the lock and its loop index. Only the members
 * that code names; the hidden strings are not decoded in this build.
 */
final class enqueue {
    static final Object values = new Object();
    static int BuildConfig;

    private enqueue() {
    }
}
