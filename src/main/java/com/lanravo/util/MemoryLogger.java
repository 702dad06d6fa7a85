/*
 * Writes memory and storage figures as single log lines under one tag: heap and system memory, the
 * recursive size of a directory, a file's size, and a header before MemoryProfiler compares two
 * named snapshots. Each public method first checks MemoryProfiler.isEnabled() and then does its
 * work inside a try that turns any exception into an error line. Memory figures are whole
 * megabytes from integer division, while file and directory sizes go through formatSize with one
 * decimal.
 */
package com.lanravo.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import java.io.File;
import java.util.Locale;

/**
 * One-line memory and storage diagnostics for the launch path. It logs only while memory logging
 * is on (the debug-menu setting that also switches MemoryProfiler) and never throws: a missing
 * file, directory or snapshot just produces a log line.
 */
public class MemoryLogger {
    private static final String TAG = "LANRAVO_MEM_LOG";
    /**
     * 1,048,576 bytes; memory figures divide by it as integers, so 2,000,000 bytes logs as 1MB.
     */
    private static final long MB = 1024 * 1024;

    private MemoryLogger() {
    }

    /**
     * Java heap, native heap and system memory at the point named by label.
     */
    public static void logMemoryState(Context context, String label) {
        // Checked before any work, so a disabled logger costs only this call.
        if (!MemoryProfiler.isEnabled()) return;

        try {
            Runtime runtime = Runtime.getRuntime();
            // Used heap is what the runtime has reserved minus its free part; the max is the
            // ceiling the heap may grow to.
            long javaUsedMB = (runtime.totalMemory() - runtime.freeMemory()) / MB;
            long javaMaxMB = runtime.maxMemory() / MB;
            long nativeUsedMB = Debug.getNativeHeapAllocatedSize() / MB;
            long nativeTotalMB = Debug.getNativeHeapSize() / MB;

            // Stays "n/a" when there is no context or no ActivityManager, so the line is still
            // logged.
            String system = "n/a";
            if (context != null) {
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                if (am != null) {
                    ActivityManager.MemoryInfo sysMemInfo = new ActivityManager.MemoryInfo();
                    am.getMemoryInfo(sysMemInfo);
                    system = String.format(Locale.US, "%dMB free / %dMB%s", sysMemInfo.availMem / MB,
                            sysMemInfo.totalMem / MB, sysMemInfo.lowMemory ? " (LOW)" : "");
                }
            }

            ContraUtils.log(TAG, "i", String.format(Locale.US,
                    "[%s] Java heap: %dMB / %dMB | Native heap: %dMB / %dMB | System: %s",
                    label, javaUsedMB, javaMaxMB, nativeUsedMB, nativeTotalMB, system));
        } catch (Exception e) {
            ContraUtils.log(TAG, "e", e, "Failed to log memory state: " + label);
        }
    }

    /**
     * Total size and file count of everything below dir.
     */
    public static void logDirectorySize(String label, File dir) {
        if (!MemoryProfiler.isEnabled()) return;

        try {
            // Also catches a path that exists but is a plain file.
            if (dir == null || !dir.isDirectory()) {
                ContraUtils.log(TAG, "i", String.format("[%s] directory not found", label));
                return;
            }
            // Slot 0 sums bytes and slot 1 counts files; the one array is passed down the
            // recursion so every level adds to the same totals.
            long[] sizeAndCount = new long[2];
            addDirectorySize(dir, sizeAndCount);
            ContraUtils.log(TAG, "i", String.format(Locale.US, "[%s] %s: %s in %d files",
                    label, dir.getAbsolutePath(), formatSize(sizeAndCount[0]), sizeAndCount[1]));
        } catch (Exception e) {
            ContraUtils.log(TAG, "e", e, "Failed to log directory size: " + label);
        }
    }

    public static void logFileSize(String label, File file) {
        if (!MemoryProfiler.isEnabled()) return;

        try {
            if (file == null || !file.isFile()) {
                ContraUtils.log(TAG, "i", String.format("[%s] file not found", label));
                return;
            }
            ContraUtils.log(TAG, "i", String.format("[%s] %s: %s",
                    label, file.getAbsolutePath(), formatSize(file.length())));
        } catch (Exception e) {
            ContraUtils.log(TAG, "e", e, "Failed to log file size: " + label);
        }
    }

    /**
     * Compares two snapshots recorded with MemoryProfiler.snapshot under the given names. A name
     * without a snapshot is reported by MemoryProfiler and nothing else happens.
     */
    public static void logSnapshotComparison(String title, String fromSnapshot, String toSnapshot) {
        if (!MemoryProfiler.isEnabled()) return;

        try {
            ContraUtils.log(TAG, "i", String.format("%s: %s -> %s", title, fromSnapshot, toSnapshot));
            // The header is logged before both names go to MemoryProfiler.logDelta, so it comes
            // ahead of whatever that call reports.
            MemoryProfiler.logDelta(fromSnapshot, toSnapshot);
        } catch (Exception e) {
            ContraUtils.log(TAG, "e", e, "Failed to compare snapshots: " + title);
        }
    }

    /**
     * Depth-first walk in which directories add nothing themselves and every non-directory entry
     * adds its length and one to the count. A directory whose listFiles returns null is skipped
     * without a log line.
     */
    private static void addDirectorySize(File dir, long[] sizeAndCount) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                addDirectorySize(child, sizeAndCount);
            } else {
                sizeAndCount[0] += child.length();
                sizeAndCount[1]++;
            }
        }
    }

    /**
     * MB from 1,048,576 bytes up, KB below: 1,572,864 bytes gives "1.5MB" and 512 bytes gives
     * "0.5KB".
     */
    private static String formatSize(long bytes) {
        if (bytes >= MB) {
            return String.format(Locale.US, "%.1fMB", bytes / (double) MB);
        }
        return String.format(Locale.US, "%.1fKB", bytes / 1024.0);
    }
}
