/*
 * Decides whether the app should refuse to run on this device. It combines RootBeer root checks
 * and a getprop scan with a check for the app running inside a cloning or plugin host, and blocks
 * only when the manifest metadata flag marks a production build. isDeviceRooted is the only public
 * entry; the helpers are static and share no state.
 */
package com.lanravo.security;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.scottyab.rootbeer.RootBeer;
import com.scottyab.rootbeer.util.QLog;
import com.lanravo.util.ContraUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;

public class RootUtil {

    private static final String TAG = "RootUtil";

    /**
     * Matched as substrings against lowercased process names, so entries must be lowercase to
     * match.
     */
    private static final String[] blacklistedProcessNames = new String[]{
            "io.va.exposed",
            "com.in.parallel.accounts",
            "io.multiacount.whatsmulti",
            "do.multiple.cloner",
            "com.jumobile.multiapp",
            "com.jumobile.smartapp",
            "cloner.parallel.space.multiple.accounts.twoface",
            "com.polestar.super.clone",
            "multiple.clone.apps.accounts.lnstagram.whatsall",
            "com.ludashi.superclean",
            "foster.parallelspace.dualspace",
            "io.multiple.clone",
            "droidplugin"
    };

    /**
     * Both checks always run, but a device is blocked only when the manifest metadata flag
     * lanravo_production is true.
     */
    public static boolean isDeviceRooted(final Context context) {
        boolean isRooted = rbIsRooted(context);
        boolean isPlugin = isRunningAsPlugin(context.getApplicationContext());

        return (isRooted || isPlugin) && shouldBlockDevice(context);
    }

    private static boolean isProcessBlacklisted(String processName) {
        for (String blackListedProcessName : blacklistedProcessNames) {
            // Uses contains, so any process name that includes an entry matches, not only an exact
            // name.
            if (processName.contains(blackListedProcessName)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isRunningAsPlugin(Context base) {

        int pid = android.os.Process.myPid();
        int runningUid = android.os.Process.myUid();

        Object o = base.getSystemService(Context.ACTIVITY_SERVICE);
        if (o instanceof ActivityManager) {

            ActivityManager activityManager = (ActivityManager) o;
            List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();

            if (runningAppProcesses != null) {

                for (ActivityManager.RunningAppProcessInfo runningAppProcess : runningAppProcesses) {

                    // Any other process with this app's uid but a different pid returns true, and
                    // so does any process whose name contains a listed entry. A null or
                    // non-ActivityManager service, or a null process list, yields false.
                    if (runningAppProcess.uid == runningUid && runningAppProcess.pid != pid) {
                        return true;
                    }

                    if (isProcessBlacklisted(runningAppProcess.processName.toLowerCase())) {
                        return true;
                    }

                }

            }

        }
        return false;
    }


    /**
     * Runs getprop and reads its whole output as one token using the \A delimiter, then splits it
     * into lines. It returns null on an I/O error, on empty output (which throws
     * NoSuchElementException), or on a missing stream.
     */
    private static String[] propsReader() {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("getprop");
            InputStream inputstream = process.getInputStream();
            if (inputstream == null) return null;
            Scanner scanner = new Scanner(inputstream);
            try {
                String propval = scanner.useDelimiter("\\A").next();
                return propval.split("\n");
            } finally {
                scanner.close();
            }
        } catch (IOException | NoSuchElementException e) {
            QLog.e(e);
        } finally {
            // The getprop process is destroyed on every path, including the early returns.
            if (process != null) process.destroy();
        }
        return null;
    }

    private static boolean rbIsRooted(final Context context) {
        RootBeer rootbeera = new RootBeer(context);
        Map<String, String> checkProps = new HashMap<>();

        checkProps.put("ro.secure", "0"); // Typically this is 1, otherwise adb runs as root

        String[] result = propsReader();
        boolean failProps = false;
        if (result != null) {
            for (String line : result) {
                for (String keyString : checkProps.keySet()) {
                    if (line.contains(keyString)) {
                        // getprop lines look like [key]: [value], so a line that contains the key
                        // and the bracketed value sets failProps. For example, "[ro.secure]: [0]"
                        // matches.
                        String resultValue = "[" + checkProps.get(keyString) + "]";
                        if (line.contains(resultValue)) {
                            QLog.v(keyString + " = " + resultValue + " detected!");
                            failProps = true;
                        }
                    }
                }
            }
        }

        // One true check marks the device rooted. The RootBeer checks short-circuit in this order,
        // while failProps was already computed above.
        return (rootbeera.detectRootManagementApps() || rootbeera.detectPotentiallyDangerousApps()
                || rootbeera.checkForBinary("su")
                || rootbeera.checkForRWPaths() || rootbeera.detectTestKeys()
                || rootbeera.checkSuExists()
                || rootbeera.checkForRootNative()
                || rootbeera.checkForMagiskBinary()
                || failProps
        );
    }

    private static boolean shouldBlockDevice(Context context){
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = applicationInfo.metaData;
            // Missing metadata or a missing flag reads as false, so the device is not blocked.
            return bundle != null && bundle.getBoolean("lanravo_production");
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package is not found, the device is not blocked.
            ContraUtils.log(TAG, "e", e, "Could not get metadata lanravo_production");
            return false;
        }
    }
}
