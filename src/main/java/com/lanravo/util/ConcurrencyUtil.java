/*
 * Lends out one lazily started background HandlerThread and stops it after five seconds without a
 * request. Each getBackgroundHandler call either starts the thread or pushes its deadline back
 * five seconds, and the timeout runnable, queued on that same thread, quits it only once the
 * deadline has passed.
 */
package com.lanravo.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ConcurrencyUtil {
    private static final String BACKGROUND_HANDLER_THREAD = "LanravoBackgroundHandlerThread";
    private HandlerThread mHandlerThread;
    private Handler mHandler;
    private long mTimeoutAt;

    // Shuts the background thread down once it has been idle for the timeout
    private Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (ConcurrencyUtil.this) {
                // The deadline check makes a timeout that was already dequeued do nothing when a
                // request came in meanwhile, and quitSafely still runs messages already due.
                if (mHandlerThread != null && SystemClock.uptimeMillis() >= mTimeoutAt) {
                    mHandlerThread.quitSafely();
                    mHandlerThread = null;
                    mHandler = null;
                }
            }

        }
    };

    @Inject
    ConcurrencyUtil() {

    }


    private void createBackgroundThread() {
        if (mHandlerThread != null) {
            return;
        }
        mHandlerThread = new HandlerThread(BACKGROUND_HANDLER_THREAD);
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
        resetTimeout();
    }

    private void resetTimeout() {
        mHandler.removeCallbacks(mTimeoutRunnable);
        mTimeoutAt = SystemClock.uptimeMillis() + 5000;
        mHandler.postDelayed(mTimeoutRunnable, 5000);
    }


    /**
     * Synchronized so that starting the thread, resetting the deadline and the timeout check never
     * interleave.
     */
    public synchronized Handler getBackgroundHandler() {
        if (mHandlerThread == null) {
            createBackgroundThread();
        } else {
            resetTimeout();
        }

        return mHandler;
    }
}
