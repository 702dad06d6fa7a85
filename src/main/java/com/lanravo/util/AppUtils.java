/*
 * Static helpers that run around app start. They clear the local database or preferences when the
 * stored code version, server URL or game id has changed. They also gather human-readable
 * integration problems from preferences and the manifest, convert and round bitmaps, detect an
 * emulator once per process and warn in sandbox mode. Database clearing happens only when the
 * lanravo.db file exists. The emulator answer is cached in two static flags, so later calls return
 * the first result without checking again.
 */
package com.lanravo.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;
import android.os.Build;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.lanravo.R;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.db.LanravoDBHelper;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;

import java.io.File;
import java.util.ArrayList;

public class AppUtils {
    /**
     * Set on the first isEmulator call; from then on isEmulatorResult is returned as it stands.
     */
    static boolean hasCheckedEmulator;
    static boolean isEmulatorResult;

    public static void checkAppCodeVersion(Activity activity) {
        LanravoPreferences prefs = LanravoPreferences.instance(activity);
        String prevVersion = prefs.getLastKnownCodeVersion();

        // A null stored version means none was recorded, so nothing is cleared; any other value
        // that differs, ignoring case, from the fixed version string wipes the database.
        if (prevVersion != null && !"2026.0.14".equalsIgnoreCase(prevVersion)) {
            if (activity.getDatabasePath("lanravo.db").exists()) {
                LanravoDBHelper.getInstance(activity).clearDB();
            }
        }
    }

    private static void checkBlank(String value, Activity activity, int messageId, ArrayList<String> messages) {
        // Both null and the empty string count as blank and add the message for messageId to
        // messages.
        if ("".equals(value) || value == null) {
            messages.add(activity.getString(messageId));
        }
    }



    public static void checkEnvironment(Activity activity) {
        LanravoPreferences prefs = LanravoPreferences.instance(activity);
        LanravoUserPreferences.instance(activity);

        String prevServer = prefs.getLastKnownServerUrl();
        String prevGameId = prefs.getLastKnownGameId();
        String newServer = null;
        String newGameId = null;

        // The new server URL and game id are read from preferences only after both refresh calls
        // have run.
        LanravoApplicationDelegate.getApiClient().transactions().refreshServerUrl();
        LanravoApplicationDelegate.getApiClient().refreshServerUrl();
        newServer = prefs.getServerUrl();
        newGameId = prefs.getGameId();

        // A change in either value, compared ignoring case, clears preferences and the database; a
        // null previous value, as when nothing was stored yet, never triggers it. Example: a
        // stored server that differs from the new one leads to clearPrefs, and to clearDB if the
        // file exists.
        if ((prevServer != null && !prevServer.equalsIgnoreCase(newServer))
                ||
                (prevGameId != null && !prevGameId.equalsIgnoreCase(newGameId))) {
            prefs.clearPrefs();
            if (activity.getDatabasePath("lanravo.db").exists()) {
                LanravoDBHelper.getInstance(activity).clearDB();
            }
        }

    }

    public static ArrayList<String> checkVariables(final Activity activity) {
        final LanravoPreferences prefs = LanravoPreferences.instance(activity);
        ArrayList<String> messages = new ArrayList<>();
        // When checks are disabled the empty list is returned and no other check runs.
        if (prefs.checksDisabled()) {
            return messages;
        }

        checkBlank(prefs.getManifestGameId(), activity, R.string.skz_integration_game_id, messages);
        checkBlank(LanravoApplicationDelegate.getDeviceUtils().getOrientation(), activity, R.string.skz_integration_orientation, messages);

        ApplicationInfo appInfo = activity.getApplicationInfo();

        // An icon resource id of 0 means the application declares no icon.
        if (appInfo.icon == 0) {
            messages.add(activity.getString(R.string.skz_integration_missing_app_icon));
        }

        // Unity builds skip the game activity name check.
        if (!prefs.isUnity()) {
            checkBlank(prefs.getGameActivityClassName(), activity, R.string.skz_integration_game_activity, messages);
        }

        // These two settings are reported only when null, not when empty.
        if (prefs.getProductionValue() == null) {
            messages.add(activity.getString(R.string.skz_integration_production));
        }

        if (prefs.isExitAllowed() == null) {
            messages.add(activity.getString(R.string.skz_integration_allow_exit));
        }

        // The class name is joined with the game package by GameUtils.modifyPackage and loaded
        // with Class.forName; a ClassNotFoundException adds a message ending with the resolved
        // name.
        if ((prefs.getGameActivityClassName() != null && !"".equals(prefs.getGameActivityClassName()))) {
            String packageName = GameUtils.modifyPackage(prefs.getGameActivityPackageName(), prefs.getGameActivityClassName());
            try {
                Class.forName(GameUtils.modifyPackage(prefs.getGameActivityPackageName(), prefs.getGameActivityClassName()));
            } catch (ClassNotFoundException e) {
                messages.add(activity.getString(R.string.skz_integration_game_activity_not_found) + " " + packageName);
            }
        }

        // The exit activity is resolved against the game activity package, and its missing-class
        // message does not include the name.
        if ((prefs.getExitActivityClassName() != null && !"".equals(prefs.getExitActivityClassName()))) {
            try {
                Class.forName(GameUtils.modifyPackage(prefs.getGameActivityPackageName(), prefs.getExitActivityClassName()));
            } catch (ClassNotFoundException e) {
                messages.add(activity.getString(R.string.skz_integration_exit_activity_not_found));
            }
        }

        return messages;
    }

    private static void createDialog(Activity activity, ArrayList<String> msgs) {
    }

    /**
     * Create a RoundeBitmapDrawable from a given bitmap, by the given corner radius
     *
     * @return RoundeBitmapDrawable
     */
    public static RoundedBitmapDrawable createRoundCornerBitmap(Activity activity, Bitmap bitmap, int cornerRadius) {
        Resources res = activity.getResources();

        // A null bitmap returns null instead of a drawable; cornerRadius is passed to
        // setCornerRadius as given.
        if (bitmap != null) {
            RoundedBitmapDrawable roundedAvatar = RoundedBitmapDrawableFactory.create(res, bitmap);
            roundedAvatar.setCornerRadius(cornerRadius);
            return roundedAvatar;
        } else {
            return null;
        }
    }

    /**
     * Used to convert Adaptive Icon Drawables to Bitmaps (which is what {@link RoundedBitmapDrawableFactory} needs in order to work properly)
     *
     * @return The bitmap corresponding to the adaptive icon drawable
     */
    private static Bitmap getBitmapFromAdaptiveIconDrawable(Drawable drawable) {
        // The bitmap takes the drawable's intrinsic size, which must be positive because
        // Bitmap.createBitmap rejects zero or negative dimensions; bounds are set to the full
        // canvas so the whole icon is drawn into it.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * `getBitmapFromDrawable` converts a drawable to a Bitmap, handling both Adaptive Icons (API 26+) and other Drawable types
     *
     * @return The bitmap corresponding to the passed-in drawable
     */
    public static Bitmap getBitmapFromDrawable(Drawable drawable) {
        Bitmap bitmap;

        // Adaptive icons exist only from API 26, so the version check comes first; every other
        // drawable is cast to BitmapDrawable and its existing bitmap is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && drawable instanceof AdaptiveIconDrawable) {
            bitmap = getBitmapFromAdaptiveIconDrawable(drawable);
        } else {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        }

        return bitmap;
    }

    public static boolean isEmulator() {
        if(hasCheckedEmulator){
            return isEmulatorResult;
        }
        hasCheckedEmulator=true;

        // The renderer string is read before any check and is used only by the last branch.
        String glRenderer = GLES20.glGetString(GLES20.GL_RENDERER);

        // Any match in this first group of build fields returns true at once and caches it.
        if (Build.FINGERPRINT.contains("generic") ||
                Build.MODEL.contains("google_sdk") ||
                Build.MODEL.contains("Emulator") ) {
            isEmulatorResult = true;
            return true;
        }
        String[] keysArray = new String[]{
                "ro.hardware",
                "ro.kernel.qemu",
                "ro.product.device",
                "ro.product.model",
                "ro.product.brand",
                "ro.product.name"
        };
        String[] emulatorPathsArray = new String[]{
                "/system/app/Superuser.apk",
                "/system/xbin/su",
                "/system/bin/su",
                "/system/sbin/su",
                "/system/lib/libc_malloc_debug_leak.so",
                "/sys/qemu_trace",
                "/system/bin/qemu-props"
        };

        // Each property name is tested as a substring of Build.PRODUCT, not read as a system
        // property.
        for (String key : keysArray) {
            if(Build.PRODUCT.contains(key)){
                isEmulatorResult=true;
                return true;
            }
        }

        // The first of these paths that exists on the device makes the result true.
        for (String emulatorPath : emulatorPathsArray) {
            if((new File(emulatorPath)).exists()){
                isEmulatorResult=true;
                return true;
            }
        }

        // This block runs only when no emulator marker matches; the first clause fails only if
        // both brand and device start with generic. Example: a PRODUCT of sdk_gphone64_arm64
        // contains sdk, so the condition is false and the method falls through to true.
        if ((!Build.BRAND.startsWith("generic") || !Build.DEVICE.startsWith("generic"))
                && !Build.FINGERPRINT.startsWith("generic")
                && !Build.FINGERPRINT.startsWith("unknown")
                && !Build.HARDWARE.contains("goldfish")
                && !Build.HARDWARE.contains("ranchu")
                && !Build.MODEL.contains("google_sdk")
                && !Build.MODEL.contains("Emulator")
                && !Build.MODEL.contains("Android SDK built for x86")
                && !Build.MANUFACTURER.contains("Genymotion")
                && !Build.PRODUCT.contains("sdk_google")
                && !Build.PRODUCT.contains("google_sdk")
                && !Build.PRODUCT.contains("sdk")
                && !Build.PRODUCT.contains("sdk_x86")
                && !Build.PRODUCT.contains("sdk_gphone64_arm64")
                && !Build.PRODUCT.contains("vbox86p")
                && !Build.PRODUCT.contains("emulator")
                && !Build.PRODUCT.contains("simulator")
                ) {

            // On a device with no markers the result is true only for a renderer named exactly
            // Bluestacks; a null renderer gives false.
            if(glRenderer!=null){
                isEmulatorResult = glRenderer.equals("Bluestacks");
                return isEmulatorResult;
            }else{
                isEmulatorResult=false;
                return isEmulatorResult;
            }
        }
        isEmulatorResult=true;
        return true;
    }

    public static void warnIfSandbox(Activity activity) {
        String env = LanravoPreferences.instance().getEnvironmentName();

        // The dialog is shown only for the environment named exactly Sandbox, and its button only
        // dismisses it.
        if (env.equals("Sandbox")){
            AlertDialog dialog = new AlertDialog.Builder(activity).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            }).setMessage("You are using Lanravo in sandbox mode. THIS IS NOT FOR PRODUCTION USE.").create();

            dialog.show();
        }


    }

}
