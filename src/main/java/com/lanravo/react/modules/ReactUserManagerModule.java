/*
 * Gives React Native the current user's identity, stored credentials and tracking hooks, plus
 * AppsFlyer attribution data. Most methods are stateless pass-throughs: they read from the
 * preference singletons, the account controller or AppsFlyerManager and answer in one call.
 * Callback-style methods use the error-first convention, with the error slot first and the value
 * second. The one piece of instance state is the avatar upload target, which each uploadAvatar
 * call replaces.
 */
package com.lanravo.react.modules;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.model.User;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.tracking.AppsFlyerManager;
import com.lanravo.tracking.LanravoTrackingManager;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.UploadAvatarTarget;

import java.util.HashMap;
import java.util.Map;

@ReactModule(name = ReactUserManagerModule.REACT_CLASS)
public class ReactUserManagerModule extends ReactContextBaseJavaModule {

    public static final String REACT_CLASS = "SKZReactUserManager";

    private UploadAvatarTarget uploadAvatarTarget;

    public ReactUserManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public Map<String, Object> getConstants() {
        // The outer map becomes the module's JavaScript constants, so the tracking names are
        // reached through the single "Event" key as one nested object.
        Map<String, Object> consts = new HashMap<>();
        Map<String, Object> events = new HashMap<>();

        // Each entry maps a tracking event name to its tracking value, letting JavaScript pass the
        // same values the native tracking manager uses.
        events.put(LanravoTrackingManager.SKZ_TRACKING_EVENT_NAME_DEPOSIT, LanravoTrackingManager.SKZ_TRACKING_EVENT_DEPOSIT);
        events.put(LanravoTrackingManager.SKZ_TRACKING_EVENT_NAME_VIRTUAL_PURCHASE, LanravoTrackingManager.SKZ_TRACKING_EVENT_VIRTUAL_PURCHASE);
        events.put(LanravoTrackingManager.SKZ_TRACKING_EVENT_NAME_IDENTITY_USERID, LanravoTrackingManager.SKZ_TRACKING_IDENTITY_USERID);
        events.put(LanravoTrackingManager.SKZ_TRACKING_EVENT_NAME_LEVELS_ADD_NEW_GAME, LanravoTrackingManager.SKZ_TRACKING_EVENT_LEVELS_ADD_NEW_GAME);

        consts.put("Event", events);

        return consts;
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @ReactMethod
    public void getUserId(Callback callback){
        // The error slot is null, so JavaScript always takes the success path, even when the
        // stored id is itself null.
        callback.invoke(null, LanravoPreferences.instance(getReactApplicationContext()).getCurrentUserId());
    }

    @ReactMethod
    public void getUserIdentifier(Promise promise) {
        // Promise twin of getUserId: it resolves with the same stored id and never rejects.
        promise.resolve(LanravoPreferences.instance(getReactApplicationContext()).getCurrentUserId());
    }

    @ReactMethod
    public void getUserPass(Callback callback) {
        // The username comes from the cached User, and the password is then looked up against that
        // username through the account controller.
        User user = LanravoUserPreferences.instance(getReactApplicationContext()).getUser();
        String username = user.getUsername();
        String password = AccountAuthController.getInstance(getReactApplicationContext()).getUserCredential(username);
        if (password != null) {
            callback.invoke(null, password);
        } else {
            // When no credential is found, the error slot holds a message and the value slot is
            // null, so JavaScript sees a failure rather than an empty password.
            callback.invoke("Could not get password", null);
        }
    }

    @ReactMethod
    public void updateStoredUsername(String oldUsername, String newUsername) {
        // The account store is renamed first, and then the cached User is rewritten, so that later
        // getUserPass lookups by the new username match the renamed credential.
        AccountAuthController.getInstance(getReactApplicationContext()).updateUserName(oldUsername, newUsername);
        User user = LanravoUserPreferences.instance(getReactApplicationContext()).getUser();
        user.setUsername(newUsername);
        LanravoUserPreferences.instance(getReactApplicationContext()).updateUser(user);
    }

    @ReactMethod
    public void sendIdentityLinkEvent(String userId) {
        // Same as sendIdentityLinkEventWithLogin with both flags false.
        LanravoTrackingManager.sendIdentityLinkEvent(userId, false, false, getReactApplicationContext());
    }

    @ReactMethod
    public void sendIdentityLinkEventWithLogin(String userId, boolean sendDefaultUserId, boolean impactAttribution) {
        LanravoTrackingManager.sendIdentityLinkEvent(userId, sendDefaultUserId, impactAttribution, getReactApplicationContext());
    }

    @ReactMethod
    public void trackEvent(String tag, String variation) {
        LanravoTrackingManager.sendEvent(tag, variation, getReactApplicationContext());
    }

    @ReactMethod
    public void trackEventForUser(String event, ReadableMap attributes, ReadableMap metrics) {
        ContraUtils.log(getClass().getSimpleName(), "i", String.format("trackEventForUser: %s", event));

        HashMap<String, Object> attributesHashMap;
        // A null map from JavaScript becomes an empty HashMap, so the tracker always gets non-null
        // attribute and metric maps.
        if (attributes == null) {
            attributesHashMap = new HashMap<>();
        } else {
            attributesHashMap = attributes.toHashMap();
        }

        HashMap<String, Object> metricsHashMap;
        if (metrics == null) {
            metricsHashMap = new HashMap<>();
        } else {
            metricsHashMap = metrics.toHashMap();
        }

        LanravoApplicationDelegate.getCognitoTrackManager().trackEvent(event, attributesHashMap, metricsHashMap);
    }

    @ReactMethod
    public void updateDefaultAnalyticsAttributes(ReadableMap attributes) {
        ContraUtils.log(getClass().getSimpleName(), "i", "updateDefaultAnalyticsAttributes");
    }

    @ReactMethod
    public void updateDefaultAnalyticsMetrics(ReadableMap metrics) {
        ContraUtils.log(getClass().getSimpleName(), "i", "updateDefaultAnalyticsMetrics");
    }

    @ReactMethod
    public void trackDepositEvent(String orderId, String amount, String currency) {
        // The amount arrives as a string and is parsed here. For example, "9.99" becomes 9.99,
        // while a non-numeric string throws NumberFormatException before any event is sent.
        LanravoTrackingManager.sendDepositEvent(orderId, Double.parseDouble(amount), currency, getReactApplicationContext());
    }

    @ReactMethod
    public void uploadAvatar(final String fileExtension,
                             final String base64Data,
                             final Callback callback) {

        // A fresh target is built on every call with the current user id and the user API client,
        // and it replaces any earlier one held in the field. The callback is handed to the target,
        // so the result reaches JavaScript from there rather than from this method.
        uploadAvatarTarget = new UploadAvatarTarget(fileExtension, base64Data,
                LanravoPreferences.instance(getReactApplicationContext()).getCurrentUserId(),
                LanravoApplicationDelegate.getApiClient().user(), callback, getReactApplicationContext());
        uploadAvatarTarget.uploadAvatar();
    }
    @ReactMethod
    public void getAppsflyerAttributionData(Callback callback) {
        ContraUtils.log(getClass().getSimpleName(), "i", "getAppsflyerAttributionData() called from React Native");
        String nullError = null;
        Map<String, String> attributionData = AppsFlyerManager.getAttributionData();
        if (attributionData != null) {
            // The data is copied into a HashMap<String, Object> because makeNativeMap takes a
            // Map<String, Object>, and Java generics do not accept a Map<String, String> in its
            // place.
            WritableMap map = Arguments.makeNativeMap(new HashMap<String, Object>(attributionData));
            ContraUtils.log(getClass().getSimpleName(), "i", "Returning attribution data to React Native");
            callback.invoke(nullError, map);
        } else {
            ContraUtils.log(getClass().getSimpleName(), "i", "No attribution data available, returning null");
            // Missing data is not treated as an error. The error slot stays null and JavaScript
            // receives null as the value.
            callback.invoke(nullError, null);
        }
    }

    @ReactMethod
    public void getAppsflyerCampaign (Callback callback) {
        ContraUtils.log(getClass().getSimpleName(), "i", "getAppsflyerCampaign() called from React Native");
        String campaign = AppsFlyerManager.getCampaign();
        ContraUtils.log(getClass().getSimpleName(), "i", "Returning campaign: " + campaign);
        callback.invoke(null, campaign);
    }

    @ReactMethod
    public void getAppsflyerConversionData(Callback callback) {
        ContraUtils.log(getClass().getSimpleName(), "i", "getAppsflyerConversionData() called from React Native");
        String nullError = null;
        Map<String, Object> conversionData = AppsFlyerManager.getConversionData();
        if (conversionData != null) {
            // Unlike the attribution data, the conversion map is already typed Map<String,
            // Object>, so it is passed without copying.
            WritableMap map = Arguments.makeNativeMap(conversionData);
            ContraUtils.log(getClass().getSimpleName(), "i", "Returning conversion data to React Native");
            callback.invoke(nullError, map);
        } else {
            ContraUtils.log(getClass().getSimpleName(), "i", "No conversion data available, returning null");
            callback.invoke(nullError, null);
        }
    }

    @ReactMethod
    public void getAppsflyerId(Callback callback) {
        ContraUtils.log(getClass().getSimpleName(), "i", "getAppsflyerId() called from React Native");
        String nullError = null;
        // The id is looked up with the React context and passed on as is, including null. Like the
        // other getters, it never reports an error.
        String appsFlyerID = AppsFlyerManager.getAppsFlyerID(getReactApplicationContext());
        ContraUtils.log(getClass().getSimpleName(), "i", "Returning AppsFlyer ID: " + appsFlyerID);
        callback.invoke(nullError, appsFlyerID);
    }

    @ReactMethod
    public void getAppsflyerMediaSource(Callback callback) {
        ContraUtils.log(getClass().getSimpleName(), "i", "getAppsflyerMediaSource() called from React Native");
        String mediaSource = AppsFlyerManager.getMediaSource();
        ContraUtils.log(getClass().getSimpleName(), "i", "Returning media source: " + mediaSource);
        callback.invoke(null, mediaSource);
    }

    @ReactMethod
    public void hasReceivedConversionData(Callback callback) {
        ContraUtils.log(getClass().getSimpleName(), "i", "hasReceivedConversionData() called from React Native");
        String nullError = null;
        boolean hasConversionData = AppsFlyerManager.hasReceivedConversionData();
        ContraUtils.log(getClass().getSimpleName(), "i", "Has conversion data: " + hasConversionData);
        // The boolean goes to JavaScript as the second callback argument, with a null error.
        callback.invoke(nullError, hasConversionData);
    }
}
