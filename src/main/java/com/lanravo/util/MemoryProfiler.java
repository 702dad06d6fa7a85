/*
 * Records named memory snapshots of the running Android process and logs them, and the change
 * between two of them, as boxed text under one log tag. A static flag gates snapshot, the logging
 * methods and the delta methods, and memLog checks it again, so nothing is measured or logged
 * while it is false. snapshot builds a Snapshot from Runtime, Debug, the process stat file and
 * ActivityManager, stores it in a static map by name and logs it. getDelta and logDelta later look
 * up two names in that map and build a Delta of their megabyte differences. Snapshots must
 * therefore be taken under the exact names before a delta is asked for, and a reused name replaces
 * the earlier snapshot.
 */
package com.lanravo.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Memory profiling utility for tracking app memory usage.
 * 
 * Usage:
 *   MemoryProfiler.snapshot(context, "MainActivity.onCreate");
 *   // ... do work ...
 *   MemoryProfiler.snapshot(context, "HomepageScreen mounted");
 *   MemoryProfiler.logDelta("MainActivity.onCreate", "HomepageScreen mounted");
 * 
 * To enable: call setEnabled(true) (default: false)
 */
public class MemoryProfiler {
  
  /**
   * Every line this class writes goes out under this single tag, so filtering the log on it shows
   * each box in order.
   */
  private static final String TAG = "LANRAVO_MEM_PROFILE";
  
  // Profiling is off until setEnabled(true) is called
  private static boolean sEnabled = false;
  
  /**
   * Snapshot of memory at a point in time.
   */
  public static class Snapshot {
    /**
     * Used as the map key; a later snapshot with the same name replaces this one.
     */
    public final String name;
    /**
     * Wall-clock milliseconds; Delta subtracts two of these to get elapsedMs.
     */
    public final long timestampMs;
    
    // Java heap
    public final long javaMaxMB;
    /**
     * javaTotalMB is the heap currently reserved and javaMaxMB the limit it may grow to; all heap
     * fields are whole megabytes rounded down.
     */
    public final long javaTotalMB;
    public final long javaUsedMB;
    public final long javaFreeMB;
    
    // Native heap
    public final long nativeUsedMB;
    public final long nativeFreeMB;
    public final long nativeTotalMB;
    
    // Total process memory (PSS)
    public final long totalPssMB;
    public final long privateDirtyMB;
    public final long privateCleanMB;
    public final long sharedDirtyMB;
    public final long sharedCleanMB;
    
    // PSS breakdown by category
    public final long dalvikPssMB;
    public final long nativePssMB;
    public final long otherPssMB;
    public final long graphicsPssMB;   // GPU/Graphics memory
    public final long codePssMB;       // Code (.so, .dex, .odex)
    public final long stackPssMB;      // Thread stacks
    
    // GC stats
    public final int gcCount;
    public final long gcTimeMs;
    
    // Thread count
    public final int threadCount;
    
    // System memory
    public final long systemAvailMB;
    public final long systemTotalMB;
    public final boolean lowMemory;
    
    Snapshot(String name, Context context) {
      this.name = name;
      this.timestampMs = System.currentTimeMillis();
      
      // Java heap info
      Runtime runtime = Runtime.getRuntime();
      // Integer division truncates: a heap of 1,572,863 bytes reports as 1MB, so changes under a
      // megabyte do not show.
      this.javaMaxMB = runtime.maxMemory() / (1024 * 1024);
      this.javaTotalMB = runtime.totalMemory() / (1024 * 1024);
      this.javaFreeMB = runtime.freeMemory() / (1024 * 1024);
      // Derived from the two already-truncated values: total 3,000,000 bytes gives 2MB and free
      // 1,000,000 bytes gives 0MB, so used reads 2MB where the byte difference would give 1MB.
      this.javaUsedMB = this.javaTotalMB - this.javaFreeMB;
      
      // Native heap info
      this.nativeUsedMB = Debug.getNativeHeapAllocatedSize() / (1024 * 1024);
      this.nativeFreeMB = Debug.getNativeHeapFreeSize() / (1024 * 1024);
      this.nativeTotalMB = Debug.getNativeHeapSize() / (1024 * 1024);
      
      // Process memory (PSS)
      Debug.MemoryInfo memInfo = new Debug.MemoryInfo();
      // Fills memInfo for this process; getTotalPss and the other totals are in kilobytes, so one
      // divide by 1024 gives MB.
      Debug.getMemoryInfo(memInfo);
      this.totalPssMB = memInfo.getTotalPss() / 1024;
      this.privateDirtyMB = memInfo.getTotalPrivateDirty() / 1024;
      this.privateCleanMB = memInfo.getTotalPrivateClean() / 1024;
      this.sharedDirtyMB = memInfo.getTotalSharedDirty() / 1024;
      this.sharedCleanMB = memInfo.getTotalSharedClean() / 1024;
      this.dalvikPssMB = memInfo.dalvikPss / 1024;
      this.nativePssMB = memInfo.nativePss / 1024;
      this.otherPssMB = memInfo.otherPss / 1024;
      
      // Detailed PSS breakdown from getMemoryStats()
      this.graphicsPssMB = getGraphicsPss(memInfo) / 1024;
      this.codePssMB = getCodePss(memInfo) / 1024;
      this.stackPssMB = getStackPss(memInfo) / 1024;
      
      // GC stats (count stays 0; time is the process CPU time)
      GCStats gcStats = getGCStats();
      this.gcCount = gcStats.count;
      this.gcTimeMs = gcStats.timeMs;
      
      // Thread count
      this.threadCount = Thread.activeCount();
      
      // System memory
      ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
      ActivityManager.MemoryInfo sysMemInfo = new ActivityManager.MemoryInfo();
      am.getMemoryInfo(sysMemInfo);
      // availMem and totalMem describe the whole device in bytes, not this process.
      this.systemAvailMB = sysMemInfo.availMem / (1024 * 1024);
      this.systemTotalMB = sysMemInfo.totalMem / (1024 * 1024);
      this.lowMemory = sysMemInfo.lowMemory;
    }
    
    /**
     * Looks up the graphics summary in the kilobyte string map; a parse failure or any other
     * exception falls through to 0.
     */
    private static int getGraphicsPss(Debug.MemoryInfo memInfo) {
      try {
        Map<String, String> stats = memInfo.getMemoryStats();
        if (stats != null && stats.containsKey("summary.graphics")) {
          return Integer.parseInt(stats.get("summary.graphics"));
        }
      } catch (Exception e) {
        // Ignore
      }
      return 0;
    }
    
    /**
     * Same lookup as getGraphicsPss, using the code summary key.
     */
    private static int getCodePss(Debug.MemoryInfo memInfo) {
      try {
        Map<String, String> stats = memInfo.getMemoryStats();
        if (stats != null && stats.containsKey("summary.code")) {
          return Integer.parseInt(stats.get("summary.code"));
        }
      } catch (Exception e) {
        // Ignore
      }
      return 0;
    }
    
    /**
     * Same lookup as getGraphicsPss, using the stack summary key.
     */
    private static int getStackPss(Debug.MemoryInfo memInfo) {
      try {
        Map<String, String> stats = memInfo.getMemoryStats();
        if (stats != null && stats.containsKey("summary.stack")) {
          return Integer.parseInt(stats.get("summary.stack"));
        }
      } catch (Exception e) {
        // Ignore
      }
      return 0;
    }
    
    /**
     * Holder for the two values getGCStats fills; both start at 0, so a failed read yields zeros.
     */
    private static class GCStats {
      int count = 0;
      long timeMs = 0;
    }
    
    /**
     * Reads only the first line of this process's stat file and turns user plus kernel CPU ticks
     * into milliseconds.
     */
    private static GCStats getGCStats() {
      GCStats stats = new GCStats();
      try {
        // Read CPU time from /proc/[pid]/stat
        String statPath = String.format("/proc/%d/stat", android.os.Process.myPid());
        BufferedReader reader = new BufferedReader(new FileReader(statPath));
        String line = reader.readLine();
        reader.close();
        
        if (line != null) {
          // Fields are space-separated and the array is 0-based, so field 14 sits at index 13 and
          // field 15 at index 14.
          String[] parts = line.split(" ");
          // Field 14: utime (time in user mode in clock ticks)
          // Field 15: stime (time in kernel mode in clock ticks)
          if (parts.length > 15) {
            long utime = Long.parseLong(parts[13]);
            long stime = Long.parseLong(parts[14]);
            // Multiplying before dividing keeps precision: utime 250 and stime 50 give (250 + 50)
            // * 1000 / 100 = 3000ms.
            stats.timeMs = (utime + stime) * 1000 / getClockTicks();
          }
        }
      } catch (Exception e) {
        // Ignore - might not be able to read stat file
      }
      return stats;
    }
    
    /**
     * Returns a constant, so the divisor in getGCStats is the same on every device.
     */
    private static long getClockTicks() {
      // sysconf(_SC_CLK_TCK) is typically 100 on Android
      return 100;
    }
  }
  
  /**
   * Delta between two snapshots.
   */
  public static class Delta {
    /**
     * Names of the two snapshots, kept for the log header.
     */
    public final String fromName;
    public final String toName;
    /**
     * Negative when the "from" snapshot was taken after the "to" snapshot.
     */
    public final long elapsedMs;
    
    /**
     * Every delta is to minus from in whole MB, so positive means growth: javaUsedMB 120 then 95
     * gives -25.
     */
    public final long javaUsedDelta;
    public final long nativeUsedDelta;
    public final long pssDelta;
    public final long dalvikPssDelta;
    public final long nativePssDelta;
    public final long graphicsPssDelta;
    public final long codePssDelta;
    public final long stackPssDelta;
    
    /**
     * Both gcCount values are the fixed 0, so this difference is 0.
     */
    public final int gcCountDelta;
    public final int threadCountDelta;
    
    /**
     * Keeps only the differences, not the Snapshot objects, which is why logDeltaDetails receives
     * both snapshots separately to print before and after values.
     */
    Delta(Snapshot from, Snapshot to) {
      this.fromName = from.name;
      this.toName = to.name;
      this.elapsedMs = to.timestampMs - from.timestampMs;
      
      this.javaUsedDelta = to.javaUsedMB - from.javaUsedMB;
      this.nativeUsedDelta = to.nativeUsedMB - from.nativeUsedMB;
      this.pssDelta = to.totalPssMB - from.totalPssMB;
      this.dalvikPssDelta = to.dalvikPssMB - from.dalvikPssMB;
      this.nativePssDelta = to.nativePssMB - from.nativePssMB;
      this.graphicsPssDelta = to.graphicsPssMB - from.graphicsPssMB;
      this.codePssDelta = to.codePssMB - from.codePssMB;
      this.stackPssDelta = to.stackPssMB - from.stackPssMB;
      
      this.gcCountDelta = to.gcCount - from.gcCount;
      this.threadCountDelta = to.threadCount - from.threadCount;
    }
  }
  
  // Store snapshots by name
  private static final Map<String, Snapshot> sSnapshots = new HashMap<>();
  
  /**
   * Enable or disable memory profiling.
   */
  public static void setEnabled(boolean enabled) {
    // Turning profiling off stops new snapshots and logs but keeps the stored snapshots.
    sEnabled = enabled;
  }
  
  /**
   * Check if profiling is enabled.
   */
  public static boolean isEnabled() {
    return sEnabled;
  }
  
  /**
   * Take a memory snapshot with the given name.
   */
  public static void snapshot(Context context, String name) {
    // Disabled calls return before any measuring, so nothing is stored.
    if (!sEnabled) return;
    
    try {
      Snapshot snapshot = new Snapshot(name, context);
      // put replaces any earlier snapshot with this name, so deltas always use the latest one for
      // each name.
      sSnapshots.put(name, snapshot);
      
      logSnapshot(snapshot);
    } catch (Exception e) {
      // A failure inside the constructor leaves the map unchanged; a failure in logSnapshot comes
      // after put, so that snapshot stays stored.
      Log.e(TAG, "Failed to take snapshot: " + name, e);
    }
  }
  
  /**
   * Log current memory usage (simple version - no context needed).
   */
  public static void logMemory(String prefix, String message) {
    if (!sEnabled) return;
    
    Runtime runtime = Runtime.getRuntime();
    // Same used-heap formula as Snapshot, but the subtraction is done in bytes before truncating.
    long javaUsedMB = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024);
    long javaMaxMB = runtime.maxMemory() / (1024 * 1024);
    
    // With prefix "Init", message "start", 130MB used and a 512MB limit, this logs "[Init] start:
    // 130MB / 512MB heap".
    memLog("i", String.format("[%s] %s: %dMB / %dMB heap", prefix, message, javaUsedMB, javaMaxMB));
  }
  
  /**
   * Log current memory usage; the context is currently unused.
   */
  public static void logMemoryWithContext(Context context, String prefix, String message) {
    // Checked here and again inside logMemory; the context argument is never read.
    if (!sEnabled) return;
    
    // Simple logging - context not needed for basic version
    logMemory(prefix, message);
  }
  
  /**
   * Get delta between two snapshots (may be null if either name not found).
   */
  public static Delta getDelta(String fromName, String toName) {
    // Returns null when disabled, just as for a missing name, so a caller cannot tell the two
    // cases apart.
    if (!sEnabled) return null;
    
    try {
      Snapshot from = sSnapshots.get(fromName);
      Snapshot to = sSnapshots.get(toName);
      
      // Either name missing gives null rather than a partial Delta.
      if (from == null || to == null) {
        return null;
      }
      
      return new Delta(from, to);
    } catch (Exception e) {
      Log.e(TAG, "Failed to get delta: " + fromName + " → " + toName, e);
      return null;
    }
  }
  
  /**
   * Log delta between two snapshots.
   */
  public static void logDelta(String fromName, String toName) {
    if (!sEnabled) return;
    
    try {
      Snapshot from = sSnapshots.get(fromName);
      Snapshot to = sSnapshots.get(toName);
      
      // A missing name only logs a warning; nothing is thrown to the caller.
      if (from == null || to == null) {
        Log.w(TAG, String.format("Cannot compute delta: %s or %s not found", fromName, toName));
        return;
      }
      
      Delta delta = new Delta(from, to);
      // Passes the raw snapshots too, since Delta holds only differences and the box prints before
      // and after values.
      logDeltaDetails(delta, from, to);
      
    } catch (Exception e) {
      Log.e(TAG, "Failed to log delta", e);
    }
  }
  
  /**
   * Clear all saved snapshots.
   */
  public static void clear() {
    // Not gated by sEnabled, so it empties the map even while profiling is off.
    sSnapshots.clear();
  }
  
  // ============================================================================
  // Internal logging methods
  // ============================================================================
  
  private static void logSnapshot(Snapshot s) {
    // Each memLog call writes a separate log line, and the box relies on fixed-width fields to
    // keep its borders aligned.
    memLog("i", "╔══════════════════════════════════════════════════════════╗");
    // %-38s pads names shorter than 38 characters on the right; longer names print whole and push
    // the right border out.
    memLog("i", String.format("║  MEMORY SNAPSHOT: %-38s ║", s.name));
    memLog("i", "╠══════════════════════════════════════════════════════════╣");
    memLog("i", "║  JAVA HEAP:                                              ║");
    memLog("i", String.format("║    Used:      %4dMB / %4dMB (max: %4dMB)           ║", 
        s.javaUsedMB, s.javaTotalMB, s.javaMaxMB));
    // Free is a percentage of the max heap, not of the current total: 64MB free of a 512MB max
    // prints 12%.
    memLog("i", String.format("║    Free:      %4dMB (%d%%)                              ║", 
        s.javaFreeMB, (s.javaFreeMB * 100 / s.javaMaxMB)));
    memLog("i", "╠══════════════════════════════════════════════════════════╣");
    memLog("i", "║  NATIVE HEAP:                                            ║");
    memLog("i", String.format("║    Used:      %4dMB / %4dMB                          ║", 
        s.nativeUsedMB, s.nativeTotalMB));
    memLog("i", String.format("║    Free:      %4dMB                                    ║", s.nativeFreeMB));
    memLog("i", "╠══════════════════════════════════════════════════════════╣");
    memLog("i", "║  PROCESS MEMORY (PSS):                                   ║");
    memLog("i", String.format("║    Total PSS:     %4dMB                               ║", s.totalPssMB));
    memLog("i", String.format("║    Dalvik PSS:    %4dMB (Java/Kotlin code)           ║", s.dalvikPssMB));
    memLog("i", String.format("║    Native PSS:    %4dMB (C++ libraries)              ║", s.nativePssMB));
    memLog("i", String.format("║    Graphics PSS:  %4dMB (GPU/textures)               ║", s.graphicsPssMB));
    memLog("i", String.format("║    Code PSS:      %4dMB (.so/.dex)                   ║", s.codePssMB));
    memLog("i", String.format("║    Stack PSS:     %4dMB (thread stacks)              ║", s.stackPssMB));
    memLog("i", String.format("║    Other PSS:     %4dMB                               ║", s.otherPssMB));
    memLog("i", "╠══════════════════════════════════════════════════════════╣");
    memLog("i", "║  MEMORY DETAILS:                                         ║");
    memLog("i", String.format("║    Private Dirty: %4dMB (writable, not shared)       ║", s.privateDirtyMB));
    memLog("i", String.format("║    Private Clean: %4dMB (read-only, not shared)      ║", s.privateCleanMB));
    memLog("i", String.format("║    Shared Dirty:  %4dMB (writable, shared)           ║", s.sharedDirtyMB));
    memLog("i", String.format("║    Shared Clean:  %4dMB (read-only, shared)          ║", s.sharedCleanMB));
    memLog("i", "╠══════════════════════════════════════════════════════════╣");
    memLog("i", "║  RUNTIME:                                                ║");
    memLog("i", String.format("║    GC Count:      %4d                                 ║", s.gcCount));
    memLog("i", String.format("║    GC Time:       %4dms                               ║", s.gcTimeMs));
    memLog("i", String.format("║    Threads:       %4d                                 ║", s.threadCount));
    memLog("i", "╠══════════════════════════════════════════════════════════╣");
    memLog("i", "║  SYSTEM:                                                 ║");
    memLog("i", String.format("║    Available:     %4dMB / %4dMB                      ║", 
        s.systemAvailMB, s.systemTotalMB));
    memLog("i", String.format("║    Low Memory:    %s                                    ║", s.lowMemory ? "YES" : "NO"));
    memLog("i", "╚══════════════════════════════════════════════════════════╝");
  }
  
  /**
   * Unlike logSnapshot, most lines here have no closing border, since names and values vary in
   * width.
   */
  private static void logDeltaDetails(Delta d, Snapshot fromSnapshot, Snapshot toSnapshot) {
    memLog("i", "╔══════════════════════════════════════════════════════════╗");
    // Both names are cut to 20 characters by truncate to keep the header short.
    memLog("i", String.format("║  MEMORY DELTA: %s → %s", 
        truncate(d.fromName, 20), truncate(d.toName, 20)));
    memLog("i", String.format("║  Elapsed: %dms                                          ", d.elapsedMs));
    memLog("i", "╠══════════════════════════════════════════════════════════╣");
    memLog("i", "║  CHANGES:                                                ║");
    // Sign and magnitude print separately: a delta of -25 prints "-" then 25, left-aligned in four
    // places.
    memLog("i", String.format("║    Java Heap:     %s%-4dMB (%d → %d)                ", 
        formatSign(d.javaUsedDelta), Math.abs(d.javaUsedDelta), 
        fromSnapshot.javaUsedMB, toSnapshot.javaUsedMB));
    memLog("i", String.format("║    Native Heap:   %s%-4dMB (%d → %d)                ", 
        formatSign(d.nativeUsedDelta), Math.abs(d.nativeUsedDelta),
        fromSnapshot.nativeUsedMB, toSnapshot.nativeUsedMB));
    memLog("i", String.format("║    Total PSS:     %s%-4dMB (%d → %d)                ", 
        formatSign(d.pssDelta), Math.abs(d.pssDelta),
        fromSnapshot.totalPssMB, toSnapshot.totalPssMB));
    memLog("i", "╠══════════════════════════════════════════════════════════╣");
    memLog("i", "║  PSS BREAKDOWN:                                          ║");
    memLog("i", String.format("║    Dalvik PSS:    %s%-4dMB                            ", 
        formatSign(d.dalvikPssDelta), Math.abs(d.dalvikPssDelta)));
    memLog("i", String.format("║    Native PSS:    %s%-4dMB                            ", 
        formatSign(d.nativePssDelta), Math.abs(d.nativePssDelta)));
    // Graphics growth above 50MB appends a marker to this line; the warning further down needs
    // over 100MB.
    memLog("i", String.format("║    Graphics PSS:  %s%-4dMB %s                        ", 
        formatSign(d.graphicsPssDelta), Math.abs(d.graphicsPssDelta),
        d.graphicsPssDelta > 50 ? "← UNITY?" : ""));
    memLog("i", String.format("║    Code PSS:      %s%-4dMB                            ", 
        formatSign(d.codePssDelta), Math.abs(d.codePssDelta)));
    memLog("i", String.format("║    Stack PSS:     %s%-4dMB                            ", 
        formatSign(d.stackPssDelta), Math.abs(d.stackPssDelta)));
    memLog("i", "╠══════════════════════════════════════════════════════════╣");
    memLog("i", "║  ANALYSIS:                                               ║");
    // Thresholds apply in MB to the to-minus-from deltas and only flag growth, never decreases.
    // Each check is independent, so several warnings can print together.
    if (d.javaUsedDelta > 200) {
      memLog("w", "║  ⚠️  LARGE Java heap increase! Likely RN/JS objects     ║");
    }
    if (d.graphicsPssDelta > 100) {
      memLog("w", "║  ⚠️  LARGE Graphics increase! Likely Unity textures     ║");
    }
    if (d.nativePssDelta > 100) {
      memLog("w", "║  ⚠️  LARGE Native increase! Likely C++ libraries        ║");
    }
    // Only this check logs at error level; the others log at warning level.
    if (d.pssDelta > 500) {
      memLog("e", "║  🚨 CRITICAL: +500MB PSS! Risk of OOM!                  ║");
    }
    memLog("i", String.format("║    GC triggered:  %d times                              ║", d.gcCountDelta));
    // Printed as is, so a negative count appears when fewer threads were active at the later
    // snapshot.
    memLog("i", String.format("║    Threads added: %d                                    ║", d.threadCountDelta));
    memLog("i", "╚══════════════════════════════════════════════════════════╝");
  }
  
  /**
   * Zero gets a space so its column lines up with signed values.
   */
  private static String formatSign(long val) {
    if (val > 0) return "+";
    if (val < 0) return "-";
    return " ";
  }
  
  /**
   * A 25-character name with max 20 keeps its first 17 characters plus "...", exactly 20 in all; s
   * must be non-null and max at least 3.
   */
  private static String truncate(String s, int max) {
    if (s.length() <= max) return s;
    return s.substring(0, max - 3) + "...";
  }
  
  /**
   * The level is a one-letter code: "w" logs a warning, "e" an error and anything else info. The
   * enabled check repeats the callers', so the remaining lines of a box stay silent if the flag is
   * turned off while it is being printed.
   */
  private static void memLog(String level, String message) {
    if (!sEnabled) return;
    
    switch (level) {
      case "w":
        Log.w(TAG, message);
        break;
      case "e":
        Log.e(TAG, message);
        break;
      default:
        Log.i(TAG, message);
        break;
    }
  }
}
