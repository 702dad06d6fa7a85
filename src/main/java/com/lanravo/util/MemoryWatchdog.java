package com.lanravo.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Memory Watchdog for real-time heap monitoring during SDK operations.
 *
 * <p>This class periodically monitors heap usage and notifies listeners
 * when the memory alert level changes.
 *
 * <h3>Usage:</h3>
 * <pre>
 * MemoryWatchdog watchdog = MemoryWatchdog.getInstance(context);
 * watchdog.startMonitoring();
 *
 * // Later...
 * watchdog.stopMonitoring();
 * </pre>
 *
 * <h3>Alert Thresholds:</h3>
 * <ul>
 *   <li><b>Warning:</b> 25% or less heap free</li>
 *   <li><b>Critical:</b> 15% or less heap free</li>
 *   <li><b>Danger:</b> 5% or less heap free or lowMemory flag set</li>
 * </ul>
 */
public final class MemoryWatchdog {

    private static final String TAG = "LANRAVO_MEM_WATCH";

    // Alert thresholds (percentage of heap free)
    private static final int WARNING_THRESHOLD_PERCENT = 25;
    private static final int CRITICAL_THRESHOLD_PERCENT = 15;
    private static final int DANGER_THRESHOLD_PERCENT = 5;

    // Monitoring intervals
    private static final long DEFAULT_INTERVAL_MS = 2000;  // Check every 2 seconds
    private static final long INTENSIVE_INTERVAL_MS = 500; // Check every 500ms

    // Singleton
    private static MemoryWatchdog sInstance;

    private final Context mContext;
    private final ActivityManager mActivityManager;

    // Monitoring state
    private boolean mIsMonitoring = false;
    private long mMonitoringInterval = DEFAULT_INTERVAL_MS;
    private Handler mMonitorHandler;
    private HandlerThread mMonitorThread;

    // Historical data
    private final List<Long> mMemorySamples = new ArrayList<>();
    private final List<Long> mSampleTimes = new ArrayList<>();
    private static final int TREND_SAMPLE_COUNT = 10;  // Keep last 10 samples

    // Peak statistics
    private long mPeakMemoryMB = 0;
    private long mMonitoringStartTime = 0;

    // Listeners for memory alerts
    private final List<MemoryAlertListener> mListeners = new ArrayList<>();

    // Current alert level
    private AlertLevel mCurrentAlertLevel = AlertLevel.NORMAL;

    /**
     * Callback interface for memory alerts.
     */
    public interface MemoryAlertListener {
        /**
         * Called when memory state changes.
         *
         * @param level  The new alert level
         * @param state  Current memory state
         */
        void onMemoryAlert(AlertLevel level, DeviceCapabilityManager.MemoryState state);
    }

    /**
     * Alert levels for memory pressure.
     */
    public enum AlertLevel {
        NORMAL,     // > 25% heap free
        WARNING,    // 15-25% heap free
        CRITICAL,   // 5-15% heap free
        DANGER      // <= 5% heap free or system low memory
    }

    private MemoryWatchdog(Context context) {
        // The application context is kept so this process-wide singleton never holds on to a
        // caller's Activity or other short-lived context.
        mContext = context.getApplicationContext();
        mActivityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
    }

    /**
     * Get singleton instance.
     */
    public static synchronized MemoryWatchdog getInstance(Context context) {
        // Only the first caller's context is used; later calls ignore their argument.
        if (sInstance == null) {
            sInstance = new MemoryWatchdog(context);
        }
        return sInstance;
    }

    /**
     * Start monitoring with default interval (2 seconds).
     */
    public void startMonitoring() {
        startMonitoring(DEFAULT_INTERVAL_MS);
    }

    /**
     * Start monitoring with intensive interval (500ms).
     */
    public void startIntensiveMonitoring() {
        startMonitoring(INTENSIVE_INTERVAL_MS);
        ContraUtils.log(TAG, "i", "=== INTENSIVE MONITORING STARTED ===");
    }

    /**
     * Start monitoring with custom interval.
     *
     * @param intervalMs Interval between checks in milliseconds
     */
    public synchronized void startMonitoring(long intervalMs) {
        // A second start while running only changes the interval. Samples, peak and start time are
        // kept, and the new interval applies from the next scheduled check.
        if (mIsMonitoring) {
            mMonitoringInterval = intervalMs;
            ContraUtils.log(TAG, "d", "Monitoring interval updated to " + intervalMs + "ms");
            return;
        }

        mMonitoringInterval = intervalMs;
        // Each new session starts with a fresh clock, sample window and peak.
        mMonitoringStartTime = System.currentTimeMillis();
        mMemorySamples.clear();
        mSampleTimes.clear();
        mPeakMemoryMB = 0;

        // Create background thread for monitoring
        mMonitorThread = new HandlerThread("MemoryWatchdog");
        mMonitorThread.start();
        // The handler is bound to the new thread's looper, so checks run off the caller's thread.
        mMonitorHandler = new Handler(mMonitorThread.getLooper());

        // The flag is set before the first post, otherwise the runnable's guard would return
        // without checking or rescheduling.
        mIsMonitoring = true;
        mMonitorHandler.post(mMonitorRunnable);

        ContraUtils.log(TAG, "i", String.format("=== MEMORY WATCHDOG STARTED (interval: %dms) ===", intervalMs));
    }

    /**
     * Stop monitoring and print summary.
     */
    public synchronized void stopMonitoring() {
        if (!mIsMonitoring) {
            return;
        }

        // The flag is cleared first, so a check that is already running skips rescheduling itself.
        mIsMonitoring = false;

        // Stop monitoring thread
        if (mMonitorHandler != null) {
            mMonitorHandler.removeCallbacks(mMonitorRunnable);
        }
        if (mMonitorThread != null) {
            // quitSafely still delivers messages that are already due; the runnable's flag check
            // turns those into no-ops.
            mMonitorThread.quitSafely();
            mMonitorThread = null;
            mMonitorHandler = null;
        }

        // Print summary
        long duration = System.currentTimeMillis() - mMonitoringStartTime;
        // Samples and peak are not cleared here, so the getters keep reporting the last session
        // until the next start.
        ContraUtils.log(TAG, "i", String.format(Locale.US,
                "=== MEMORY WATCHDOG STOPPED ===\n" +
                        "  Duration: %dms\n" +
                        "  Peak Memory: %dMB\n" +
                        "  Samples collected: %d\n" +
                        "===============================",
                duration, mPeakMemoryMB, mMemorySamples.size()));
    }

    /**
     * Add a listener for memory alerts.
     */
    public void addAlertListener(MemoryAlertListener listener) {
        synchronized (mListeners) {
            // Adding the same listener twice has no effect, so it is notified at most once per
            // alert.
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }
    }

    /**
     * Remove a memory alert listener.
     */
    public void removeAlertListener(MemoryAlertListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    /**
     * Get current alert level.
     */
    public AlertLevel getCurrentAlertLevel() {
        // This is the level from the last check. It stays NORMAL before the first check and keeps
        // its last value after stopping.
        return mCurrentAlertLevel;
    }

    /**
     * Get peak memory usage in MB since monitoring started.
     */
    public long getPeakMemoryMB() {
        return mPeakMemoryMB;
    }

    /**
     * Get a snapshot of current memory state right now.
     * This can be called at any time, not just during monitoring.
     */
    public DeviceCapabilityManager.MemoryState takeSnapshot(String label) {
        DeviceCapabilityManager dcm = DeviceCapabilityManager.getInstance(mContext);
        DeviceCapabilityManager.MemoryState state = dcm.getCurrentMemoryState();

        // Before any session the start time is 0, so t is then wall-clock milliseconds rather than
        // an offset into a session.
        long elapsed = System.currentTimeMillis() - mMonitoringStartTime;
        ContraUtils.log(TAG, "d", String.format(Locale.US, "[SNAPSHOT: %s] t=%dms %s",
                label, elapsed, state.toShortString()));

        return state;
    }

    /**
     * Check if memory usage is trending upward (possible leak).
     * Returns true if the average of the newer half of the samples exceeds
     * the average of the older half by more than 10MB.
     */
    public synchronized boolean isMemoryTrendingUp() {
        // At least 3 samples are required. With 3, the older half is sample 0 and the newer half
        // is samples 1 and 2. For example, 100, 105, 120 gives 100 against 112, and 112 > 110, so
        // the result is true.
        if (mMemorySamples.size() < 3) {
            return false;
        }

        int half = mMemorySamples.size() / 2;
        long olderSum = 0;
        for (int i = 0; i < half; i++) {
            olderSum += mMemorySamples.get(i);
        }
        // half is at least 1 here, so this division cannot divide by zero.
        long olderAverage = olderSum / half;

        long newerSum = 0;
        for (int i = half; i < mMemorySamples.size(); i++) {
            newerSum += mMemorySamples.get(i);
        }

        // With an odd count the middle sample falls in the newer half. The comparison uses integer
        // MB averages and must exceed the older average by more than 10.
        return newerSum / (mMemorySamples.size() - half) > olderAverage + 10;
    }

    /**
     * Get memory growth rate in MB per second.
     */
    public synchronized double getMemoryGrowthRateMBPerSecond() {
        if (mMemorySamples.size() < 2) {
            return 0.0;
        }

        long firstSample = mMemorySamples.get(0);
        long lastSample = mMemorySamples.get(mMemorySamples.size() - 1);
        long durationMs = mSampleTimes.get(mSampleTimes.size() - 1) - mSampleTimes.get(0);

        // Guards against division by zero, or a negative rate if the wall clock moved backwards.
        if (durationMs <= 0) {
            return 0.0;
        }

        // Example: the first sample is 100MB, the last is 130MB, and 15000ms lie between them, giving
        // 30 * 1000 / 15000 = 2.0 MB/sec.
        return ((double) (lastSample - firstSample) * 1000) / durationMs;
    }

    /**
     * Log a detailed memory report.
     */
    public void logDetailedReport(String context) {
        DeviceCapabilityManager dcm = DeviceCapabilityManager.getInstance(mContext);
        DeviceCapabilityManager.MemoryState state = dcm.getCurrentMemoryState();
        DeviceCapabilityManager.DeviceCapability cap = dcm.getDeviceCapability();
        DeviceCapabilityManager.InitStrategy strategy = dcm.determineInitStrategy();

        StringBuilder sb = new StringBuilder();
        sb.append("\n╔═══════════════════════════════════════════════════════════╗\n");
        sb.append(String.format("║  MEMORY REPORT: %-40s ║\n", context));
        sb.append("╠═══════════════════════════════════════════════════════════╣\n");
        sb.append(String.format("║  Java Heap:    %4dMB / %4dMB (%2d%% free)               ║\n",
                state.usedHeapMB, state.maxHeapMB, state.freePercent));
        sb.append(String.format("║  Native Heap:  %4dMB                                    ║\n", state.nativeHeapMB));
        sb.append(String.format("║  System Avail: %4dMB (lowMem: %-5s)                    ║\n",
                state.systemAvailMB, state.systemLowMemory));
        sb.append("╠═══════════════════════════════════════════════════════════╣\n");
        sb.append(String.format("║  Device:       %-20s Max Heap: %4dMB  ║\n",
                cap, dcm.getMaxHeapMB()));
        sb.append(String.format("║  Strategy:     %-40s ║\n", strategy));
        sb.append(String.format("║  Alert Level:  %-40s ║\n", mCurrentAlertLevel));

        // Trend, peak and rate lines appear only during a session, because they depend on its
        // samples.
        if (mIsMonitoring) {
            sb.append("╠═══════════════════════════════════════════════════════════╣\n");
            sb.append(String.format("║  Peak Memory:  %4dMB                                    ║\n", mPeakMemoryMB));
            sb.append(String.format("║  Trending:     %-40s ║\n", isMemoryTrendingUp() ? "UP ↑" : "STABLE →"));
            sb.append(String.format("║  Growth Rate:  %.2f MB/sec                              ║\n",
                    getMemoryGrowthRateMBPerSecond()));
        }

        sb.append("╚═══════════════════════════════════════════════════════════╝");

        ContraUtils.log(TAG, "i", sb.toString());
    }

    // ===== PRIVATE METHODS =====

    private final Runnable mMonitorRunnable = new Runnable() {
        @Override
        public void run() {
            // This handles a run that was already queued when monitoring stopped.
            if (!mIsMonitoring) {
                return;
            }

            // Catching here keeps one failed check from ending the periodic loop.
            try {
                checkMemory();
            } catch (Exception e) {
                ContraUtils.log(TAG, "e", "Error in memory check: " + e.getMessage());
            }

            // Schedule next check
            if (mIsMonitoring) {
                // A local copy is used because stopMonitoring may null the field from another
                // thread between the check and the call.
                Handler handler = mMonitorHandler;
                if (handler != null && handler.getLooper() == Looper.myLooper()) {
                    // The interval is read on every pass, which is how an interval change from
                    // startMonitoring takes effect.
                    handler.postDelayed(this, mMonitoringInterval);
                }
            }
        }
    };

    private void checkMemory() {
        // Gather memory stats
        Runtime runtime = Runtime.getRuntime();
        long maxMemory = runtime.maxMemory();
        // Free space is measured against maxMemory, so heap not yet grown counts as free. Example:
        // max 256MB and used 200MB give 56MB free, which is 21% and therefore WARNING.
        long usedMemory = runtime.totalMemory() - runtime.freeMemory();
        long usedMB = usedMemory / (1024 * 1024);
        long maxMB = maxMemory / (1024 * 1024);
        long freeMemory = maxMemory - usedMemory;
        long freeMB = freeMemory / (1024 * 1024);
        // Integer division truncates, so 5.9% free becomes 5 and is classed as DANGER.
        int percentFree = (int) ((freeMemory * 100) / maxMemory);

        // Native heap
        long nativeHeapMB = Debug.getNativeHeapAllocatedSize() / (1024 * 1024);

        // System memory
        long systemAvailMB = 0;
        boolean systemLowMemory = false;
        // Without the service, system memory reads as 0MB and low memory stays false.
        if (mActivityManager != null) {
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            mActivityManager.getMemoryInfo(memInfo);
            systemAvailMB = memInfo.availMem / (1024 * 1024);
            systemLowMemory = memInfo.lowMemory;
        }

        // Track samples for trend analysis
        synchronized (this) {
            mMemorySamples.add(usedMB);
            mSampleTimes.add(System.currentTimeMillis());
            // This keeps a sliding window of the newest 10 samples by dropping the oldest.
            if (mMemorySamples.size() > TREND_SAMPLE_COUNT) {
                mMemorySamples.remove(0);
                mSampleTimes.remove(0);
            }

            // Update peak
            if (usedMB > mPeakMemoryMB) {
                mPeakMemoryMB = usedMB;
            }
        }

        // Determine alert level
        AlertLevel newLevel;
        String logLevel;
        // Levels are tested from most to least severe, so each threshold only needs an upper
        // bound. The system low-memory flag forces DANGER whatever the heap shows.
        if (percentFree <= DANGER_THRESHOLD_PERCENT || systemLowMemory) {
            newLevel = AlertLevel.DANGER;
            logLevel = "e";
        } else if (percentFree <= CRITICAL_THRESHOLD_PERCENT) {
            newLevel = AlertLevel.CRITICAL;
            logLevel = "e";
        } else if (percentFree <= WARNING_THRESHOLD_PERCENT) {
            newLevel = AlertLevel.WARNING;
            logLevel = "w";
        } else {
            newLevel = AlertLevel.NORMAL;
            logLevel = "d";
        }

        long elapsed = System.currentTimeMillis() - mMonitoringStartTime;
        String trendIndicator = isMemoryTrendingUp() ? "↑" : "→";

        ContraUtils.log(TAG, logLevel, String.format(Locale.US,
                "[%s] t=%dms Java: %dMB/%dMB (%d%% free) Native: %dMB System: %dMB %s",
                newLevel, elapsed, usedMB, maxMB, percentFree, nativeHeapMB, systemAvailMB, trendIndicator));

        // Notify listeners if level changed or entering danger zone
        if (newLevel != mCurrentAlertLevel || newLevel == AlertLevel.DANGER) {
            mCurrentAlertLevel = newLevel;
            notifyListeners(newLevel, new DeviceCapabilityManager.MemoryState(
                    usedMB, maxMB, freeMB, percentFree, nativeHeapMB, systemAvailMB, systemLowMemory));
        }
    }

    private void notifyListeners(AlertLevel level, DeviceCapabilityManager.MemoryState state) {
        List<MemoryAlertListener> listenersCopy;
        synchronized (mListeners) {
            // Copying under the lock lets listeners add or remove listeners from inside a
            // callback, and callbacks run without holding the lock.
            listenersCopy = new ArrayList<>(mListeners);
        }

        for (MemoryAlertListener listener : listenersCopy) {
            // One throwing listener does not stop the others from being notified.
            try {
                listener.onMemoryAlert(level, state);
            } catch (Exception e) {
                ContraUtils.log(TAG, "e", "Error notifying listener: " + e.getMessage());
            }
        }
    }
}
