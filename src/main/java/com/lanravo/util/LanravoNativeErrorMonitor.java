/*
 * Installs, at most once per process, a default uncaught-exception handler that logs each crash
 * and then passes it on to whatever handler was set before. On a crash it reads the host package
 * name and version name, picks "unity" or "native" from the stored preferences, and joins a
 * snapshot of the native breadcrumbs. It logs all of that with the throwable and attaches the same
 * breadcrumb string to Datadog RUM. The whole reporting step is wrapped so that any failure inside
 * it is swallowed and the previous handler still runs.
 */
package com.lanravo.util;

import android.content.Context;
import android.content.pm.PackageInfo;

import androidx.annotation.NonNull;

import com.datadog.android.rum.GlobalRumMonitor;
import com.lanravo.storage.LanravoPreferences;

import java.util.List;

/**
 * When a Java/Kotlin exception reaches the default uncaught handler, logs a {@code [LanravoNativeCrash]} line and
 * adds the same breadcrumbs to Datadog RUM before chaining to the previous handler.
 */
public final class LanravoNativeErrorMonitor {
    private static final String TAG = "LanravoNativeErrorMonitor";
    /**
     * Volatile so the unlocked first check in install sees the write made inside the lock; it is
     * set only after the handler has been replaced.
     */
    private static volatile boolean sInstalled = false;

    private LanravoNativeErrorMonitor() {
    }

    /**
     * Double-checked so that later or concurrent calls return without wrapping again, which keeps
     * the handler chain one level deep; appContext must not be null.
     */
    public static void install(final Context appContext) {
        if (sInstalled) {
            return;
        }
        synchronized (LanravoNativeErrorMonitor.class) {
            if (sInstalled) {
                return;
            }
            final Context ctx = appContext.getApplicationContext();
            // Captured before it is replaced; may be null, in which case the crash is only logged
            // here.
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
                try {
                    final String app = ctx.getPackageName();
                    final String hostVersion = getHostAppVersion(ctx);
                    boolean isUnity;
                    // Has its own try so a preferences failure still leaves "native" and lets the
                    // log line go out.
                    try {
                        final LanravoPreferences prefs = LanravoPreferences.instance(ctx);
                        isUnity = prefs != null && prefs.isUnity();
                    } catch (Throwable ignored) {
                        isUnity = false;
                    }
                    final String integration = isUnity ? "unity" : "native";
                    final List<String> breadcrumbs = LanravoNativeBreadcrumbs.copyBreadcrumbMessages();
                    // For example, ["a","b"] becomes "a | b", and an empty list becomes "(none)".
                    final String joinedBreadcrumbs = breadcrumbs.isEmpty() ? "(none)" : String.join(" | ", breadcrumbs);
                    ContraUtils.log(
                            TAG,
                            "e",
                            throwable,
                            "[LanravoNativeCrash] sdk_version=2026.0.14 integration_mode=" + integration +
                                    " host_app_package=" + app +
                                    " host_app_version=" + hostVersion +
                                    " breadcrumbs=" + joinedBreadcrumbs
                    );
                    GlobalRumMonitor.get().addAttribute("lanravo_native_breadcrumbs", joinedBreadcrumbs);
                } catch (Throwable ignored) {
                    // Must not prevent previous handler or process death.
                }
                // Sits outside the try so it is reached even when logging or RUM throws.
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            });
            sInstalled = true;
        }
    }

    @NonNull
    private static String getHostAppVersion(final Context ctx) {
        try {
            final PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            return pi.versionName != null ? pi.versionName : "unknown";
        } catch (Throwable ignored) {
            return "unknown";
        }
    }
}
