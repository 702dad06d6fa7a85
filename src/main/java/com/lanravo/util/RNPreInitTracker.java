package com.lanravo.util;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;

import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Tracks the phases and timings of the React Native pre-initialization and
 * logs them under tag {@code "RN_PRE_INIT_TRACKER"}.
 */
public final class RNPreInitTracker {

    private static final String TAG = "RN_PRE_INIT_TRACKER";

    // ─── Phase enum ──────────────────────────────────────────────────────────

    public enum Phase {
        /** No pre-init work has started yet. */
        NOT_STARTED,
        /** The instance manager is being built. */
        BUILDING_INSTANCE_MANAGER,
        /** {@link ReactInstanceManager} has finished building. */
        INSTANCE_MANAGER_READY,
        /** The React context is being created. */
        CREATING_CONTEXT,
        /** The React context is ready. */
        CONTEXT_READY,
        /** Pre-init failed. */
        FAILED
    }

    // ─── static state ────────────────────────────────────────────────────────

    private static final AtomicReference<Phase> sPhase =
            new AtomicReference<>(Phase.NOT_STARTED);

    /**
     * Each latch counts down once and never resets, so the tracker covers one pre-init per
     * process. markFailed releases both latches, so waiters also wake on failure and must check
     * the phase.
     */
    private static final CountDownLatch sManagerLatch = new CountDownLatch(1);
    private static final CountDownLatch sContextLatch = new CountDownLatch(1);

    /**
     * Timestamps are 0 until set, and logStatus treats 0 as not recorded.
     */
    private static volatile ReactInstanceManager sPreBuiltManager;
    private static volatile String  sFailureReason;
    private static volatile long    sPreInitStartMs;
    private static volatile long    sInstanceManagerReadyMs;
    private static volatile long    sContextReadyMs;

    private RNPreInitTracker() {}

    // ─── state transitions ───────────────────────────────────────────────────

    /** Record the pre-init start time and enter BUILDING_INSTANCE_MANAGER. */
    public static void markBuildingInstanceManager() {
        sPreInitStartMs = System.currentTimeMillis();
        sPhase.set(Phase.BUILDING_INSTANCE_MANAGER);
        ContraUtils.log(TAG, "i", "Phase → BUILDING_INSTANCE_MANAGER");
    }

    /** Store the built manager and count down the manager latch. */
    public static void markInstanceManagerReady(ReactInstanceManager manager) {
        // The manager is stored before the phase changes and the latch opens, so a thread
        // returning from awaitInstanceManager sees it.
        sPreBuiltManager = manager;
        sInstanceManagerReadyMs = System.currentTimeMillis();
        sPhase.set(Phase.INSTANCE_MANAGER_READY);
        sManagerLatch.countDown();
        // Durations are measured from sPreInitStartMs. If markBuildingInstanceManager never ran,
        // that value is 0 and the figure is a raw clock reading.
        ContraUtils.log(TAG, "i", String.format(Locale.US,
                "Phase → INSTANCE_MANAGER_READY  (took %d ms)",
                sInstanceManagerReadyMs - sPreInitStartMs));
    }

    /** Mark that the React context is being created. */
    public static void markCreatingContext() {
        sPhase.set(Phase.CREATING_CONTEXT);
        ContraUtils.log(TAG, "i", "Phase → CREATING_CONTEXT");
    }

    /** Count down the context latch. */
    public static void markContextReady() {
        sContextReadyMs = System.currentTimeMillis();
        // The phase is set without checking the current one, so this call overwrites FAILED.
        sPhase.set(Phase.CONTEXT_READY);
        sContextLatch.countDown();
        ContraUtils.log(TAG, "i", String.format(Locale.US,
                "Phase → CONTEXT_READY  (total pre-init: %d ms)",
                sContextReadyMs - sPreInitStartMs));
    }

    /** Mark pre-init as failed and release both latches. */
    public static void markFailed(String reason) {
        sFailureReason = reason;
        // Overwrites whatever phase came before, including CONTEXT_READY.
        sPhase.set(Phase.FAILED);
        sManagerLatch.countDown();
        sContextLatch.countDown();
        ContraUtils.log(TAG, "e", "Phase → FAILED: " + reason);
    }

    // ─── state queries ───────────────────────────────────────────────────────

    public static boolean isInstanceManagerReady() {
        Phase p = sPhase.get();
        // Later phases also count as ready, so this stays true while the context is being built.
        // FAILED gives false even if the manager was built.
        return p == Phase.INSTANCE_MANAGER_READY
                || p == Phase.CREATING_CONTEXT
                || p == Phase.CONTEXT_READY;
    }

    public static boolean isContextReady()          { return sPhase.get() == Phase.CONTEXT_READY; }
    public static boolean wasPreInitAttempted()     { return sPhase.get() != Phase.NOT_STARTED; }
    public static Phase    getPhase()               { return sPhase.get(); }
    public static ReactInstanceManager getPreBuiltManager() { return sPreBuiltManager; }

    // ─── latch waiting (blocking) ────────────────────────────────────────────

    /**
     * Block until the instance manager phase completes or timeout elapses.
     * @return {@code true} if the latch was released before timeout.
     */
    public static boolean awaitInstanceManager(long timeoutMs) {
        try {
            // Also returns true after markFailed, so use getPhase to tell success apart. On
            // interrupt the flag is restored and false is returned, the same as a timeout.
            return sManagerLatch.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Block until the context phase completes or timeout elapses.
     * @return {@code true} if the latch was released before timeout.
     */
    public static boolean awaitContext(long timeoutMs) {
        try {
            return sContextLatch.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    // ─── debug helper ────────────────────────────────────────────────────────

    /**
     * Log a full pre-init status snapshot and snapshot the memory state.
     *
     * <p>Pass {@code null} as context to skip memory logging.
     *
     * @param context Context used for {@link MemoryLogger#logMemoryState}, may be null.
     * @param label   Human-readable label for this snapshot.
     */
    public static void logStatus(Context context, String label) {
        Phase phase = sPhase.get();
        long now = System.currentTimeMillis();
        // -1 means the start time was never recorded.
        long sincePreInitStart = sPreInitStartMs > 0 ? (now - sPreInitStartMs) : -1;

        ContraUtils.log(TAG, "i", "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        ContraUtils.log(TAG, "i", "RN PRE-INIT STATUS: " + label);
        ContraUtils.log(TAG, "i", String.format(Locale.US, "  Phase:          %s", phase.name()));
        ContraUtils.log(TAG, "i", String.format(Locale.US, "  Since start:    %d ms", sincePreInitStart));
        // Each line is printed only when its timestamp is non-zero, that is, only after the
        // matching phase was marked.
        if (sInstanceManagerReadyMs > 0) {
            ContraUtils.log(TAG, "i", String.format(Locale.US, "  Build took:     %d ms",
                    sInstanceManagerReadyMs - sPreInitStartMs));
        }
        if (sContextReadyMs > 0) {
            ContraUtils.log(TAG, "i", String.format(Locale.US, "  Context took:   %d ms",
                    sContextReadyMs - sPreInitStartMs));
        }
        if (sFailureReason != null) {
            ContraUtils.log(TAG, "e", String.format(Locale.US, "  Failure reason: %s", sFailureReason));
        }
        ContraUtils.log(TAG, "i", "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");

        // Also snapshot memory with the same label
        if (context != null) {
            MemoryLogger.logMemoryState(context, label + " (RNPreInit " + phase.name() + ")");
        }
    }
}
