/*
 * Builds the JSON event bodies sent to an event ingestion service and wraps collections of them
 * into batches. The constructor captures the context, location, preference, device and
 * session-start sources; each buildEventPayload call reads app, device, locale, session, user and
 * OTA data fresh and nests them into application, client, device and session nodes beside merged
 * attributes and caller metrics. buildBatchPayload is static and uses no instance state: it only
 * wraps an already built map of event id to body under a new batch id. Caller attributes are
 * written first, so a computed attribute with the same key replaces the caller's value.
 */
package com.lanravo.tracking;

import android.content.Context;
import android.os.Build;

import com.lanravo.Lanravo;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.model.User;
import com.lanravo.react.LanravoReactNativeController;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.util.DeviceUtils;
import com.lanravo.util.GameSetting;
import com.lanravo.util.LocationUtils;

import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds event payloads for ingestion service with additional client attributes.
 * Automatically adds relevant client-side attributes/metrics in addition to the custom ones.
 */
public class EventPayloadBuilder {
    
    /**
     * Used for the package name, package manager lookups and the device id lookup.
     */
    private final Context mContext;
    private final LocationUtils mLocation;
    private final PreferencesManager.LanravoManager mLanravoPreferencesManager;
    private final PreferencesManager.UserManager mUserPreferencesManager;
    private final DeviceUtils mDeviceUtils;
    /**
     * Treated as milliseconds: it is divided by 1000 for the session id and written unchanged as
     * the session start_timestamp.
     */
    private final long mSessionStartTime;
    
    public EventPayloadBuilder(Context context, LocationUtils location, 
                              PreferencesManager.LanravoManager lanravoPreferencesManager, 
                              PreferencesManager.UserManager userPreferencesManager,
                              DeviceUtils deviceUtils, long sessionStartTime) {
        mContext = context;
        mLocation = location;
        mLanravoPreferencesManager = lanravoPreferencesManager;
        mUserPreferencesManager = userPreferencesManager;
        mDeviceUtils = deviceUtils;
        mSessionStartTime = sessionStartTime;
    }
    
    /**
     * Build the batch payload format that ingestion service expects.
     * Converts from map of event_id -> event_data to {"batch_id": "...", "events": {...}}
     * 
     * @param events Map of event_id -> event JSON object
     * @return JSONObject with batch_id and events
     */
    public static JSONObject buildBatchPayload(Map<String, JSONObject> events) throws JSONException {
        JSONObject batchPayload = new JSONObject();
        // A new random UUID is made on every call, so wrapping the same events twice yields two
        // different batch ids.
        batchPayload.put("batch_id", UUID.randomUUID().toString());
        
        JSONObject eventsObject = new JSONObject();
        // Event ids become keys of the "events" object; the event objects are put as they are,
        // with no deep copy made here.
        for (Map.Entry<String, JSONObject> entry : events.entrySet()) {
            eventsObject.put(entry.getKey(), entry.getValue());
        }
        batchPayload.put("events", eventsObject);
        
        return batchPayload;
    }
    
    /**
     * Get user object, creating default if null.
     */
    private User getUser() {
        // When no user is stored, a placeholder with empty id and username is used so the userId
        // and username attributes are still written as empty strings.
        User user = mUserPreferencesManager.getUser();
        if (user == null) {
            user = new User();
            user.setId("");
            user.setUsername("");
        }
        return user;
    }
    
    /**
     * Build event payload with additional client attributes.
     * 
     * @param eventType Event type/name
     * @param attributes Custom attributes from the request
     * @param metrics Custom metrics from the request (converted to numeric map)
     * @param shouldAttachTournamentInfo Whether to attach game/tournament info
     * @return JSONObject with event format structure
     */
    public JSONObject buildEventPayload(String eventType, Map<String, String> attributes, 
                                       Map<String, Double> metrics, boolean shouldAttachTournamentInfo) 
            throws JSONException {
        
        // Generate timestamps
        Date now = new Date();
        // Taken right after "now" in the same call, so arrival and event timestamps are equal or
        // differ only by the moment between the two constructions.
        Date arrivalDate = new Date();
        long eventTimestamp = now.getTime();
        long arrivalTimestamp = arrivalDate.getTime();
        
        // Get application info
        String appId = mContext.getPackageName();
        String packageName = appId;
        String versionName = mLanravoPreferencesManager.getApplicationVersion();
        int versionCode = 0;
        try {
            // If the package lookup throws, versionCode stays 0 and the payload is still built.
            versionCode = mContext.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (Exception e) {
            // Ignore
        }
        String title = "";
        try {
            // If the label lookup throws, the title stays an empty string.
            title = mContext.getPackageManager().getApplicationLabel(
                    mContext.getPackageManager().getApplicationInfo(packageName, 0)).toString();
        } catch (Exception e) {
            // Ignore
        }
        
        // Get device info
        String platformName = "Android"; // Hardcoded
        String platformVersion = Build.VERSION.RELEASE;
        String deviceMake = Build.MANUFACTURER;
        String deviceModel = Build.MODEL;
        Locale locale = Locale.getDefault();
        // For a default locale of en_US this gives localeCode "en_US", language "EN" and country
        // "US".
        String localeCode = locale.toString();
        String language = locale.getLanguage().toUpperCase();
        String country = locale.getCountry().toUpperCase();
        
        // Session info
        String sessionId = "sess_" + (mSessionStartTime / 1000);
        long sessionStartTimestamp = mSessionStartTime;
        
        // Build attributes - includes custom attributes and computed attributes
        JSONObject attributesJson = new JSONObject();
        // A null map adds no caller attributes; only the computed ones follow.
        if (attributes != null) {
            for (Map.Entry<String, String> entry : attributes.entrySet()) {
                attributesJson.put(entry.getKey(), entry.getValue());
            }
        }
        
        // Add computed attributes
        LanravoReactNativeController controller = LanravoApplicationDelegate.getReactController();
        String deviceId = mDeviceUtils.getDeviceId(mContext);
        // Falls back to an empty string so the location attribute is always a string.
        String location = mLocation.getLastLocation() != null ? mLocation.getLastLocation() : "";
        String otaVersion = controller != null ? controller.getOTAVersion() : "";
        String otaURL = mLanravoPreferencesManager.getSetting(GameSetting.OTA_BASE_PACKAGE_URL);
        // A missing setting becomes an empty string so the otaURL key is still present.
        if (otaURL == null) {
            otaURL = "";
        }
        
        boolean tournamentInProgress = Lanravo.isMatchInProgress();
        
        // Add game and environment fields
        attributesJson.put("environment", mLanravoPreferencesManager.getEnvironmentName().toLowerCase());
        attributesJson.put("gameId", String.valueOf(mLanravoPreferencesManager.getGameId()));
        attributesJson.put("gameVersion", versionName);
        attributesJson.put("bundleId", appId);
        
        // Add device and client fields
        attributesJson.put("time", now.getTime());
        attributesJson.put("deviceId", deviceId);
        attributesJson.put("location", location);
        attributesJson.put("platform", platformName);
        attributesJson.put("OS", platformVersion);
        attributesJson.put("otaVersion", otaVersion);
        attributesJson.put("otaURL", otaURL);
        attributesJson.put("sdkVersion", "2026.0.14");
        attributesJson.put("model", deviceModel);
        
        // Add user fields
        User user = getUser();
        attributesJson.put("userId", user.getId());
        attributesJson.put("username", user.getUsername());
        
        // Both flags are encoded as the strings "YES" or "NO", not JSON booleans.
        attributesJson.put("tournamentInProgress", tournamentInProgress ? "YES" : "NO");
        attributesJson.put("shouldAttachTournamentInfo", shouldAttachTournamentInfo ? "YES" : "NO");
        
        // Build metrics (keep custom metrics only)
        JSONObject metricsJson = new JSONObject();
        // Only caller metrics are copied; no computed metrics are added, and a null map leaves the
        // node empty.
        if (metrics != null) {
            for (Map.Entry<String, Double> entry : metrics.entrySet()) {
                metricsJson.put(entry.getKey(), entry.getValue());
            }
        }
        
        // Build event structure
        JSONObject eventBody = new JSONObject();
        eventBody.put("event_type", eventType);
        eventBody.put("event_timestamp", eventTimestamp);
        eventBody.put("arrival_timestamp", arrivalTimestamp);
        // The event version is the fixed string "1".
        eventBody.put("event_version", "1");
        
        // Build application node
        JSONObject application = new JSONObject();
        application.put("app_id", appId);
        application.put("package_name", packageName);
        application.put("version_name", versionName);
        // Holds 0 when the package lookup above failed.
        application.put("version_code", versionCode);
        application.put("title", title);
        
        JSONObject sdk = new JSONObject();
        sdk.put("name", "lanravo-sdk");
        application.put("sdk", sdk);
        eventBody.put("application", application);
        
        // Build client node
        JSONObject client = new JSONObject();
        // The client id is the fixed value "android".
        client.put("client_id", "android"); // Hardcoded
        eventBody.put("client", client);
        
        // Build device node
        JSONObject device = new JSONObject();
        device.put("make", deviceMake);
        device.put("model", deviceModel);
        
        JSONObject platform = new JSONObject();
        platform.put("name", platformName);
        platform.put("version", platformVersion);
        device.put("platform", platform);
        
        JSONObject localeObject = new JSONObject();
        localeObject.put("code", localeCode);
        localeObject.put("language", language);
        localeObject.put("country", country);
        device.put("locale", localeObject);
        eventBody.put("device", device);
        
        // Build session node
        JSONObject session = new JSONObject();
        session.put("session_id", sessionId);
        session.put("start_timestamp", sessionStartTimestamp);
        eventBody.put("session", session);
        
        // Add attributes and metrics
        eventBody.put("attributes", attributesJson);
        eventBody.put("metrics", metricsJson);
        
        return eventBody;
    }
}
