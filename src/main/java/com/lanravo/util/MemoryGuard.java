package com.lanravo.util;

import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Memory guard with adaptive domain-separated analysis for safe RN init.
 *
 * Key concepts:
 * - LMK Threshold: When available RAM drops below this, Android starts killing processes
 * - Safe PSS Limit: Calculated threshold where RN initialization is safe
 * - Danger Zone: Above 85% of safe PSS, trigger GC and Unity memory release
 * - Critical Zone: Above 95% of safe PSS, force GC, release Unity memory, monitor closely
 *
 * Safe PSS calculation (from device specs at startup):
 * - System Reserved: 30% of total RAM
 * - Must keep free: LMK threshold × 1.5
 * - Reserve for RN: RN init spike + safety buffer (15% of spike, at least 50MB)
 * - Safe PSS = Total RAM - System Reserved - Must keep free - Reserve for RN
 * - The result is floored at 200MB and capped by a device-RAM dependent limit
 *
 * Asynchronous monitoring samples PSS (what LMK actually sees) on a background thread
 * and keeps running for at least 8 seconds after start to catch async spikes.
 * If PSS exceeds the critical threshold, emergency GC and Unity memory release are triggered.
 */
public final class MemoryGuard implements ComponentCallbacks2 {

    // ==================== CONSTANTS ====================
    private static final String TAG = "LANRAVO_MEM_GUARD";

    private static final String PREFS_NAME = "MemoryGuard";
    /**
     * Renaming these keys discards stored measurements, and the constructor falls back to the
     * fixed estimates.
     */
    private static final String KEY_MEASURED_UNITY_MB = "measured_unity_baseline_mb";
    private static final String KEY_MEASURED_RN_SPIKE_MB = "measured_rn_spike_mb";
    private static final String KEY_MEASUREMENT_COUNT = "measurement_count";

    // Fallback estimates (used only if measurements unavailable)
    private static final long FALLBACK_UNITY_BASELINE_MB = 188L;    // Unity alone: 188MB
    /**
     * With the 50MB minimum buffer this yields the 250MB default requirement.
     */
    private static final long FALLBACK_RN_INIT_SPIKE_MB = 200L;     // RN init spike only

    /**
     * Multiplier applied to the system LMK threshold to get the amount of RAM
     * that must stay free.
     */
    private static final double LMK_SAFETY_FACTOR = 1.5;

    /**
     * Minimum safety buffer added on top of the RN init spike.
     */
    private static final long MIN_SAFETY_BUFFER_MB = 50L;

    /**
     * Timeouts and intervals.
     */
    private static final long MAX_WAIT_TIME_MS = 2000L;  // Max 2s wait before proceeding
    private static final long WAIT_CHECK_INTERVAL_MS = 100L;  // Check every 100ms
    /**
     * Sleep in waitForSafeMemory after posting a Unity release.
     */
    private static final long UNITY_RELEASE_TIMEOUT_MS = 500L;  // Wait after requesting Unity release

    /**
     * Async monitoring duration - must be long enough to catch the spike.
     */
    private static final long MIN_MONITOR_DURATION_MS = 8000L;  // 8s minimum monitoring

    // ==================== ADAPTIVE DECISION THRESHOLDS ====================
    /**
     * Adaptive PSS Zones - Safe/Danger/Critical thresholds
     * These are calculated as % of the calculated safe PSS from device specs
     */
    private static final double DANGER_ZONE_RATIO = 0.85;   // 85% of safe PSS = trigger aggressive actions
    /**
     * Both ratios are below 1, so critical sits under the safe value: a 1200MB safe PSS gives
     * danger 1020MB and critical 1140MB.
     */
    private static final double CRITICAL_ZONE_RATIO = 0.95;  // 95% of safe PSS = emergency actions

    /**
     * Safety buffer as a fraction of the RN init spike.
     */
    private static final double SAFETY_BUFFER_PERCENT = 0.15;  // 15% buffer

    /**
     * GC thresholds (legacy compatibility).
     */
    private static final int DANGER_FREE_PERCENT = 10;
    /**
     * Java-heap bands compare percent free: ≤5 is critical, ≤10 is danger.
     */
    private static final int CRITICAL_FREE_PERCENT = 5;
    private static final int MIN_FREE_PERCENT_PROCEED = 40;
    private static final int MIN_FREE_PERCENT_PARALLEL = 70;

    /**
     * Async monitoring interval.
     */
    private static final long ASYNC_MONITOR_INTERVAL_MS = 50L;  // Check every 50ms during async monitoring

    /**
     * Spike buffer for async monitoring.
     */
    private static final long ASYNC_SPIKE_BUFFER_MB = 80L;

    // ==================== FEATURE FLAGS ====================
    // Individual features can be switched off at runtime
    private static boolean sEnabled = true;
    /**
     * Each gated method checks sEnabled and then its own flag.
     */
    private static boolean sUnityReleaseEnabled = true;
    private static boolean sPreFlightEnabled = true;
    private static boolean sAsyncMonitorEnabled = true;
    private static boolean sEmergencyGCEnabled = true;
    private static boolean sMemoryWaitEnabled = true;

    // Measured values storage
    private long mMeasuredUnityBaselineMB = 0;
    private long mMeasuredRNSpikeMB = 0;

    // Current values (measured, or fallback if not measured yet)
    private long mCurrentUnityBaselineMB;
    private long mCurrentRNSpikeMB;
    private long mCurrentTotalRequiredMB;

    // ==================== ASYNC MONITORING STATE ====================
    private Handler mMonitorHandler;
    private HandlerThread mMonitorThread;
    /**
     * True from a successful start until the stop teardown runs; every tick checks it.
     */
    private final AtomicBoolean mIsMonitoring = new AtomicBoolean(false);
    /**
     * Atomic because doStopAsyncMonitoring reads these and may run off the monitor thread through
     * cleanup().
     */
    private final AtomicLong mPeakMemoryMB = new AtomicLong(0);
    private final AtomicLong mAsyncSpikeDetected = new AtomicLong(0);
    private long mInitStartMemoryMB = 0;
    private long mInitStartTime = 0;
    private int mEmergencyGCCount = 0;

    // Android ComponentCallbacks2 state
    private volatile int mCurrentTrimLevel = 0;
    private volatile boolean mSystemUnderMemoryPressure = false;
    private volatile long mLastTrimMemoryTime = 0;

    // Thresholds (in MB)
    private long mLMKThreshold;           // Android's Low Memory Killer threshold (from ActivityManager)
    private long mDeviceTotalRAM;         // Total device RAM (from system)
    /**
     * Always at least 200MB and at most the RAM-tier cap. Danger and critical are 85% and 95% of
     * it, so both sit below the safe value itself.
     */
    private long mSafePSSThreshold;       // PSS safe limit for RN (calculated from device specs)
    private long mDangerPSSThreshold;     // PSS danger zone (some risk)
    private long mCriticalPSSThreshold;   // PSS critical zone (imminent LMK kill)

    private final Context mContext;
    private final ActivityManager mActivityManager;

    // Listener for memory events
    private volatile MemoryGuardListener mListener;

    // Singleton (thread-safe via Double-Checked Locking with volatile)
    private static volatile MemoryGuard sInstance;
    private static final Object sLock = new Object();

    /**
     * Listener for memory events.
     */
    public interface MemoryGuardListener {
        /**
         * When raised from system callbacks, the numeric arguments are 0 rather than measurements.
         */
        void onMemoryWarning(String message, long usedMB, long maxMB, int freePercent);

        void onMemoryCritical(String message, long usedMB, long maxMB);

        /**
         * Called when an async memory spike is detected during RN initialization.
         */
        void onAsyncSpikeDetected(long spikeMB, long peakMB);
    }

    /**
     * Get singleton instance.
     */
    public static MemoryGuard getInstance(Context context) {
        // Double-checked locking. The volatile sInstance makes the unsynchronized read see a fully
        // built instance. Only the first caller's Context is used; later arguments are ignored.
        if (sInstance == null) {
            synchronized (sLock) {
                if (sInstance == null) {
                    sInstance = new MemoryGuard(context);
                }
            }
        }
        return sInstance;
    }

    private MemoryGuard(Context context) {
        // Holds the application context, so the process-wide singleton does not keep an Activity
        // alive.
        mContext = context.getApplicationContext();
        mActivityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);

        // Get LMK threshold and device total RAM from Android system
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        mActivityManager.getMemoryInfo(memInfo);

        // totalMem and threshold are in bytes; integer division truncates to whole MB. Neither
        // value is refreshed later.
        mDeviceTotalRAM = memInfo.totalMem / (1024 * 1024);  // Convert bytes to MB
        mLMKThreshold = memInfo.threshold / (1024 * 1024);   // Convert bytes to MB

        // Load measured values from persistent storage
        loadMeasuredValues();

        // Calculate REQUIREMENTS based on device specs (in MB)
        // 1. Unity baseline: use measured or fallback
        // 2. RN init spike: use measured or fallback
        // 3. Safety buffer: 15% of spike, at least MIN_SAFETY_BUFFER_MB
        long unityBaseline = mMeasuredUnityBaselineMB > 0 ? mMeasuredUnityBaselineMB : FALLBACK_UNITY_BASELINE_MB;
        // A measured value of 0 (nothing stored yet, or the load failed) selects the fallback.
        // This class only ever writes positive measurements.
        mCurrentUnityBaselineMB = unityBaseline;
        long rnInitSpike = mMeasuredRNSpikeMB > 0 ? mMeasuredRNSpikeMB : FALLBACK_RN_INIT_SPIKE_MB;
        mCurrentRNSpikeMB = rnInitSpike;
        // The buffer is 15% of the spike but never below 50MB, so the percentage only wins above
        // about 333MB. For example, 200MB gives 50MB (15% would be 30MB) and 400MB gives 60MB.
        // updateRNSpikeMeasurement repeats this formula; both must stay in step.
        long safetyBuffer = Math.max((long) (rnInitSpike * SAFETY_BUFFER_PERCENT), MIN_SAFETY_BUFFER_MB);

        // Total requirement to protect = RN init spike + buffer
        long totalRequired = rnInitSpike + safetyBuffer;
        mCurrentTotalRequiredMB = totalRequired;

        // Calculate SAFE PSS from device specs (in MB)

        long systemReserved = (long) (mDeviceTotalRAM * 0.30);  // System reserves ~30%
        // Worked example on fallback values, with 4000MB RAM and a 200MB LMK threshold. Reserved
        // is 1200MB and kept free is 300MB, so theoretical is 2500MB. Subtracting the 250MB RN
        // reserve gives a safe PSS of 2250MB, and the 4GB cap below cuts that to 1200MB (danger
        // 1020MB, critical 1140MB). All three thresholds are computed only here. Later spike
        // measurements change mCurrentTotalRequiredMB but not these, so they reach the thresholds
        // only when a new process builds the singleton from the saved values.
        long lmkSafetyBuffer = (long) (mLMKThreshold * LMK_SAFETY_FACTOR);  // Keep free for LMK safety

        // Maximum theoretical available for our process:
        // Device RAM - System Reserve - LMK Safety Buffer
        long theoreticalAvailable = mDeviceTotalRAM - systemReserved - lmkSafetyBuffer;

        // Safe PSS limit = theoretical available minus reserved RN requirements
        mSafePSSThreshold = theoreticalAvailable - totalRequired;

        // Danger and critical zones are % of safe limit
        mDangerPSSThreshold = (long) (mSafePSSThreshold * DANGER_ZONE_RATIO);
        // Danger and critical must be recomputed every time mSafePSSThreshold changes below.
        // Otherwise the zones stay tied to the uncapped value. The casts truncate, e.g. 2250 ×
        // 0.95 = 2137.5 → 2137.
        mCriticalPSSThreshold = (long) (mSafePSSThreshold * CRITICAL_ZONE_RATIO);

        // Device-specific upper cap for the safe threshold
        long absoluteSafetyCap;
        // Tiers compare whole MB of totalMem against round decimal figures. A device reporting
        // 7900MB gets the 1.5GB cap, and one reporting 3990MB gets 800MB.
        if (mDeviceTotalRAM >= 8000) {
            absoluteSafetyCap = 2000L;   // 8GB+ devices: 2GB cap
        } else if (mDeviceTotalRAM >= 6000) {
            absoluteSafetyCap = 1500L;   // 6GB devices: 1.5GB cap
        } else if (mDeviceTotalRAM >= 4000) {
            absoluteSafetyCap = 1200L;   // 4GB devices: 1.2GB cap
        } else {
            absoluteSafetyCap = 800L;    // Small devices: 800MB cap
        }

        // Safety: Ensure minimum threshold for RN safety (200MB absolute floor)
        if (mSafePSSThreshold < 200L) {
            // The floor is applied before the cap. The smallest cap is 800MB, so a floored value
            // of 200MB is never capped again. Example: 1000MB RAM with a 200MB threshold gives
            // 1000 − 300 − 300 − 250 = 150MB, which is raised to 200MB (danger 170MB, critical
            // 190MB).
            ContraUtils.log(TAG, "w", String.format(
                    "Calculated safe PSS %dMB too low, using minimum %dMB",
                    mSafePSSThreshold, 200L));
            mSafePSSThreshold = 200L;
            mDangerPSSThreshold = (long) (mSafePSSThreshold * DANGER_ZONE_RATIO);
            mCriticalPSSThreshold = (long) (mSafePSSThreshold * CRITICAL_ZONE_RATIO);
        }

        // Safety cap: Don't let safe threshold exceed device-specific cap
        if (mSafePSSThreshold > absoluteSafetyCap) {
            ContraUtils.log(TAG, "i", String.format(
                    "Calculated safe PSS %dMB capped at %dMB (device RAM: %dMB)",
                    mSafePSSThreshold, absoluteSafetyCap, mDeviceTotalRAM));
            mSafePSSThreshold = absoluteSafetyCap;
            mDangerPSSThreshold = (long) (mSafePSSThreshold * DANGER_ZONE_RATIO);
            mCriticalPSSThreshold = (long) (mSafePSSThreshold * CRITICAL_ZONE_RATIO);
        }

        // ==================== COMPREHENSIVE THRESHOLD CALCULATION LOG ====================
        ContraUtils.log(TAG, "i", "\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557");
        ContraUtils.log(TAG, "i", "║      MEMORY GUARD INITIALIZED (LMK-AWARE MODE)           ║");
        ContraUtils.log(TAG, "i", "\u2560\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2563");

        // Device specs (from Android system)
        ContraUtils.log(TAG, "i", "║  DEVICE SPECS (from system):                             ║");
        ContraUtils.log(TAG, "i", String.format("║    Total RAM:         %5dMB                           ║", mDeviceTotalRAM));
        ContraUtils.log(TAG, "i", String.format("║    LMK Threshold:     %5dMB (system value)            ║", mLMKThreshold));
        ContraUtils.log(TAG, "i", String.format("║    System Reserved:   %5dMB (30%% estimate)           ║", systemReserved));

        ContraUtils.log(TAG, "i", "\u2560\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2563");
        ContraUtils.log(TAG, "i", "║  PSS THRESHOLD CALCULATION:                              ║");
        ContraUtils.log(TAG, "i", String.format("║    Available for apps: %4dMB                           ║",
                mDeviceTotalRAM - systemReserved));
        ContraUtils.log(TAG, "i", String.format("║    Must keep free:     %4dMB (LMK × %.1fx)             ║",
                lmkSafetyBuffer, LMK_SAFETY_FACTOR));
        ContraUtils.log(TAG, "i", String.format("║    Max theoretical:    %4dMB                           ║",
                theoreticalAvailable));
        ContraUtils.log(TAG, "i", String.format("║    Reserve for RN:     %4dMB                           ║",
                totalRequired));

        ContraUtils.log(TAG, "i", "\u2560\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2563");
        ContraUtils.log(TAG, "i", "║  FINAL PSS THRESHOLDS (calculated from above):           ║");
        ContraUtils.log(TAG, "i", String.format("║    Safe PSS:          <%4dMB (before RN init)          ║", mSafePSSThreshold));
        ContraUtils.log(TAG, "i", String.format("║    Danger PSS:        <%4dMB (%.0f%% of safe)           ║",
                mDangerPSSThreshold, DANGER_ZONE_RATIO * 100));
        ContraUtils.log(TAG, "i", String.format("║    Critical PSS:      <%4dMB (%.0f%% of safe)           ║",
                mCriticalPSSThreshold, CRITICAL_ZONE_RATIO * 100));

        ContraUtils.log(TAG, "i", "\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d");

        // Detailed memory requirements breakdown (measured or fallback)
        ContraUtils.log(TAG, "i", "\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557");
        ContraUtils.log(TAG, "i", "║  ADAPTIVE MEMORY REQUIREMENTS (measured or fallback):    ║");
        ContraUtils.log(TAG, "i", "\u2560\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2563");
        ContraUtils.log(TAG, "i", String.format("║    Unity Baseline:    %3dMB %s                    ║",
                unityBaseline, mMeasuredUnityBaselineMB > 0 ? "(measured)" : "(fallback)"));
        ContraUtils.log(TAG, "i", String.format("║    RN Init Spike:     %3dMB %s                    ║",
                rnInitSpike, mMeasuredRNSpikeMB > 0 ? "(measured)" : "(fallback)"));
        ContraUtils.log(TAG, "i", String.format("║    Safety Buffer:     %3dMB (%.0f%%)                      ║",
                safetyBuffer, SAFETY_BUFFER_PERCENT * 100));
        ContraUtils.log(TAG, "i", String.format("║    Total Required:    %3dMB                             ║", totalRequired));
        ContraUtils.log(TAG, "i", "\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d");

        // Register for Android system memory level callbacks
        try {
            // Registered after every field is set, so callbacks never see unset state. On failure
            // the guard still works, only without onTrimMemory and onLowMemory updates.
            mContext.registerComponentCallbacks(this);
            ContraUtils.log(TAG, "i", "✓ Registered for onTrimMemory() system callbacks");
        } catch (Exception e) {
            ContraUtils.log(TAG, "w", "Failed to register for memory callbacks: " + e.getMessage());
        }
    }

    // ==================== PRE-FLIGHT CHECK (RUNTIME ANALYSIS) ====================

    /**
     * Pre-flight memory check before RN initialization.
     * Uses RuntimeMemoryAnalyzer domain-separated analysis plus system pressure signals.
     * <p>
     * Decision logic:
     * 1. Analyzer says allocation cannot proceed → WAIT_FOR_MEMORY
     * 2. Analyzer risk level is SAFE → PROCEED_PARALLEL
     * 3. Otherwise → PROCEED_MONITORED
     * 4. If system available RAM is below 2x the system threshold, or the system low memory
     *    flag is set: PROCEED_MONITORED if the analyzer allows it, else WAIT_FOR_MEMORY
     *
     * @return MemoryCheckResult with decision and details
     */
    public MemoryCheckResult preFlightCheck() {
        // Nothing is measured on this path. The numeric fields are fixed constants and the
        // decision is always PROCEED_PARALLEL.
        if (!sEnabled || !sPreFlightEnabled) {
            ContraUtils.log(TAG, "d", "Pre-flight check DISABLED - proceeding without check");
            return new MemoryCheckResult(InitDecision.PROCEED_PARALLEL, 0, 0, 0, 100, 0, true, true, true, 0, 512, 0, "Pre-flight disabled");
        }

        // DOMAIN-SEPARATED ANALYSIS: Measure all memory types independently
        RuntimeMemoryAnalyzer.SystemMemoryState systemState = RuntimeMemoryAnalyzer.getSystemMemoryState(mContext);

        // Current RN requirement: total required plus 80MB
        long currentRNRequirement = mCurrentTotalRequiredMB + 80;
        // With fallback values the requirement is 250 + 80 = 330MB. A measured 300MB spike gives
        // 300 + 50 + 80 = 430MB.
        ContraUtils.log(TAG, "i", String.format(Locale.US,
                "Pre-flight: RN requirement %dMB (spike happens in setupReactRootView)",
                currentRNRequirement));

        // Perform domain analysis
        RuntimeMemoryAnalyzer.AllocationDecision analysisDecision =
                RuntimeMemoryAnalyzer.canSafelyAllocate(currentRNRequirement);

        // Also check legacy metrics for comprehensive view
        RealMemoryInfo realInfo = getRealMemoryInfo();
        // logRealMemoryInfo takes its own fresh snapshot, so the logged numbers can differ
        // slightly from realInfo used below.
        logRealMemoryInfo("PRE_FLIGHT_CHECK");

        // Convert runtime analysis to InitDecision
        InitDecision decision;
        String reason;

        // Order matters. The analyzer sets the base decision first. The two system-pressure checks
        // below can only turn PROCEED_PARALLEL into PROCEED_MONITORED; they never turn a blocked
        // analyzer result into a proceed.
        if (!analysisDecision.canProceed) {
            // Runtime says we'll hit LMK - wait for memory
            decision = InitDecision.WAIT_FOR_MEMORY;
            reason = "RT-ANALYSIS: " + analysisDecision.reasoning;
        } else if (analysisDecision.riskLevel == RuntimeMemoryAnalyzer.RiskLevel.SAFE) {
            // Safe to proceed with parallel RN init
            decision = InitDecision.PROCEED_PARALLEL;
            reason = "RT-ANALYSIS: All domains safe - " + analysisDecision.reasoning;
        } else {
            // Medium/High risk but can proceed - use monitored mode
            decision = InitDecision.PROCEED_MONITORED;
            reason = "RT-ANALYSIS: Proceed with monitoring - " + analysisDecision.reasoning;
        }

        // If system available RAM is below 2x the system threshold, that indicates pressure.
        // The analyzer decision still decides whether RN init may proceed.
        long lowMemoryThreshold = systemState.systemThresholdMB * 2; // 2x LMK threshold
        // Example: a 200MB system threshold gives a 400MB line, so 350MB available forces
        // PROCEED_MONITORED even when the analyzer reported SAFE. This threshold comes from the
        // analyzer's state on each call, not from mLMKThreshold read at construction.
        if (systemState.systemAvailMB < lowMemoryThreshold) {
            if (analysisDecision.canProceed) {
                // Process headroom is adequate
                decision = InitDecision.PROCEED_MONITORED;
                reason = String.format(Locale.US,
                        "System pressure: %dMB avail < %dMB threshold but process heap healthy - proceeding with monitoring",
                        systemState.systemAvailMB, lowMemoryThreshold);
                ContraUtils.log(TAG, "i", reason);
            } else {
                // Both system and process constrained
                decision = InitDecision.WAIT_FOR_MEMORY;
                reason = String.format(Locale.US,
                        "Enhanced system pressure: %dMB avail < %dx LMK threshold %dMB - block RN init",
                        systemState.systemAvailMB, 2, lowMemoryThreshold);
                ContraUtils.log(TAG, "w", reason);
            }
        }

        // This runs after the available-RAM check and overwrites its reason when both apply. The
        // decision is the same either way, since both branches follow analysisDecision.canProceed.
        if (systemState.systemLowMemory) {
            // System flagged itself as critically low. Respect this but check process headroom.
            if (analysisDecision.canProceed) {
                // Process headroom is healthy, proceed with caution
                decision = InitDecision.PROCEED_MONITORED;
                reason = "System low memory flag set but process heap healthy - proceeding with monitoring";
                ContraUtils.log(TAG, "i", reason);
            } else {
                // Both system and process constrained
                decision = InitDecision.WAIT_FOR_MEMORY;
                reason = "System low memory flag set - block RN init";
                ContraUtils.log(TAG, "w", reason);
            }
        }

        // For legacy compatibility, convert to old MemoryCheckResult
        long usedMB = realInfo.javaUsedMB;
        long maxMB = realInfo.javaMaxMB;
        long availMB = realInfo.javaAvailMB;
        int freePercent = realInfo.javaFreePercent;
        long estimatedUnity = estimateUnityFromPSS(realInfo);

        // These flags go into the result and the log only; none of them changes the decision.
        // Example: 600MB PSS + 330MB = 930MB, under a 1020MB danger line, so pssAllowsRNInit is
        // true.
        boolean pssAllowsRNInit = (realInfo.totalPssMB + currentRNRequirement) < mDangerPSSThreshold;
        double safeJavaLimit = maxMB * 0.80;
        // Example: a 512MB max heap gives a 409.6MB limit. 100MB used + 330MB exceeds it, so
        // javaHeapAllowsRNInit is false.
        boolean javaHeapAllowsRNInit = (currentRNRequirement + usedMB) < safeJavaLimit;
        // canFitRNInit mirrors the analyzer alone. The projected Java value passed below adds
        // mCurrentTotalRequiredMB without the extra 80MB used in the checks above.
        boolean canFitRNInit = analysisDecision.canProceed;

        // Create enhanced result
        MemoryCheckResult result = new MemoryCheckResult(
                decision,
                usedMB,
                maxMB,
                availMB,
                freePercent,
                estimatedUnity,
                canFitRNInit,
                pssAllowsRNInit,
                javaHeapAllowsRNInit,
                usedMB,
                (long) safeJavaLimit,
                usedMB + mCurrentTotalRequiredMB,
                reason
        );

        logPreFlightResult(result);
        return result;
    }

    // ==================== ASYNCHRONOUS MONITORING (Detect & Respond) ====================

    /**
     * Start asynchronous memory monitoring.
     * <p>
     * Runs on background thread, detects spikes after they happen,
     * responds with emergency GC and Unity memory release.
     */
    public void startAsyncMonitoring() {
        if (!sEnabled || !sAsyncMonitorEnabled) {
            ContraUtils.log(TAG, "d", "Async monitoring DISABLED - not starting");
            return;
        }

        // getAndSet makes start idempotent. A second call while monitoring, including during the
        // delayed-stop window, returns without a new thread or a reset baseline.
        if (mIsMonitoring.getAndSet(true)) {
            ContraUtils.log(TAG, "w", "Async monitoring already running");
            return;
        }

        // Record baseline (use PSS - what LMK actually sees)
        long startPss;
        try {
            Debug.MemoryInfo memInfo = new Debug.MemoryInfo();
            Debug.getMemoryInfo(memInfo);
            // getTotalPss is in KB, so /1024 yields MB.
            startPss = memInfo.getTotalPss() / 1024;
        } catch (Exception e) {
            startPss = getUsedHeapMB();
        }
        // These are reset on every start, so peak, spike count and GC count describe only the
        // current run. They are written before the monitor thread is started, which makes them
        // visible to it. The peak starts at the baseline, so the measured spike is never negative.
        mInitStartMemoryMB = startPss;
        mInitStartTime = System.currentTimeMillis();
        mPeakMemoryMB.set(mInitStartMemoryMB);
        mAsyncSpikeDetected.set(0);
        mEmergencyGCCount = 0;

        // Start background thread
        mMonitorThread = new HandlerThread("MemoryGuard-AsyncMonitor");
        // Each run gets a fresh HandlerThread; doStopAsyncMonitoring quits it and clears both
        // references.
        mMonitorThread.start();
        mMonitorHandler = new Handler(mMonitorThread.getLooper());

        ContraUtils.log(TAG, "i", "\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557");
        ContraUtils.log(TAG, "i", "║         ASYNC MEMORY MONITORING STARTED                  ║");
        ContraUtils.log(TAG, "i", String.format("║  Start PSS:    %4dMB (what LMK sees)                   ║", mInitStartMemoryMB));
        ContraUtils.log(TAG, "i", String.format("║  Monitor Interval: %3dms                                 ║", ASYNC_MONITOR_INTERVAL_MS));
        ContraUtils.log(TAG, "i", String.format("║  Min Duration:   %4dms (catches async spikes)           ║", MIN_MONITOR_DURATION_MS));
        ContraUtils.log(TAG, "i", "\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d");

        // Capture pre-termination state at start of monitoring
        CrashDiagnostics.capturePreTerminationState(mContext, String.format("RN_INIT_START_PSS_%dMB", mInitStartMemoryMB));

        // Start memory profiler snapshots (domain-separated view)
        MemoryProfiler.snapshot(mContext, "RN_ASYNC_START");

        // Start monitoring loop
        mMonitorHandler.post(mAsyncMonitorRunnable);
    }


    /**
     * Stop asynchronous monitoring after minimum duration.
     * <p>
     * Even if RN finishes initialization quickly, monitoring continues
     * for at least MIN_MONITOR_DURATION_MS (8 seconds) after start to catch
     * async memory spikes.
     */
    public void stopAsyncMonitoring() {
        // If monitoring never started, mInitStartTime is 0, so elapsed is huge and
        // doStopAsyncMonitoring returns at once.
        long elapsedMs = System.currentTimeMillis() - mInitStartTime;

        if (elapsedMs < MIN_MONITOR_DURATION_MS) {
            // Example: a stop called 3000ms after start posts the real stop 5000ms later, so the
            // run covers the full 8s.
            long remainingMs = MIN_MONITOR_DURATION_MS - elapsedMs;
            ContraUtils.log(TAG, "i", String.format(
                    "📊 Async monitoring: %dms elapsed, continuing for %dms more to catch async spikes",
                    elapsedMs, remainingMs));

            // Continue monitoring for remaining duration, then stop
            Handler monitorHandler = mMonitorHandler;
            // With no handler (already stopped) the delayed stop is dropped.
            if (monitorHandler != null) {
                monitorHandler.postDelayed(this::doStopAsyncMonitoring, remainingMs);
            }
            return;
        }

        // We've hit minimum duration - safe to stop
        doStopAsyncMonitoring();
    }

    /**
     * Actually stop monitoring (called after minimum duration elapsed).
     */
    private void doStopAsyncMonitoring() {
        // getAndSet(false) lets only the first of the delayed stop, cleanup() or a repeat call run
        // the teardown.
        if (!mIsMonitoring.getAndSet(false)) {
            return; // Already stopped
        }

        Handler monitorHandler = mMonitorHandler;
        if (monitorHandler != null) {
            // Queued ticks are removed before the thread quits. A tick already running also
            // re-checks mIsMonitoring, so it will not repost.
            monitorHandler.removeCallbacks(mAsyncMonitorRunnable);
        }

        long elapsedMs = System.currentTimeMillis() - mInitStartTime;
        long finalHeap = getUsedHeapMB();
        long finalNative = Debug.getNativeHeapAllocatedSize() / (1024 * 1024);
        long finalPss = 0;
        try {
            Debug.MemoryInfo memInfo = new Debug.MemoryInfo();
            Debug.getMemoryInfo(memInfo);
            finalPss = memInfo.getTotalPss() / 1024;
        } catch (Exception e) {
            // PSS unavailable - report 0
        }

        // Take final memory profiler snapshot (domain-separated view)
        MemoryProfiler.snapshot(mContext, "RN_ASYNC_END");

        // Get domain deltas (Dalvik/Native/Graphics/Code breakdown)
        MemoryProfiler.Delta deltas = MemoryProfiler.getDelta("RN_ASYNC_START", "RN_ASYNC_END");
        // Deltas go through Math.abs, so a domain that shrank is stored as though it grew by the
        // same amount.
        if (deltas != null) {
            saveMeasuredDeltasToPrefs(
                    Math.abs(deltas.dalvikPssDelta),
                    Math.abs(deltas.nativePssDelta),
                    Math.abs(deltas.graphicsPssDelta),
                    Math.abs(deltas.codePssDelta),
                    Math.abs(deltas.pssDelta)
            );
            ContraUtils.log(TAG, "i", "✓ Saved domain-separated deltas for future use");
        }

        MemoryProfiler.logDelta("RN_ASYNC_START", "RN_ASYNC_END");

        // Measured RN spike: peak PSS reached during the init period minus start PSS
        long measuredSpike = mPeakMemoryMB.get() - mInitStartMemoryMB;

        // Update measured RN spike if a spike was seen and monitoring ran longer than 1s
        if (measuredSpike > 0 && elapsedMs > 1000) {
            // Example: a 400MB start and a 620MB peak give a 220MB spike. The 1s condition only
            // matters when cleanup() stops monitoring early; stopAsyncMonitoring otherwise waits
            // the full 8s.
            updateRNSpikeMeasurement(measuredSpike);
        }

        ContraUtils.log(TAG, "i", "\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557");
        ContraUtils.log(TAG, "i", "║         ASYNC MONITORING FINAL REPORT                    ║");
        ContraUtils.log(TAG, "i", "\u2560\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2563");
        ContraUtils.log(TAG, "i", String.format("║  Total Duration:   %4dms                                ║", elapsedMs));
        ContraUtils.log(TAG, "i", String.format("║  Start PSS:        %4dMB                                ║", mInitStartMemoryMB));
        ContraUtils.log(TAG, "i", String.format("║  Peak PSS:         %4dMB                                ║", mPeakMemoryMB.get()));
        ContraUtils.log(TAG, "i", String.format("║  Final Java Heap:  %4dMB                                ║", finalHeap));
        ContraUtils.log(TAG, "i", String.format("║  Final Native:     %4dMB                                ║", finalNative));
        ContraUtils.log(TAG, "i", String.format("║  Final PSS:        %4dMB (what LMK sees)                ║", finalPss));
        ContraUtils.log(TAG, "i", String.format("║  Measured Spike:   %+4dMB                                ║", measuredSpike));
        ContraUtils.log(TAG, "i", String.format("║  Async Spikes:     %4d                                  ║", mAsyncSpikeDetected.get()));
        ContraUtils.log(TAG, "i", String.format("║  Emergency GCs:    %4d                                  ║", mEmergencyGCCount));
        ContraUtils.log(TAG, "i", "\u2560\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2563");

        // Log what we learned
        ContraUtils.log(TAG, "i", String.format("║  RN Spike Estimate: %3dMB %s                     ║",
                mCurrentRNSpikeMB,
                mMeasuredRNSpikeMB > 0 ? "(updated)" : "(fallback)"));

        ContraUtils.log(TAG, "i", "\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d");

        HandlerThread monitorThread = mMonitorThread;
        if (monitorThread != null) {
            // quitSafely lets messages already due finish. When reached through the delayed stop,
            // this runs on the monitor thread itself.
            monitorThread.quitSafely();
            mMonitorThread = null;
            mMonitorHandler = null;
        }
    }

    /**
     * ASYNCHRONOUS MEMORY MONITOR: Detects and responds to memory issues.
     * <p>
     * Runs every 50ms on background thread.
     * Monitors PSS as well as Java and native heap to catch async spikes.
     * Detects spikes AFTER they happen.
     * Triggers emergency actions when needed.
     */
    private final Runnable mAsyncMonitorRunnable = new Runnable() {
        @Override
        public void run() {
            // Checked first so a tick queued before stop does nothing.
            if (!mIsMonitoring.get()) {
                return;
            }

            // Exceptions are caught so one failed sample does not end the loop; the repost below
            // still happens.
            try {
                checkMemoryAsync();
            } catch (Exception e) {
                ContraUtils.log(TAG, "e", "Error in async monitor: " + e.getMessage());
            }

            // Continue monitoring
            if (mIsMonitoring.get()) {
                // The interval is a delay after each check, so real spacing is 50ms plus the
                // check's own time.
                Handler monitorHandler = mMonitorHandler;
                if (monitorHandler != null) {
                    monitorHandler.postDelayed(this, ASYNC_MONITOR_INTERVAL_MS);
                }
            }
        }
    };

    /**
     * Check memory state asynchronously and trigger emergency responses if needed.
     * <p>
     * Uses PSS (Proportional Set Size) because that's what LMK actually monitors,
     * not just Java heap.
     */
    private void checkMemoryAsync() {
        Runtime runtime = Runtime.getRuntime();
        long maxMemory = runtime.maxMemory();
        long usedMemory = runtime.totalMemory() - runtime.freeMemory();
        long heapMB = usedMemory / (1024 * 1024);
        long maxHeapMB = maxMemory / (1024 * 1024);
        // The integer percent truncates: 461MB used of 512MB gives 9%. That is inside the danger
        // band (≤10) but not critical (≤5).
        int freePercent = (int) (((maxMemory - usedMemory) * 100) / maxMemory);

        // Get PSS (what LMK actually monitors) not just Java heap
        long nativeHeapMB = Debug.getNativeHeapAllocatedSize() / (1024 * 1024);
        long currentPssMB;
        try {
            Debug.MemoryInfo memInfo = new Debug.MemoryInfo();
            Debug.getMemoryInfo(memInfo);
            currentPssMB = memInfo.getTotalPss() / 1024;
        } catch (Exception e) {
            // Fall back to heap+native if PSS unavailable
            currentPssMB = heapMB + nativeHeapMB;
        }

        // Track peak (use PSS - the real LMK metric)
        if (currentPssMB > mPeakMemoryMB.get()) {
            // The spike test runs only when a new peak is set, so mAsyncSpikeDetected counts
            // rising peaks more than 50MB above start, not separate spikes. From a 400MB start,
            // samples 460, 470, 465 count twice.
            mPeakMemoryMB.set(currentPssMB);

            // Check for PSS spike (compare to start)
            long pssDelta = currentPssMB - mInitStartMemoryMB;
            if (pssDelta > 50) {
                mAsyncSpikeDetected.incrementAndGet();
                ContraUtils.log(TAG, "w", String.format(
                        "🔺 ASYNC SPIKE: PSS +%dMB → %dMB (Java:%dMB Native:%dMB)",
                        pssDelta, currentPssMB, heapMB, nativeHeapMB));

                if (mListener != null) {
                    // Listener callbacks from this method run on the monitor thread, not the main
                    // thread.
                    mListener.onAsyncSpikeDetected(pssDelta, currentPssMB);
                }
            }
        }

        // ==================== PSS THRESHOLD GATES ====================
        // Thresholds are calculated from device RAM and LMK threshold at startup.

        // CRITICAL ZONE: PSS > 95% of SAFE threshold - emergency
        if (currentPssMB > mCriticalPSSThreshold) {
            // The zones form one if/else chain, so only the highest matching zone acts per tick.
            // With a 1200MB safe PSS, 1150MB is critical (above 1140MB) and logs 96%.
            ContraUtils.log(TAG, "e", String.format(
                    "💀 PSS CRITICAL: %dMB > %dMB (%.0f%% of safe %dMB) - LMK KILL IMMINENT! EMERGENCY",
                    currentPssMB, mCriticalPSSThreshold, (currentPssMB * 100.0 / mSafePSSThreshold), mSafePSSThreshold));

            CrashDiagnostics.capturePreTerminationState(mContext, String.format("ASYNC_CRITICAL_PSS_%dMB", currentPssMB));

            // EMERGENCY ACTIONS:
            triggerEmergencyGC();
            // Force Unity memory release (ignore cooldown)
            requestUnityMemoryReleaseAsync();
            if (mListener != null) {
                mListener.onMemoryCritical("PSS CRITICAL: " + currentPssMB + "MB", heapMB, maxHeapMB);
            }
        }
        // DANGER ZONE: PSS > 85% of SAFE threshold - trigger aggressive actions early
        else if (currentPssMB > mDangerPSSThreshold) {
            ContraUtils.log(TAG, "w", String.format(
                    "⚠ PSS DANGER: %dMB > %dMB (%.0f%% of safe %dMB) - triggering GC + Unity release",
                    currentPssMB, mDangerPSSThreshold, (currentPssMB * 100.0 / mSafePSSThreshold), mSafePSSThreshold));

            // Trigger GC and Unity release early to prevent critical state
            System.gc();
            // This GC is called directly rather than through triggerEmergencyGC. That means
            // sEmergencyGCEnabled does not suppress it, and it runs on the monitor thread, though
            // it still adds to mEmergencyGCCount.
            ++mEmergencyGCCount;
            requestUnityMemoryReleaseAsync();
        }
        // ELEVATED: PSS above safe threshold - log for visibility
        else if (currentPssMB > mSafePSSThreshold) {
            ContraUtils.log(TAG, "i", String.format(
                    "📊 PSS ELEVATED: %dMB > %dMB safe - monitoring closely",
                    currentPssMB, mSafePSSThreshold));
        }

        // Check for emergency conditions (Java heap based - kept as fallback)
        if (freePercent <= CRITICAL_FREE_PERCENT) {
            // The Java heap check is independent of the PSS zones above. One tick can therefore
            // schedule two emergency GCs and raise the count by two.
            ContraUtils.log(TAG, "e", String.format(
                    "🔴 CRITICAL: Java %d%% free (%dMB/%dMB) PSS:%dMB - EMERGENCY GC",
                    freePercent, heapMB, maxHeapMB, currentPssMB));

            triggerEmergencyGC();

            if (mListener != null) {
                mListener.onMemoryCritical("CRITICAL: " + freePercent + "% free", heapMB, maxHeapMB);
            }
        } else if (freePercent <= DANGER_FREE_PERCENT) {
            ContraUtils.log(TAG, "w", String.format(
                    "⚠ DANGER: Java %d%% free (%dMB/%dMB) PSS:%dMB - triggering GC",
                    freePercent, heapMB, maxHeapMB, currentPssMB));

            // Trigger GC but don't block
            System.gc();
            ++mEmergencyGCCount;

            if (mListener != null) {
                mListener.onMemoryWarning("DANGER: " + freePercent + "% free", heapMB, maxHeapMB, freePercent);
            }
        }

        // Periodic detailed logging (use PSS for accurate picture)
        long elapsedMs = System.currentTimeMillis() - mInitStartTime;
        // Logs on ticks whose elapsed time falls in the first 50ms of each 200ms window, e.g.
        // t=410 logs and t=460 does not. Ticks are at least 50ms apart, so a window logs at most
        // once, and a late tick can skip one.
        if (elapsedMs % 200 < ASYNC_MONITOR_INTERVAL_MS) { // Every 200ms
            long pssDelta = currentPssMB - mInitStartMemoryMB;
            ContraUtils.log(TAG, "d", String.format(
                    "[ASYNC] t=%dms: PSS:%dMB Java:%dMB Native:%dMB delta=%sMB peak=%dMB",
                    elapsedMs, currentPssMB, heapMB, nativeHeapMB,
                    (pssDelta >= 0 ? "+" : "") + pssDelta,
                    mPeakMemoryMB.get()));

            // Capture pre-termination state periodically during monitoring
            if (elapsedMs % 500 < ASYNC_MONITOR_INTERVAL_MS) { // Every 500ms
                // Both window tests only hold together in the first 50ms of each 1000ms (e.g.
                // t=1010). The capture therefore runs at most about once a second.
                CrashDiagnostics.capturePreTerminationState(mContext, String.format("RN_INIT_t%dms_PSS_%dMB", elapsedMs, currentPssMB));
            }
        }
    }

    /**
     * Emergency GC on main thread to prevent OOM.
     */
    private void triggerEmergencyGC() {
        if (!sEnabled || !sEmergencyGCEnabled) {
            ContraUtils.log(TAG, "d", "Emergency GC DISABLED - skipping");
            return;
        }

        // Counted when scheduled, before the posted GC runs. The GC runs on the main thread and
        // waits behind whatever that looper is doing.
        mEmergencyGCCount++;
        new Handler(Looper.getMainLooper()).post(() -> {
            ContraUtils.log(TAG, "e", "🚨 EMERGENCY GC ON MAIN THREAD");
            // The second pass collects objects that become unreachable once finalizers have run.
            System.gc();
            System.runFinalization();
            System.gc();
        });

    }

    // ==================== LEGACY API (For backward compatibility) ====================

    /**
     * Get current available heap in MB.
     */
    public long getAvailableHeapMB() {
        Runtime runtime = Runtime.getRuntime();
        long maxMemory = runtime.maxMemory();
        long usedMemory = runtime.totalMemory() - runtime.freeMemory();
        // Measured against maxMemory, so it includes room the heap can still grow into.
        return (maxMemory - usedMemory) / (1024 * 1024);
    }

    /**
     * Get total heap available in MB (actual limit, not arbitrary cap).
     */
    public long getMaxHeapMB() {
        return Runtime.getRuntime().maxMemory() / (1024 * 1024);
    }

    /**
     * Get current used heap in MB.
     */
    public long getUsedHeapMB() {
        Runtime runtime = Runtime.getRuntime();
        return (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024);
    }

    /**
     * Get current free percentage.
     */
    public int getFreePercent() {
        Runtime runtime = Runtime.getRuntime();
        long maxMemory = runtime.maxMemory();
        long usedMemory = runtime.totalMemory() - runtime.freeMemory();
        return (int) (((maxMemory - usedMemory) * 100) / maxMemory);
    }

    /**
     * Detailed memory info for comprehensive analysis.
     * <p>
     * MEMORY MODEL:
     * - Java Heap: Allocated via new/GC, visible as Runtime.maxMemory()
     * - Native Heap: Unity C++, Skia, OS (NOT part of Java heap)
     * - PSS: What LMK actually monitors (Java + Native + Graphics + Code + overhead)
     */
    public static final class RealMemoryInfo {
        public final long javaUsedMB;      // Java heap used
        public final long javaMaxMB;       // Max Java heap available
        public final long javaAvailMB;     // Available in Java heap
        public final int javaFreePercent;  // % free in Java heap

        public final long nativeUsedMB;    // Native heap (Unity C++, Skia, etc.)
        public final long nativeAllocatedMB; // Native heap size

        /**
         * Also serves as the PSS value when PSS cannot be read.
         */
        public final long totalUsedMB;     // Java + Native combined (PSS-like, but not LMK accurate)
        public final long totalPssMB;      // PSS - what LMK actually monitors

        public final long systemAvailMB;   // OS available memory
        public final boolean systemLowMemory; // OS flagged low memory

        RealMemoryInfo(long javaUsed, long javaMax, long javaAvail, int javaFreePercent,
                       long nativeUsed, long nativeAllocated,
                       long totalUsed, long pss, long sysAvail, boolean sysLow) {
            this.javaUsedMB = javaUsed;
            this.javaMaxMB = javaMax;
            this.javaAvailMB = javaAvail;
            this.javaFreePercent = javaFreePercent;
            this.nativeUsedMB = nativeUsed;
            this.nativeAllocatedMB = nativeAllocated;
            this.totalUsedMB = totalUsed;
            this.totalPssMB = pss;
            this.systemAvailMB = sysAvail;
            this.systemLowMemory = sysLow;
        }

        @Override
        public String toString() {
            return String.format(Locale.US,
                    "Java: %dMB/%dMB (%d%% free) | Native: %dMB | Total: %dMB | PSS: %dMB | SysAvail: %dMB",
                    javaUsedMB, javaMaxMB, javaFreePercent, nativeUsedMB, totalUsedMB, totalPssMB, systemAvailMB);
        }
    }

    /**
     * Get detailed memory info for comprehensive analysis.
     * Useful for logging/debugging to understand where memory is being used.
     */
    public RealMemoryInfo getRealMemoryInfo() {
        Runtime runtime = Runtime.getRuntime();
        long maxMemory = runtime.maxMemory();
        long totalMemory = runtime.totalMemory();
        long freeMemory = runtime.freeMemory();
        long usedMemory = totalMemory - freeMemory;

        long javaUsedMB = usedMemory / (1024 * 1024);
        long javaMaxMB = maxMemory / (1024 * 1024);
        long javaAvailMB = (maxMemory - usedMemory) / (1024 * 1024);
        int javaFreePercent = (int) (((maxMemory - usedMemory) * 100) / maxMemory);

        // Native heap (Unity C++, Skia, OS native code - NOT part of Java heap)
        long nativeAllocated = Debug.getNativeHeapAllocatedSize();
        long nativeSize = Debug.getNativeHeapSize();
        long nativeUsedMB = nativeAllocated / (1024 * 1024);
        long nativeAllocatedMB = nativeSize / (1024 * 1024);

        // Java + Native combined
        long totalUsedMB = javaUsedMB + nativeUsedMB;

        // PSS = Proportional Set Size (what Linux LMK actually monitors)
        long pssMB = totalUsedMB; // Fallback: Java + Native
        // Starts from the Java + native sum so pssMB still has a value if reading PSS throws.
        try {
            Debug.MemoryInfo memInfo = new Debug.MemoryInfo();
            Debug.getMemoryInfo(memInfo);
            pssMB = memInfo.getTotalPss() / 1024; // Total PSS in KB, convert to MB
        } catch (Exception e) {
            // Fallback: use total used
        }

        // System-level memory info
        long systemAvailMB = 0;
        boolean systemLowMemory = false;
        // Null only if getSystemService returned null. System values then stay at 0 and false.
        if (mActivityManager != null) {
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            mActivityManager.getMemoryInfo(memInfo);
            systemAvailMB = memInfo.availMem / (1024 * 1024);
            systemLowMemory = memInfo.lowMemory;
        }

        return new RealMemoryInfo(javaUsedMB, javaMaxMB, javaAvailMB, javaFreePercent,
                nativeUsedMB, nativeAllocatedMB,
                totalUsedMB, pssMB, systemAvailMB, systemLowMemory);
    }

    /**
     * Log detailed memory breakdown - helps understand what's using memory.
     */
    public void logRealMemoryInfo(String phase) {
        RealMemoryInfo info = getRealMemoryInfo();

        StringBuilder sb = new StringBuilder();
        sb.append("\n\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557\n");
        sb.append(String.format("║  REAL MEMORY STATUS: %-43s ║\n", phase));
        sb.append("\u2560\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2563\n");
        sb.append(String.format("║  JAVA HEAP:    %4dMB / %4dMB (%2d%% free, %4dMB avail)        ║\n",
                info.javaUsedMB, info.javaMaxMB, info.javaFreePercent, info.javaAvailMB));
        sb.append(String.format("║  NATIVE HEAP:  %4dMB (allocated: %4dMB)                       ║\n",
                info.nativeUsedMB, info.nativeAllocatedMB));
        sb.append("\u2560\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2563\n");
        sb.append(String.format("║  TOTAL USED:   %4dMB (Java + Native)                           ║\n",
                info.totalUsedMB));
        sb.append(String.format("║  TOTAL PSS:    %4dMB (what LMK sees)                           ║\n",
                info.totalPssMB));
        sb.append(String.format("║  SYSTEM AVAIL: %4dMB (lowMemory: %-5s)                        ║\n",
                info.systemAvailMB, info.systemLowMemory));
        sb.append("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d");

        // Error when the system flag is set, warning below 20% Java free, otherwise info.
        String levelForPSS = info.systemLowMemory ? "e" : (info.javaFreePercent < 20 ? "w" : "i");
        ContraUtils.log(TAG, levelForPSS, sb.toString());
    }

    /**
     * Get human-readable status.
     */
    public String getStatusString() {
        Runtime runtime = Runtime.getRuntime();
        long maxMB = runtime.maxMemory() / (1024 * 1024);
        long usedMB = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024);
        long availableMB = maxMB - usedMB;
        // Computed from whole-MB values, so it can differ by a point from getFreePercent.
        int freePercent = (int) ((availableMB * 100L) / maxMB);

        long nativeMB = Debug.getNativeHeapAllocatedSize() / (1024 * 1024);

        return String.format(Locale.US, "Heap: %dMB/%dMB (%d%% free, %dMB avail) Native: %dMB",
                usedMB, maxMB, freePercent, availableMB, nativeMB);
    }

    /**
     * Comprehensive threshold summary for debugging.
     * Shows all memory configuration values that drive safety logic.
     */
    public String getThresholdSummary() {
        return String.format(
                "Device: %dMB RAM | PSS Thresholds: Safe<%dMB Danger<%dMB Critical<%dMB | Unity: %dMB%s | RN: %dMB%s | Required: %dMB",
                mDeviceTotalRAM,
                mSafePSSThreshold,
                mDangerPSSThreshold,
                mCriticalPSSThreshold,
                mCurrentUnityBaselineMB,
                mMeasuredUnityBaselineMB > 0 ? "*" : "",  // * indicates measured value
                mCurrentRNSpikeMB,
                mMeasuredRNSpikeMB > 0 ? "*" : "",        // * indicates measured value
                mCurrentTotalRequiredMB
        );
    }

    /**
     * Log current memory status.
     */
    public void logStatus(String phase) {
        ContraUtils.log(TAG, "i", String.format("[%s] %s", phase, getStatusString()));
    }

    /**
     * Check if we have enough memory for the RN init spike.
     * Requires more than 500MB system available memory and a projected
     * Java heap below 85% of the max heap.
     */
    public boolean canReallyFitRNInit() {
        RealMemoryInfo realInfo = getRealMemoryInfo();
        long currentTotalMB = realInfo.totalUsedMB;

        // Project total at the spike peak during RN init
        long projectedPeakTotal = currentTotalMB + 230;

        // Project Java heap after spike
        long projectedJavaAfter = realInfo.javaUsedMB + 80; // Conservative Java portion of spike

        // PRIMARY CHECK: System available memory - will peak fit?
        boolean systemWillFit = realInfo.systemAvailMB > 500;

        // SECONDARY CHECK: Java heap has room?
        boolean javaWillFit = projectedJavaAfter < (realInfo.javaMaxMB * 0.85);

        // BOTH checks must pass for safe RN init
        boolean canFit = systemWillFit && javaWillFit;

        // Only the system check (above 500MB available) and the Java projection decide. The
        // projected total and the 150MB native figure are printed but never tested. Example: 100MB
        // used on a 512MB heap projects 180MB against a 435MB limit, so with 600MB available the
        // result is true.
        String levelForSpike = canFit ? "i" : "w";
        ContraUtils.log(TAG, levelForSpike, String.format(Locale.US,
                "REAL FIT CHECK: %s\n" +
                        "  Current: Total=%dMB (Java=%dMB + Native=%dMB)\n" +
                        "  Projected: Total=%dMB (Java=%dMB + Native+=%dMB)\n" +
                        "  System available: %dMB (need >500MB)\n" +
                        "  Java headroom: %dMB/%dMB (85%% limit)\n" +
                        "  Decision: systemRoom=%b, javaRoom=%b",
                canFit ? "CAN FIT" : "RISKY",
                currentTotalMB, realInfo.javaUsedMB, realInfo.nativeUsedMB,
                projectedPeakTotal, projectedJavaAfter, 150L,
                realInfo.systemAvailMB,
                projectedJavaAfter, (long) (realInfo.javaMaxMB * 0.85),
                systemWillFit, javaWillFit
        ));

        return canFit;
    }

    /**
     * Measure Unity's baseline from current PSS (minus 70MB SDK overhead)
     * and blend it into the stored measurement (70% old, 30% new).
     */
    public void captureUnityBaseline() {
        if (!UnityUtils.isUnityActive()) {
            ContraUtils.log(TAG, "d", "Unity not active, cannot measure baseline");
            return;
        }

        try {
            RealMemoryInfo realInfo = getRealMemoryInfo();
            // Example: 400MB PSS gives 330MB. Under 70MB of PSS the result is 0, which the next
            // call treats as no measurement.
            long unityBaseline = Math.max(0, realInfo.totalPssMB - 70);

            // 0 means no stored value, so the first sample is taken as is. After that it is 70%
            // old + 30% new; 330MB then 400MB gives 351MB.
            if (mMeasuredUnityBaselineMB == 0) {
                // First measurement - use it directly
                mMeasuredUnityBaselineMB = unityBaseline;
            } else {
                mMeasuredUnityBaselineMB = (long) (mMeasuredUnityBaselineMB * 0.7 + unityBaseline * 0.3);
            }

            mCurrentUnityBaselineMB = mMeasuredUnityBaselineMB;
            ContraUtils.log(TAG, "i", String.format(
                    "✓ Captured Unity baseline: %dMB (PSS: %dMB - SDK overhead: %dMB)",
                    mCurrentUnityBaselineMB, realInfo.totalPssMB, 70L));

            // Persists at once and also bumps the shared measurement count.
            saveMeasuredValues();
        } catch (Exception e) {
            ContraUtils.log(TAG, "w", "Failed to capture Unity baseline: " + e.getMessage());
        }
    }

    // ==================== CONFIGURATION METHODS ====================

    /**
     * Request Unity to release memory to free up RAM, then run aggressive GC.
     */
    public void requestUnityMemoryRelease(Context context) {
        if (!sEnabled || !sUnityReleaseEnabled) {
            ContraUtils.log(TAG, "d", "Unity memory release DISABLED - skipping");
            return;
        }

        ContraUtils.log(TAG, "i", "Requesting Unity memory release...");

        try {
            // Send signal to Unity to release memory
            UnityUtils.sendUnityMessage(context, "MemoryManager", "ReleaseNonEssential", "");
            ContraUtils.log(TAG, "d", "Unity memory release message sent");

            // Also trigger native-level memory release on Unity side
            UnityUtils.sendUnityMessage(context, "MemoryManager", "OnLowMemory", "");

            // Give Unity time to release memory
            try {
                // Blocks the calling thread for 200ms plus the 50ms GC wait, so a main-thread call
                // stalls it at least that long.
                Thread.sleep(200);
            } catch (InterruptedException ignored) {
                // Restores the interrupt flag and still runs the GC rather than returning.
                Thread.currentThread().interrupt();
            }

            // After Unity releases, do aggressive GC
            performAggressiveGC();
        } catch (Exception e) {
            ContraUtils.log(TAG, "w", "Failed to request Unity memory release: " + e.getMessage());
        }
    }

    /**
     * Force garbage collection with verification.
     */
    public void performAggressiveGC() {
        ContraUtils.log(TAG, "d", "Performing aggressive GC...");

        long before = getUsedHeapMB();

        // Multiple GC passes are more thorough
        System.gc();
        System.runFinalization();
        System.gc();

        // Wait a bit for GC to complete
        try {
            // The sleep gives the collector time before the second reading. "freed" can be
            // negative if other threads allocate meanwhile.
            Thread.sleep(50);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }

        long after = getUsedHeapMB();
        ContraUtils.log(TAG, "d", String.format("GC complete: %dMB -> %dMB (freed %dMB)",
                before, after, before - after));
    }

    // ==================== LISTENER ====================

    public void setListener(MemoryGuardListener listener) {
        mListener = listener;
    }

    /**
     * Unregister system memory callbacks and stop monitoring if it is running.
     */
    public void cleanup() {
        try {
            // sInstance is not cleared, so getInstance keeps returning this object, now without
            // system callbacks.
            mContext.unregisterComponentCallbacks(this);
            ContraUtils.log(TAG, "d", "Unregistered memory callbacks");
        } catch (Exception e) {
            ContraUtils.log(TAG, "w", "Failed to unregister callbacks: " + e.getMessage());
        }

        // Stops at once, skipping the 8s minimum that stopAsyncMonitoring enforces, so the spike
        // is recorded only if more than 1s has run.
        if (mIsMonitoring.get()) {
            doStopAsyncMonitoring();
        }
    }

    // ==================== FEATURE FLAG METHODS ====================
    // These static methods allow enabling/disabling MemoryGuard features.
    // Disabled features are skipped.

    /**
     * Disable all MemoryGuard features.
     */
    public static void disableAll() {
        // Only the master flag is cleared; the per-feature flags keep their values. Every gated
        // method tests sEnabled first, so everything stays off until enableAll(), which also turns
        // each per-feature flag back on.
        sEnabled = false;
        ContraUtils.log(TAG, "w", "⚠ ALL MEMORY GUARD FEATURES DISABLED");
    }

    /**
     * Enable all MemoryGuard features.
     */
    public static void enableAll() {
        sEnabled = true;
        sUnityReleaseEnabled = true;
        sPreFlightEnabled = true;
        sAsyncMonitorEnabled = true;
        sEmergencyGCEnabled = true;
        sMemoryWaitEnabled = true;
        ContraUtils.log(TAG, "i", "✓ All memory guard features enabled");
    }

    /**
     * Disable Unity memory release.
     * Unity will not receive memory release messages from this guard.
     */
    public static void disableUnityRelease() {
        sUnityReleaseEnabled = false;
        ContraUtils.log(TAG, "w", "⚠ Unity memory release DISABLED");
    }

    /**
     * Disable pre-flight memory checks.
     * preFlightCheck() will return PROCEED_PARALLEL immediately.
     */
    public static void disablePreFlight() {
        sPreFlightEnabled = false;
        ContraUtils.log(TAG, "w", "⚠ Pre-flight checks DISABLED");
    }

    /**
     * Disable async memory monitoring.
     * startAsyncMonitoring() will be skipped - no background monitoring thread.
     */
    public static void disableAsyncMonitor() {
        sAsyncMonitorEnabled = false;
        ContraUtils.log(TAG, "w", "⚠ Async monitoring DISABLED");
    }

    /**
     * Disable emergency garbage collection.
     * Emergency GC won't be triggered on main thread during critical memory situations.
     */
    public static void disableEmergencyGC() {
        sEmergencyGCEnabled = false;
        ContraUtils.log(TAG, "w", "⚠ Emergency GC DISABLED");
    }

    /**
     * Disable memory wait mechanism.
     * RN init will proceed immediately without waiting for memory cleanup.
     */
    public static void disableMemoryWait() {
        sMemoryWaitEnabled = false;
        ContraUtils.log(TAG, "w", "⚠ Memory wait DISABLED");
    }

    /**
     * Check if MemoryGuard is currently enabled.
     */
    public static boolean isEnabled() {
        return sEnabled;
    }

    /**
     * Get status of all feature flags for debugging.
     */
    public static String getFeatureFlagStatus() {
        return String.format("MemoryGuard[enabled=%b, unityRelease=%b, preFlight=%b, asyncMonitor=%b, emergencyGC=%b, memWait=%b]",
                sEnabled, sUnityReleaseEnabled, sPreFlightEnabled, sAsyncMonitorEnabled, sEmergencyGCEnabled, sMemoryWaitEnabled);
    }

    /**
     * Load measured values from persistent storage.
     */
    private void loadMeasuredValues() {
        try {
            SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // Missing keys read as 0, which the constructor treats as use the fallback. On any
            // exception the fields keep 0, with the same effect.
            mMeasuredUnityBaselineMB = prefs.getLong(KEY_MEASURED_UNITY_MB, 0);
            mMeasuredRNSpikeMB = prefs.getLong(KEY_MEASURED_RN_SPIKE_MB, 0);

            int measurementCount = prefs.getInt(KEY_MEASUREMENT_COUNT, 0);
            if (mMeasuredUnityBaselineMB > 0 || mMeasuredRNSpikeMB > 0) {
                ContraUtils.log(TAG, "i", String.format(
                        "✓ Loaded measured values: Unity=%dMB, RN=%dMB (from %d measurements)",
                        mMeasuredUnityBaselineMB, mMeasuredRNSpikeMB, measurementCount));
            }
        } catch (Exception e) {
            ContraUtils.log(TAG, "w", "Failed to load measured values: " + e.getMessage());
        }
    }

    /**
     * Save measured values to persistent storage.
     */
    private void saveMeasuredValues() {
        try {
            SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            // Only positive values are written, so a zero in memory never erases a stored
            // measurement.
            if (mMeasuredUnityBaselineMB > 0) {
                editor.putLong(KEY_MEASURED_UNITY_MB, mMeasuredUnityBaselineMB);
            }
            if (mMeasuredRNSpikeMB > 0) {
                editor.putLong(KEY_MEASURED_RN_SPIKE_MB, mMeasuredRNSpikeMB);
            }
            // The count grows on every save, whichever value changed.
            int count = prefs.getInt(KEY_MEASUREMENT_COUNT, 0) + 1;
            editor.putInt(KEY_MEASUREMENT_COUNT, count);
            // apply() writes to disk in the background; the in-memory preferences already hold the
            // new values.
            editor.apply();

            ContraUtils.log(TAG, "d", String.format(
                    "✓ Saved measured values: Unity=%dMB, RN=%dMB (measurement #%d)",
                    mMeasuredUnityBaselineMB, mMeasuredRNSpikeMB, count));
        } catch (Exception e) {
            ContraUtils.log(TAG, "w", "Failed to save measured values: " + e.getMessage());
        }
    }

    /* Update RN spike measurement with actual measured spike.
     * Uses exponential moving average to smooth out variations.
     * Also immediately updates the current requirement with the new measured value.
     * <p>
     * Weight: 70% old, 30% new.
     *
     * @param measuredSpikeMB The measured spike from this init cycle
     */
    private void updateRNSpikeMeasurement(long measuredSpikeMB) {
        // The guard keeps 0 meaning nothing measured.
        if (measuredSpikeMB <= 0) {
            return;
        }

        // Example: stored 200MB, new 300MB gives 140 + 90 = 230MB, truncated by the cast.
        if (mMeasuredRNSpikeMB == 0) {
            // First measurement - use it directly
            mMeasuredRNSpikeMB = measuredSpikeMB;
        } else {
            // Exponential moving average (70% old, 30% new)
            mMeasuredRNSpikeMB = (long) (
                    mMeasuredRNSpikeMB * 0.7 +
                            measuredSpikeMB * 0.3
            );
        }

        // Update current requirement immediately so next init uses new value
        mCurrentRNSpikeMB = mMeasuredRNSpikeMB;
        // Same buffer rule as the constructor: 230MB gives max(34, 50) = 50, so 280MB total. The
        // PSS thresholds are not recomputed.
        long safetyBuffer = Math.max((long) (mCurrentRNSpikeMB * SAFETY_BUFFER_PERCENT), MIN_SAFETY_BUFFER_MB);
        mCurrentTotalRequiredMB = mCurrentRNSpikeMB + safetyBuffer;

        ContraUtils.log(TAG, "i", String.format(
                "✓ Updated RN spike measurement: %dMB (actual: %dMB) → Total required: %dMB",
                mMeasuredRNSpikeMB, measuredSpikeMB, mCurrentTotalRequiredMB));

        saveMeasuredValues();
    }

    /**
     * Save domain-separated memory deltas from profiler for future predictions.
     * Uses exponential moving average to smooth measurements.
     *
     * @param dalvikDelta   Dalvik heap change in MB
     * @param nativeDelta   Native heap change in MB
     * @param graphicsDelta Graphics change in MB
     * @param codeDelta     Code change in MB
     * @param totalPssDelta Total PSS change in MB
     */
    private void saveMeasuredDeltasToPrefs(long dalvikDelta, long nativeDelta, long graphicsDelta,
                                           long codeDelta, long totalPssDelta) {
        // This uses a different preferences file from PREFS_NAME, and this class never reads these
        // keys back.
        SharedPreferences prefs = mContext.getSharedPreferences("lanravo_memory_measurements", Context.MODE_PRIVATE);

        // Get current saved values (defaults to this measurement if not saved yet)
        long currentDalvikDelta = prefs.getLong("rn_dalvik_delta_mb", dalvikDelta);
        // Each key defaults to the current sample, so the first save stores that sample (0.7x +
        // 0.3x = x, up to float rounding).
        long currentNativeDelta = prefs.getLong("rn_native_delta_mb", nativeDelta);
        long currentGraphicsDelta = prefs.getLong("rn_graphics_delta_mb", graphicsDelta);
        long currentCodeDelta = prefs.getLong("rn_code_delta_mb", codeDelta);
        long currentTotalPssDelta = prefs.getLong("rn_total_pss_delta_mb", totalPssDelta);

        // Use exponential moving average: 70% historical, 30% new measurement
        long newDalvikDelta = (long) (currentDalvikDelta * 0.7f + dalvikDelta * 0.3f);
        // Float weights, then a truncating cast: old 100, new 41 gives 70 + 12.3 = 82.
        long newNativeDelta = (long) (currentNativeDelta * 0.7f + nativeDelta * 0.3f);
        long newGraphicsDelta = (long) (currentGraphicsDelta * 0.7f + graphicsDelta * 0.3f);
        long newCodeDelta = (long) (currentCodeDelta * 0.7f + codeDelta * 0.3f);
        long newTotalPssDelta = (long) (currentTotalPssDelta * 0.7f + totalPssDelta * 0.3f);

        prefs.edit()
                .putLong("rn_dalvik_delta_mb", newDalvikDelta)
                .putLong("rn_native_delta_mb", newNativeDelta)
                .putLong("rn_graphics_delta_mb", newGraphicsDelta)
                .putLong("rn_code_delta_mb", newCodeDelta)
                .putLong("rn_total_pss_delta_mb", newTotalPssDelta)
                .apply();

        ContraUtils.log(TAG, "i", "✓ Saved smoothed measurements for future predictions");
    }

    // ==================== INITIALIZATION DECISION ====================

    /**
     * Decision result from memory check.
     * Indicates whether RN initialization should proceed immediately or wait.
     */
    public enum InitDecision {
        /**
         * Memory is PLENTY. Initialize RN IMMEDIATELY in parallel.
         * No waiting needed.
         */
        PROCEED_PARALLEL,

        /**
         * Memory is OK but not ideal. Initialize with monitoring.
         * Proceed but watch for exceeded limits.
         */
        PROCEED_MONITORED,

        /**
         * Memory is TIGHT but recoverable.
         * Wait for Unity memory release or GC.
         */
        WAIT_FOR_MEMORY,

        /**
         * Request Unity to release non-essential memory.
         */
        REQUEST_UNITY_RELEASE,

        /**
         * Critical memory situation. Abort initialization.
         */
        ABORT
    }

    /**
     * Result object from memory pre-flight check.
     * Contains all metrics and the decision.
     */
    public static final class MemoryCheckResult {
        public final InitDecision decision;
        public final long currentUsedMB;
        public final long maxHeapMB;
        public final long availableMB;
        public final int freePercent;
        public final long estimatedUnityMB;
        public final boolean canFitRNInit;
        public final boolean pssAllowsRNInit;
        public final boolean javaHeapAllowsRNInit;
        public final long usedHeapMB;
        public final long actualHeapLimit;
        public final long estimatedJavaAfterRN;
        public final String reason;

        MemoryCheckResult(InitDecision decision,
                          long used, long max, long available, int freePercent,
                          long unityMB, boolean canFit, boolean pssAllows, boolean javaAllows,
                          long actualHeapUsed, long actualHeapLimit, long projectedJavaUsed, String reason) {
            this.decision = decision;
            this.currentUsedMB = used;
            this.maxHeapMB = max;
            this.availableMB = available;
            this.freePercent = freePercent;
            this.estimatedUnityMB = unityMB;
            this.canFitRNInit = canFit;
            this.pssAllowsRNInit = pssAllows;
            this.javaHeapAllowsRNInit = javaAllows;
            // preFlightCheck passes the same value here as for currentUsedMB.
            this.usedHeapMB = actualHeapUsed;
            this.actualHeapLimit = actualHeapLimit;
            this.estimatedJavaAfterRN = projectedJavaUsed;
            this.reason = reason;
        }

        @Override
        public String toString() {
            return String.format(Locale.US,
                    "MemoryCheckResult{decision=%s, used=%dMB, max=%dMB, avail=%dMB, free=%d%%, unity~%dMB, canFit=%b, reason='%s'}",
                    decision, currentUsedMB, maxHeapMB, availableMB, freePercent,
                    estimatedUnityMB, canFitRNInit, reason);
        }
    }

    /**
     * Estimate Unity's memory usage from used heap.
     * Conservative heuristic: heap above 100MB minus 30MB.
     */
    private long estimateUnityMemoryUsage(long usedHeapMB) {
        if (usedHeapMB > 100) {
            return Math.max(0, usedHeapMB - 30);
        }
        return 0;
    }

    /**
     * Estimate Unity memory from PSS (Linux Proportional Set Size).
     */
    private long estimateUnityFromPSS(RealMemoryInfo realInfo) {
        // Simplified: assume RN accounts for 80MB, rest is Unity
        long rnLikelyNative = 80; // Conservative RN native estimate
        // Example: 500MB PSS gives 420MB; never negative.
        long unitMB = Math.max(0, realInfo.totalPssMB - rnLikelyNative);
        return unitMB;
    }

    /**
     * Estimate Unity memory from native heap usage.
     */
    private long estimateUnityMemoryUsageReal(RealMemoryInfo realInfo) {
        // Native heap used minus RN's native portion
        long nativeUnity = realInfo.nativeUsedMB;

        // Only applies once native heap exceeds 100MB
        if (nativeUnity > 100) {
            long rnNativeLikely = 30; // RN's native components (JS engines, etc)
            return Math.max(0, nativeUnity - rnNativeLikely);
        }
        return 0;
    }

    /**
     * Log pre-flight check results.
     */
    private void logPreFlightResult(MemoryCheckResult result) {
        // ABORT logs as an error, PROCEED_PARALLEL as info, and every other decision as a warning.
        String level = result.decision == InitDecision.ABORT
                ? "e"
                : (result.decision == InitDecision.PROCEED_PARALLEL ? "i" : "w");

        StringBuilder sb = new StringBuilder();
        sb.append("\n\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557\n");
        sb.append("║             PRE-FLIGHT MEMORY CHECK                      ║\n");
        sb.append("\u2560\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2563\n");
        sb.append(String.format("║  Current Used:     %4dMB / %4dMB (%2d%% free)           ║\n",
                result.currentUsedMB, result.maxHeapMB, result.freePercent));
        sb.append(String.format("║  Available:        %4dMB                                ║\n",
                result.availableMB));
        sb.append(String.format("║  Unity Estimate:   %4dMB %s               ║\n",
                result.estimatedUnityMB,
                mMeasuredUnityBaselineMB > 0 ? "(measured)" : "(est)"));
        sb.append(String.format("║  RN Requirement:   %4dMB %s               ║\n",
                mCurrentTotalRequiredMB,
                mMeasuredRNSpikeMB > 0 ? "(measured)" : "(est)"));
        sb.append(String.format("║  Java Projection:  %3dMB → ~%3dMB (safe limit: %3dMB) ║\n",
                result.usedHeapMB,
                result.estimatedJavaAfterRN,
                result.actualHeapLimit));
        sb.append(String.format("║  Can Fit RN Init:  %-5s (PSS:%-2s Java:%-2s)              ║\n",
                result.canFitRNInit ? "YES" : "NO",
                result.pssAllowsRNInit ? "✓" : "✗",
                result.javaHeapAllowsRNInit ? "✓" : "✗"));
        sb.append("\u2560\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2563\n");
        sb.append(String.format("║  DECISION: %-44s ║\n",
                result.decision));
        sb.append(String.format("║  Reason: %-46s ║\n",
                result.reason));
        sb.append("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d");

        ContraUtils.log(TAG, level, sb.toString());
    }

    // ==================== MEMORY WAIT ====================

    /**
     * Prepare memory for RN init and wait briefly if it is still tight.
     * <p>
     * Strategy:
     * 1. If Unity is estimated above 200MB and active, request its memory release and wait 500ms
     * 2. Run aggressive GC
     * 3. Run the pre-flight check; PROCEED_PARALLEL or PROCEED_MONITORED → return true
     * 4. Otherwise re-check every 100ms up to the max wait time
     *
     * @return true if RN init should proceed, false if the wait was interrupted
     */
    public boolean waitForSafeMemory() {
        return waitForSafeMemory(MAX_WAIT_TIME_MS);
    }

    /**
     * Wait for memory to be safe with configurable max wait.
     * <p>
     * After the max wait time this still returns true (proceed with monitoring).
     */
    public boolean waitForSafeMemory(long maxWaitTimeMS) {
        if (!sEnabled || !sMemoryWaitEnabled) {
            ContraUtils.log(TAG, "d", "Memory wait DISABLED - proceeding immediately");
            return true;
        }

        ContraUtils.log(TAG, "i", "\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557");
        ContraUtils.log(TAG, "i", "║         OPTIMIZING MEMORY FOR RN INIT                    ║");
        ContraUtils.log(TAG, "i", "\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d");

        RealMemoryInfo unityInfo = getRealMemoryInfo();
        // The estimate is PSS minus 80MB, so the release branch runs only when PSS is above 280MB
        // and Unity is active.
        long estimatedUnityMB = estimateUnityFromPSS(unityInfo);

        if (estimatedUnityMB > 200 && UnityUtils.isUnityActive()) {
            ContraUtils.log(TAG, "i", String.format(
                    "🎮 Unity using ~%dMB - requesting memory release", estimatedUnityMB));

            // Async Unity memory release (non-blocking)
            requestUnityMemoryReleaseAsync();

            // Give the Unity memory release time to take effect
            try {
                // The release is posted to the main looper. If this method runs on the main
                // thread, that post cannot run during this sleep and executes only after the
                // method returns.
                Thread.sleep(UNITY_RELEASE_TIMEOUT_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        // Perform aggressive GC
        ContraUtils.log(TAG, "i", "🧹 Running aggressive GC");
        performAggressiveGC();

        MemoryCheckResult checkResult = preFlightCheck();
        if (checkResult.decision == InitDecision.PROCEED_PARALLEL ||
                checkResult.decision == InitDecision.PROCEED_MONITORED) {
            ContraUtils.log(TAG, "i", "✓ Memory optimized successfully - proceeding");
            return true;
        }

        // If still not ready, wait BRIEFLY with conditional checks
        ContraUtils.log(TAG, "i", String.format(
                "⏳ Memory still tight - brief wait (max %dms)", maxWaitTimeMS));

        // The timed wait starts here. Total blocking is the 500ms Unity wait, plus the GC, plus up
        // to maxWaitTimeMS and one more interval: about 2.6s with defaults.
        long startTime = System.currentTimeMillis();
        long elapsed = 0;

        // Each pass runs a full preFlightCheck with its logging, so the default 2s with 100ms
        // sleeps means roughly 20 checks.
        while (elapsed < maxWaitTimeMS) {
            checkResult = preFlightCheck();

            // Check if conditions are now good
            if (checkResult.decision == InitDecision.PROCEED_PARALLEL ||
                    checkResult.decision == InitDecision.PROCEED_MONITORED) {
                long waitDuration = System.currentTimeMillis() - startTime;
                ContraUtils.log(TAG, "i", String.format(
                        "✓ Memory safe after %dms", waitDuration));
                return true;
            }

            try {
                Thread.sleep(WAIT_CHECK_INTERVAL_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                ContraUtils.log(TAG, "w", "Memory wait interrupted");
                // An interrupt is the only path that returns false; the interrupt flag is restored
                // for the caller.
                return false;
            }

            elapsed = System.currentTimeMillis() - startTime;
        }

        // Timeout reached - proceed with monitoring
        ContraUtils.log(TAG, "w", String.format(
                "⚠ Memory optimization completed (%dms) - proceeding with monitoring",
                maxWaitTimeMS));
        // A timeout still returns true, so WAIT_FOR_MEMORY only delays RN init and never blocks
        // it.
        return true;
    }

    /**
     * Asynchronous Unity memory release - doesn't block the calling thread.
     */
    private void requestUnityMemoryReleaseAsync() {
        // Gated by the same flags as requestUnityMemoryRelease, not by sEmergencyGCEnabled.
        if (!sEnabled || !sUnityReleaseEnabled) {
            return;
        }

        // Always posts to the main looper and returns at once. The catch keeps an exception from
        // escaping into that looper.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                ContraUtils.log(TAG, "w", "⚡ EMERGENCY Unity memory release request (cooldown bypassed)");
                // forceRelease=true bypasses the release cooldown
                UnityUtils.requestMemoryRelease(mContext, true);
            } catch (Exception e) {
                ContraUtils.log(TAG, "e", "Emergency Unity release failed: " + e.getMessage());
            }
        });
    }

    // ==================== COMPONENTCALLBACKS2 IMPLEMENTATION ====================
    // Android system calls these methods when memory pressure occurs.

    /**
     * Called when the device configuration changes.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Not memory related - ignore
    }

    /**
     * Called when the system is running low on memory.
     * Runs aggressive GC, asks Unity to release memory and notifies the listener.
     */
    @Override
    public void onLowMemory() {
        ContraUtils.log(TAG, "e", "💀 onLowMemory() - SYSTEM CRITICALLY LOW ON MEMORY!");
        // Pressure is set without a level; only a later onTrimMemory below RUNNING_LOW clears it.
        mSystemUnderMemoryPressure = true;
        mLastTrimMemoryTime = System.currentTimeMillis();

        // IMMEDIATE ACTIONS:
        // 1. Force aggressive GC
        performAggressiveGC();

        // 2. Request Unity to release memory immediately
        if (UnityUtils.isUnityActive()) {
            try {
                ContraUtils.log(TAG, "e", "CRITICAL: Forcing Unity memory release");
                UnityUtils.requestMemoryRelease(mContext);
            } catch (Exception e) {
                ContraUtils.log(TAG, "e", "Critical Unity release failed: " + e.getMessage());
            }
        }

        // 3. Notify listener
        if (mListener != null) {
            // The listener receives 0 for used and max because no heap is measured here.
            mListener.onMemoryCritical("System onLowMemory()", 0, 0);
        }
    }

    /**
     * Called when the system needs memory from the application.
     * <p>
     * Levels:
     * - TRIM_MEMORY_RUNNING_CRITICAL (15): System is critically low
     * - TRIM_MEMORY_RUNNING_LOW (10): System is low, start releasing caches
     * - TRIM_MEMORY_RUNNING_MODERATE (5): System memory getting low
     * - TRIM_MEMORY_BACKGROUND (40): App moved to background
     * - TRIM_MEMORY_UI_HIDDEN (20): UI hidden, release UI resources
     * - TRIM_MEMORY_COMPLETE (80): System about to kill app, release EVERYTHING
     *
     * @param level The trim level (use constants from ComponentCallbacks2)
     */
    @Override
    public void onTrimMemory(int level) {
        // Written here and read by getters on other threads, hence the volatile fields.
        mCurrentTrimLevel = level;
        mLastTrimMemoryTime = System.currentTimeMillis();

        String levelName = getTrimLevelName(level);
        boolean wasUnderMemoryPressure = mSystemUnderMemoryPressure;
        // Any level from RUNNING_LOW (10) upward counts as pressure, including UI_HIDDEN and the
        // background levels. RUNNING_MODERATE clears it.
        mSystemUnderMemoryPressure = level >= TRIM_MEMORY_RUNNING_LOW;

        ContraUtils.log(TAG, "w", String.format(
                "⚠️ SYSTEM MEMORY PRESSURE: %s (level=%d) - %s",
                levelName, level, mSystemUnderMemoryPressure ? "CRITICAL" : "moderate"));

        // RESPOND BASED ON LEVEL - highest level first

        if (level == TRIM_MEMORY_UI_HIDDEN) {
            // UI HIDDEN: Release UI-related resources (the UI is out of sight; no memory pressure)
            ContraUtils.log(TAG, "d", "UI_HIDDEN: App in background, can trim caches");
            System.gc();
        } else if (level >= TRIM_MEMORY_RUNNING_CRITICAL) {
            // The tests are lower bounds checked in descending order, so each level takes the
            // first branch it reaches.
            ContraUtils.log(TAG, "e", "🚨 RUNNING_CRITICAL: System critically low on memory!");

            // Emergency actions:
            performAggressiveGC();

            // Force Unity to release memory immediately
            if (UnityUtils.isUnityActive()) {
                ContraUtils.log(TAG, "e", "Requesting EMERGENCY Unity memory release");
                try {
                    UnityUtils.requestMemoryRelease(mContext);
                } catch (Exception e) {
                    ContraUtils.log(TAG, "e", "Emergency Unity release failed: " + e.getMessage());
                }
            }

            if (mListener != null) {
                mListener.onMemoryCritical("System TRIM_MEMORY_RUNNING_CRITICAL", 0, 0);
            }
        } else if (level >= TRIM_MEMORY_RUNNING_LOW) {
            // LOW: System is running low
            ContraUtils.log(TAG, "w", "⚠ RUNNING_LOW: System low on memory - triggering GC");

            // Trigger GC but don't block for too long
            System.gc();

            // Zeros are passed because no heap is measured here.
            if (mListener != null) {
                mListener.onMemoryWarning("System TRIM_MEMORY_RUNNING_LOW", 0, 0, 0);
            }
        } else if (level >= TRIM_MEMORY_RUNNING_MODERATE) {
            // MODERATE: Memory is getting tight
            ContraUtils.log(TAG, "i", "📊 RUNNING_MODERATE: System memory getting low");
        }

        // Log state change
        if (mSystemUnderMemoryPressure != wasUnderMemoryPressure) {
            // Logs only when the flag changes, not on every callback.
            if (mSystemUnderMemoryPressure) {
                ContraUtils.log(TAG, "e", "⚠️ SYSTEM NOW UNDER MEMORY PRESSURE - Adaptive thresholds will be more aggressive");
            } else {
                ContraUtils.log(TAG, "i", "✓ System memory pressure relieved");
            }
        }
    }

    /**
     * Get human-readable trim level name.
     */
    private String getTrimLevelName(int level) {
        switch (level) {
            case TRIM_MEMORY_COMPLETE:
                return "COMPLETE";
            case TRIM_MEMORY_MODERATE:
                return "MODERATE";
            case TRIM_MEMORY_BACKGROUND:
                return "BACKGROUND";
            case TRIM_MEMORY_UI_HIDDEN:
                return "UI_HIDDEN";
            case TRIM_MEMORY_RUNNING_CRITICAL:
                return "RUNNING_CRITICAL";
            case TRIM_MEMORY_RUNNING_LOW:
                return "RUNNING_LOW";
            case TRIM_MEMORY_RUNNING_MODERATE:
                return "RUNNING_MODERATE";
            default:
                return "UNKNOWN(" + level + ")";
        }
    }

    /**
     * Check if system is currently under memory pressure.
     * Based on onTrimMemory/onLowMemory callbacks received.
     */
    public boolean isSystemUnderMemoryPressure() {
        return mSystemUnderMemoryPressure;
    }

    /**
     * Get the most recent trim memory level received.
     */
    public int getCurrentTrimLevel() {
        // Before any callback this returns 0, the field's initial value, which is not a trim
        // level the system sends.
        return mCurrentTrimLevel;
    }

    /**
     * Get time since last onTrimMemory/onLowMemory callback.
     */
    public long getTimeSinceLastTrimMemory() {
        // 0 marks no callback yet. It is reported as Long.MAX_VALUE, so a recency comparison
        // treats it as long ago.
        if (mLastTrimMemoryTime == 0) return Long.MAX_VALUE;
        return System.currentTimeMillis() - mLastTrimMemoryTime;
    }

    /**
     * Check if system reports low memory (from ActivityManager).
     */
    public boolean isSystemLowMemory() {
        if (mActivityManager != null) {
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            // Queried fresh on every call, unlike the threshold read once in the constructor.
            mActivityManager.getMemoryInfo(memInfo);
            return memInfo.lowMemory;
        }
        return false;
    }

    /**
     * Get current memory thresholds calculated at startup.
     */
    public long getSafePSSThreshold() {
        return mSafePSSThreshold;
    }

    public long getDangerPSSThreshold() {
        return mDangerPSSThreshold;
    }

    public long getCriticalPSSThreshold() {
        return mCriticalPSSThreshold;
    }

    /**
     * Current values (from measurements with fallback).
     */
    public long getCurrentUnityBaselineMB() {
        return mCurrentUnityBaselineMB;
    }

    public long getCurrentRNSpikeMB() {
        return mCurrentRNSpikeMB;
    }

    public long getCurrentTotalRequiredMB() {
        return mCurrentTotalRequiredMB;
    }
}
