package com.lanravo.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * COMPREHENSIVE Memory Monitor - Tracks ALL Memory Sources
 *
 * Tracks memory across all consumption sources:
 * - Java/Dalvik Heap (app-allocated objects)
 * - Native Heap (V8, React Native, C++ allocations)
 * - Graphics PSS (Unity, GPU textures)
 * - Code PSS (.so files, .dex files)
 * - Stack (thread stacks)
 * - System available memory
 *
 * Uses component-specific budgets with platform boundary warnings
 *
 * Memory Domains:
 * 1. Java Heap - Dalvik/ART managed memory
 * 2. Native Heap - V8 JavaScript, React Native, native C++
 * 3. Graphics - Unity textures, meshes, GPU buffers
 * 4. Code - Loaded .so libraries and .dex files
 * 5. Stack - Thread stacks
 * 6. Total PSS - Proportional Set Size (what LMK watches)
 */
public class ComprehensiveMemoryMonitor {
    private static final String TAG = "LANRAVO_COMP_MEM_MONITOR";

    // ============================================================================
    // MEMORY DOMAINS - What we track and control
    // ============================================================================

    public enum MemoryDomain {
        JAVA_HEAP("Java Heap"),
        NATIVE_HEAP("Native Heap"),
        GRAPHICS("Graphics GPU"),
        CODE(".so/.dex Code"),
        STACK("Thread Stacks"),
        TOTAL_PSS("Total PSS"),
        SYSTEM("System Memory");

        public final String displayName;

        MemoryDomain(String displayName) {
            this.displayName = displayName;
        }
    }

    /**
     * The level counts how many of the five safety flags are false, except that system low memory
     * always forces CRITICAL.
     */
    public enum SafetyLevel {
        SAFE,       // No domain over its limit
        MODERATE,   // One domain over its limit
        HIGH,       // Two domains over their limits
        CRITICAL    // Three or more domains over their limits, or system low memory
    }

    // ============================================================================
    // MEMORY STATE - Complete snapshot of all memory
    // ============================================================================

    public static class MemoryState {
        // Java Heap
        public final long javaUsedMB;
        public final long javaMaxMB;
        public final long javaFreeMB;
        public final int javaFreePercent;

        // Native Heap
        public final long nativeUsedMB;
        public final long nativeAllocatedMB;

        // PSS (Proportional Set Size)
        public final long totalPSSMB;
        public final long dalvikPSSMB;
        public final long nativePSSMB;
        public final long graphicsPSSMB;
        public final long codePSSMB;
        public final long stackPSSMB;

        // System
        public final long systemAvailMB;
        public final long systemTotalMB;
        public final boolean systemLowMemory;

        // Safety Assessment
        public final boolean javaHeapSafe;
        public final boolean nativeHeapSafe;
        public final boolean graphicsSafe;
        public final boolean totalPSSSafe;
        public final boolean systemMemorySafe;
        public final SafetyLevel overallSafety;
        public final String limitingDomain;

        public final long timestamp;

        public MemoryState(
            // Java
            long javaUsedMB, long javaMaxMB, long javaFreeMB, int javaFreePercent,
            // Native
            long nativeUsedMB, long nativeAllocatedMB,
            // PSS
            long totalPSSMB, long dalvikPSSMB, long nativePSSMB, long graphicsPSSMB, long codePSSMB, long stackPSSMB,
            // System
            long systemAvailMB, long systemTotalMB, boolean systemLowMemory,
            // Safety
            boolean javaHeapSafe, boolean nativeHeapSafe, boolean graphicsSafe, boolean totalPSSSafe, boolean systemMemorySafe,
            SafetyLevel overallSafety, String limitingDomain
        ) {
            this.javaUsedMB = javaUsedMB;
            this.javaMaxMB = javaMaxMB;
            this.javaFreeMB = javaFreeMB;
            this.javaFreePercent = javaFreePercent;

            this.nativeUsedMB = nativeUsedMB;
            this.nativeAllocatedMB = nativeAllocatedMB;

            this.totalPSSMB = totalPSSMB;
            this.dalvikPSSMB = dalvikPSSMB;
            this.nativePSSMB = nativePSSMB;
            this.graphicsPSSMB = graphicsPSSMB;
            this.codePSSMB = codePSSMB;
            this.stackPSSMB = stackPSSMB;

            this.systemAvailMB = systemAvailMB;
            this.systemTotalMB = systemTotalMB;
            this.systemLowMemory = systemLowMemory;

            this.javaHeapSafe = javaHeapSafe;
            this.nativeHeapSafe = nativeHeapSafe;
            this.graphicsSafe = graphicsSafe;
            this.totalPSSSafe = totalPSSSafe;
            this.systemMemorySafe = systemMemorySafe;

            this.overallSafety = overallSafety;
            this.limitingDomain = limitingDomain;

            // The timestamp is taken when the snapshot is built, after all readings are done.
            this.timestamp = System.currentTimeMillis();
        }
    }

    // ============================================================================
    // ALLOCATION DECISION - Structured feedback about resource requests
    // ============================================================================

    public static class AllocationDecision {
        public final boolean canProceed;
        public final String reasoning;
        public final List<DomainPressure> pressures;

        public AllocationDecision(boolean canProceed, String reasoning, List<DomainPressure> pressures) {
            this.canProceed = canProceed;
            this.reasoning = reasoning;
            this.pressures = pressures;
        }

        /**
         * Only an explicit GRAPHICS entry counts. A TOTAL_PSS pressure alone returns false.
         */
        public boolean hasGraphicsPressure() {
            if (pressures == null) return false;
            for (DomainPressure pressure : pressures) {
                if (pressure.domain == MemoryDomain.GRAPHICS) {
                    return true;
                }
            }
            return false;
        }

        public boolean hasNativePressure() {
            if (pressures == null) return false;
            for (DomainPressure pressure : pressures) {
                if (pressure.domain == MemoryDomain.NATIVE_HEAP) {
                    return true;
                }
            }
            return false;
        }
    }

    public static class DomainPressure {
        public final MemoryDomain domain;
        public final long currentMB;
        public final long thresholdMB;
        public final int pressurePercent;
        public final String action;

        public DomainPressure(MemoryDomain domain, long currentMB, long thresholdMB, int pressurePercent, String action) {
            this.domain = domain;
            this.currentMB = currentMB;
            this.thresholdMB = thresholdMB;
            this.pressurePercent = pressurePercent;
            this.action = action;
        }
    }

    // ============================================================================
    // STATE CALLBACKS
    // ============================================================================

    public interface MemoryStateCallback {
        void onMemoryStateChanged(MemoryState oldState, MemoryState newState);
        void onMemoryPressure(DomainPressure pressure);
        void onMemorySafe();
    }

    // ============================================================================
    // INSTANCE VARIABLES
    // ============================================================================

    private final Context mContext;
    private final Handler mHandler;
    private final List<MemoryStateCallback> mCallbacks = new ArrayList<>();

    // Cached state for change detection
    private MemoryState mLastState;
    private long mLastCheckTime;

    // Session tracking
    private boolean mLastSessionSuccessful = true;
    private long mMaxSafeJavaHeapSeenMB = 0;        // Highest Java heap successfully handled
    private long mMaxSafeNativeHeapSeenMB = 0;      // Highest Native heap successfully handled
    private long mMaxSafeGraphicsPSSSeenMB = 0;     // Highest Graphics PSS successfully handled

    // SAFETY THRESHOLDS (in MB) - Calculated dynamically based on device capabilities
    private long mJavaHeapSafeMB;        // 80% of maxMemory
    /**
     * Native limit is twice the max Java heap. Example: a 512MB max heap gives 1024MB.
     */
    private long mNativeHeapSafeMB;      // 2x max Java heap
    private long mGraphicsSafeMB;        // current graphics + measured spike + buffer, capped by device tier
    private long mTotalPSSSafeMB;        // totalMem - 30% - 2x LMK threshold, at most 2000MB
    /**
     * Available system memory must stay above twice the LMK threshold. Example: a 216MB threshold
     * requires more than 432MB available.
     */
    private long mSystemAvailSafeMB;     // 2x LMK threshold (safety margin for system)

    public ComprehensiveMemoryMonitor(Context context) {
        mContext = context;
        mHandler = new Handler(Looper.getMainLooper());

        // Calculate device-specific thresholds
        calculateDomainThresholds();
    }

    /**
     * Get current graphics PSS directly from system
     */
    private long getCurrentGraphicsPSS() {
        try {
            Debug.MemoryInfo memInfo = new Debug.MemoryInfo();
            Debug.getMemoryInfo(memInfo);

            Map<String, String> stats = memInfo.getMemoryStats();
            if (stats != null) {
                // Memory stats values are KB strings. A missing key counts as 0, and any failure
                // returns 0, which leaves the graphics limit at spike + 100MB.
                return Long.parseLong(stats.getOrDefault("summary.graphics", "0")) / 1024; // KB to MB
            }
        } catch (Exception e) {
            // Silent fallback
        }
        return 0;
    }

    /**
     * Get the measured Unity graphics spike from RN init for pre-allocation
     */
    private long getMeasuredUnityGraphicsSpike() {
        SharedPreferences prefs = mContext.getSharedPreferences("lanravo_memory_measurements", Context.MODE_PRIVATE);
        // This reads rn_graphics_delta_mb, a different key from the rn_graphics_spike_mb read by
        // estimateRNInitRequirements. With no saved value it falls back to 100MB.
        return prefs.getLong("rn_graphics_delta_mb", 100); // Default fallback 100MB
    }

    /**
     * Calculate device-specific safety thresholds from system values
     */
    private void calculateDomainThresholds() {
        Runtime runtime = Runtime.getRuntime();
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memInfo);

        // QUERY REAL SYSTEM VALUES (what we know)
        long realMaxJavaHeapMB = runtime.maxMemory() / (1024 * 1024);
        long realTotalRAMMB = memInfo.totalMem / (1024 * 1024);
        long realLMKThresholdMB = memInfo.threshold / (1024 * 1024);

        // 1. Java Heap: Use 80% of max (leaves room for GC and overhead)
        mJavaHeapSafeMB = (long)(realMaxJavaHeapMB * 0.80);

        // 2. Native Heap: 2x max Java heap
        mNativeHeapSafeMB = realMaxJavaHeapMB * 2;

        // 3. Graphics PSS: current PSS + measured spike + 100MB buffer, capped by device RAM tier
        long currentGraphicsPSS = getCurrentGraphicsPSS();
        long measuredUnityGraphicsSpike = getMeasuredUnityGraphicsSpike();
        long adaptiveGraphicsThreshold = currentGraphicsPSS + measuredUnityGraphicsSpike + 100; // Current + Spike + 100MB buffer

        long graphicsMaxCap;
        // Tier cut-offs are in MB of total device RAM.
        if (realTotalRAMMB >= 8000) {
            graphicsMaxCap = 500;
        } else if (realTotalRAMMB >= 6000) {
            graphicsMaxCap = 400;
        } else if (realTotalRAMMB >= 4000) {
            graphicsMaxCap = 300;
        } else {
            graphicsMaxCap = 200;
        }
        // Thresholds are computed once, in the constructor, so the graphics limit keeps the
        // graphics PSS measured at construction as its baseline. Example: current 40MB + spike
        // 100MB + 100MB buffer = 240MB; on a 6000MB device the cap is 400MB, so the limit is
        // 240MB.
        mGraphicsSafeMB = Math.min(adaptiveGraphicsThreshold, graphicsMaxCap);

        ContraUtils.log(TAG, "i", String.format(
            "Graphics threshold: current=%dMB + spike=%dMB + 100MB buffer = %dMB, capped at %dMB = %dMB final",
            currentGraphicsPSS, measuredUnityGraphicsSpike, adaptiveGraphicsThreshold, graphicsMaxCap, mGraphicsSafeMB));

        // 4. Total PSS: 70% of total RAM minus LMK headroom, never above 2GB
        long usableRAMMB = realTotalRAMMB - 30 * realTotalRAMMB / 100;
        long lmkHeadroomMB = 2 * realLMKThresholdMB;
        mTotalPSSSafeMB = Math.min(2000, usableRAMMB - lmkHeadroomMB);

        // 5. System: Keep 2x LMK threshold available
        mSystemAvailSafeMB = lmkHeadroomMB;

        ContraUtils.log(TAG, "i", "╔══════════════════════════════════════════════════════════╗");
        ContraUtils.log(TAG, "i", "║  COMPREHENSIVE MONITOR THRESHOLDS                        ║");
        ContraUtils.log(TAG, "i", "╠══════════════════════════════════════════════════════════╣");
        ContraUtils.log(TAG, "i", "║  SOURCE BREAKDOWN:                                       ║");
        ContraUtils.log(TAG, "i", String.format("║    Device Total RAM:    %5dMB (from system) ✅         ║", realTotalRAMMB));
        ContraUtils.log(TAG, "i", String.format("║    LMK Threshold:        %4dMB (from system) ✅         ║", realLMKThresholdMB));
        ContraUtils.log(TAG, "i", String.format("║    Max Java Heap:        %4dMB (from runtime) ✅        ║", realMaxJavaHeapMB));
        ContraUtils.log(TAG, "i", "╠══════════════════════════════════════════════════════════╣");
        ContraUtils.log(TAG, "i", "║  CALCULATED THRESHOLDS:                                  ║");
        ContraUtils.log(TAG, "i", String.format("║  Java Heap Safe:    < %4dMB (80%% of max, for GC room)  ║", mJavaHeapSafeMB));
        ContraUtils.log(TAG, "i", String.format("║  Native Heap Safe:  < %4dMB (2x Java, Android pattern) ║", mNativeHeapSafeMB));
        ContraUtils.log(TAG, "i", String.format("║  Graphics Safe:     < %4dMB (device-adaptive)         ║", mGraphicsSafeMB));
        ContraUtils.log(TAG, "i", String.format("║  Total PSS Safe:    < %4dMB (LMK-aware)               ║", mTotalPSSSafeMB));
        ContraUtils.log(TAG, "i", String.format("║  System Must Have:  > %4dMB (2x LMK threshold)        ║", mSystemAvailSafeMB));
        ContraUtils.log(TAG, "i", "╚══════════════════════════════════════════════════════════╝");
    }

    /**
     * Check whether memory changed significantly between two states
     */
    private boolean hasSignificantChange(MemoryState old, MemoryState new_) {
        // The change must be strictly more than 10MB in Java, native or graphics, or the safety
        // level must differ. Total, code and stack PSS are not compared.
        return Math.abs(new_.javaUsedMB - old.javaUsedMB) > 10 ||
               Math.abs(new_.nativeUsedMB - old.nativeUsedMB) > 10 ||
               Math.abs(new_.graphicsPSSMB - old.graphicsPSSMB) > 10 ||
               new_.overallSafety != old.overallSafety;
    }

    /**
     * Notify all callbacks of state change
     */
    private void notifyStateChanged(MemoryState old, MemoryState new_) {
        // Callbacks run on whichever thread called getCurrentState, not through mHandler.
        for (MemoryStateCallback callback : mCallbacks) {
            try {
                callback.onMemoryStateChanged(old, new_);
            } catch (Exception e) {
                // A throwing callback is logged and skipped so the remaining callbacks still run.
                ContraUtils.log(TAG, "e", "Callback error: " + e.getMessage());
            }
        }
    }

    /**
     * Predict if a specific resource request can be safely fulfilled
     * @param javaDeltaMB Expected Java heap increase in MB (0 if no Java allocation)
     * @param nativeDeltaMB Expected native heap increase in MB (0 if no native allocation)
     * @param graphicsDeltaMB Expected graphics increase in MB
     * @return AllocationDecision with structured feedback about the request
     */
    public AllocationDecision canSafelyAllocate(long javaDeltaMB, long nativeDeltaMB, long graphicsDeltaMB) {
        // Reading the state can itself fire onMemoryStateChanged on registered callbacks.
        MemoryState state = getCurrentState();
        if (state == null) {
            // Pressures is null only on this path, and the has...Pressure helpers treat null as no
            // pressure.
            return new AllocationDecision(false, "Failed to get memory state", null);
        }

        List<DomainPressure> pressures = new ArrayList<>();

        // Check Java heap headroom
        long javaProjected = state.javaUsedMB + javaDeltaMB;
        // A projection exactly at the threshold passes here, while getCurrentState counts a value
        // equal to its limit as unsafe.
        if (javaProjected > mJavaHeapSafeMB) {
            // Integer percent, truncated. Example: 450MB projected against 409MB gives 110.
            int pressurePercent = (int)(javaProjected * 100 / mJavaHeapSafeMB);
            pressures.add(new DomainPressure(MemoryDomain.JAVA_HEAP, javaProjected, mJavaHeapSafeMB, pressurePercent,
                "Run GC or wait for heap space"));
        }

        // Check Native heap headroom
        long nativeProjected = state.nativeUsedMB + nativeDeltaMB;
        if (nativeProjected > mNativeHeapSafeMB) {
            int pressurePercent = (int)(nativeProjected * 100 / mNativeHeapSafeMB);
            pressures.add(new DomainPressure(MemoryDomain.NATIVE_HEAP, nativeProjected, mNativeHeapSafeMB, pressurePercent,
                "Reduce V8 allocations or defer loading"));
        }

        // Check Graphics headroom
        long graphicsProjected = state.graphicsPSSMB + graphicsDeltaMB;
        if (graphicsProjected > mGraphicsSafeMB) {
            int pressurePercent = (int)(graphicsProjected * 100 / mGraphicsSafeMB);
            pressures.add(new DomainPressure(MemoryDomain.GRAPHICS, graphicsProjected, mGraphicsSafeMB, pressurePercent,
                "Request Unity to release GPU textures"));
        }

        // Check Total PSS headroom
        long totalPSSProjected = state.totalPSSMB + javaDeltaMB + nativeDeltaMB + graphicsDeltaMB;
        if (totalPSSProjected > mTotalPSSSafeMB) {
            int pressurePercent = (int)(totalPSSProjected * 100 / mTotalPSSSafeMB);
            pressures.add(new DomainPressure(MemoryDomain.TOTAL_PSS, totalPSSProjected, mTotalPSSSafeMB, pressurePercent,
                "Approaching LMK threshold - free memory across all domains"));
        }

        // Check system memory headroom
        if (state.systemAvailMB < mSystemAvailSafeMB) {
            // This percent is the shortfall below the target, not usage. Example: 300MB available
            // against 432MB gives 100 - 69 = 31.
            int pressurePercent = 100 - (int)(state.systemAvailMB * 100 / mSystemAvailSafeMB);
            // For SYSTEM, currentMB is available memory rather than memory used.
            pressures.add(new DomainPressure(MemoryDomain.SYSTEM, state.systemAvailMB, mSystemAvailSafeMB, pressurePercent,
                "System-wide memory pressure - other apps consuming memory"));
        }

        // Any single domain over its limit blocks the request. CODE and STACK are never checked.
        boolean canProceed = pressures.isEmpty();
        String reasoning;

        if (canProceed) {
            reasoning = String.format("Safe: Java %dMB, Native %dMB, Graphics %dMB all within limits",
                javaDeltaMB, nativeDeltaMB, graphicsDeltaMB);
        } else if (pressures.size() == 1) {
            DomainPressure pressure = pressures.get(0);
            reasoning = String.format("%s at %d%% of threshold (%dMB / %dMB) - %s",
                pressure.domain.displayName, pressure.pressurePercent,
                pressure.currentMB, pressure.thresholdMB, pressure.action);
        } else {
            StringBuilder sb = new StringBuilder("Multiple domains under pressure: ");
            for (DomainPressure p : pressures) {
                // Every entry, including the last, is followed by ", ".
                sb.append(String.format("%s(%d%%), ", p.domain.displayName, p.pressurePercent));
            }
            reasoning = sb.toString();
        }

        return new AllocationDecision(canProceed, reasoning, pressures);
    }

    /**
     * Estimate memory requirements for React Native initialization
     * Uses saved measurements, or fallback values when none exist
     * @return RNInitRequirements with expected memory needs
     */
    public RNInitRequirements estimateRNInitRequirements() {
        SharedPreferences prefs = mContext.getSharedPreferences("lanravo_memory_measurements", Context.MODE_PRIVATE);

        long savedDalvikSpike = prefs.getLong("rn_dalvik_spike_mb", 0);
        long savedNativeSpike = prefs.getLong("rn_native_spike_mb", 0);
        long savedGraphicsSpike = prefs.getLong("rn_graphics_spike_mb", 0);

        // Simply return saved measurements or fallback values
        if (savedDalvikSpike > 0) {
            // Use saved measurements
            return new RNInitRequirements(savedDalvikSpike, savedNativeSpike, savedGraphicsSpike, "measured");
        } else {
            // Fallback to safe defaults when no measurements exist
            return new RNInitRequirements(25, 90, 100, "fallback");
        }
    }

    /**
     * Get comprehensive current memory state
     * @return MemoryState with all tracked metrics and safety assessments
     */
    public MemoryState getCurrentState() {
        try {
            Runtime runtime = Runtime.getRuntime();

            // Java Heap
            long javaMaxMB = runtime.maxMemory() / (1024 * 1024);
            long javaTotalMB = runtime.totalMemory() / (1024 * 1024);
            long javaFreeMB = runtime.freeMemory() / (1024 * 1024);
            // Used memory is measured against the current heap size, not the max. Each value is
            // truncated to MB before subtracting. Example: 200MB total and 50MB free give 150MB
            // used and 25% free.
            long javaUsedMB = javaTotalMB - javaFreeMB;
            // This percent is relative to totalMemory, so it can read high while the heap is still
            // allowed to grow toward maxMemory.
            int javaFreePercent = (int)((javaFreeMB * 100) / javaTotalMB);

            // Native Heap
            long nativeAllocatedMB = Debug.getNativeHeapAllocatedSize() / (1024 * 1024);
            long nativeSizeMB = Debug.getNativeHeapSize() / (1024 * 1024);

            // PSS Memory
            Debug.MemoryInfo memInfo = new Debug.MemoryInfo();
            Debug.getMemoryInfo(memInfo);

            // PSS figures are reported in KB.
            long totalPSSMB = memInfo.getTotalPss() / 1024;
            long dalvikPSSMB = memInfo.dalvikPss / 1024;
            long nativePSSMB = memInfo.nativePss / 1024;
            long otherPSSMB = memInfo.otherPss / 1024;

            // Extract detailed categories from memory stats
            long graphicsPSSMB = 0;
            long codePSSMB = 0;
            long stackPSSMB = 0;

            try {
                Map<String, String> stats = memInfo.getMemoryStats();
                if (stats != null) {
                    // If the stats map is null, all three values stay 0. If reading or parsing
                    // fails, graphics becomes half of otherPss while code and stack stay 0.
                    graphicsPSSMB = Long.parseLong(stats.getOrDefault("summary.graphics", "0")) / 1024;
                    codePSSMB = Long.parseLong(stats.getOrDefault("summary.code", "0")) / 1024;
                    stackPSSMB = Long.parseLong(stats.getOrDefault("summary.stack", "0")) / 1024;
                }
            } catch (Exception e) {
                // Fallback to 'other' category
                graphicsPSSMB = otherPSSMB / 2; // Rough estimate
            }

            // System Memory
            ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(memoryInfo);

            long systemAvailMB = memoryInfo.availMem / (1024 * 1024);
            long systemTotalMB = memoryInfo.totalMem / (1024 * 1024);
            boolean systemLowMemory = memoryInfo.lowMemory;

            // Safety Assessments
            boolean javaHeapSafe = javaUsedMB < mJavaHeapSafeMB;
            // Each flag is strict, so a value equal to its limit counts as unsafe.
            boolean nativeHeapSafe = nativeAllocatedMB < mNativeHeapSafeMB;
            boolean graphicsSafe = graphicsPSSMB < mGraphicsSafeMB;
            boolean totalPSSSafe = totalPSSMB < mTotalPSSSafeMB;
            // This check points the other way from the rest: being above the target is safe.
            boolean systemMemorySafe = systemAvailMB > mSystemAvailSafeMB;  // More available = safer

            // Determine limiting domain and overall safety
            List<String> unsafeDomains = new ArrayList<>();
            if (!javaHeapSafe) unsafeDomains.add("Java Heap");
            if (!nativeHeapSafe) unsafeDomains.add("Native Heap");
            if (!graphicsSafe) unsafeDomains.add("Graphics");
            if (!totalPSSSafe) unsafeDomains.add("Total PSS");
            if (!systemMemorySafe) unsafeDomains.add("System Memory");

            SafetyLevel overallSafety;
            // Low memory reported by the system forces CRITICAL even when no domain is over its
            // own limit.
            if (unsafeDomains.size() >= 3 || systemLowMemory) {
                overallSafety = SafetyLevel.CRITICAL;
            } else if (unsafeDomains.size() >= 2) {
                overallSafety = SafetyLevel.HIGH;
            } else if (unsafeDomains.size() == 1) {
                overallSafety = SafetyLevel.MODERATE;
            } else {
                overallSafety = SafetyLevel.SAFE;
            }

            // Find limiting domain (the one closest to its limit)
            String limitingDomain = "Java Heap";
            // Ties keep the earlier domain because each comparison is strict, so Java Heap is
            // reported when every ratio is equal, including all zero. System memory never takes
            // part in this choice.
            long maxPressure = (javaUsedMB * 100) / mJavaHeapSafeMB;

            if ((nativeAllocatedMB * 100) / mNativeHeapSafeMB > maxPressure) {
                maxPressure = (nativeAllocatedMB * 100) / mNativeHeapSafeMB;
                limitingDomain = "Native Heap (V8)";
            }
            if ((graphicsPSSMB * 100) / mGraphicsSafeMB > maxPressure) {
                maxPressure = (graphicsPSSMB * 100) / mGraphicsSafeMB;
                limitingDomain = "Graphics (Unity)";
            }
            if ((totalPSSMB * 100) / mTotalPSSSafeMB > maxPressure) {
                maxPressure = (totalPSSMB * 100) / mTotalPSSSafeMB;
                limitingDomain = "Total PSS (LMK)";
            }

            MemoryState state = new MemoryState(
                // Java
                javaUsedMB, javaMaxMB, javaFreeMB, javaFreePercent,
                // Native
                nativeAllocatedMB, nativeSizeMB,
                // PSS
                totalPSSMB, dalvikPSSMB, nativePSSMB, graphicsPSSMB, codePSSMB, stackPSSMB,
                // System
                systemAvailMB, systemTotalMB, systemLowMemory,
                // Safety
                javaHeapSafe, nativeHeapSafe, graphicsSafe, totalPSSSafe, systemMemorySafe,
                overallSafety, limitingDomain
            );

            // Check for state changes and notify if significant
            if (mLastState != null && hasSignificantChange(mLastState, state)) {
                notifyStateChanged(mLastState, state);
            }

            // The snapshot is replaced even when the change was not significant. Drift of up to
            // 10MB per call therefore never triggers a notification.
            mLastState = state;
            mLastCheckTime = System.currentTimeMillis();

            return state;

        } catch (Exception e) {
            // Any failure, including division by a zero threshold, ends up here and returns null.
            // Callers must handle null.
            ContraUtils.log(TAG, "e", "Failed to get memory state: " + e.getMessage());
            return null;
        }
    }

    /**
     * Log comprehensive memory state
     * @param context Descriptive label for logging
     */
    public void logCurrentState(String context) {
        // Logging also takes a fresh snapshot, so it can notify callbacks.
        MemoryState state = getCurrentState();
        if (state == null) return;

        ContraUtils.log(TAG, "i", "╔══════════════════════════════════════════════════════════╗");
        ContraUtils.log(TAG, "i", String.format("║  COMPREHENSIVE MEMORY STATE: %s", context));
        ContraUtils.log(TAG, "i", "╠══════════════════════════════════════════════════════════╣");
        ContraUtils.log(TAG, "i", String.format("║  Java Heap:    %4dMB / %4dMB (%3d%% free) %s         ║",
            state.javaUsedMB, state.javaMaxMB, state.javaFreePercent, state.javaHeapSafe ? "✅" : "⚠️"));
        ContraUtils.log(TAG, "i", String.format("║  Native Heap:  %4dMB (alloc: %4dMB) %s              ║",
            state.nativeUsedMB, state.nativeAllocatedMB, state.nativeHeapSafe ? "✅" : "⚠️"));
        ContraUtils.log(TAG, "i", String.format("║  Graphics PSS: %4dMB %s                              ║",
            state.graphicsPSSMB, state.graphicsSafe ? "✅" : "⚠️"));
        ContraUtils.log(TAG, "i", String.format("║  Total PSS:    %4dMB %s                              ║",
            state.totalPSSMB, state.totalPSSSafe ? "✅" : "⚠️"));
        ContraUtils.log(TAG, "i", String.format("║  System Avail: %4dMB / %4dMB %s                      ║",
            state.systemAvailMB, state.systemTotalMB, state.systemMemorySafe ? "✅" : "⚠️"));
        ContraUtils.log(TAG, "i", "╠══════════════════════════════════════════════════════════╣");
        ContraUtils.log(TAG, "i", String.format("║  Overall Safety: %s                                   ║", state.overallSafety));
        ContraUtils.log(TAG, "i", String.format("║  Limiting Domain: %s                                  ║", state.limitingDomain));
        ContraUtils.log(TAG, "i", "╚══════════════════════════════════════════════════════════╝");
    }

    /**
     * Register memory state change callback
     */
    public void registerCallback(MemoryStateCallback callback) {
        // Duplicates are detected with equals, so a callback registered twice is notified once.
        if (!mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    /**
     * Unregister memory state callback
     */
    public void unregisterCallback(MemoryStateCallback callback) {
        // Removing a callback that was never registered does nothing.
        mCallbacks.remove(callback);
    }

    // ============================================================================
    // DATA CLASSES
    // ============================================================================

    /**
     * RN Initialization memory requirements estimate
     */
    public static class RNInitRequirements {
        public final long javaHeapMB;
        public final long nativeHeapMB;
        public final long graphicsPSSMB;
        public final String source; // "measured" or "fallback"

        public RNInitRequirements(long javaHeapMB, long nativeHeapMB, long graphicsPSSMB, String source) {
            this.javaHeapMB = javaHeapMB;
            this.nativeHeapMB = nativeHeapMB;
            this.graphicsPSSMB = graphicsPSSMB;
            this.source = source;
        }
    }
}
