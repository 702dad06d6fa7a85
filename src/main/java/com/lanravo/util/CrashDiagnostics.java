package com.lanravo.util;

import android.content.Context;
import android.os.Debug;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;

/**
 * Crash diagnostics for debugging abrupt process termination.
 * <p>
 * Writes the last known process state to a file and reports it
 * on a later launch if the file is still present.
 */
public final class CrashDiagnostics {

    private static final String TAG = "LANRAVO_CRASH_DIAG";
    private static final String DIAGNOSTIC_FILE = "last_state.txt";

    /**
     * Capture system state before app could be terminated.
     * Call this at checkpoints so the app state is known if killed.
     *
     * @param context Application context
     * @param checkpoint Name of the checkpoint reached
     */
    public static void capturePreTerminationState(Context context, String checkpoint) {
        try {
            File stateFile = new File(context.getFilesDir(), DIAGNOSTIC_FILE);
            BufferedWriter writer = new BufferedWriter(new FileWriter(stateFile, false));

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
            String timestamp = formatter.format(new Date());

            Runtime runtime = Runtime.getRuntime();
            // Used heap is total minus free, in whole MB. For example, 157,286,400 bytes gives
            // 150.
            long usedMemoryMB = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024);
            long maxMemoryMB = runtime.maxMemory() / (1024 * 1024);
            long nativeHeapMB = Debug.getNativeHeapAllocatedSize() / (1024 * 1024);
            // Stays -1 in the file when memory info cannot be read.
            long pssMemoryMb = -1;
            try {
                Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
                Debug.getMemoryInfo(memoryInfo);
                // For example, 204,800 KB gives 200 MB.
                pssMemoryMb = memoryInfo.getTotalPss() / 1024; // Convert KB to MB
            } catch (Exception e) {
                // Ignore memory info errors
            }

            writer.write("=== LAST KNOWN STATE BEFORE TERMINATION ===\n");
            writer.write("Timestamp: " + timestamp + "\n");
            writer.write("Checkpoint: " + checkpoint + "\n");
            writer.write("Java Heap: " + usedMemoryMB + "MB / " + maxMemoryMB + "MB\n");
            writer.write("Native Heap: " + nativeHeapMB + "MB\n");
            writer.write("PSS: " + pssMemoryMb + "MB\n");
            writer.write("Thread: " + Thread.currentThread().getName() + "\n");
            writer.write("Unity Active: " + UnityUtils.isUnityActive() + "\n");

            // If MemoryGuard fails, a marker line is written and the rest of the state is still
            // saved.
            try {
                MemoryGuard memGuard = MemoryGuard.getInstance(context);
                writer.write("System Under Pressure: " + memGuard.isSystemUnderMemoryPressure() + "\n");
                writer.write("Trim Level: " + memGuard.getCurrentTrimLevel() + "\n");
            } catch (Exception e) {
                writer.write("MemoryGuard: unavailable\n");
            }

            writer.write("===========================================\n");
            writer.flush();
            writer.close();
        } catch (Exception e) {
            ContraUtils.log(TAG, "e", "Failed to capture state: " + e.getMessage());
        }
    }

    /**
     * Log the state left behind by a previous launch, if a state file exists.
     *
     * @param context Application context
     */
    public static void checkAndLogLastCrash(Context context) {
        String lastState = readLastState(context);
        if (lastState != null) {
            ContraUtils.log(TAG, "e", "═══════════════════════════════════════");
            ContraUtils.log(TAG, "e", "PROCESS DIED IN PREVIOUS LAUNCH!");
            ContraUtils.log(TAG, "e", lastState);
            ContraUtils.log(TAG, "e", "═══════════════════════════════════════");
        }
    }

    /**
     * Returns null when the file is missing or cannot be read. Each line comes back ending in
     * "\n", and the file is deleted after a successful read.
     */
    public static String readLastState(Context context) {
        try {
            File stateFile = new File(context.getFilesDir(), DIAGNOSTIC_FILE);
            if (!stateFile.exists()) return null;

            Scanner scanner = new Scanner(stateFile);
            StringBuilder content = new StringBuilder();

            while (scanner.hasNextLine()) {
                content.append(scanner.nextLine()).append("\n");
            }

            scanner.close();
            stateFile.delete(); // Clear after reading

            return content.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
