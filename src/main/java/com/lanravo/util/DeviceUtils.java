package com.lanravo.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.Surface;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.storage.LanravoPreferences;

import java.util.HashMap;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * One instance per component, so the cached advertisingId and mPreviousOrientation are shared by
 * every caller that injects it.
 */
@Singleton
public class DeviceUtils {

    private static final String LANRAVO_ORIENTATION_PORTRAIT = "portrait";
    private static final String LANRAVO_ORIENTATION_LANDSCAPE = "landscape";
    private static final String LANRAVO_ORIENTATION_REVERSE_PORTRAIT = "reversePortrait";
    private static final String LANRAVO_ORIENTATION_REVERSE_LANDSCAPE = "reverseLandscape";

    /**
     * Lanravo orientation strings mapped to Android screen orientations.
     */
    private static final HashMap<String, Integer> ORIENTATIONS;
    static {
        // The keys must match the string constants exactly, because lookups are case-sensitive.
        ORIENTATIONS = new HashMap<>();
        ORIENTATIONS.put(LANRAVO_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ORIENTATIONS.put(LANRAVO_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        ORIENTATIONS.put(LANRAVO_ORIENTATION_REVERSE_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        ORIENTATIONS.put(LANRAVO_ORIENTATION_REVERSE_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
    }

    private String advertisingId;
    @Inject @Named("Current") Provider<Activity> mActivity;
    @Inject Context mContext;
    @Inject PreferencesManager.LanravoManager mLanravoPreferences;

    /**
     * This is initially portrait and is updated from the display rotation
     * when {@link #sendPreviousOrientation()} is called.
     */
    private String mPreviousOrientation = LANRAVO_ORIENTATION_PORTRAIT;

    @Inject
    DeviceUtils() {}

    /**
     * Gets the current rotation of the default display.
     *
     * @return the display rotation, or -1 if the window manager is unavailable.
     */
    private int getDeviceOrientationToSet() {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            return wm.getDefaultDisplay().getRotation();
        }
        // -1 matches no Surface.ROTATION_* case, so sendPreviousOrientation leaves the stored
        // value unchanged.
        return -1;
    }

    /**
     * converts Lanravo orientation string into an Android orientation Integer.
     *
     * @param lanravoOrientation an orientation in Lanravo String format.
     * @return an Integer orientation from android.content.pm.ActivityInfo.SCREEN_ORIENTATION_xxx.
     */
    public static int lanravoToAndroidOrientation(String lanravoOrientation) {
        // An unknown or null key makes get return null, and unboxing it to int throws
        // NullPointerException. Only the four orientation strings are valid input.
        return ORIENTATIONS.get(lanravoOrientation);
    }

    /**
     * Attempts to get the mac address of the current device.
     * @return String mac address, null if unable to get address.
     */
    public String getMACAddress() {
        // The application context is used so the WifiManager holds no reference to an Activity
        // context.
        WifiManager wifiMan = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = null;
        if (wifiMan != null) {
            wifiInfo = wifiMan.getConnectionInfo();
        }
        String androidMacAddress = null;
        if (wifiInfo != null) {
            androidMacAddress = wifiInfo.getMacAddress();
        }
        return androidMacAddress;
    }

    /**
     * Gets the device orientation as a Lanravo String.
     *
     * @return always "portrait"
     */
    public String getOrientation() {
        // Because this is fixed, isPortraitOrientation and isSomePortraitOrientation always return
        // true and the landscape checks always return false.
        return LANRAVO_ORIENTATION_PORTRAIT;
    }

    /**
     * Does the device orientation match the landscape? This is in reference to the value returned by {@see #getOrientation()}
     *
     * @return true if landscape
     */
    public boolean isLandscapeOrientation() {
        return getOrientation().equalsIgnoreCase(LANRAVO_ORIENTATION_LANDSCAPE);
    }

    /**
     * Does the device orientation match reverse landscape? This is in reference to the value returned by {@see #getOrientation()}
     *
     * @return true if reverse-landscape
     */
    public boolean isReverseLandscapeOrientation() {
        return getOrientation().equalsIgnoreCase(LANRAVO_ORIENTATION_REVERSE_LANDSCAPE);
    }

    /**
     * Does the device orientation match the reverse portrait? This is in reference to the value returned by {@see #getOrientation()}
     *
     * @return true if reverse-portrait
     */
    public boolean isReversePortraitOrientation() {
        return getOrientation().equalsIgnoreCase(LANRAVO_ORIENTATION_REVERSE_PORTRAIT);
    }

    /**
     * Does the device orientation match the portrait? This is in reference to the value returned by {@see #getOrientation()}
     *
     * @return true if portrait
     */
    public boolean isPortraitOrientation() {
        return getOrientation().equalsIgnoreCase(LANRAVO_ORIENTATION_PORTRAIT);
    }

    /**
     * Does the device orientation match either landscape or reverse landscape?
     *
     * This is in reference to the value returned by {@see #getOrientation()}
     *
     * @return true if either landscape or reverse landscape.
     */
    public boolean isSomeLandscapeOrientation() {
        return isLandscapeOrientation() || isReverseLandscapeOrientation();
    }

    /**
     * Does the device orientation match either portrait or reverse portrait?
     *
     * This is in reference to the value returned by {@see #getOrientation()}
     *
     * @return true if either portrait or reverse portrait.
     */
    public boolean isSomePortraitOrientation() {
        return isPortraitOrientation() || isReversePortraitOrientation();
    }

    /**
     * Stores the current display rotation as a Lanravo orientation string in {@code mPreviousOrientation}.
     */
    public void sendPreviousOrientation() {
        int deviceOrientationToSet = getDeviceOrientationToSet();
        // ROTATION_90 maps to landscape and ROTATION_270 to reverse landscape. Any other value
        // keeps the previous orientation.
        switch (deviceOrientationToSet) {
            case Surface.ROTATION_0:
                mPreviousOrientation = LANRAVO_ORIENTATION_PORTRAIT;
                break;
            case Surface.ROTATION_90:
                mPreviousOrientation = LANRAVO_ORIENTATION_LANDSCAPE;
                break;
            case Surface.ROTATION_180:
                mPreviousOrientation = LANRAVO_ORIENTATION_REVERSE_PORTRAIT;
                break;
            case Surface.ROTATION_270:
                mPreviousOrientation = LANRAVO_ORIENTATION_REVERSE_LANDSCAPE;
                break;
            default:
                break;
        }
    }

    /**
     * Grabs the advertising ID of the device this is running on.
     * If it is unavailable or zeroed, the device UUID from {@link LanravoPreferences} is returned instead.
     *
     * @param context Context
     * @return the device's unique id
     */
    public String getDeviceId(Context context) {
        // A cached zeroed ID is not reused, so every call queries the advertising service again
        // until it gets a non-zero ID.
        if (advertisingId != null && !advertisingId.equals("00000000-0000-0000-0000-000000000000")) {
            return advertisingId;
        }
        try {
            // This is a blocking call. Any exception it throws is caught below, including a
            // NullPointerException from equals if getId returns null, and the stored UUID is
            // returned instead.
            advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
            if (!advertisingId.equals("00000000-0000-0000-0000-000000000000")) {
                return advertisingId;
            }
            return LanravoPreferences.instance().getDeviceUUID();
        } catch (Exception e) {
            // The result can change between calls, from the UUID to the advertising ID, once the
            // advertising ID becomes available.
            return LanravoPreferences.instance().getDeviceUUID();
        }
    }

    /**
     * This takes ActivityInfo constants, not Lanravo strings. Sensor landscape counts as landscape
     * here.
     */
    public static boolean isLandscapeOrientation(int orientation) {
        return orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                || orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    }
}
