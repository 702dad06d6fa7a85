package com.lanravo.security;

import android.content.Context;
import android.os.Debug;

import com.lanravo.storage.LanravoPreferences;
import com.lanravo.util.AppUtils;
import com.lanravo.util.ContraUtils;

/**
 * Device-state bit flags, stored in LanravoPreferences and sent with every request as
 * X-Lanravo-State.
 */
public class DeviceState {

    private static final String TAG = "DeviceState";

    private static final int ROOTED = 1;
    private static final int EMULATOR = 1 << 1;
    private static final int DEBUGGER_ATTACHED = 1 << 2;

    /**
     * Assesses the device now. Without override the flags are added to the stored ones (a flag
     * once seen stays set); with override they replace them.
     */
    public static void assess(LanravoPreferences preferences, Context context, boolean override) {
        int state = 0;

        SecurityUtil.sIsDeviceRooted = RootUtil.isDeviceRooted(context);
        SecurityUtil.sHasCheckedRootedDevice = true;
        if (SecurityUtil.sIsDeviceRooted) {
            state |= ROOTED;
        }
        if (AppUtils.isEmulator()) {
            state |= EMULATOR;
        }
        if (Debug.isDebuggerConnected()) {
            state |= DEBUGGER_ATTACHED;
        }

        ContraUtils.log(TAG, "d", "Device state: " + state);

        if (override) {
            preferences.overrideDeviceState(state);
        } else {
            preferences.addDeviceState(state);
        }
    }
}
