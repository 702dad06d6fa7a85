package com.lanravo.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;

import java.util.Locale;

/**
 * Central manager for device capability detection and memory state monitoring.
 *
 * Determines:
 * - Device capability tier (HIGH_END, MEDIUM, LOW_END)
 * - Current memory state (used, available, native heap)
 * - System low memory warnings
 * - Recommended initialization strategy based on device + memory state
 *
 * Usage:
 * <pre>
 *   DeviceCapabilityManager cap = DeviceCapabilityManager.getInstance(context);
 *   DeviceCapability deviceTier = cap.getDeviceCapability();
 *   MemoryState memState = cap.getCurrentMemoryState();
 *   InitStrategy strategy = cap.determineInitStrategy();
 * </pre>
 */
public final class DeviceCapabilityManager {

    private static final String TAG = "LANRAVO_DEVICE_CAP";

    /**
     * Added to SAFETY_BUFFER_MB, every headroom check needs 280 + 70 = 350 MB of available heap.
     */
    public static final long RN_INIT_MEMORY_REQUIREMENT_MB = 280;

    /**
     * Used only in the canSafelyInitializeRN log line. There 188 + 120 = 308 MB is printed as the
     * maximum acceptable usage, and it gates nothing.
     */
    public static final long UNITY_BASELINE_MEMORY_MB = 188;

    /**
     * Free-heap percentage a HIGH_END device needs for PARALLEL.
     */
    private static final int MIN_FREE_HEAP_PERCENT = 70;

    /**
     * Floor for canSafelyInitializeRN, and for PARALLEL_MONITORED on HIGH_END devices.
     */
    private static final int MIN_FREE_HEAP_PERCENT_PROCEED = 40;

    private static final long MAX_HEAP_USAGE_BEFORE_RN_MB = 120;

    private static final long SAFETY_BUFFER_MB = 70;

    /**
     * Both limits met gives HIGH_END, neither gives LOW_END, and one of the two gives MEDIUM. For
     * example, 8192 MB of RAM with a 256 MB heap is MEDIUM.
     */
    private static final long MIN_HEAP_FOR_PARALLEL_MB = 512;    // 512MB heap
    private static final long MIN_DEVICE_RAM_FOR_PARALLEL_MB = 6144; // 6GB RAM

    public enum DeviceCapability {
        HIGH_END,
        MEDIUM,
        LOW_END,
        CRITICAL
    }

    public enum InitStrategy {
        PARALLEL,
        PARALLEL_MONITORED,
        SEQUENTIAL,
        DEFERRED
    }

    public static class MemoryState {
        public final long usedHeapMB;
        public final long maxHeapMB;
        public final long availableHeapMB;  // max - used
        public final int freePercent;       // (max - used) / max * 100
        public final long nativeHeapMB;     // Debug.getNativeHeapAllocatedSize()
        public final long systemAvailMB;    // Device-wide available RAM
        public final boolean systemLowMemory;

        public MemoryState(long usedHeapMB, long maxHeapMB, long availableHeapMB,
                           int freePercent, long nativeHeapMB, long systemAvailMB,
                           boolean systemLowMemory) {
            this.usedHeapMB = usedHeapMB;
            this.maxHeapMB = maxHeapMB;
            this.availableHeapMB = availableHeapMB;
            this.freePercent = freePercent;
            this.nativeHeapMB = nativeHeapMB;
            this.systemAvailMB = systemAvailMB;
            this.systemLowMemory = systemLowMemory;
        }

        @Override
        public String toString() {
            return String.format(Locale.US,
                    "MemoryState{heap=%dMB/%dMB (%d%% free, %dMB avail), native=%dMB, system=%dMB avail, lowMem=%b}",
                    usedHeapMB, maxHeapMB, freePercent, availableHeapMB, nativeHeapMB, systemAvailMB, systemLowMemory);
        }

        public String toShortString() {
            return String.format(Locale.US, "%dMB/%dMB (%d%% free)", usedHeapMB, maxHeapMB, freePercent);
        }
    }

    private final Context mContext;
    private final ActivityManager mActivityManager;

    /**
     * Both stay -1 until calculateDeviceSpecs runs. Without an ActivityManager, mDeviceRamMB stays
     * -1, which counts as below the RAM limit.
     */
    private long mMaxHeapMB = -1;
    private long mDeviceRamMB = -1;
    private DeviceCapability mCachedCapability = null;

    private static DeviceCapabilityManager sInstance;

    private DeviceCapabilityManager(Context context) {
        // The singleton holds the application context, not the caller's, so it does not keep an
        // Activity alive.
        mContext = context.getApplicationContext();
        mActivityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        calculateDeviceSpecs();
    }

    /**
     * Synchronized so concurrent first callers share one instance. Only the first call's context
     * is used, and later arguments are ignored.
     */
    public static synchronized DeviceCapabilityManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DeviceCapabilityManager(context);
        }
        return sInstance;
    }

    private void calculateDeviceSpecs() {
        // Max JVM heap - this is the hard limit where OOM happens
        mMaxHeapMB = Runtime.getRuntime().maxMemory() / (1024 * 1024);

        // Device RAM for capability classification
        if (mActivityManager != null) {
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            mActivityManager.getMemoryInfo(memInfo);
            mDeviceRamMB = memInfo.totalMem / (1024 * 1024);
        }

        ContraUtils.log(TAG, "i", String.format(Locale.US,
                "=== DEVICE SPECS ===\n" +
                "  Max Heap: %dMB\n" +
                "  Device RAM: %dMB\n" +
                "  Device: %s %s\n" +
                "  Android: %s (API %d)\n" +
                "====================",
                mMaxHeapMB, mDeviceRamMB, Build.MANUFACTURER, Build.MODEL,
                Build.VERSION.RELEASE, Build.VERSION.SDK_INT));
    }

    /**
     * Get device capability tier based on hardware specs.
     * Cached after first call.
     */
    public DeviceCapability getDeviceCapability() {
        // Specs are fixed at construction, so the tier is cached. Memory state, by contrast, is
        // read fresh on every call.
        if (mCachedCapability != null) {
            return mCachedCapability;
        }

        boolean ramThick = mDeviceRamMB >= MIN_DEVICE_RAM_FOR_PARALLEL_MB;
        boolean heapThick = mMaxHeapMB >= MIN_HEAP_FOR_PARALLEL_MB;

        if (ramThick && heapThick) {
            mCachedCapability = DeviceCapability.HIGH_END;
        } else if (!ramThick && !heapThick) {
            mCachedCapability = DeviceCapability.LOW_END;
        } else {
            mCachedCapability = DeviceCapability.MEDIUM;
        }

        ContraUtils.log(TAG, "i", String.format(Locale.US,
                "Device Capability: %s (RAM: %dMB >= %dMB? %b, Heap: %dMB >= %dMB? %b)",
                mCachedCapability, mDeviceRamMB, MIN_DEVICE_RAM_FOR_PARALLEL_MB, ramThick,
                mMaxHeapMB, MIN_HEAP_FOR_PARALLEL_MB, heapThick));

        return mCachedCapability;
    }

    /**
     * Get current memory state snapshot.
     */
    public MemoryState getCurrentMemoryState() {
        Runtime runtime = Runtime.getRuntime();
        long maxHeap = runtime.maxMemory();
        long totalHeap = runtime.totalMemory();
        long freeHeap = runtime.freeMemory();

        // Used is what the heap holds now. Available counts heap not yet grown into. For example,
        // max 512, total 200 and free 50 give used 150, available 362 and free 70% (36200 / 512,
        // truncated).
        long usedHeapBytes = totalHeap - freeHeap;
        long usedHeapMB = usedHeapBytes / (1024 * 1024);
        long maxHeapMB = maxHeap / (1024 * 1024);
        long availableHeapBytes = maxHeap - usedHeapBytes;
        long availableHeapMB = availableHeapBytes / (1024 * 1024);
        // Multiplying before dividing keeps precision in integer math, and the result rounds down.
        int freePercent = (int) ((availableHeapBytes * 100) / maxHeap);

        // Native heap allocations, not counted in maxMemory
        long nativeHeapMB = Debug.getNativeHeapAllocatedSize() / (1024 * 1024);

        // Without an ActivityManager these stay 0 and false, so the system low-memory signal never
        // blocks init.
        long systemAvailMB = 0;
        boolean systemLowMem = false;
        if (mActivityManager != null) {
            ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
            mActivityManager.getMemoryInfo(outInfo);
            systemAvailMB = outInfo.availMem / (1024 * 1024);
            systemLowMem = outInfo.lowMemory;
        }

        MemoryState state = new MemoryState(
                usedHeapMB, maxHeapMB, availableHeapMB, freePercent,
                nativeHeapMB, systemAvailMB, systemLowMem);

        ContraUtils.log(TAG, "d", state.toString());
        return state;
    }

    /**
     * Check if it's safe to start RN initialization right now.
     *
     * Uses three signals:
     * 1. Java heap headroom (max - used) - where OOM actually happens
     * 2. System lowMemory flag - OS-level pressure indicator
     * 3. Free heap percentage of at least 30%
     *
     * @return true if RN init can start now, false if should wait
     */
    public boolean isSafeToStartRNInit() {
        MemoryState state = getCurrentMemoryState();
        // Needs 350 MB of headroom, at least 30% free heap and no system low-memory flag.
        long headroomNeededMB = RN_INIT_MEMORY_REQUIREMENT_MB + SAFETY_BUFFER_MB;
        boolean hasEnoughHeadroom = state.availableHeapMB >= headroomNeededMB;
        boolean systemOk = !state.systemLowMemory;
        // A hard-coded 30%, lower than the 40% used by canSafelyInitializeRN. Otherwise the two
        // checks differ only in log text and level.
        boolean freeOk = state.freePercent >= 30;
        boolean isSafe = hasEnoughHeadroom && systemOk && freeOk;
        ContraUtils.log(TAG, isSafe ? "d" : "w", String.format(Locale.US,
                "RN Init Safety Check: %s\n  Headroom: %dMB available >= %dMB required? %b\n  System: lowMemory=%b\n  Free: %d%% >= 30%%? %b",
                isSafe ? "SAFE" : "WAIT",
                state.availableHeapMB, headroomNeededMB, hasEnoughHeadroom,
                state.systemLowMemory,
                state.freePercent, freeOk));
        return isSafe;
    }

    /**
     * Check if RN initialization can proceed: enough heap headroom, at least
     * MIN_FREE_HEAP_PERCENT_PROCEED percent heap free and no system low memory.
     *
     * @return true if RN init can start now, false if should wait
     */
    public boolean canSafelyInitializeRN() {
        MemoryState state = getCurrentMemoryState();
        long headroomNeededMB = RN_INIT_MEMORY_REQUIREMENT_MB + SAFETY_BUFFER_MB;
        boolean hasEnoughHeadroom = state.availableHeapMB >= headroomNeededMB;
        boolean freeOk = state.freePercent >= MIN_FREE_HEAP_PERCENT_PROCEED;
        boolean systemOk = !state.systemLowMemory;
        boolean isSafe = hasEnoughHeadroom && freeOk && systemOk;
        ContraUtils.log(TAG, isSafe ? "i" : "w", String.format(Locale.US,
                "RN Init Safety (AGGRESSIVE): %s\n  Headroom: %dMB avail >= %dMB req? %b\n  Free%%: %d%% >= %d%%? %b\n  System: lowMemory=%b\n  Current usage: %dMB (max acceptable: %dMB)",
                isSafe ? "SAFE" : "WAIT",
                state.availableHeapMB, headroomNeededMB, hasEnoughHeadroom,
                state.freePercent, MIN_FREE_HEAP_PERCENT_PROCEED, freeOk,
                state.systemLowMemory,
                state.usedHeapMB, UNITY_BASELINE_MEMORY_MB + MAX_HEAP_USAGE_BEFORE_RN_MB));
        return isSafe;
    }

    /**
     * Get available heap headroom in MB.
     * This is how much more the JVM can allocate before OOM.
     */
    public long getAvailableHeadroomMB() {
        Runtime runtime = Runtime.getRuntime();
        long maxMem = runtime.maxMemory();
        long usedMem = runtime.totalMemory() - runtime.freeMemory();
        // Same arithmetic as getCurrentMemoryState, without logging or system-wide figures.
        return (maxMem - usedMem) / (1024 * 1024);
    }

    /**
     * Get current Java heap usage in MB.
     */
    public long getCurrentJavaHeapMB() {
        Runtime runtime = Runtime.getRuntime();
        return (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024);
    }

    /**
     * Determine the recommended initialization strategy based on device capability AND current memory state.
     */
    public InitStrategy determineInitStrategy() {
        DeviceCapability capability = getDeviceCapability();
        MemoryState memState = getCurrentMemoryState();

        InitStrategy strategy;
        String reason;

        // Order matters. Low memory or under 20% free defers first. Headroom below 350 MB then
        // forces SEQUENTIAL even on HIGH_END. Only after that does the tier decide. For example,
        // HIGH_END with 55% free and 400 MB available gives PARALLEL_MONITORED, and HIGH_END under
        // 40% gives SEQUENTIAL.
        if (memState.systemLowMemory) {
            strategy = InitStrategy.DEFERRED;
            reason = "System reports low memory condition";
        } else if (memState.freePercent < 20) {
            // Less than 20% heap free - defer everything
            strategy = InitStrategy.DEFERRED;
            reason = String.format("Critical: Only %d%% heap free", memState.freePercent);
        } else if (memState.availableHeapMB < RN_INIT_MEMORY_REQUIREMENT_MB + SAFETY_BUFFER_MB) {
            // Not enough headroom for RN init - sequential
            strategy = InitStrategy.SEQUENTIAL;
            reason = String.format("Not enough heap: %dMB available, need %dMB",
                    memState.availableHeapMB, RN_INIT_MEMORY_REQUIREMENT_MB + SAFETY_BUFFER_MB);
        } else if (capability == DeviceCapability.HIGH_END && memState.freePercent >= MIN_FREE_HEAP_PERCENT) {
            strategy = InitStrategy.PARALLEL;
            reason = String.format("High-end device with %d%% heap free", memState.freePercent);
        } else if (capability == DeviceCapability.MEDIUM ||
                (capability == DeviceCapability.HIGH_END && memState.freePercent >= MIN_FREE_HEAP_PERCENT_PROCEED)) {
            strategy = InitStrategy.PARALLEL_MONITORED;
            // This text also appears for HIGH_END devices with 40–69% free. MEDIUM reaches this
            // branch whenever the checks above pass.
            reason = String.format("Medium capability, %d%% heap free - monitoring", memState.freePercent);
        } else {
            // Low-end device or insufficient free heap - use sequential for safety
            strategy = InitStrategy.SEQUENTIAL;
            reason = String.format("Low-end device or insufficient memory (%d%% free)", memState.freePercent);
        }

        ContraUtils.log(TAG, "i", String.format(Locale.US,
                "=== INIT STRATEGY DECISION ===\n" +
                "  Device: %s\n" +
                "  Memory: %s\n" +
                "  Strategy: %s\n" +
                "  Reason: %s\n" +
                "==============================",
                capability, memState.toShortString(), strategy, reason));

        return strategy;
    }

    /**
     * Wait until it's safe to start RN init or timeout.
     * Periodically forces GC while waiting to help free memory.
     *
     * @param maxWaitMs Maximum time to wait in milliseconds
     * @param checkIntervalMs Time between checks
     * @return true if became safe before timeout, false if timed out
     */
    public boolean waitForSafeMemory(long maxWaitMs, long checkIntervalMs) {
        ContraUtils.log(TAG, "d", String.format("Waiting for safe memory (max %dms, check every %dms)...",
                maxWaitMs, checkIntervalMs));

        long startTime = System.currentTimeMillis();
        int checkCount = 0;

        // Wall-clock bound. A maxWaitMs of zero or less skips every check and returns false.
        while (System.currentTimeMillis() - startTime < maxWaitMs) {
            checkCount++;

            // GC is requested on the 3rd, 6th, 9th check and so on, just before that check runs.
            if (checkCount % 3 == 0) {
                System.gc();
            }

            // Each check reads a fresh memory snapshot and logs it.
            if (isSafeToStartRNInit()) {
                ContraUtils.log(TAG, "i", String.format("Memory safe after %dms (%d checks)",
                        System.currentTimeMillis() - startTime, checkCount));
                return true;
            }

            try {
                // Blocks the calling thread. The total wait can pass maxWaitMs by up to one
                // interval plus the time of a check.
                Thread.sleep(checkIntervalMs);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so callers further up can still see it.
                Thread.currentThread().interrupt();
                ContraUtils.log(TAG, "w", "Memory wait interrupted");
                return false;
            }
        }

        ContraUtils.log(TAG, "w", String.format("Memory wait timed out after %dms (%d checks)",
                maxWaitMs, checkCount));
        return false;
    }

    public long getMaxHeapMB() {
        return mMaxHeapMB;
    }

    public long getDeviceRamMB() {
        return mDeviceRamMB;
    }
}
