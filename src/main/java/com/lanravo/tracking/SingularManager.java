/*
 * Static wrapper around the Singular SDK that starts tracking once, only in production with the
 * feature enabled and credentials present in settings, then forwards events and user identity
 * links. All state is static and shared by every caller: isInitiated gates every send method, and
 * the counters record how many sends were made or skipped, exposed through the getters.
 * initTracker has to succeed before any send; earlier calls are only counted as skipped, not
 * queued for later.
 */
package com.lanravo.tracking;

import android.content.Context;
import android.os.Handler;

import com.singular.sdk.Singular;
import com.singular.sdk.SingularConfig;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.util.ContraUtils;

/**
 * <p>Singular Class</p>
 * <p>Used to start singular tracker and call relevant events</p>
 */
public class SingularManager {

    /**
     * Counters only go up; a skipped event or link is counted here and never resent.
     */
    private static Integer eventsAttempted = 0;
    private static Integer identityLinksSkipped = 0;
    private static Integer eventsSkipped = 0;
    private static Integer identityLinksMade = 0;
    /**
     * Stays "0" until the first successful identity link, then holds the id from the latest one.
     */
    private static String lastLinkedId = "0";
    private static boolean isInitiated = false;

    public static Integer getEventsAttempted() {
        return eventsAttempted;
    }

    public static Integer getIdentityLinksMade() {
        return identityLinksMade;
    }

    public static Boolean getIsSingularInitialized() {
        return isInitiated;
    }

    public static String getLastLinkedId() {
        return lastLinkedId;
    }

    public static String getSingularID() {
        return String.valueOf(Singular.getSessionId());
    }

    public static Integer getSkippedEvents() {
        return eventsSkipped;
    }

    public static Integer getSkippedLinks() {
        return identityLinksSkipped;
    }

    public static void initTracker(Context context) {

        // Only run singular if we are in production
        if (isInitiated || !LanravoPreferences.instance(context).isProductionEnvironment()) return;

        LanravoPreferences preferences = LanravoPreferences.instance(context);

        String clientId = preferences.getSettings().get("singular.clientId");
        String clientSecret = preferences.getSettings().get("singular.clientSecret");

        // Don't start singular unless it is enabled and valid keys are present
        if (!preferences.getIsSingularEnabled() || clientId == null || clientId.length() <= 0 || clientSecret == null || clientSecret.length() <= 0 ) {
            ContraUtils.log("SingularManager", "d", "Did not have a valid auth to start tracker");
            return;
        }

        // The game id is attached as a global property on the SDK configuration.
        SingularConfig config = new SingularConfig(clientId, clientSecret).withGlobalProperty(LanravoTrackingManager.SKZ_TRACKING_GAME_ID, LanravoPreferences.instance(context).getGameId(), true);
        com.singular.sdk.Singular.init(context, config);

        // Set only after the SDK init call returns, so an exception there leaves the tracker off.
        isInitiated = true;
        ContraUtils.log("SingularManager", "d", "Singular tracker session started");
    }

    public static void sendDepositEvent(String event, double amountInvested, String currency){
        if (!isInitiated) {
            eventsSkipped += 1;
        } else {
            com.singular.sdk.Singular.event(event, "price", amountInvested, "currency", currency);
            eventsAttempted += 1;
        }
    }

    public static void sendEvent(String event, String payload) {

        if (!isInitiated) {
            eventsSkipped += 1;
        } else {
            // An empty payload sends the bare event name with no event_info attribute.
            if (payload.length() != 0) {
                com.singular.sdk.Singular.event(event, "event_info", payload);
            } else {
                com.singular.sdk.Singular.event(event);
            }

            eventsAttempted += 1;
        }
    }

    public static void sendIdentityLinkEvent(String customId, boolean shouldSendTracker) {
        // A null or empty id counts as a skipped link even when the tracker is running.
        if (!isInitiated || customId == null || customId.length() == 0) {
            identityLinksSkipped += 1;
        } else {
            com.singular.sdk.Singular.setCustomUserId(customId);
            com.singular.sdk.Singular.setGlobalProperty(LanravoTrackingManager.SKZ_TRACKING_IDENTITY_USERID, customId, true);
            identityLinksMade += 1;
            lastLinkedId = customId;

            // The login identity event is sent 5000 ms after the link, on the looper of the thread
            // that called this method.
            if (shouldSendTracker) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        com.singular.sdk.Singular.event(LanravoTrackingManager.SKZ_TRACKING_EVENT_LOGIN_IDENTITY);
                    }
                }, 5000L);
            }

        }
    }
}
