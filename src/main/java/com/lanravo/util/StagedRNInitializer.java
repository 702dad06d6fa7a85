/*
 * Runs React Native instance-manager creation as a short chain of stages, each preceded by a
 * memory checkpoint. startStaged takes a baseline snapshot and enters PRE_FLIGHT_CHECK.
 * proceedToNextStage checks memory, executeStage dispatches to the stage's work, and completeStage
 * picks the next stage until COMPLETED fires onAllStagesCompleted. A failed checkpoint pauses the
 * stage and reschedules retries on the main looper, and the stage runs anyway once the pause
 * counter reaches its limit. Shared fields track the current stage, the pause state and counter,
 * timing, and a cancel flag checked by every transition; StageCallback receives each event and
 * RNPreInitTracker receives the build outcome.
 */
package com.lanravo.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.ReactInstanceManager;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.react.LanravoReactNativeController;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * -----------------------------------------------------------------------------
 * STAGED REACT NATIVE INITIALIZER  (memory-aware)
 * -----------------------------------------------------------------------------
 *
 *   Breaks getReactInstanceManager() initialization into stages, each gated
 *   by a memory checkpoint.  At every checkpoint we ask
 *   ComprehensiveMemoryMonitor.canSafelyAllocate() for the *current* stage's
 *   requirements.  If the answer is NO, we PAUSE, giving the OS time to
 *   reclaim memory, then retry.  After MAX_PAUSE_RETRIES failed retries the
 *   stage runs anyway.
 *
 * -----------------------------------------------------------------------------
 *   @see ComprehensiveMemoryMonitor
 *   @see RNPreInitTracker
 * -----------------------------------------------------------------------------
 */
public class StagedRNInitializer {

    /**
     * Tag passed to ContraUtils.log for every message from this class.
     */
    private static final String TAG = "LANRAVO_STAGED_RN_INIT";
    // Hard ceiling on total pauses before we proceed anyway
    private static final int MAX_PAUSE_RETRIES = 4;

    /**
     * Delay between a pause and each retry on the main handler; with MAX_PAUSE_RETRIES at 4 a
     * stage waits at most three delays, about 1500 ms, before running anyway.
     */
    private static final long RETRY_DELAY_MS = 500;

    /**
     * Stages in run order; order is shown as the stage number in the progress banner and
     * progressPercent as its percentage, while NOT_STARTED is only the initial value and the
     * legacy-mapping fallback.
     */
    public enum InitStage {
        NOT_STARTED(0, "Not Started", 0),

        PRE_FLIGHT_CHECK(1, "Pre-flight Memory Check", 10),

        /** The only stage that does real work: getReactInstanceManager() */
        BUILD_INSTANCE_MANAGER(2, "Building React Instance Manager", 60),

        /**
         * Terminal marker handled directly by proceedToNextStage, which logs totals and calls
         * onAllStagesCompleted without a memory check or executeStage.
         */
        COMPLETED(3, "Initialization Complete", 100);

        public final int    order;
        public final String displayName;
        public final int    progressPercent;
        InitStage(int order, String display, int progress) {
            this.order           = order;
            this.displayName     = display;
            this.progressPercent = progress;
        }
    }

    /**
     * Set by proceedToNextStage; retryStageAfterPause compares against it to drop retries for a
     * stage that is no longer current, and abort and forceResume act on it.
     */
    private InitStage     mCurrentStage      = InitStage.NOT_STARTED;
    private StageCallback mCallback;
    /**
     * True from pauseAtStage until a retry passes, the retry limit is hit or forceResume runs;
     * once false, any still-queued retry returns at once.
     */
    private boolean       mIsPaused          = false;
    /**
     * Reset at each stage entry, so a stage's reported duration includes any time spent paused.
     */
    private long          mStageStartTime    = 0;
    private long          mOverallStartTime  = 0;
    /**
     * Counts the first pause plus each failed retry for the current stage; reset to zero whenever
     * a new stage begins.
     */
    private int           mPauseCount        = 0;
    /**
     * Volatile so a cancel from another thread is seen by retries running on the main looper; each
     * transition and executeStage check it first.
     */
    private volatile boolean mCancelled      = false;

    private final Context                  mContext;
    private final ComprehensiveMemoryMonitor mMemoryMonitor;
    /**
     * Bound to the main looper, so every delayed retry runs on the main thread whatever thread
     * called startStaged.
     */
    private final Handler                  mMainHandler;

    /**
     * Per stage, events arrive as started, optionally paused and resumed, then completed; a run
     * ends with either onAllStagesCompleted or onInitializationFailed, and all are skipped once
     * the callback is null.
     */
    public interface StageCallback {
        void onStageStarted(InitStage stage);
        void onStageCompleted(InitStage stage, long durationMs);
        void onStagePaused(InitStage stage, String reason);
        void onStageResumed(InitStage stage);
        void onAllStagesCompleted(long totalTimeMs);
        void onInitializationFailed(InitStage stage, String reason);
    }

    /**
     * Each instance creates its own memory monitor over the given context.
     */
    public StagedRNInitializer(Context context, StageCallback callback) {
        mContext       = context;
        mCallback      = callback;
        mMemoryMonitor = new ComprehensiveMemoryMonitor(context);
        mMainHandler   = new Handler(Looper.getMainLooper());
    }

    /**
     * Resets only the overall start time and then walks the stages from the beginning, so stage
     * state from an earlier run is simply overwritten.
     */
    public void startStaged() {
        mOverallStartTime = System.currentTimeMillis();

        ContraUtils.log(TAG, "i", "\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557");
        ContraUtils.log(TAG, "i", "║  REAL STAGED RN INITIALIZATION WITH MEMORY CHECKPOINTS   ║");
        ContraUtils.log(TAG, "i", "\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d");

        // Baseline snapshot for the whole RN flow
        MemoryProfiler.snapshot(mContext, "RN_STAGED_BASELINE");
        MemoryLogger.logMemoryState(mContext, "StagedRN Baseline (before any RN work)");

        // The baseline label set here is paired with RN_STAGED_COMPLETED when the chain ends,
        // giving the whole-run memory delta.
        proceedToNextStage(InitStage.PRE_FLIGHT_CHECK);
    }

    /**
     * Single transition point: returns early on cancel, records the stage and resets per-stage
     * counters, then either finishes the run or runs the checkpoint and executes or pauses.
     */
    private void proceedToNextStage(InitStage nextStage) {
        if (mCancelled) return;

        mCurrentStage   = nextStage;
        // Pause counting starts fresh for every stage, so the retry limit applies per stage rather
        // than across the whole run.
        mPauseCount      = 0;
        mStageStartTime  = System.currentTimeMillis();

        // COMPLETED is reached from completeStage after BUILD_INSTANCE_MANAGER even when the build
        // threw or returned null; the real outcome is held by RNPreInitTracker, not by this
        // callback.
        if (nextStage == InitStage.COMPLETED) {
            long totalTime = System.currentTimeMillis() - mOverallStartTime;
            MemoryProfiler.snapshot(mContext, "RN_STAGED_COMPLETED");
            MemoryProfiler.logDelta("RN_STAGED_BASELINE", "RN_STAGED_COMPLETED");
            MemoryLogger.logMemoryState(mContext, "StagedRN Complete (all real work done)");

            ContraUtils.log(TAG, "i", String.format(
                    Locale.US, "ALL REAL STAGES COMPLETED in %d ms", totalTime));
            if (mCallback != null) mCallback.onAllStagesCompleted(totalTime);
            return;
        }

        // Progress banner
        ContraUtils.log(TAG, "i", "\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557");
        // The total is fixed at 2, matching the two working stages PRE_FLIGHT_CHECK (order 1) and
        // BUILD_INSTANCE_MANAGER (order 2).
        ContraUtils.log(TAG, "i", String.format(Locale.US, "║  STAGE %d/%d: %s",
                nextStage.order, 2, nextStage.displayName));
        ContraUtils.log(TAG, "i", String.format(Locale.US, "║  Progress: %d%%", nextStage.progressPercent));
        ContraUtils.log(TAG, "i", "\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d");

        if (mCallback != null) mCallback.onStageStarted(nextStage);

        // On refusal the stage is not executed here; control returns and the retry posted by
        // pauseAtStage carries it on later.
        if (!checkMemoryBeforeStage(nextStage)) {
            pauseAtStage(nextStage, "Memory insufficient for stage");
            return;
        }

        executeStage(nextStage);
    }

    /**
     * Looks up the stage's megabyte needs, asks the monitor whether they can be allocated, and
     * logs the reasoning plus, on refusal, each domain's current use against its threshold; only
     * decision.canProceed decides the result.
     */
    private boolean checkMemoryBeforeStage(InitStage stage) {
        StageRequirements req = getStageRequirements(stage);

        ContraUtils.log(TAG, "i", String.format(Locale.US,
                "MEMORY CHECKPOINT: %s  (need Java:%dMB Native:%dMB Graphics:%dMB)",
                stage.displayName, req.javaHeapMB, req.nativeHeapMB, req.graphicsMB));

        ComprehensiveMemoryMonitor.AllocationDecision decision =
                mMemoryMonitor.canSafelyAllocate(req.javaHeapMB, req.nativeHeapMB, req.graphicsMB);

        if (decision.canProceed) {
            ContraUtils.log(TAG, "i", "  CHECKPOINT PASSED: " + decision.reasoning);
        } else {
            ContraUtils.log(TAG, "w", "  CHECKPOINT FAILED: " + decision.reasoning);
            List<ComprehensiveMemoryMonitor.DomainPressure> pressures = decision.pressures;
            // The pressure list may be absent, in which case only the reasoning line is logged.
            if (pressures != null) {
                Iterator<ComprehensiveMemoryMonitor.DomainPressure> iterator = pressures.iterator();
                while (iterator.hasNext()) {
                    ComprehensiveMemoryMonitor.DomainPressure p = iterator.next();
                    ContraUtils.log(TAG, "w", String.format(Locale.US,
                            "    %s: %dMB / %dMB (%d%%)",
                            p.domain.displayName, p.currentMB, p.thresholdMB, p.pressurePercent));
                }
            }
        }

        return decision.canProceed;
    }

    // -------------------------------------------------------------------------
    //  PAUSE / RESUME / ABORT
    // -------------------------------------------------------------------------

    private void pauseAtStage(InitStage stage, String reason) {
        // The counter becomes 1 on the first pause; retries continue from there, so the first
        // failed retry makes it 2.
        mIsPaused = true;
        mPauseCount++;
        ContraUtils.log(TAG, "w", String.format(Locale.US,
                "PAUSED at '%s': %s  (attempt %d)", stage.displayName, reason, mPauseCount));

        if (mCallback != null) mCallback.onStagePaused(stage, reason);

        // try to give the OS a chance to reclaim memory
        System.gc();

        // kick Unity if graphics PSS is above 250 MB
        ComprehensiveMemoryMonitor.MemoryState ms = mMemoryMonitor.getCurrentState();
        // Above 250 MB of graphics PSS, Unity is asked to release GPU memory before the retry, in
        // addition to the garbage-collection request.
        if (ms != null && ms.graphicsPSSMB > 250L) {
            ContraUtils.log(TAG, "i", "Requesting Unity GPU memory release...");
            UnityUtils.requestMemoryRelease(mContext);
        }

        // Posted rather than run inline so the main thread stays free while memory is reclaimed.
        mMainHandler.postDelayed(() -> retryStageAfterPause(stage), RETRY_DELAY_MS);
    }

    private void retryStageAfterPause(InitStage stage) {
        // Drops stale retries: after cancel, after forceResume has cleared the pause, or after the
        // run has moved to another stage.
        if (mCancelled || !mIsPaused || mCurrentStage != stage) return;

        ContraUtils.log(TAG, "i", String.format(Locale.US,
                "Retrying stage '%s' ...", stage.displayName));

        if (checkMemoryBeforeStage(stage)) {
            mIsPaused = false;
            ContraUtils.log(TAG, "i", "RESUMED: " + stage.displayName);
            if (mCallback != null) mCallback.onStageResumed(stage);
            executeStage(stage);
        } else if (++mPauseCount >= MAX_PAUSE_RETRIES) {
            ContraUtils.log(TAG, "w", String.format(Locale.US,
                    "Proceeding despite low memory after %d attempts (avoid long wait)", mPauseCount));
            mIsPaused = false;
            // onStageResumed is reported for a forced proceed too, so listeners see the same event
            // whether memory recovered or the limit was reached.
            if (mCallback != null) mCallback.onStageResumed(stage);
            executeStage(stage);
        } else {
            ContraUtils.log(TAG, "w", String.format(Locale.US,
                    "Still not safe (attempt %d/%d), retrying in %dms ...",
                    mPauseCount, MAX_PAUSE_RETRIES, RETRY_DELAY_MS));
            mMainHandler.postDelayed(() -> retryStageAfterPause(stage), RETRY_DELAY_MS);
        }
    }

    // -------------------------------------------------------------------------
    //  STAGE EXECUTION
    // -------------------------------------------------------------------------

    private void executeStage(InitStage stage) {
        // Guards the paths that reach execution without passing proceedToNextStage, such as a
        // queued retry or forceResume.
        if (mCancelled) return;

        ContraUtils.log(TAG, "i", "EXECUTING: " + stage.displayName);
        // This BEFORE_ label is the one completeStage pairs with its AFTER_ snapshot to log the
        // stage's memory delta.
        String beforeLabel = "BEFORE_" + stage.name();
        MemoryProfiler.snapshot(mContext, beforeLabel);

        switch (stage) {
            case PRE_FLIGHT_CHECK:    executePreFlightCheck();    break;
            case BUILD_INSTANCE_MANAGER: executeBuildInstanceManager(); break;
            // Any stage without work of its own is completed immediately, which still takes the
            // AFTER_ snapshot and advances the chain.
            default:                  completeStage(stage);        break;
        }
    }

    /**
     * Pre-flight: logs memory state and verifies the RN controller is available.
     */
    private void executePreFlightCheck() {
        MemoryLogger.logMemoryState(mContext, "PRE-FLIGHT CHECK (before RN)");

        // If the controller isn't available, we cannot proceed
        LanravoReactNativeController controller = LanravoApplicationDelegate.getReactController();
        // A null controller ends the run here: failure goes to the tracker and the callback, and
        // completeStage is not called, so no later stage or completion event follows.
        if (controller == null) {
            ContraUtils.log(TAG, "e", "LanravoReactNativeController is null — cannot pre-init RN");
            RNPreInitTracker.markFailed("Controller is null");
            if (mCallback != null)
                mCallback.onInitializationFailed(InitStage.PRE_FLIGHT_CHECK, "RN controller is null");
            return;
        }

        ContraUtils.log(TAG, "i", "Pre-flight OK — RN controller is available");
        completeStage(InitStage.PRE_FLIGHT_CHECK);
    }

    /**
     * The real work: call getReactInstanceManager() and report the result
     * to RNPreInitTracker. The stage completes even if the call fails.
     */
    private void executeBuildInstanceManager() {
        // Marked before the controller lookup, so the tracker shows this stage as started even
        // when the controller turns out to be null.
        RNPreInitTracker.markBuildingInstanceManager();

        LanravoReactNativeController controller = LanravoApplicationDelegate.getReactController();
        // The controller is fetched again rather than reused from pre-flight; if it is null now,
        // the run ends through completeStageWithFailure and never reaches COMPLETED.
        if (controller == null) {
            RNPreInitTracker.markFailed("Controller became null");
            completeStageWithFailure(InitStage.BUILD_INSTANCE_MANAGER, "Controller null");
            return;
        }

        try {
            ContraUtils.log(TAG, "i", ">>> Calling getReactInstanceManager() — THIS IS THE REAL CALL <<<");
            long t0 = System.currentTimeMillis();

            // Runs synchronously on the current thread, so the elapsed time around it covers the
            // whole call.
            ReactInstanceManager rim = controller.getReactInstanceManager();

            long elapsed = System.currentTimeMillis() - t0;
            ContraUtils.log(TAG, "i", String.format(Locale.US,
                    "<<< getReactInstanceManager() returned in %d ms >>>", elapsed));

            if (rim != null) {
                RNPreInitTracker.markInstanceManagerReady(rim);
            } else {
                RNPreInitTracker.markFailed("getReactInstanceManager returned null");
            }
        } catch (Exception e) {
            // Only Exception is caught here; a null message is rendered as "null" by the string
            // concatenation.
            ContraUtils.log(TAG, "e", "getReactInstanceManager() threw: " + e.getMessage());
            RNPreInitTracker.markFailed("Exception: " + e.getMessage());
        }

        // Reached after success, a null result or an exception alike, so from here the chain
        // always advances to COMPLETED.
        completeStage(InitStage.BUILD_INSTANCE_MANAGER);
    }

    /**
     * Takes the AFTER_ snapshot, logs its difference from the BEFORE_ snapshot taken in
     * executeStage along with the stage duration, then moves on; a missing delta falls back to a
     * duration-only line.
     */
    private void completeStage(InitStage stage) {
        long duration = System.currentTimeMillis() - mStageStartTime;
        String afterLabel = "AFTER_" + stage.name();
        MemoryProfiler.snapshot(mContext, afterLabel);

        // Log delta for this stage
        String beforeLabel = "BEFORE_" + stage.name();
        MemoryProfiler.Delta delta = MemoryProfiler.getDelta(beforeLabel, afterLabel);
        if (delta != null) {
            ContraUtils.log(TAG, "i", String.format(Locale.US,
                    "Stage '%s' delta: Java %+dMB  Native %+dMB  Graphics %+dMB  PSS %+dMB  (%d ms)",
                    stage.displayName,
                    delta.javaUsedDelta, delta.nativeUsedDelta,
                    delta.graphicsPssDelta, delta.pssDelta,
                    duration));
        } else {
            ContraUtils.log(TAG, "i", String.format(Locale.US,
                    "Stage '%s' completed in %d ms (no delta available)", stage.displayName, duration));
        }

        if (mCallback != null) mCallback.onStageCompleted(stage, duration);

        // Only PRE_FLIGHT_CHECK has a successor, so after BUILD_INSTANCE_MANAGER this yields null
        // and the run finishes with COMPLETED.
        InitStage next = getNextStage(stage);
        if (next != null) {
            proceedToNextStage(next);
        } else {
            proceedToNextStage(InitStage.COMPLETED);
        }
    }

    /**
     * Reports the failure and stops: no AFTER_ snapshot is taken and no further stage is started.
     */
    private void completeStageWithFailure(InitStage stage, String reason) {
        long duration = System.currentTimeMillis() - mStageStartTime;
        ContraUtils.log(TAG, "e", String.format(Locale.US,
                "Stage '%s' FAILED after %d ms: %s", stage.displayName, duration, reason));

        if (mCallback != null) mCallback.onInitializationFailed(stage, reason);
    }

    private InitStage getNextStage(InitStage current) {
        switch (current) {
            case PRE_FLIGHT_CHECK:         return InitStage.BUILD_INSTANCE_MANAGER;
            default:                       return null;
        }
    }

    // -------------------------------------------------------------------------
    //  MEMORY REQUIREMENTS
    // -------------------------------------------------------------------------

    private StageRequirements getStageRequirements(InitStage stage) {
        // Values are megabytes passed straight to canSafelyAllocate; pre-flight asks for nothing,
        // while the build stage asks for 5 MB Java heap, 10 MB native heap and no graphics memory.
        switch (stage) {
            case PRE_FLIGHT_CHECK:
                return new StageRequirements(0, 0, 0);

            case BUILD_INSTANCE_MANAGER:
                return new StageRequirements(
                        5,    // MB Java
                        10,   // MB Native
                        0     // MB Graphics
                );

            default:
                return new StageRequirements(0, 0, 0);
        }
    }

    /**
     * Immutable triple of per-domain megabyte needs for one checkpoint.
     */
    private static class StageRequirements {
        public final long javaHeapMB;
        public final long nativeHeapMB;
        public final long graphicsMB;
        StageRequirements(long java, long nativeM, long graphics) {
            javaHeapMB   = java;
            nativeHeapMB = nativeM;
            graphicsMB   = graphics;
        }
    }

    // -------------------------------------------------------------------------
    //  LEGACY STAGE-NAME MAPPING
    // -------------------------------------------------------------------------

    @Deprecated
    public static InitStage mapLegacyStage(String legacyName) {
        // Every listed legacy name maps to BUILD_INSTANCE_MANAGER and any other name to
        // NOT_STARTED; a null name throws NullPointerException because switching on a String
        // dereferences it.
        switch (legacyName) {
            case "INITIALIZING_V8":
            case "LOADING_NATIVE_LIBS":
            case "LOADING_JS_BUNDLE":
            case "PARSING_BUNDLE":
            case "CREATING_COMPONENTS":
                return InitStage.BUILD_INSTANCE_MANAGER;
            default:
                return InitStage.NOT_STARTED;
        }
    }

    // -------------------------------------------------------------------------
    //  PUBLIC API
    // -------------------------------------------------------------------------

    public void cancelSilently() {
        // Clearing the callback as well as setting the flag means no event reaches the listener
        // afterward, including from a retry already posted.
        mCancelled = true;
        mCallback  = null;
    }

    public void abort(String reason) {
        // abort sets mCancelled so a pending retry or stage transition stops, then reports the
        // failure through the still-set mCallback.
        mCancelled = true;
        // Reports whichever stage was current at the time, which may be one paused and awaiting a
        // retry.
        ContraUtils.log(TAG, "e", String.format("ABORT at stage '%s': %s", mCurrentStage.displayName, reason));
        RNPreInitTracker.markFailed("Abort: " + reason);
        // The callback is still set unless cancelSilently ran first, in which case only the log
        // and the tracker record the abort.
        if (mCallback != null) mCallback.onInitializationFailed(mCurrentStage, reason);
    }

    public boolean isPaused() {
        return mIsPaused;
    }

    public InitStage getCurrentStage() {
        return mCurrentStage;
    }

    /**
     * Reflects the current stage only, since proceedToNextStage resets it on each transition.
     */
    public int getPauseCount() {
        return mPauseCount;
    }

    /**
     * Acts only while paused: clearing the flag turns the queued retry into a no-op, and the
     * current stage runs at once without a new memory check or onStageResumed event; the pause
     * count is left unchanged.
     */
    public void forceResume() {
        if (mIsPaused) {
            mIsPaused = false;
            ContraUtils.log(TAG, "w", "⚠ FORCE RESUME requested");
            executeStage(mCurrentStage);
        }
    }
}
