package com.lanravo.tracking;

import android.content.Context;
import android.os.Handler;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.util.ContraUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * All state is static and shared by the whole process. The counters and conversion data persist
 * until the process ends.
 */
public class AppsFlyerManager {

    private static boolean isInitiated = false;
    private static Integer eventsSkipped = 0;
    private static Integer eventsAttempted = 0;
    private static Integer identityLinksMade = 0;
    private static Integer identityLinksSkipped = 0;
    /**
     * This stays "0" until the first successful identity link.
     */
    private static String lastLinkedId = "0";

    // Conversion data properties
    private static Map<String, Object> conversionData;
    private static Map<String, String> attributionData;
    private static boolean hasReceivedConversionData = false;

    // KEY NAMES
    private static String SKZ_TRACKING_LOGIN_IDENTITY_PARAM_GUEST_USER = "isGuestUser";

    private static String SKZ_TRACKING_APPSFLYER_LOGIN_IDENTITY_EVENT = "SKZ_TRACKING_APPSFLYER_LOGIN_IDENTITY_EVENT";
    private static String SKZ_TRACKING_APPSFLYER_DEPOSIT_EVENT = "SKZ_TRACKING_APPSFLYER_DEPOSIT_EVENT";
    private static String SKZ_TRACKING_APPSFLYER_EVENT = "SKZ_TRACKING_APPSFLYER_EVENT";
    private static String SKZ_TRACKING_APPSFLYER_START_ERROR = "SKZ_TRACKING_APPSFLYER_START_ERROR";
    private static String SKZ_TRACKING_APPSFLYER_START_SUCCESS = "SKZ_TRACKING_APPSFLYER_START_SUCCESS";

    public static String getAppsFlyerID(Context context) {
        // String.valueOf turns a null UID into the text "null", never a null reference.
        return String.valueOf(AppsFlyerLib.getInstance().getAppsFlyerUID(context));
    }

    /**
     * Get the appsflyer attribution data (AppsFlyer will provide a callback to our
     * private class at start containing this data)
     * 
     * @return data Hash map containing the appsflyer attribution data
     */
    public static Map<String, String> getAttributionData() {
        ContraUtils.log("AppsFlyerManager", "i", "getAttributionData() called");
        if (attributionData != null) {
            ContraUtils.log("AppsFlyerManager", "i", "Returning attribution data: " + attributionData.toString());
            // Returns a copy, so callers cannot change the stored map. The result is null until
            // onAppOpenAttribution has run.
            return new HashMap<>(attributionData);
        }
        ContraUtils.log("AppsFlyerManager", "i", "No attribution data available yet");
        return null;
    }

    /**
     * Get the campaign information from conversion data
     * 
     * @return Campaign string or null if not available
     */
    public static String getCampaign() {
        ContraUtils.log("AppsFlyerManager", "i", "getCampaign() called");
        if (conversionData != null && conversionData.containsKey("campaign")) {
            // A key that is present but holds null yields the text "null", not null.
            String campaign = String.valueOf(conversionData.get("campaign"));
            ContraUtils.log("AppsFlyerManager", "i", "Returning campaign: " + campaign);
            return campaign;
        }
        ContraUtils.log("AppsFlyerManager", "i", "No campaign available");
        return null;
    }

    /**
     * Get the appsflyer conversion data (AppsFlyer will provide a callback to our
     * private class at start containing this data)
     * 
     * @return data Hash map containing the appsflyer conversion data
     */
    public static Map<String, Object> getConversionData() {
        ContraUtils.log("AppsFlyerManager", "i", "getConversionData() called");
        if (conversionData != null) {
            ContraUtils.log("AppsFlyerManager", "i", "Returning conversion data: " + conversionData.toString());
            return new HashMap<>(conversionData);
        }
        ContraUtils.log("AppsFlyerManager", "i", "No conversion data available yet");
        return null;
    }

    public static Integer getEventsAttempted() {
        return eventsAttempted;
    }

    public static Integer getIdentityLinksMade() {
        return identityLinksMade;
    }

    public static Boolean getIsAppsFlyerInitialized() {
        return isInitiated;
    }

    public static String getLastLinkedId() {
        return lastLinkedId;
    }

    /**
     * Get the media source from conversion data
     * 
     * @return Media source string or null if not available
     */
    public static String getMediaSource() {
        ContraUtils.log("AppsFlyerManager", "i", "getMediaSource() called");
        if (conversionData != null && conversionData.containsKey("media_source")) {
            String mediaSource = String.valueOf(conversionData.get("media_source"));
            ContraUtils.log("AppsFlyerManager", "i", "Returning media source: " + mediaSource);
            return mediaSource;
        }
        ContraUtils.log("AppsFlyerManager", "i", "No media source available");
        return null;
    }

    public static Integer getSkippedEvents() {
        return eventsSkipped;
    }

    public static Integer getSkippedLinks() {
        return identityLinksSkipped;
    }

    /**
     * Check if conversion data has been received from AppsFlyer
     * 
     * @return true if conversion data has been received
     */
    public static boolean hasReceivedConversionData() {
        ContraUtils.log("AppsFlyerManager", "i", "hasReceivedConversionData() called - result: " + hasReceivedConversionData);
        return hasReceivedConversionData;
    }

    public static void initTracker(Context context) {

        // Runs only in production. Once isInitiated is set, repeat calls do nothing.
        if (isInitiated || !LanravoPreferences.instance(context).isProductionEnvironment()) {
            return;
        }

        LanravoPreferences prefs = LanravoPreferences.instance(context);
        String authkey = prefs.getSettings().get("appsflyer_auth");

        // Needs the enabled flag and a non-empty appsflyer_auth. Otherwise isInitiated stays
        // false, later events count as skipped, and a later call can try again.
        if (prefs.getIsAppsFlyerEnabled() && authkey != null && authkey.length() > 0) {

            AppsFlyerLib.getInstance().init(authkey, new AppsFlyerConversionListener() {

                @Override
                public void onAppOpenAttribution(Map<String, String> attributionData) {
                    AppsFlyerManager.attributionData = new HashMap<>(attributionData);
                    ContraUtils.log("AppsFlyerManager", "i", "Attribution data received: " + attributionData.toString());
                }

                @Override
                public void onAttributionFailure(String errorMessage) {
                    ContraUtils.log("AppsFlyerManager", "e", "Attribution failed: " + errorMessage);
                }

                @Override
                public void onConversionDataFail(String errorMessage) {
                    ContraUtils.log("AppsFlyerManager", "e", "Conversion data failed: " + errorMessage);
                }

                //On app launch we get information about if it was organic or oneLink (dynamic link)
                @Override
                public void onConversionDataSuccess(Map<String, Object> conversionData) {
                    AppsFlyerManager.conversionData = new HashMap<>(conversionData);
                    // Set only on success. A conversion failure leaves it false and conversionData
                    // stays null.
                    hasReceivedConversionData = true;
                    ContraUtils.log("AppsFlyerManager", "i", "Conversion data received: " + conversionData.toString());
                }
            }, context);

            // The game id is handed over before start() is called.
            Map<String, Object> additionalData = new HashMap<>();
            additionalData.put(LanravoTrackingManager.SKZ_TRACKING_GAME_ID, prefs.getGameId());
            AppsFlyerLib.getInstance().setAdditionalData(additionalData);

            AppsFlyerLib.getInstance().start(context, authkey, new AppsFlyerRequestListener() {
                @Override
                public void onError(int errorCode, String errorMessage) {
                    Map<String, String> props = new HashMap<>();
                    props.put("error", errorMessage);
                    LanravoApplicationDelegate.getCognitoTrackManager().trackEvent(SKZ_TRACKING_APPSFLYER_START_ERROR, props, null);
                }

                @Override
                public void onSuccess() {
                    LanravoApplicationDelegate.getCognitoTrackManager().trackEvent(SKZ_TRACKING_APPSFLYER_START_SUCCESS, null, null);
                }
            });
            // Set as soon as start() has been called, without waiting for onSuccess. Events are
            // therefore sent even if start later reports an error.
            isInitiated = true;

            ContraUtils.log("AppsFlyerManager", "i", "Appsflyer tracker session started");
        } else {
            ContraUtils.log("AppsFlyerManager", "i", "Did not have a valid auth to start tracker");
        }
    }

    /**
     *  From AppsFlywer: When user makes a deposit
     * 
     *  @param eventName The name of the event, used to group events in Dashboard.
     *  @param amount The amount of revenue.
     *  @param currencyIdentifier The currency of the transaction.
     *  @param context Context
     */
    public static void sendDepositEvent(String eventName, double amount, String currencyIdentifier, Context context) {
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("af_currency", currencyIdentifier);
        eventValue.put("af_revenue", amount);

        // The Cognito event is tracked before the init check, so it is recorded even when the
        // AppsFlyer event is skipped.
        LanravoApplicationDelegate.getCognitoTrackManager().trackEvent(SKZ_TRACKING_APPSFLYER_DEPOSIT_EVENT);
        if (!isInitiated) {
            eventsSkipped++;
            return;
        }

        AppsFlyerLib.getInstance().logEvent(context, eventName, eventValue);
        eventsAttempted++;
    }

    /**
     *  From AppsFlyer: When user takes an action in the game
     * 
     *  @param eventName The name of the event, used to group events in Dashboard.
     *  @param eventInfo The category of the event or type of action.
     *  @param context Context
     */

    public static void sendEvent(String eventName, String eventInfo, Context context) {

        LanravoApplicationDelegate.getCognitoTrackManager().trackEvent(SKZ_TRACKING_APPSFLYER_EVENT);

        if (!isInitiated) {
            eventsSkipped++;
            return;
        }

        // eventInfo must not be null. An empty string logs the event with no values.
        if (eventInfo.length() != 0) {
            Map<String, Object> eventValue = new HashMap<>();
            eventValue.put("event_info", eventInfo);
            AppsFlyerLib.getInstance().logEvent(context, eventName, eventValue);
        } else {
            AppsFlyerLib.getInstance().logEvent(context, eventName, null);
        }

        eventsAttempted++;
    }

    /**
     *  From AppsFlyer: When user logs in in the app
     * 
     *  @param userId The user ID of the user that just logged in.
     *  @param context Context
     */

    public static void sendIdentityLinkEvent(String userId, boolean isKNOWN, boolean isGuestUser, Context context) {

        // Only known users are tracked with Cognito, and this happens even when the AppsFlyer link
        // below is skipped.
        if (isKNOWN) {
            // Track the identity link with the Cognito tracker
            Map<String, String> props = new HashMap<>();
            props.put(LanravoTrackingManager.SKZ_TRACKING_IDENTITY_USERID, userId);
            props.put(SKZ_TRACKING_LOGIN_IDENTITY_PARAM_GUEST_USER, String.valueOf(isGuestUser));
            LanravoApplicationDelegate.getCognitoTrackManager().trackEvent(SKZ_TRACKING_APPSFLYER_LOGIN_IDENTITY_EVENT, props, null);
        }

        // A null or empty user id counts as a skipped link, just as a missing init does.
        if (!isInitiated || userId == null || userId.length() == 0) {
            identityLinksSkipped++;
            return;
        }
        AppsFlyerLib.getInstance().setCustomerUserId(userId);
        identityLinksMade++;
        lastLinkedId = userId;

        if (isKNOWN) {
            // Handler() binds to the calling thread's Looper, so this must be called on a thread
            // that has one.
            final Handler handler = new Handler();
            // The runnable keeps userId, isGuestUser and context alive for the 5 seconds until it
            // runs.
            handler.postDelayed(new Runnable() {
                //delay sending the login event by 5 seconds
                @Override
                public void run() {
                    Map<String, Object> eventDetails = new HashMap<String, Object>();
                    eventDetails.put(LanravoTrackingManager.SKZ_TRACKING_IDENTITY_USERID, userId);
                    eventDetails.put(SKZ_TRACKING_LOGIN_IDENTITY_PARAM_GUEST_USER, String.valueOf(isGuestUser));
                    AppsFlyerLib.getInstance().logEvent(context, LanravoTrackingManager.SKZ_TRACKING_EVENT_LOGIN_IDENTITY, eventDetails);
                }
            }, 5000);
        }
    }

}
