/*
 * Keeps at most one static receiver for battery-change broadcasts. The receiver turns each update
 * into a level-to-scale fraction for the session manager given to enable. Both synchronized
 * methods share the receiver and logger fields: enable registers only while no receiver exists,
 * and disable unregisters it and clears both fields.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.milalor.mobile.sdk.utils.MilalorLogger;

public final class BiometricBattery {

    protected static MilalorLogger.TaggedLogger logger = MilalorLogger.withTag("BiometricBattery");

    /**
     * Set by enable and cleared by disable. While it is non-null, enable returns without
     * registering again.
     */
    protected static BroadcastReceiver receiver;

    public synchronized static void enable(final Context context, final SessionManager sessionManager) {
        if (receiver != null) {
            return;
        }

        // disable clears the logger, so enable creates it again here before the receiver can use
        // it.
        if (logger == null) {
            logger = MilalorLogger.withTag("BiometricBattery");
        }

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    return;
                }
                try {
                    // Missing extras fall back to -1. With level 45 and scale 100, the session
                    // manager receives 0.45.
                    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                    if (sessionManager != null) {
                        // battery level as a fraction of the scale
                        sessionManager.onFontScaleChange((float) level / scale);
                    } else if (logger != null) {
                        logger.errorMessage("enable", "milalorManager is null");
                    }
                } catch (Exception e) {
                    if (logger != null) {
                        logger.error("enable", e);
                    }
                }
            }
        };

        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver also gets the current
        // state right after it registers.
        context.registerReceiver(receiver,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    public synchronized static void disable(Context context) {
        if (receiver == null) {
            return;
        }

        try {
            context.unregisterReceiver(receiver);
        } catch (Exception e) {
            if (logger != null) {
                logger.error("disable", e);
            }
        }

        receiver = null;
        logger = null;
    }
}
