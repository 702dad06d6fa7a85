/*
 * Samples the Java heap, the process's proportional set size and system-wide memory, turns those
 * numbers into pressure scores and allocation verdicts, and writes them to the log through
 * ContraUtils.log. analyzeHeapRealTime is the core: it reads Runtime figures, derives a GC
 * efficiency from the previous call's sample, estimates reclaimable memory (optionally by forcing
 * a collection) and maps a 0–100 pressure score to a RiskLevel. canSafelyAllocate runs that
 * analysis with the GC probe enabled and walks four scenarios in order to fill an
 * AllocationDecision. SystemMemoryState combines a probe-free heap analysis, the PSS breakdown and
 * ActivityManager figures. Static fields carry the last sample between calls, so every heap
 * analysis, including the one inside SystemMemoryState, changes what the next one reports.
 */
package com.lanravo.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Map;

/**
 * Real-time memory analyzer for the Lanravo SDK.
 *
 * <p>Performs live analysis of heap state when the Lanravo SDK is about to allocate memory, so the
 * data reflects the moment of allocation.
 */
public class RuntimeMemoryAnalyzer {
  /**
   * Log tag passed to every ContraUtils.log call in this class.
   */
  private static final String TAG = "LANRAVO_RT_MEM_ANALYZER";

  /**
   * Real-time heap analysis result. Captured at the moment SDK is about to allocate, so it
   * represents the CURRENT state of Unity/app memory.
   */
  public static class HeapAnalysis {
    /**
     * Heap in use, totalMemory minus freeMemory, in whole megabytes truncated by integer division;
     * every size field here uses the same unit.
     */
    public final long usedHeapMB;
    /**
     * Heap the runtime has currently committed (totalMemory); this can grow up to maxHeapMB.
     */
    public final long committedHeapMB;
    /**
     * Upper limit the runtime will let the heap grow to (maxMemory).
     */
    public final long maxHeapMB;
    /**
     * When the forced GC probe ran, this is the measured drop in usage rather than an
     * efficiency-based estimate.
     */
    public final long reclaimableEstimateMB; // Estimated via GC efficiency
    public final long retainedEstimateMB;    // Estimated as used - reclaimable
    public final float gcEfficiency;         // Recent GC success rate (0.0-1.0)
    /**
     * Sum of uncommitted headroom (max minus committed), free committed heap and the reclaimable
     * estimate.
     */
    public final long actualAvailableMB;     // Including reclaimable if we GC
    public final long safeAvailableMB;       // Without touching reclaimable
    /**
     * Running total from estimateGCCount at sampling time, not a count for a recent window.
     */
    public final int recentGCCount;
    /**
     * Process user plus system CPU time read from /proc, or 0 when that read fails.
     */
    public final long gcTimeMs;
    public final boolean gcThrashing;
    /**
     * Clamped to 0..100 by calculatePressureScore.
     */
    public final int pressureScore;
    /**
     * Chosen from pressureScore alone; canSafelyAllocate sets a separate risk level on its
     * decision.
     */
    public final RiskLevel riskLevel;
    /**
     * Human-readable text matching the score band that chose riskLevel.
     */
    public final String reasoning;

    /**
     * Package-private, so instances come from analyzeHeapRealTime; it only stores the values it is
     * given.
     */
    HeapAnalysis(
        long used,
        long committed,
        long max,
        long reclaimable,
        long retained,
        float gcEff,
        long actualAvail,
        long safeAvail,
        int gcCount,
        long gcTime,
        boolean thrashing,
        int pressure,
        RiskLevel risk,
        String reason) {
      this.usedHeapMB = used;
      this.committedHeapMB = committed;
      this.maxHeapMB = max;
      this.reclaimableEstimateMB = reclaimable;
      this.retainedEstimateMB = retained;
      this.gcEfficiency = gcEff;
      this.actualAvailableMB = actualAvail;
      this.safeAvailableMB = safeAvail;
      this.recentGCCount = gcCount;
      this.gcTimeMs = gcTime;
      this.gcThrashing = thrashing;
      this.pressureScore = pressure;
      this.riskLevel = risk;
      this.reasoning = reason;
    }
  }

  /**
   * Ordered from least to most severe; analyzeHeapRealTime maps the score bands 0–39, 40–69, 70–89
   * and 90–100 onto these in order.
   */
  public enum RiskLevel {
    SAFE,
    MODERATE,
    HIGH,
    CRITICAL
  }

  /**
   * Perform real-time heap analysis.
   *
   * <p>This is called at the moment the Lanravo SDK is about to allocate memory, so it captures the
   * current state of the app's memory.
   *
   * @param optionallyRunGC If true, will force GC if needed
   * @return Real-time analysis of current heap state
   */
  public static HeapAnalysis analyzeHeapRealTime(boolean optionallyRunGC) {
    // All three Runtime readings are taken once up front; later steps reuse them, so free memory
    // and committed size reflect the state before any forced GC.
    Runtime rt = Runtime.getRuntime();
    long maxBytes = rt.maxMemory();
    long totalBytes = rt.totalMemory();
    long freeBytes = rt.freeMemory();
    // Integer division truncates, so 1.9MB in use reports as 1.
    long usedMB = (totalBytes - freeBytes) / (1024 * 1024);
    long committedMB = totalBytes / (1024 * 1024);
    long maxMB = maxBytes / (1024 * 1024);

    // === GC EFFICIENCY ANALYSIS ===
    GCStats gcStats = getGCStats();

    // Efficiency is the fraction of the previous usage that disappeared: last used 200MB, now
    // 150MB gives 50 / 200 = 0.25. Usage that grew gives a negative value, clamped to 0.
    float gcEfficiency;
    // Computed only when a previous sample exists and the estimated GC count rose since then;
    // otherwise it is 0, which later steps treat as no GC history.
    if (sLastUsedMemory > 0 && gcStats.count > sLastGCCount) {
      long recovered = sLastUsedMemory - usedMB;
      gcEfficiency = Math.max(0, Math.min(1.0f, (float) recovered / sLastUsedMemory));
    } else {
      gcEfficiency = 0.0f;
    }

    // The old count is kept before the statics are overwritten because the thrashing test below
    // compares against it.
    int previousGCCount = sLastGCCount;
    sLastGCCount = gcStats.count;
    sLastGCTime = gcStats.timeMs;
    // The pre-probe usage is stored, so the forced GC below does not lower the baseline the next
    // call measures against.
    sLastUsedMemory = usedMB;

    // === RECLAIMABLE ESTIMATION ===
    long reclaimableMB;
    long retainedMB;

    // If significant heap usage, actively probe for garbage
    if (optionallyRunGC && usedMB / (float) committedMB > 0.30) {
      // The probe runs only when requested and usage exceeds 30% of committed heap, e.g. 100MB
      // used of 200MB committed (0.5); the 10ms sleep gives the collector time before usage is
      // re-read.
      try {
        System.gc();
        Thread.sleep(10); // Brief wait for GC
        long afterUsed = (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024);
        // Clamped at 0 because usage can grow between the two readings.
        reclaimableMB = Math.max(0, usedMB - afterUsed);
        retainedMB = afterUsed;
      } catch (Exception e) {
        // Reached if the sleep is interrupted; assumes the efficiency fraction of usage is
        // reclaimable, but never less than 10%.
        reclaimableMB = (long) (usedMB * Math.max(0.1, gcEfficiency));
        retainedMB = usedMB - reclaimableMB;
      }
    } else {
      // Use GC efficiency heuristic (no forced GC needed)
      if (gcEfficiency > 0) {
        // E.g. 200MB used with efficiency 0.25 gives 50MB reclaimable and 150MB retained.
        reclaimableMB = (long) (usedMB * gcEfficiency);
      } else {
        // No GC history - assume 15% reclaimable
        reclaimableMB = (long) (usedMB * 0.15);
      }
      // Every branch keeps reclaimable within 0..usedMB, so retained never goes negative.
      retainedMB = usedMB - reclaimableMB;
    }

    // === AVAILABLE MEMORY CALCULATIONS ===
    long freeMB = freeBytes / (1024 * 1024);
    // freeMB comes from the reading taken before any forced GC, so it excludes what the probe
    // freed; that amount is counted in reclaimableMB instead.
    long safeAvailableMB = freeMB; // Without heap expansion or GC
    // E.g. 256MB max, 200MB committed, 50MB free and 30MB reclaimable give 56 + 50 + 30 = 136MB.
    long actualAvailableMB =
        (maxBytes - totalBytes) / (1024 * 1024) // Can expand heap
            + freeMB
            + reclaimableMB; // Can reclaim via GC

    // === DANGER DETECTION ===
    boolean gcThrashing = gcStats.count > previousGCCount + 3 && gcEfficiency < 0.10f;

    // === PRESSURE SCORE ===
    int pressureScore =
        calculatePressureScore(
            usedMB, committedMB, maxMB, reclaimableMB, gcEfficiency, gcThrashing);

    // === RISK LEVEL ===
    RiskLevel riskLevel;
    String reasoning;

    // First matching band wins; the worked score of 68 in calculatePressureScore falls in
    // MODERATE. Thrashing requires the estimated GC count to rise by more than 3 since the
    // previous call while efficiency stays under 10%, and it adds 30 to the score.
    if (pressureScore >= 90) {
      riskLevel = RiskLevel.CRITICAL;
      if (gcThrashing) {
        reasoning = "GC thrashing detected - heap exhausted";
      } else {
        // Percentages here are of committed heap, not of max.
        reasoning =
            String.format(
                "%.0f%% heap committed, only %dMB reclaimable",
                usedMB * 100.0 / committedMB, reclaimableMB);
      }
    } else if (pressureScore >= 70) {
      riskLevel = RiskLevel.HIGH;
      reasoning =
          String.format(
              "Heap at %.0f%% of committed, GC efficiency: %.0f%%",
              usedMB * 100.0 / committedMB, gcEfficiency * 100);
    } else if (pressureScore >= 40) {
      riskLevel = RiskLevel.MODERATE;
      reasoning =
          String.format("%dMB safe available, %dMB reclaimable", safeAvailableMB, reclaimableMB);
    } else {
      riskLevel = RiskLevel.SAFE;
      reasoning = String.format("%dMB actual available, low pressure", actualAvailableMB);
    }

    // Build result
    return new HeapAnalysis(
        usedMB,
        committedMB,
        maxMB,
        reclaimableMB,
        retainedMB,
        gcEfficiency,
        actualAvailableMB,
        safeAvailableMB,
        gcStats.count,
        gcStats.timeMs,
        gcThrashing,
        pressureScore,
        riskLevel,
        reasoning);
  }

  /**
   * Calculate overall memory pressure score (0-100).
   *
   * <p>Factors: - Heap utilization (40%) - Heap committed vs max (30%) - GC efficiency (20%) -
   * Reclaimable memory fraction (10%)
   */
  private static int calculatePressureScore(
      long usedMB,
      long committedMB,
      long maxMB,
      long reclaimableMB,
      float gcEfficiency,
      boolean gcThrashing) {
    // Heap utilization
    int heapUtilScore = (int) ((usedMB / (float) committedMB) * 40);

    // Heap committed vs max
    int committedScore = (int) ((committedMB / (float) maxMB) * 30);

    // GC efficiency (inverted - less efficient = more pressure)
    int gcEffScore = (int) ((1.0f - gcEfficiency) * 20);

    // Reclaimable vs used
    float reclaimableFraction = reclaimableMB / (float) usedMB;
    // With nonzero usage, reclaimable stays within 0..used, so this term stays within 0..10; more
    // reclaimable memory means less pressure.
    int reclaimScore = (int) ((1.0f - reclaimableFraction) * 10);

    // Worked example: 150MB used of 200MB committed, 256MB max, 75MB reclaimable and efficiency
    // 0.5 give 30 + 23 + 10 + 5 = 68; each part is truncated to int before summing.
    int score = heapUtilScore + committedScore + gcEffScore + reclaimScore;

    // GC thrashing is CRITICAL
    if (gcThrashing) score += 30;

    // The four weighted parts top out at 100, but with the thrashing bonus the raw sum can exceed
    // it, so the result is clamped to 0..100.
    return Math.min(100, Math.max(0, score));
  }

  /**
   * Decide if SDK should safely allocate memory.
   *
   * <p>This performs REAL-TIME analysis right before allocation, giving accurate data.
   *
   * @param requiredMB Memory needed by SDK overlay/service
   * @return Decision with reasoning and recommendations
   */
  public static AllocationDecision canSafelyAllocate(long requiredMB) {
    // CRITICAL: Do real-time analysis RIGHT NOW (not cached)
    HeapAnalysis analysis = analyzeHeapRealTime(true); // Force GC probe for accuracy

    // The analysis above forces the GC probe, so this call can block its caller for a collection
    // plus a 10ms sleep, and it updates the shared static sample. Every analysis field is logged
    // before any decision is made.
    ContraUtils.log(
        TAG,
        "i",
        "\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557");
    ContraUtils.log(
        TAG, "i", "\u2551  REAL-TIME HEAP ANALYSIS                                 \u2551");
    ContraUtils.log(
        TAG,
        "i",
        "\u2560\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2563");
    ContraUtils.log(
        TAG,
        "i",
        String.format(
            "\u2551  Heap: %4dMB used / %4dMB committed / %4dMB max      \u2551",
            analysis.usedHeapMB, analysis.committedHeapMB, analysis.maxHeapMB));
    ContraUtils.log(
        TAG,
        "i",
        String.format(
            "\u2551  Reclaimable:  ~%4dMB (via GC)                        \u2551",
            analysis.reclaimableEstimateMB));
    ContraUtils.log(
        TAG,
        "i",
        String.format(
            "\u2551  Retained:     ~%4dMB (live objects, cannot GC)       \u2551",
            analysis.retainedEstimateMB));
    ContraUtils.log(
        TAG,
        "i",
        String.format(
            "\u2551  GC Efficiency: %.1f%% (recent GCs)                    \u2551",
            analysis.gcEfficiency * 100));
    ContraUtils.log(
        TAG,
        "i",
        "\u2560\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2563");
    ContraUtils.log(
        TAG,
        "i",
        String.format(
            "\u2551  Safe Available:   %4dMB (no heap expansion)          \u2551",
            analysis.safeAvailableMB));
    ContraUtils.log(
        TAG,
        "i",
        String.format(
            "\u2551  Actual Available: %4dMB (with heap expansion + GC)   \u2551",
            analysis.actualAvailableMB));
    ContraUtils.log(
        TAG,
        "i",
        String.format(
            "\u2551  Required:         %4dMB                              \u2551", requiredMB));
    ContraUtils.log(
        TAG,
        "i",
        "\u2560\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2563");
    ContraUtils.log(
        TAG,
        "i",
        String.format(
            "\u2551  Pressure Score:   %3d/100 (%s)                       \u2551",
            analysis.pressureScore, analysis.riskLevel));
    ContraUtils.log(
        TAG,
        "i",
        String.format(
            "\u2551  GC Thrashing:     %s                                   \u2551",
            (analysis.gcThrashing ? "YES (CRITICAL!)" : "NO")));
    ContraUtils.log(
        TAG,
        "i",
        "\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d");

    // Boolean fields a branch does not set keep Java's default of false; analysis and requiredMB
    // are attached before branching so every return carries them.
    AllocationDecision decision = new AllocationDecision();
    decision.analysis = analysis;
    decision.requiredMB = requiredMB;

    // === CRITICAL: GC THRASHING (cannot proceed safely) ===
    if (analysis.gcThrashing) {
      // Thrashing is tested first and overrides every size test: the request is refused whatever
      // the free space.
      decision.canProceed = false;
      decision.shouldRunGC = false; // Already thrashing
      decision.shouldReleaseMemory = true; // Must free external memory (Unity)
      decision.reasoning = "GC thrashing detected - need to release external memory (Unity)";
      decision.riskLevel = RiskLevel.CRITICAL;
      return decision;
    }

    // === SCENARIO 1: Fits in committed heap (no expansion needed) ===
    long safeAvailable = analysis.safeAvailableMB;
    // Compares against free committed heap only; e.g. 40MB required with 50MB free proceeds as
    // SAFE without a GC.
    if (requiredMB <= safeAvailable) {
      decision.canProceed = true;
      decision.shouldRunGC = false;
      decision.reasoning =
          String.format("Fits in committed heap (%dMB available)", safeAvailable);
      decision.riskLevel = RiskLevel.SAFE;
      return decision;
    }

    // === SCENARIO 2: After GC, will fit in committed heap ===
    long afterGCAvailable = safeAvailable + analysis.reclaimableEstimateMB;
    // Needs efficiency strictly above 0.15, so with no GC history (efficiency 0) this scenario is
    // skipped even when the probe measured enough reclaimable memory, and the request falls
    // through to the expansion test.
    if (requiredMB <= afterGCAvailable && analysis.gcEfficiency > 0.15f) {
      // GC is efficient and will free enough space
      decision.canProceed = true;
      decision.shouldRunGC = true; // Trigger GC before allocation
      decision.reasoning =
          String.format(
              "Will fit after GC (%dMB available after reclaiming %dMB)",
              afterGCAvailable, analysis.reclaimableEstimateMB);
      decision.riskLevel = RiskLevel.MODERATE;
      return decision;
    }

    // === SCENARIO 3: Requires heap expansion ===
    if (requiredMB <= analysis.actualAvailableMB) {
      // Will work but requires heap expansion - WARN developer
      long expandedCommitted = Math.min(analysis.maxHeapMB, analysis.committedHeapMB + requiredMB);
      // Projection adds the request to committed heap, capped at max: with 200MB committed and
      // 256MB max, 40MB gives 240MB (ratio 0.9375) and 50MB gives 250MB (about 0.977).
      float expansionRatio = expandedCommitted / (float) analysis.maxHeapMB;

      // Tested before the 80% rule, so it wins when both hold: 50MB on 200/256 lands here as HIGH,
      // while 40MB fails both tests (200 is not above 204.8) and is SAFE.
      if (expansionRatio > 0.95) {
        // CRITICAL: Will expand to 95%+ of max heap - dangerous!
        decision.canProceed = true;
        decision.shouldRunGC = true;
        decision.shouldMonitorClosely = true;
        decision.reasoning =
            String.format(
                "Tight expansion (%dMB → %dMB, %.0f%% of max)",
                analysis.committedHeapMB, expandedCommitted, expansionRatio * 100);
        decision.riskLevel = RiskLevel.HIGH;
      } else if (analysis.committedHeapMB > analysis.maxHeapMB * 0.8) {
        // Already 80%+ committed, expanding more is risky
        decision.canProceed = true;
        decision.shouldRunGC = true;
        decision.shouldMonitorClosely = true;
        decision.reasoning =
            String.format(
                "Normal expansion (%dMB → %dMB, %.0f%% of max)",
                analysis.committedHeapMB, expandedCommitted, expansionRatio * 100);
        decision.riskLevel = RiskLevel.MODERATE;
      } else {
        // Safe expansion (plenty of room for growth)
        decision.canProceed = true;
        decision.shouldRunGC = false;
        decision.shouldMonitorClosely = false;
        decision.reasoning =
            String.format(
                "Safe expansion (%dMB → %dMB, only %.0f%% of %dMB max)",
                analysis.committedHeapMB, expandedCommitted, expansionRatio * 100,
                analysis.maxHeapMB);
        decision.riskLevel = RiskLevel.SAFE;
      }
      // All three expansion branches allow the allocation; only the flags and risk level differ.
      return decision;
    }

    // === SCENARIO 4: Cannot fit even with expansion + GC ===
    decision.canProceed = false;
    // Reached only when the request exceeds actualAvailableMB, which already counts headroom, free
    // heap and the reclaimable estimate.
    decision.shouldRunGC = false;
    decision.shouldReleaseMemory = true;
    decision.reasoning =
        String.format(
            "Cannot fit %dMB (only %dMB available even with GC + expansion)",
            requiredMB, analysis.actualAvailableMB);
    decision.riskLevel = RiskLevel.CRITICAL;
    return decision;
  }

  // === GC STATISTICS ===
  private static class GCStats {
    /**
     * Cumulative estimate from estimateGCCount, or 0 if sampling failed.
     */
    int count;
    long timeMs;
    /**
     * Wall-clock time when the stats were sampled.
     */
    long lastRunMs;
  }

  /**
   * These statics live for the whole process and are shared by every analysis call; a value of 0
   * here means no previous sample, which disables the efficiency calculation.
   */
  private static long sLastUsedMemory = 0;
  private static int sLastGCCount = 0;
  private static long sLastGCTime = 0;
  private static int sEstimatedGCCount = 0;
  /**
   * Committed heap seen by the previous estimateGCCount call.
   */
  private static long sLastHeapSize = 0;

  /**
   * Counts a collection whenever committed heap shrinks below 90% of the previous sample, e.g.
   * 200MB then 170MB (below 180MB) adds one. The first call compares against 0 and never
   * increments, and growth or small shrinks leave the count unchanged, so it rises by at most one
   * per call.
   */
  private static int estimateGCCount() {
    long current = Runtime.getRuntime().totalMemory();
    if (current < sLastHeapSize * 0.9) {
      sEstimatedGCCount++;
    }
    // Stored after the test so each call compares with the immediately preceding sample.
    sLastHeapSize = current;
    return sEstimatedGCCount;
  }

  /**
   * Always returns a populated object; failures only zero the affected fields.
   */
  private static GCStats getGCStats() {
    GCStats stats = new GCStats();
    try {
      stats.count = estimateGCCount();
      try {
        int pid = android.os.Process.myPid();
        // Fields 14 and 15 of /proc/<pid>/stat (indexes 13 and 14 after splitting on single
        // spaces) are user and system CPU time in clock ticks.
        BufferedReader reader = new BufferedReader(new FileReader(String.format("/proc/%d/stat", pid)));
        String line = reader.readLine();
        reader.close();
        if (line != null) {
          String[] parts = line.split(" ");
          if (parts.length > 14) {
            long utime = Long.parseLong(parts[13]);
            long stime = Long.parseLong(parts[14]);
            // Multiplying ticks by 10 gives milliseconds when the tick rate is 100 per second; the
            // value is the process's total CPU time.
            stats.timeMs = (utime + stime) * 10;
          }
        }
      } catch (Exception e) {
        // A read or parse failure keeps the count already set and only zeroes the time.
        stats.timeMs = 0;
      }
    } catch (Exception e) {
      // Outer guard: any failure here resets both count and time to 0.
      stats.count = 0;
      stats.timeMs = 0;
    }
    stats.lastRunMs = System.currentTimeMillis();
    return stats;
  }

  // === PSS BREAKDOWN ===
  public static class PSSBreakdown {
    public final long totalPssMB;
    public final long dalvikPssMB; // Java heap (RN objects)
    public final long nativePssMB; // C++ allocations
    public final long graphicsPssMB; // Unity/GPU (CRITICAL!)
    public final long codePssMB; // .so and .dex files
    public final long stackPssMB; // Thread stacks
    public final long otherPssMB;
    /**
     * Label of the largest of dalvik, native, graphics and code, computed in the constructor.
     */
    public final String primarySource;
    public final boolean unitySignificant; // Unity using >100MB graphics

    PSSBreakdown(
        long total,
        long dalvik,
        long native_,
        long graphics,
        long code,
        long stack,
        long other) {
      this.totalPssMB = total;
      this.dalvikPssMB = dalvik;
      this.nativePssMB = native_;
      this.graphicsPssMB = graphics;
      this.codePssMB = code;
      this.stackPssMB = stack;
      this.otherPssMB = other;

      // Stack and other are left out of the comparison. Ties resolve in the order dalvik,
      // graphics, native, code: dalvik 80, native 120, graphics 120 and code 30 label graphics.
      long maxComponent = Math.max(dalvik, Math.max(native_, Math.max(graphics, code)));
      if (maxComponent == dalvik) {
        this.primarySource = "Dalvik (Java/RN objects)";
      } else if (maxComponent == graphics) {
        this.primarySource = "Graphics (Unity GPU)";
      } else if (maxComponent == native_) {
        this.primarySource = "Native (C++ libraries)";
      } else {
        this.primarySource = "Code (.so/.dex files)";
      }

      // Strictly more than 100MB of graphics PSS.
      this.unitySignificant = graphics > 100;
    }
  }

  /**
   * Get detailed PSS breakdown (real-time).
   *
   * <p>This answers: "What's using all my memory?"
   */
  public static PSSBreakdown analyzePSSBreakdown() {
    // Debug.MemoryInfo reports PSS in kilobytes, so each value is divided by 1024 to whole
    // megabytes.
    try {
      Debug.MemoryInfo memInfo = new Debug.MemoryInfo();
      Debug.getMemoryInfo(memInfo);

      long totalMB = memInfo.getTotalPss() / 1024;
      long dalvikMB = memInfo.dalvikPss / 1024;
      long nativeMB = memInfo.nativePss / 1024;
      // otherPss becomes the breakdown's other component.
      long systemPssMB = memInfo.otherPss / 1024;
      long graphicsMB = 0;
      long codeMB = 0;
      long stackMB = 0;

      // Any exception in this block, including a parse failure after graphicsMB was already set,
      // replaces graphicsMB with half of other PSS; code and stack keep any value parsed before
      // the failure, else 0.
      try {
        Map<String, String> stats = memInfo.getMemoryStats();
        if (stats != null) {
          // getMemoryStats values are kilobyte strings; a missing key parses as 0.
          graphicsMB = Long.parseLong(stats.getOrDefault("summary.graphics", "0")) / 1024;
          codeMB = Long.parseLong(stats.getOrDefault("summary.code", "0")) / 1024;
          stackMB = Long.parseLong(stats.getOrDefault("summary.stack", "0")) / 1024;
        }
      } catch (Exception e) {
        // Stats unavailable: attribute half of the other PSS to graphics
        graphicsMB = systemPssMB / 2;
      }

      // other is passed unchanged even when part of it was attributed to graphics.
      PSSBreakdown breakdown =
          new PSSBreakdown(totalMB, dalvikMB, nativeMB, graphicsMB, codeMB, stackMB, systemPssMB);

      // Log detailed breakdown
      ContraUtils.log(
          TAG,
          "i",
          "\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557");
      ContraUtils.log(
          TAG, "i", "\u2551  REAL-TIME PSS BREAKDOWN ANALYSIS                        \u2551");
      ContraUtils.log(
          TAG,
          "i",
          "\u2560\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2563");
      ContraUtils.log(
          TAG,
          "i",
          String.format(
              "\u2551  Total PSS:     %4dMB                                  \u2551", totalMB));
      // Shares use double division, so a zero total prints NaN or Infinity instead of throwing.
      ContraUtils.log(
          TAG,
          "i",
          String.format(
              "\u2551  Dalvik PSS:    %4dMB (%.0f%%) - Java/RN objects         \u2551",
              dalvikMB, dalvikMB * 100.0 / totalMB));
      ContraUtils.log(
          TAG,
          "i",
          String.format(
              "\u2551  Graphics PSS:  %4dMB (%.0f%%) - Unity GPU/textures     \u2551",
              graphicsMB, graphicsMB * 100.0 / totalMB));
      ContraUtils.log(
          TAG,
          "i",
          String.format(
              "\u2551  Native PSS:    %4dMB (%.0f%%) - C++ libraries          \u2551",
              nativeMB, nativeMB * 100.0 / totalMB));
      ContraUtils.log(
          TAG,
          "i",
          String.format(
              "\u2551  Code PSS:      %4dMB (%.0f%%) - .so/.dex files         \u2551",
              codeMB, codeMB * 100.0 / totalMB));
      ContraUtils.log(
          TAG,
          "i",
          String.format(
              "\u2551  Stack PSS:     %4dMB (%.0f%%) - Thread stacks          \u2551",
              stackMB, stackMB * 100.0 / totalMB));
      ContraUtils.log(
          TAG,
          "i",
          "\u2560\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2563");
      ContraUtils.log(
          TAG, "i", String.format("\u2551  PRIMARY SOURCE: %s", breakdown.primarySource));

      // Logged at warning level, not info.
      if (breakdown.unitySignificant) {
        ContraUtils.log(
            TAG,
            "w",
            "\u2551  \u26a0\ufe0f  Unity using significant graphics memory!            \u2551");
      }

      ContraUtils.log(
          TAG,
          "i",
          "\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d");

      return breakdown;
    } catch (Exception e) {
      // Any failure, including from getMemoryInfo, is logged and yields null, so callers such as
      // SystemMemoryState may hold a null breakdown.
      ContraUtils.log(TAG, "e", "Failed to analyze PSS breakdown: " + e.getMessage());
      return null;
    }
  }

  /** Result of allocation safety check. */
  public static class AllocationDecision {
    /**
     * False only in the thrashing and cannot-fit paths.
     */
    public boolean canProceed;
    /**
     * True for the after-GC scenario and for the two riskier expansion branches.
     */
    public boolean shouldRunGC;
    /**
     * Set only by the expansion branches; false elsewhere by default.
     */
    public boolean shouldMonitorClosely;
    public boolean shouldReleaseMemory; // Must free external memory (Unity)
    public String reasoning;
    /**
     * Set per scenario, independently of analysis.riskLevel.
     */
    public RiskLevel riskLevel;
    public long requiredMB;
    public HeapAnalysis analysis; // Full real-time analysis
  }

  /** Comprehensive system memory state. */
  public static class SystemMemoryState {
    /**
     * ActivityManager byte counts converted to whole megabytes by integer division.
     */
    public final long systemAvailMB;
    public final long systemTotalMB;
    public final long systemThresholdMB;
    public final boolean systemLowMemory;
    public final HeapAnalysis heapAnalysis;
    public final PSSBreakdown pssBreakdown; // Real-time breakdown
    /**
     * Can be negative when system availability is below twice the threshold.
     */
    public final long safeToAllocateMB;
    /**
     * Reports Java heap only when the heap limit is strictly smaller; a tie reports System memory.
     */
    public final String limitingFactor;

    /**
     * Runs the heap analysis without the GC probe, though it still updates the shared static
     * sample, then the PSS breakdown, which logs its own block, before querying ActivityManager.
     */
    SystemMemoryState(android.content.Context context) {
      // Real-time analysis
      this.heapAnalysis = analyzeHeapRealTime(false);
      this.pssBreakdown = analyzePSSBreakdown();

      ActivityManager activityManager =
          (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
      ActivityManager.MemoryInfo systemMemInfo = new ActivityManager.MemoryInfo();
      activityManager.getMemoryInfo(systemMemInfo);

      this.systemAvailMB = systemMemInfo.availMem / (1024 * 1024);
      this.systemTotalMB = systemMemInfo.totalMem / (1024 * 1024);
      this.systemThresholdMB = systemMemInfo.threshold / (1024 * 1024);
      this.systemLowMemory = systemMemInfo.lowMemory;

      // Safe allocation (min of heap limit vs system limit)
      long heapLimit = heapAnalysis.safeAvailableMB;
      // Keeps twice the low-memory threshold in reserve: 1500MB available with a 216MB threshold
      // gives 1068MB, so a 50MB heap limit wins and is reported as Java heap.
      long systemLimit = systemAvailMB - (systemThresholdMB * 2);
      this.safeToAllocateMB = Math.min(heapLimit, systemLimit);

      this.limitingFactor = heapLimit < systemLimit ? "Java heap" : "System memory";
    }
  }

  /**
   * Get comprehensive system state (real-time).
   *
   * <p>This combines system memory info with heap analysis and PSS breakdown.
   *
   * @param context Application context
   * @return Complete memory state snapshot
   */
  public static SystemMemoryState getSystemMemoryState(android.content.Context context) {
    // Construction does all the sampling; the lines below only log fields already computed, so the
    // PSS block appears in the log before this one.
    SystemMemoryState state = new SystemMemoryState(context);

    ContraUtils.log(
        TAG,
        "i",
        "\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557");
    ContraUtils.log(
        TAG, "i", "\u2551  COMPREHENSIVE MEMORY STATE                              \u2551");
    ContraUtils.log(
        TAG,
        "i",
        "\u2560\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2563");
    ContraUtils.log(
        TAG,
        "i",
        String.format(
            "\u2551  System: %5dMB avail / %5dMB total                  \u2551",
            state.systemAvailMB, state.systemTotalMB));
    ContraUtils.log(
        TAG,
        "i",
        String.format(
            "\u2551  LMK Threshold: %4dMB (system will kill at this level)  \u2551",
            state.systemThresholdMB));
    ContraUtils.log(
        TAG,
        "i",
        String.format(
            "\u2551  System Low Mem: %s                                    \u2551",
            (state.systemLowMemory ? "YES" : "NO")));
    ContraUtils.log(
        TAG,
        "i",
        "\u2560\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2563");
    ContraUtils.log(
        TAG,
        "i",
        String.format(
            "\u2551  Safe to Allocate: %4dMB                              \u2551",
            state.safeToAllocateMB));
    ContraUtils.log(
        TAG,
        "i",
        String.format(
            "\u2551  Limiting Factor:  %s                                  \u2551",
            state.limitingFactor));
    ContraUtils.log(
        TAG,
        "i",
        "\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d");

    return state;
  }
}
