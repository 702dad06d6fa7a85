/*
 * Builds intents that open DeepLinkDispatcherActivity carrying every notification extra plus a
 * source marker, either wrapped in a PendingIntent for a later tap or started at once. Both public
 * methods log and swallow exceptions; createDeepLinkIntent then returns null, and launchDeepLink
 * starts the activity through safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6, which
 * logs a fixed line and skips a null intent.
 */
package com.lanravo.push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.safedk.android.utils.Logger;
import com.lanravo.activity.DeepLinkDispatcherActivity;
import com.lanravo.util.ContraUtils;

/**
 * Handler class for managing notification deep links and navigation
 */
public class NotificationDeepLinkHandler {
    private static final String TAG = "NotificationDeepLinkHandler";

    /**
     * Creates a PendingIntent for deep link navigation
     */
    public static PendingIntent createDeepLinkIntent(Context context, Bundle notificationExtras) {
        try {
            ContraUtils.log(TAG, "d", "Creating deep link intent with extras: " + notificationExtras);

            Intent intent = new Intent(context, DeepLinkDispatcherActivity.class);
            // NEW_TASK lets a non-activity context start the activity; CLEAR_TOP removes
            // activities above an existing instance of it instead of stacking another copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            
            // Pass all notification extras along
            Bundle intentExtras = new Bundle(notificationExtras);
            intentExtras.putString("source", "clevertap_notification");
            intent.putExtras(intentExtras);

            // Use the collapse ID as request code, or the current time if absent
            int requestCode = notificationExtras.getString("wzrk_ck") != null ?
                    notificationExtras.getString("wzrk_ck").hashCode() :
                    (int) System.currentTimeMillis();

            // PendingIntents match on request code and intent, not extras, so notifications with
            // the same wzrk_ck share one PendingIntent and FLAG_UPDATE_CURRENT replaces its extras
            // with the newer ones. Without wzrk_ck the request code is the low 32 bits of the
            // current time, which may be negative. FLAG_ONE_SHOT lets it fire once.
            return PendingIntent.getActivity(
                    context,
                    requestCode,
                    intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
        } catch (Exception e) {
            ContraUtils.log(TAG, "e", e, "Error creating deep link intent");
            return null;
        }
    }

    /**
     * Launches the app with the specified deep link
     */
    public static void launchDeepLink(Context context, Bundle notificationExtras) {
        try {
            ContraUtils.log(TAG, "d", "Launching deep link with extras: " + notificationExtras);

            Intent intent = new Intent(context, DeepLinkDispatcherActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            
            // Pass all notification extras along
            Bundle intentExtras = new Bundle(notificationExtras);
            intentExtras.putString("source", "clevertap_notification");
            intent.putExtras(intentExtras);
            
            safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(context, intent);
        } catch (Exception e) {
            ContraUtils.log(TAG, "e", e, "Error launching deep link");
        }
    }

    public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
