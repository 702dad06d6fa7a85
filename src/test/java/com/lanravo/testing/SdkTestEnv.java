package com.lanravo.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.lanravo.storage.FileUpdateIntentService;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test helper: sets the host game's manifest meta-data the SDK reads (what a game puts in its
 * manifest) on Robolectric's package manager, answers permission dialogs, and lets the main
 * looper and background threads run.
 */
public final class SdkTestEnv {
    public static final int GAME_ID = 1000;

    private SdkTestEnv() {
    }

    /**
     * A phone with the host game installed: the host's meta-data (game id, the server = the
     * stand-in's url, sandbox, portrait, the game activity, which is also registered with the
     * package manager), an app icon, and the memory figures a phone reports.
     */
    public static Bundle installHostGame(String serverUrl, Class<? extends Activity> gameActivity) {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4L << 30;
        memory.availMem = 2L << 30;
        memory.threshold = 256L << 20;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);

        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo info = pm.getInternalMutablePackageInfo(app.getPackageName());
        Bundle metaData = info.applicationInfo.metaData != null ? info.applicationInfo.metaData : new Bundle();
        // typed as aapt types android:value: numbers and booleans are not strings
        metaData.putInt("lanravo_game_id", GAME_ID);
        metaData.putString("lanravo_server_url", serverUrl);
        metaData.putBoolean("lanravo_production", false);
        metaData.putString("lanravo_orientation", "portrait");
        metaData.putString("lanravo_game_activity", gameActivity.getName());
        // what the merged manifest of a host gets from play-services-basement
        metaData.putInt("com.google.android.gms.version",
                app.getResources().getInteger(com.google.android.gms.common.R.integer.google_play_services_version));
        info.applicationInfo.metaData = metaData;
        info.applicationInfo.icon = android.R.drawable.sym_def_app_icon;
        app.getApplicationInfo().metaData = metaData;
        app.getApplicationInfo().icon = info.applicationInfo.icon;
        pm.addActivityIfNotPresent(new ComponentName(app, gameActivity));
        return metaData;
    }

    /**
     * Answers the permission dialog a screen opened (request: the intent it started), as the
     * system does: the screen is paused while the dialog shows, gets the answer, and resumes.
     */
    public static String[] answerPermissionDialog(ActivityController<? extends Activity> screen, Intent request, boolean allow) {
        String[] permissions = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[permissions.length];
        if (allow) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        screen.pause();
        ReflectionHelpers.callInstanceMethod(Activity.class, screen.get(), "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, shadowOf(screen.get()).getLastRequestedPermission().requestCode),
                ReflectionHelpers.ClassParameter.from(Intent.class, answer));
        screen.resume();
        return permissions;
    }

    /** The same as installHostGame. */
    public static Bundle hostManifest(String serverUrl, Class<? extends Activity> gameActivity) {
        return installHostGame(serverUrl, gameActivity);
    }

    /** Runs the main looper (and its clock) until done says so, or fails after the timeout. */
    public static void runUntil(BooleanSupplier done, Duration timeout) {
        long end = System.currentTimeMillis() + timeout.toMillis();
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeout);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Android runs the file download service the SDK started last, if it started one. */
    public static void runStartedDownloadService() {
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (service != null && FileUpdateIntentService.class.getName().equals(service.getComponent().getClassName())) {
            Robolectric.buildService(FileUpdateIntentService.class, service).create().startCommand(0, 1);
        }
    }
}
