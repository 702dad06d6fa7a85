/*
 * Keeps the app's persistent state in one private SharedPreferences file behind a lazily built
 * singleton. Configuration is resolved by layering several sources: manifest meta-data read
 * through getMetadata, static values pushed in by a cross-platform engine, a JSON map of server
 * settings stored under SETTINGS, and plain preference keys. Packages whose name starts with
 * TEST_APP_PACKAGE_PREFIX (and, for the server URL, two other test prefixes) can have stored
 * values override the manifest values, which is how environment, game id and orientation are
 * switched at runtime. Most writes use apply; setSetting, setPublicApiPatterns and the grant
 * restore use commit. Static helpers such as getBooleanClientProperty go through instance(), so
 * instance(Context) must have run first.
 */
package com.lanravo.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.util.Pair;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanravo.ReceivedEventCallback;
import com.lanravo.Lanravo;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.api.OAuthApi;
import com.lanravo.model.AppLovinAdUnits;
import com.lanravo.model.FriendInvitation;
import com.lanravo.model.Match;
import com.lanravo.model.OTAConfig;
import com.lanravo.model.ReplaySettings;
import com.lanravo.model.SettingCell;
import com.lanravo.model.User;
import com.lanravo.push.PushMessage;
import com.lanravo.push.PushRouter;
import com.lanravo.security.CryptoUtil;
import com.lanravo.util.AppUtils;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.GameSetting;

import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * This class <code>LanravoPreferences</code> stores app preferences
 * in a <code>SharedPreferences</code> file.
 */
public class LanravoPreferences {
    /**
     * Environment names pair with the URL constants below: setServerUrlForTestApp maps a name to
     * its URL, and getEnvironmentName maps a server URL's host back to a name.
     */
    public static final String LANRAVO_QA_NAME = "Development";
    public static final String LANRAVO_QA_URL = "https://qa.gameplatform.example";
    public static final String LANRAVO_QA_SANDBOX_NAME = "DevelopmentSandbox";
    public static final String LANRAVO_QA_SANDBOX_URL = "https://sandbox.qa.gameplatform.example";
    public static final String LANRAVO_SANDBOX_NAME = "Sandbox";
    public static final String LANRAVO_SANDBOX_URL = "https://sandbox.gameplatform.example";
    public static final String LANRAVO_PRODUCTION_NAME = "Production";
    public static final String LANRAVO_PRODUCTION_URL = "https://ts.gameplatform.example";
    public static final String LANRAVO_STAGING_NAME = "Staging";
    public static final String LANRAVO_STAGING_URL = "https://staging.gameplatform.example";
    public static final String LANRAVO_STAGING_SANDBOX_NAME = "StagingSandbox";
    public static final String LANRAVO_STAGING_SANDBOX_URL = "https://sandbox.staging.gameplatform.example";
    private static final String SKZ_DEFAULTS_HASH_VALUE = "sdkDefaultHashValue";
    public static final String LANRAVO_GAMES_URL = "http://games.gameplatform.example/game/";
    private static final String EMULATOR_LOCAL_HOST_8081 = "localhost:8081";
    public static final String LANRAVO_CUSTOM_NAME = "Custom";
    /**
     * Fallback returned by getPublicApiPatterns when nothing usable is stored; Arrays.asList gives
     * a fixed-size list, so callers cannot add to or remove from it.
     */
    private static final List<String> DEFAULT_PUBLIC_API_PATTERNS = Arrays.asList("cdn.");
    public static final String OTA_CONFIG_REQUIRED = "otaconfig_required";
    public static final String LANDSCAPE = "landscape";
    public static final String PORTRAIT = "portrait";
    /**
     * These fields are set once in the private constructor; context holds the application context
     * so the singleton keeps no reference to whichever component first called instance(Context).
     */
    private CryptoUtil crypto;
    private Context context;
    /**
     * Single shared instance; it is null until instance(Context) runs and becomes null again after
     * clearInstance.
     */
    private static LanravoPreferences sInstance;
    private SharedPreferences prefs;
    private static final String LANRAVO_PREFERENCES = "LANRAVO_PREFERENCES";
    public static final String SETTINGS_FILE_NAME = "lanravo";
    private static final String LEAK_CANARY_ENABLED = "com.lanravo.leak_canary_enabled";
    /**
     * Values stored under REPLAY_BETA_SETTING; getReplayRecordingSetting returns
     * REPLAY_BETA_VALUE_SERVER_CONTROLLED when none is stored.
     */
    public static final String REPLAY_BETA_VALUE_ALWAYS_OFF = "alwaysOff";
    public static final String REPLAY_BETA_VALUE_ALWAYS_ON = "alwaysOn";
    public static final String REPLAY_BETA_VALUE_SERVER_CONTROLLED = "serverControlled";

    public static final String LAST_LOCATION = "LAST_LOCATION";

    /*
        An app in Testing will have the com.lanravo.android.shellgame.prefix
        The game that gets used in production will not have this prefix
     */
    public static final String TEST_APP_PACKAGE_PREFIX = "com.lanravo.android.shellgame.";
    /**
     * Checked in getServerUrl, and the only prefix that setServerUrlForTestApp accepts.
     */
    private static final String UNITY_TEST_APP_PACKAGE_PREFIX = "com.lanravo.unity.testapp";
    private static final String LANRAVO_SOLITAIRE_APP_PACKAGE_PREFIX = "com.lanravo.solitaireclubhouse";

    // GAME METADATA
    // Do not use these values unless you are retrieving the value from Android metadata.
    private static final String METADATA_GAME_ID = "lanravo_game_id";
    private static final String METADATA_LANRAVO_ORIENTATION = "lanravo_orientation";    // Use getGamePresentationOrientation()
    /**
     * In getServerUrl, the presence of this key decides whether the cross-platform environment
     * flag is consulted; when the flag is not used, the key's value is parsed with
     * Boolean.parseBoolean.
     */
    public static final String METADATA_PRODUCTION = "lanravo_production";
    private static final String METADATA_SERVER_URL = "lanravo_server_url";
    private static final String METADATA_GCM_SENDER_ID = "lanravo_gcm_sender_id";
    private static final String METADATA_OTA_VERSION = "com.lanravo.ota.android.version";
    private static final String METADATA_DISABLE_CHECKS = "lanravo_disable_checks";
    private static final String METADATA_EXIT_ACTIVITY = "lanravo_exit_activity";
    private static final String METADATA_GAME_ACTIVITY = "lanravo_game_activity";
    private static final String METADATA_PROGRESSION_ACTIVITY = "lanravo_progression_activity";
    private static final String METADATA_ALLOW_EXIT = "lanravo_allow_exit";
    /**
     * Read by isUnity; many getters switch to the static cross-platform values only when this
     * meta-data parses as true.
     */
    private static final String METADATA_IS_UNITY = "lanravo_is_unity";

    ////////////////////////////////////////////
    // SETTINGS PREFERENCES
    ///////////////////////////////////////////
    private static final String LANRAVO_GAME_HAS_SYNC_BOT = "lanravo_game_has_sync_bot";

    // Progression
    public static final String PROGRESSION_CACHE_TIME_MINUTES = "progression_cache_time_minutes";
    /**
     * Read by the getters below with fixed defaults of 10 minutes, 10 requests and 5 seconds;
     * within this class they can only be written through setIntegerSetting under these key names.
     */
    public static final String PROGRESSION_RATE_LIMIT_MAX_REQUESTS = "progression_rate_limit_max_requests";
    public static final String PROGRESSION_RATE_LIMIT_INTERVAL_SECONDS = "progression_rate_limit_interval_seconds";

    // MoPub
    private static final String MOPUB_UNITS_KEYWORDS = "MOPUB_UNITS_KEYWORDS";
    /**
     * Holds a JSON object mapping each ad unit location to its value map; updateAdUnits or
     * setAdUnits writes it and getAdUnits reads it.
     */
    private static final String MOPUB_UNITS = "moPubAdInfo";

    // AppLovin
    private static final String APPLOVIN_SDK_KEY = "APPLOVIN_SDK_KEY";
    public static final String APPLOVIN_API_KEY = "applovin_api_key";

    // Push
    static final String PUSH_MESSAGES = "push_messages";
    private static final String PUSH_TOKEN_IS_SAVED = "push_token_is_saved";

    // Settings and Logging
    public static final String SERVER_URL = "server_url";
    private static final String GAME_ID = "game_id";
    private static final String PRESENTATION_ORIENTATION = "com.lanravo.presentation.orientation";
    private static final String GAME_ORIENTATION = "lanravo_orientation";
    private static final String ORIENTATION = "orientation";
    /**
     * Holds the server-provided settings as one JSON object of string keys and values;
     * getSetting(GameSetting), getSettings and the client-property helpers all read from it.
     */
    private static final String SETTINGS = "settings";
    private static final String OTA_VERSION = "ota_version";
    private static final String REPLAY_BETA_ENABLED = "replayBetaEnabled";
    private static final String REPLAY_BETA_SETTING = "replay_beta_setting";
    private static final String CURRENT_REPLAY_SETTING = "current_replay_settings";

    // Music
    private static final String MUSIC_API = "music_api";
    private static final String MUSIC_DEFAULT = "music_default";

    // Friend Invitation
    private static final String FRIEND_INVITATION = "friend_invitation";

    // Game Calling Support
    private static final String PENDING_MATCH_USER = "pending_match_user";
    private static final String PENDING_MATCH_MATCH = "pending_match_match";

    // Service Client
    private static final String DEVICE_UUID = "device_uuid";
    private static final String USE_LOCAL_PACKAGER = "use_local_packager";
    private static final String USE_LOCAL_SYNC_SERVER = "use_local_sync_server";
    private static final String USE_STATIC_OTA_OVERRIDE_URL = "use_static_ota_override_url";

    // OAuth credentials
    private static final String OAUTH_GRANT = "oauth_grant";
    private static final String GRANT_TIMESTAMP = "grant_timestamp";
    private static final String CURRENT_USER_ID = "current_user_id";
    private static final String LOCAL_PACKAGER_IP = "local_packager_ip";
    private static final String LOCAL_SYNC_SERVER_IP = "local_sync_server_ip";
    private static final String SYNC_ANALYTICS_STATUS = "SYNC_ANALYTICS_STATUS";

    public static final String OTA_LOAD_BUNDLE = "ota.load.bundle";
    public static final String MILALOR_ENABLED_KEY = "milalor.bot.detection.enabled";

    public static final String OTA_CONFIG_BUNDLE_URL = "otaconfig_bundle_url";
    public static final String OTA_LOAD_IMAGES = "ota.load.images";
    public static final String OTA_LOAD_THEME = "ota.load.theme";
    public static final String OTA_CONFIG_SOURCE_IMAGE_URL = "otaconfig_source_image_url";

    // Debug
    private static final String LAST_KNOWN_CODE_VERSION = "last_known_code_version";
    private static final String LAST_KNOWN_SERVER_URL = "last_known_server_url";
    private static final String LAST_KNOWN_GAME_ID = "last_known_game_id";

    // Tutorial
    private static final String IS_TUTORIAL_VIEWED = "is_tutorial_viewed";

    // Play Again
    private static final String PLAY_AGAIN_CURRENT_NUMBER_Z = "play_again_current_number_z";
    private static final String PLAY_AGAIN_CURRENT_NUMBER_CASH = "play_again_current_number_cash";

    // FTUE
    private static final String SKIP_FTUE = "skip_ftue";

    // Logging
    private static final String ETAGS_MAP = "ETagsMap";
    /**
     * Used as one complete boolean key, not as a prefix: getLoggingStatus reads it and
     * toggleLoggingStatus flips it.
     */
    private static final String LOGGING_STATUS_PREFIX = "com.lanravo.util.logging";
    private static final String MEMORY_LOGGING_STATUS = "lanravoMemoryLoggingSKZ";
    private static final String CHAT_LOGGING_STATUS = "lanravoDebugChatLoggingSKZ";
    private static final String YOJIMBO_LOGGING_STATUS = "YOJIMBO_LOGGING_STATUS";

    // Rate App
    private static final String RATE_APP_REMINDER = "rate_app_reminder";

    // Cloud Gaming
    private static final String CLOUD_GAMING = "cloud_gaming";
    private static final String CLOUD_GAMING_SETTINGS_WEB_SAVE_ACCOUNT = "cloud_gaming_web_save_account_enabled";
    private static final String CLOUD_GAMING_SETTINGS_WEB_DEPOSIT = "cloud_gaming_web_deposit_enabled";
    private static final String HAS_SENT_DEVELOPER_INSTALL_EVENT = "hasSentInstallEventToDeveloper";
    private static final String FIRST_INSTALL_TIME = "first_install_time";

    // tracking
    public static final String SINGULAR_TRACKING_ENABLED = "tracking_singular_enabled";
    public static final String SINGULAR_TRACKING_CLIENT_SECRET = "singular.clientSecret";
    public static final String SINGULAR_TRACKING_CLIENT_ID = "singular.clientId";
    public static final String KOCHAVA_TRACKING_ENABLED = "tracking_kochava_enabled";
    public static final String APPSFLYER_TRACKING_ENABLED = "tracking_appsflyer_enabled";
    public static final String APPSFLYER_TRACKING_AUTH = "appsflyer_auth";
    public static final String CLEVERTAP_TRACKING_ENABLED = "tracking_clevertap_enabled";
    public static final String CLEVERTAP_TRACKING_APP_ID = "clevertap_app_id";
    public static final String CLEVERTAP_TRACKING_AUTH = "clevertap_auth";
    public static final String CLEVERTAP_TRACKING_REGION = "clevertap_region";

    // tutorial dialog
    private static final String HAS_SHOWN_TICKETZ_TUTORIAL_SKZ = "hasShownTicketzTutorialSKZ";

    /**
     * MIN and MAX bound the cycle in toggleSyncAnalyticsStatus, which walks -1, 0, 1, 2, 3 and
     * wraps from 3 back to -1; the stored default is SYNC_ANALYTICS_STATUS_NONE.
     */
    private static final int SYNC_ANALYTICS_STATUS_MIN = -1;
    public static final int SYNC_ANALYTICS_STATUS_ALL = -1;
    public static final int SYNC_ANALYTICS_STATUS_NONE = 0;
    public static final int SYNC_ANALYTICS_STATUS_CLIENT_API = 1;
    public static final int SYNC_ANALYTICS_STATUS_INTERNAL = 2;
    public static final int SYNC_ANALYTICS_STATUS_JNI_BRIDGE = 3;
    private static final int SYNC_ANALYTICS_STATUS_MAX = 3;

    public static final String OTA_SHOW_FTUE_TIPS = "ota.show.ftue.tips";

    // play tab
    private static final String PLAY_TAB_LAST_SCROLL_OFFSET = "playTabLastScrollOffset";
    private static final String PLAY_TAB_LAST_SELECTED_CATEGORY = "playTabLastSelectedCategory";

    // store feature flag
    private static final String LOYALTY_STORE_ENABLED = "loyalty.store.enabled";

    private static final String LAST_REPORTED_MATCH_ID = "last_reported_match_id";
    private static final String LAST_REPORTED_MATCH_JSON = "last_reported_match_json";

    private static final String ON_SAVE_ACCOUNT_SCREEN = "onSaveAccountScreenSKZ";
    private static final String PUBLIC_API_PATTERNS = "public_api_patterns";
    private static final String REQUIRE_SAVE_ACCOUNT = "needsDepositInfoSKZ";
    /**
     * Key for the encrypted device-state bit set kept by getDeviceState, overrideDeviceState and
     * addDeviceState.
     */
    private static final String DEVICE_STATE = "legacy";

    //ATTESTATION
    private static final String ATTESTATION_STATE = "attestation_state";
    /**
     * getAttestationState returns ATTESTATION_STATE_UNKNOWN when nothing is stored, and
     * ATTESTATION_STATE_CTS in its bypass cases.
     */
    public static final int ATTESTATION_STATE_UNKNOWN = -1;
    public static final int ATTESTATION_STATE_NONE = 0;
    public static final int ATTESTATION_STATE_BASIC = 1;
    public static final int ATTESTATION_STATE_CTS = 2;

    // Used to store data generated from crossplatform engines,
    // as we still grab all the data via Android Manifest
    // If grabbing data from AM fails, then we pull this data
    private static String mCrossplatformGameId = "";
    /**
     * These are static, so they outlive clearInstance and are shared by every instance; the
     * getters consult them only when isUnity() is true.
     */
    private static Boolean mCrossplatformGameEnvironment = false;
    private static String mCrossplatformGameOrientation = "";

    private static final String HAS_DENIED_CONTACTS_HARD_PROMPT = "hasDeniedContactsPrompt";
    private static final String HAS_DENIED_PERMISSION = "has_denied_permission";

    /**
     * Both keys are looked up in the SETTINGS JSON map, not as top-level keys, although clearPrefs
     * also writes a top-level boolean under VIRTUAL_CURRENCY_ONLY.
     */
    private static final String VIRTUAL_CURRENCY_ONLY = "virtual_currency_only";
    private static final String IS_GDPR_ENABLED = "gdpr_enabled";

    public static final String OTA_LOAD_FORCE_PACKAGED = "ota.load.force.packaged";

    // TRUE if home activity should be suspended on background
    private static Boolean shouldSuspendHomeScreenState = true;

    /**
     * Only one callback is held: registering another replaces it, and it is never persisted.
     */
    private ReceivedEventCallback receivedEventCallback;

    private static final String APPIUM = "appium";
    public static final String OTA_LOAD_DISABLE_FTUE = "ota.load.disable.ftue";

    /**
     * Opens the SETTINGS_FILE_NAME file in private mode; the Context passed in must not be null.
     */
    private LanravoPreferences(Context context) {
        this.context = context.getApplicationContext();
        prefs = context.getSharedPreferences(SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
        crypto = new CryptoUtil();
    }

    /**
     * Builds the singleton on the first call and registers the push lifecycle monitor only then.
     * Later calls ignore their Context and return the same object, and synchronized keeps two
     * threads from both building it.
     */
    public static synchronized LanravoPreferences instance(Context context) {
        if (sInstance == null) {
            sInstance = new LanravoPreferences(context);

            PushRouter.registerLifeCycleMonitor(context);
        }
        return sInstance;
    }

    /**
     * After this call, the next instance(Context) builds a new object and registers the push
     * lifecycle monitor again; the static cross-platform fields and the stored preferences are
     * left untouched.
     */
    public static void clearInstance() {
        sInstance = null;
    }

    /**
     * Returns null until instance(Context) has run.
     */
    public static synchronized LanravoPreferences instance() {
        return sInstance;
    }

    /**
     * Passes the package name as the second argument to both encryptPassword and decryptPassword,
     * so what encrypt writes is read back by decrypt within the same package.
     */
    private String encrypt(String value) {
        try {
            value = crypto.encryptPassword(value, this.context.getPackageName());
        } catch (Exception e) {
            // failing to encrypt shouldn't cause failure; the value is returned unchanged
        }
        return value;
    }

    private String decrypt(String value) {
        try {
            value = crypto.decryptPassword(value, this.context.getPackageName());
        } catch (Exception e) {
            // failing to decrypt shouldn't cause failure; the value is returned unchanged
        }
        return value;
    }

    /**
     * An empty string yields a new empty HashMap without parsing; a null argument would throw on
     * equals, so callers pass an empty string as the preference default.
     */
    private Map<String, String> getMapFromJson(String json) {
        Type type = new TypeToken<Map<String, String>>() {}.getType();

        return (!json.equals("")) ? Lanravo.GSON.fromJson(json, type) : new HashMap<>();
    }

    //Added for memory logging
    public boolean getMemoryLoggingStatus() {
        return prefs.getBoolean(MEMORY_LOGGING_STATUS, false);
    }

    //Added for Chat logging
    public Boolean getChatLoggingStatus() {
        return prefs.getBoolean(CHAT_LOGGING_STATUS, false);
    }

    //Added for yojimbo analytics logging
    public Boolean getYojimboLoggingStatus() {
        return prefs.getBoolean(YOJIMBO_LOGGING_STATUS,false);
    }

    public Boolean getLoggingStatus() {
        return prefs.getBoolean(LOGGING_STATUS_PREFIX,
                false);
    }

    /**
     * Deserializes the grant JSON written by updateGrant; returns null when no grant is stored, as
     * after clearGrant.
     */
    public OAuthApi.Grant getGrant() {
        String grantString = prefs.getString(OAUTH_GRANT, null);

        return grantString != null ? Lanravo.GSON.fromJson(grantString, OAuthApi.Grant.class) : null;
    }

    /**
     * Removes the grant and its timestamp in one editor, so afterwards getGrant returns null and
     * getGrantTime returns 0.
     */
    public void clearGrant() {
        prefs.edit()
                .remove(OAUTH_GRANT)
                .remove(GRANT_TIMESTAMP)
                .apply();
    }

    /**
     * Writes the grant JSON and its timestamp in one editor so they are applied together;
     * getGrantTime returns 0 when no timestamp exists.
     */
    public void updateGrant(OAuthApi.Grant grant, long timestamp) {
        String grantJson = Lanravo.GSON.toJson(grant);
        prefs.edit()
                .putString(OAUTH_GRANT, grantJson)
                .putLong(GRANT_TIMESTAMP, timestamp)
                .apply();
    }

    public long getGrantTime() {
        return prefs.getLong(GRANT_TIMESTAMP, 0);
    }

    public String getCurrentUserId() {
        return prefs.getString(CURRENT_USER_ID, null);
    }

    public void setCurrentUserId(String userId) {
        prefs.edit()
                .putString(CURRENT_USER_ID, userId)
                .apply();
    }

    public String getLanravoPaymentUrl() {
        URI url = null;
        String serverUrl = getServerUrl();
        if (LANRAVO_PRODUCTION_URL.equalsIgnoreCase(serverUrl)) {
            try {
                url = new URI(serverUrl);

                return String.format("%s://payment.%s", url.getScheme(), url.getHost());
            } catch (URISyntaxException ex) {
                ContraUtils.log(getClass().getSimpleName(), "e",
                        ex,
                        "Could not parse " + url);
            }
        }
        // default to the server url
        return serverUrl;
    }

    /**
     * A case-sensitive exact match on the production URL selects the production ingestion
     * endpoint; every other server URL, custom ones included, gets the staging endpoint.
     */
    public String getAnalyticsBaseURL() {
        if (getServerUrl().equals(LANRAVO_PRODUCTION_URL)) {
            return "https://event-ingestion.gameplatform.example/";
        }
        return "https://event-ingestion.staging.gameplatform.example/";
    }

    public Boolean isLeakCanaryEnabled() {
        return prefs.getBoolean(LEAK_CANARY_ENABLED, false);
    }

    public void setLeakCanaryEnabled(Boolean enabled) {
        prefs.edit()
                .putBoolean(LEAK_CANARY_ENABLED, enabled)
                .apply();
    }

    /**
     * Defaults to true when nothing is stored; setPushEnabled ignores a null argument and keeps
     * the previous value.
     */
    public Boolean isPushEnabled() {
        return prefs.getBoolean(PUSH_TOKEN_IS_SAVED, true);
    }

    public void setPushEnabled(Boolean value) {
        if (value != null) {
            prefs.edit()
                    .putBoolean(PUSH_TOKEN_IS_SAVED, value)
                    .apply();
        }
    }

    /**
     * Resolution order: the server URL meta-data if non-empty; otherwise the production or sandbox
     * URL, chosen by the production flag. When isUnity() is true and the production meta-data key
     * is absent, the static cross-platform environment flag decides; otherwise the meta-data is
     * parsed, so an absent key gives false and the sandbox URL.
     */
    public String getServerUrl() {
        String url = getMetadata(METADATA_SERVER_URL);
        if (url == null || url.length() == 0) {
            boolean productionRaw = getMetadata(METADATA_PRODUCTION) != null;
            boolean isUnity = isUnity();
            boolean productionProperty = isUnity && !productionRaw ? mCrossplatformGameEnvironment : Boolean.parseBoolean(getMetadata(METADATA_PRODUCTION));
            url = productionProperty ? LANRAVO_PRODUCTION_URL : LANRAVO_SANDBOX_URL;
        }
        // For packages with one of the three test prefixes, a stored SERVER_URL replaces the
        // result and the resolved url is only its default. Example: a test package with nothing
        // stored gets the manifest-derived url, and after setServerUrl with the staging URL it
        // gets the staging URL.
        return context.getPackageName().startsWith(TEST_APP_PACKAGE_PREFIX) ||
                context.getPackageName().startsWith(UNITY_TEST_APP_PACKAGE_PREFIX) ||
                context.getPackageName().startsWith(LANRAVO_SOLITAIRE_APP_PACKAGE_PREFIX) ? prefs.getString(SERVER_URL, url) :
                url;
    }

    /**
     * Writes the override that getServerUrl reads only for test packages; for other packages it
     * does not change what getServerUrl returns.
     */
    public void setServerUrl(String serverUrl) {
        prefs.edit()
                .putString(SERVER_URL, serverUrl)
                .apply();
    }

    /**
     * Throws IllegalStateException unless the package starts with UNITY_TEST_APP_PACKAGE_PREFIX.
     * Unknown names, including the two sandbox-variant names and Custom, fall back to the QA URL,
     * and a null name throws from the string switch.
     */
    public void setServerUrlForTestApp(String serverUrl) {
        if (!context.getPackageName().startsWith(UNITY_TEST_APP_PACKAGE_PREFIX)) {
            throw new IllegalStateException(
                    "setServerUrlForTestApp should only be called by Unity test app");
        }

        switch (serverUrl) {
            case LANRAVO_QA_NAME:
                setServerUrl(LANRAVO_QA_URL);
                break;
            case LANRAVO_SANDBOX_NAME:
                setServerUrl(LANRAVO_SANDBOX_URL);
                break;
            case LANRAVO_PRODUCTION_NAME:
                setServerUrl(LANRAVO_PRODUCTION_URL);
                break;
            case LANRAVO_STAGING_NAME:
                setServerUrl(LANRAVO_STAGING_URL);
                break;
            default:
                setServerUrl(LANRAVO_QA_URL);
        }
    }

    /**
     * For cross-platform games, returns the static flag as "true" or "false"; otherwise returns
     * the raw meta-data value, which is null when the key is absent.
     */
    public String getProductionValue() {
        if (isUnity()) {
            return String.valueOf(mCrossplatformGameEnvironment);
        } else {
            return getMetadata(METADATA_PRODUCTION);
        }
    }

    /**
     * These three checks compare against getEnvironmentName, so a server URL whose host merely
     * contains a known host also counts as that environment.
     */
    public boolean isProductionEnvironment() {
        return getEnvironmentName().equals(LANRAVO_PRODUCTION_NAME);
    }

    public boolean isSandboxEnvironment() {
        return getEnvironmentName().equals(LANRAVO_SANDBOX_NAME);
    }

    public boolean isCustomEnvironment() {
        return getEnvironmentName().equals(LANRAVO_CUSTOM_NAME);
    }

    /**
     * Lower-cases the server host and tests whether it contains each known host in turn. The two
     * sandbox variants are tested before staging and QA because their hosts contain the staging
     * and QA hosts; in any other order a staging-sandbox URL would be named Staging. A URL that
     * matches nothing, or that cannot be parsed, is named Custom.
     */
    public String getEnvironmentName() {
        try {
            String urlInLowerCase = new URL(getServerUrl()).getHost().toLowerCase();
            if (urlInLowerCase.contains(new URL(LANRAVO_STAGING_SANDBOX_URL).getHost().toLowerCase())) {
                return LANRAVO_STAGING_SANDBOX_NAME;
            } else if (urlInLowerCase.contains(new URL(LANRAVO_QA_SANDBOX_URL).getHost().toLowerCase())) {
                return LANRAVO_QA_SANDBOX_NAME;
            } else if (urlInLowerCase.contains(new URL(LANRAVO_PRODUCTION_URL).getHost().toLowerCase())) {
                return LANRAVO_PRODUCTION_NAME;
            } else if (urlInLowerCase.contains(new URL(LANRAVO_SANDBOX_URL).getHost().toLowerCase())) {
                return LANRAVO_SANDBOX_NAME;
            } else if (urlInLowerCase.contains(new URL(LANRAVO_STAGING_URL).getHost().toLowerCase())) {
                return LANRAVO_STAGING_NAME;
            } else if (urlInLowerCase.contains(new URL(LANRAVO_QA_URL).getHost().toLowerCase())) {
                return LANRAVO_QA_NAME;
            }
        } catch (MalformedURLException e) {
            ContraUtils.log(getClass().getSimpleName(), "e",
                    e,
                    "Could not determine environment name");
        }
        return LANRAVO_CUSTOM_NAME;
    }

    /**
     * Prefers a non-empty cross-platform game id whenever isUnity() is true, even if the manifest
     * also has one; getGameId instead prefers the manifest id.
     */
    public String getManifestGameId() {
        if (isUnity() && mCrossplatformGameId.length() > 0) {
            return mCrossplatformGameId;
        }
        return getMetadata(METADATA_GAME_ID);
    }

    public boolean shouldBypassStartupDownloadsForFTUE() {
        return getBooleanClientProperty(OTA_LOAD_DISABLE_FTUE, false);
    }

    /**
     * The cross-platform id is used only when the manifest id is null or empty, and that return
     * comes before the stored GAME_ID check. Otherwise test packages get the stored GAME_ID, which
     * defaults to the manifest id.
     */
    public String getGameId() {
        String gameId = getMetadata(METADATA_GAME_ID);
        if (isUnity() && mCrossplatformGameId.length() > 0 && (gameId == null || gameId.length() == 0)) {
            return mCrossplatformGameId;
        }
        return context.getPackageName().startsWith(TEST_APP_PACKAGE_PREFIX) ? prefs.getString(GAME_ID, gameId) : gameId;
    }

    /**
     * Returns an empty string when the package cannot be found; versionName itself can be null if
     * the manifest sets none.
     */
    public String getApplicationVersion() {
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionName;
    }

    /**
     * Priority: a stored ORIENTATION for test packages, then the cross-platform orientation when
     * isUnity() is true and it is non-empty, then the manifest orientation meta-data, defaulting
     * to PORTRAIT. setGamePresentationOrientation writes the stored value.
     */
    public String getGamePresentationOrientation() {
        //Return presentation orientation from code if exists
        if (prefs.contains(ORIENTATION) &&
                context.getPackageName().startsWith(TEST_APP_PACKAGE_PREFIX)) {
            String returnString = prefs.getString(ORIENTATION, PORTRAIT);
            ContraUtils.log(getClass().getSimpleName(), "d",
                    "Get game presentation exists in prefs: " + returnString);
            return returnString;
        }

        //Check to see if this is a unity game and they have given us the orientation
        else if (isUnity() &&
                !TextUtils.isEmpty(mCrossplatformGameOrientation)) {
            return mCrossplatformGameOrientation;
        }

        //Return from manifest file otherwise
        String returnOrientation = getMetadata(METADATA_LANRAVO_ORIENTATION, PORTRAIT);
        ContraUtils.log(getClass().getSimpleName(), "d",
                "Get game presentation not in prefs: " + returnOrientation);
        return returnOrientation;
    }

    /**
     * The comparison ignores case, so a meta-data value of Landscape also counts.
     */
    public boolean hasLandscapeGamePresentationOrientation() {
        return getGamePresentationOrientation().compareToIgnoreCase(LANDSCAPE) == 0;
    }

    public String getGameActivityPackageName() {
        return context.getPackageName();
    }

    public String getGameActivityClassName() {
        return getMetadata(METADATA_GAME_ACTIVITY);
    }

    /**
     * Stored as an encrypted decimal string and read as 0 when absent; parseInt throws
     * NumberFormatException if the decrypted text is not an integer.
     */
    public int getDeviceState() {
        String deviceState = prefs.getString(DEVICE_STATE, null);

        return deviceState != null ? Integer.parseInt(decrypt(deviceState)) : 0;
    }

    /**
     * Replaces the whole bit set, where addDeviceState only adds bits.
     */
    public void overrideDeviceState(int deviceState) {
        prefs.edit()
                .putString(DEVICE_STATE, encrypt(String.valueOf(deviceState)))
                .apply();
    }

    /**
     * ORs the new bits into the current value: with 1 stored, addDeviceState(4) stores 5, and
     * adding 4 again still leaves 5.
     */
    public void addDeviceState(int deviceState) {
        // encrypt the value before storing
        int newDeviceState = getDeviceState() | deviceState;
        prefs.edit()
                .putString(DEVICE_STATE, encrypt(String.valueOf(newDeviceState)))
                .apply();
    }

    /**
     * Returns PORTRAIT when unset. setCurrentPresentationOrientation(null) removes the key, so the
     * default returns; clearPrefs refills the key from the device's current orientation.
     */
    public String getCurrentPresentationOrientation() {
        return prefs.getString(PRESENTATION_ORIENTATION, PORTRAIT);
    }

    /**
     * Always returns PORTRAIT, whatever is stored.
     */
    public String getOrientation() {
        return PORTRAIT;
    }

    public void setCurrentPresentationOrientation(String orientation) {
        if (orientation == null) {
            prefs.edit()
                    .remove(PRESENTATION_ORIENTATION)
                    .apply();
        } else {
            prefs.edit()
                    .putString(PRESENTATION_ORIENTATION, orientation)
                    .apply();
        }
    }

    // No-op
    public void setOrientation(String orientation) {
    }

    //
    // Game Calling Support
    //
    public void setPendingMatch(User user, Match matchData) {
        // Both objects are stored only when both are non-null. If either is null, both keys are
        // set to null, which SharedPreferences treats as removal, so getPendingMatch then returns
        // null.
        if (user != null && matchData != null) {
            Gson gson = new Gson();
            prefs.edit()
                    .putString(PENDING_MATCH_USER, gson.toJson(user, User.class))
                    .apply();
            prefs.edit()
                    .putString(PENDING_MATCH_MATCH, gson.toJson(matchData, Match.class))
                    .apply();
        } else {
            prefs.edit()
                    .putString(PENDING_MATCH_USER, null)
                    .apply();
            prefs.edit()
                    .putString(PENDING_MATCH_MATCH, null)
                    .apply();
        }
    }

    /**
     * Returns a pair only when both keys are present and both parse to non-null objects; every
     * other case logs and returns null. Malformed JSON is not caught here, so Gson's exception
     * reaches the caller.
     */
    public Pair<User, Match> getPendingMatch() {
        String user = prefs.getString(PENDING_MATCH_USER, null);
        String match = prefs.getString(PENDING_MATCH_MATCH, null);

        if (user != null && match != null) {
            Gson gson = new Gson();
            User parsedUser = gson.fromJson(user, User.class);
            Match parsedMatch = gson.fromJson(match, Match.class);

            if (parsedUser != null && parsedMatch != null) {
                return new Pair<>(parsedUser, parsedMatch);
            } else {
                ContraUtils.log("LANRAVO_PREFERENCES", "d", "getPendingMatch: Parsed object does not match specified format");
            }
        } else {
            ContraUtils.log("LANRAVO_PREFERENCES", "d", "getPendingMatch: stored match does exist or does not match specified format");
        }

        return null;
    }

    public String getManifestOTAVersion() {
        return getMetadata(METADATA_OTA_VERSION);
    }

    /**
     * A non-empty version stored by setOTAVersion wins over the METADATA_OTA_VERSION meta-data; an
     * empty string counts as unset.
     */
    public String getOTAVersion() {
        String prefsOTAVersion = prefs.getString(OTA_VERSION, null);
        return (prefsOTAVersion == null || prefsOTAVersion.equals("")) ? getMetadata(METADATA_OTA_VERSION) : prefsOTAVersion;
    }

    public void setOTAVersion(String version) {
        prefs.edit()
                .putString(OTA_VERSION, version)
                .apply();
    }

    /**
     * A null config stores required=false and null for both URLs, which removes those keys. The
     * three values go through separate editors, so they are applied one after another, not as one
     * unit.
     */
    public void setOtaConfig(OTAConfig otaConfig) {
        boolean required = otaConfig != null && otaConfig.isRequiredOnOpen();
        String otaConfigBundleUrl = otaConfig == null ? null : otaConfig.getOtaDirectory();
        String otaConfigSourceImage = otaConfig == null ? null : otaConfig.getSourceImageDirectory();

        prefs.edit()
                .putBoolean(OTA_CONFIG_REQUIRED, required)
                .apply();

        prefs.edit()
                .putString(OTA_CONFIG_SOURCE_IMAGE_URL, otaConfigSourceImage)
                .apply();

        prefs.edit()
                .putString(OTA_CONFIG_BUNDLE_URL, otaConfigBundleUrl)
                .apply();
    }

    public String getOtaConfigBundleUrl() {
        return prefs.getString(OTA_CONFIG_BUNDLE_URL, null);
    }

    /**
     * The OTA_LOAD_FORCE_PACKAGED client property wins when it is true. Only when it is false or
     * absent do test packages fall back to the local flag that setForceLoadPackagedOTA stores
     * under the same key name.
     */
    public boolean shouldForcePackagedOtaBundle() {
        boolean shouldForcePackageOtaBundle = getBooleanClientProperty(OTA_LOAD_FORCE_PACKAGED, false);

        // if client property is set to true, this will take precedence
        if (!shouldForcePackageOtaBundle && context.getPackageName().startsWith(TEST_APP_PACKAGE_PREFIX)) {
            shouldForcePackageOtaBundle = prefs.getBoolean(OTA_LOAD_FORCE_PACKAGED, false);
        }

        return shouldForcePackageOtaBundle;
    }

    public boolean isOtaConfigRequired() {
        return prefs.getBoolean(OTA_CONFIG_REQUIRED, false);
    }

    /**
     * The LAST_KNOWN values are plain stored strings, null until set, and clearPrefs does not keep
     * them.
     */
    public String getLastKnownServerUrl() {
        return prefs.getString(LAST_KNOWN_SERVER_URL, null);
    }

    public void setLastKnownServerUrl(String lastKnownServerUrl) {
        prefs.edit()
                .putString(LAST_KNOWN_SERVER_URL, lastKnownServerUrl)
                .apply();
    }

    public String getLastKnownCodeVersion() {
        return prefs.getString(LAST_KNOWN_CODE_VERSION, null);
    }

    /**
     * Pairs with getLastKnownCodeVersion even though the word order in the names differs.
     */
    public void setLastKnownVersionCode(String lastKnownVersionCode) {
        prefs.edit()
                .putString(LAST_KNOWN_CODE_VERSION, lastKnownVersionCode)
                .apply();
    }

    public String getLastKnownGameId() {
        return prefs.getString(LAST_KNOWN_GAME_ID, null);
    }

    public void setLastKnownGameId(String lastKnownGameId) {
        prefs.edit()
                .putString(LAST_KNOWN_GAME_ID, lastKnownGameId)
                .apply();
    }

    /**
     * Set Tutorial State to Viewed
     */
    public void setGameTutorialViewed(boolean isViewed) {
        prefs.edit()
                .putBoolean(IS_TUTORIAL_VIEWED, isViewed)
                .apply();
    }

    public boolean isGameTutorialViewed() {
        return prefs.getBoolean(IS_TUTORIAL_VIEWED, false);
    }

    /**
     * Per-tournament flag keyed by IS_TUTORIAL_VIEWED followed by the id, so id t1 reads
     * is_tutorial_viewedt1. It is separate from the game-level flag, and a null id produces the
     * suffix null.
     */
    public boolean isTournamentTutorialViewed(String tournamentId) {
        return prefs.getBoolean(IS_TUTORIAL_VIEWED + tournamentId, false);
    }

    public void setTournamentTutorialViewed(String tournamentId, boolean isViewed) {
        prefs.edit()
                .putBoolean(IS_TUTORIAL_VIEWED + tournamentId, isViewed)
                .apply();
    }

    /**
     * Play Again, increments the count for the given currency
     */
    public void addPlayAgain(boolean isVirtualCurrency) {
        // Read-then-write increment of the counter for one currency; counts start at 0, so three
        // calls from an empty store leave 3.
        setPlayAgainNumber(isVirtualCurrency, getPlayAgainNumber(isVirtualCurrency) + 1);
    }

    /**
     * Play Again, the setter
     */
    private void setPlayAgainNumber(boolean isVirtualCurrency, int number) {
        prefs.edit()
                .putInt(getCurrentPlayAgainKey(isVirtualCurrency), number)
                .apply();
    }

    /**
     * @return Play Again, the maximum count for the given currency
     */
    public int getMaxPlayAgainNumber(boolean isVirtualCurrency) {
        // Reads the limit from the SETTINGS map, falling back to the GameSetting default;
        // Integer.valueOf throws if the value is not a whole number.
        return Integer.valueOf(getSetting(isVirtualCurrency ? GameSetting.VERSUS_MAX_PLAY_AGAIN_Z : GameSetting.VERSUS_MAX_PLAY_AGAIN_CASH));
    }

    /**
     * @return Play Again, the getter
     */
    public int getPlayAgainNumber(boolean isVirtualCurrency) {
        return prefs.getInt(getCurrentPlayAgainKey(isVirtualCurrency), 0);
    }

    /**
     * Reset the currency-specific entries of the play again count to zero.
     */
    public void resetPlayAgain() {
        // Resets both the virtual-currency and the cash counter, each through its own editor.
        setPlayAgainNumber(true, 0);
        setPlayAgainNumber(false, 0);
    }

    /**
     * @param isVirtualCurrency
     * @return key for the given play again count
     */
    private String getCurrentPlayAgainKey(boolean isVirtualCurrency) {
        // true selects the Z counter key and false the cash key.
        return isVirtualCurrency ? PLAY_AGAIN_CURRENT_NUMBER_Z : PLAY_AGAIN_CURRENT_NUMBER_CASH;
    }

    public String getReplayRecordingSetting() {
        String replaySetting = prefs.getString(REPLAY_BETA_SETTING, null);
        return replaySetting != null ? replaySetting : REPLAY_BETA_VALUE_SERVER_CONTROLLED;
    }

    public void setReplayRecordingSetting(String replaySetting) {
        prefs.edit()
                .putString(REPLAY_BETA_SETTING, replaySetting)
                .apply();
    }

    public boolean replayBetaEnabled() {
        return prefs.getBoolean(REPLAY_BETA_ENABLED, false);
    }

    public void setReplayBetaEnabled(boolean enabled) {
        ContraUtils.log(getClass().getSimpleName(), "d",
                "Replay beta enabled: " + enabled);

        prefs.edit()
                .putBoolean(REPLAY_BETA_ENABLED, enabled)
                .apply();
    }

    /**
     * @return ReplaySettings
     */
    public ReplaySettings getReplaySettings() {
        String replaySettings = prefs.getString(CURRENT_REPLAY_SETTING, null);

        // Returns null when no settings have been stored.
        return replaySettings != null ? Lanravo.GSON.fromJson(replaySettings, ReplaySettings.class) : null;
    }

    /**
     * Updates replay settings
     *
     * @param replaySettings a ReplaySettings Object
     */
    public void updateReplaySettings(ReplaySettings replaySettings) {
        // replaySettings must be non-null, because the log line calls toString on it.
        String replaySettingsJson = Lanravo.GSON.toJson(replaySettings);
        prefs.edit()
                .putString(CURRENT_REPLAY_SETTING, replaySettingsJson)
                .apply();

        ContraUtils.log(getClass().getSimpleName(), "d",
                "Replay settings updated: " + replaySettings.toString());
    }

    /**
     * Gets the device UUID unique to the app and user.
     */
    public String getDeviceUUID() {
        // On the first call, generates a UUID with UUID.randomUUID and stores it; later calls
        // return the stored value. clearPrefs does not keep DEVICE_UUID, so the first call after
        // it generates a new id.
        String deviceUUID;

        if (prefs.contains(DEVICE_UUID)) {
            deviceUUID = prefs.getString(DEVICE_UUID, "");
        } else {
            UUID uuid = UUID.randomUUID();
            deviceUUID = uuid.toString();
            prefs.edit()
                    .putString(DEVICE_UUID, deviceUUID)
                    .apply();
        }
        return deviceUUID;
    }

    public boolean getCGSettingsWebSaveAccount() {
        return prefs.getBoolean(CLOUD_GAMING_SETTINGS_WEB_SAVE_ACCOUNT, false);
    }

    public void setCGSettingsWebSaveAccount(boolean value) {
        prefs.edit()
                .putBoolean(CLOUD_GAMING_SETTINGS_WEB_SAVE_ACCOUNT, value)
                .apply();
    }

    public boolean getCGSettingsWebDeposit() {
        return prefs.getBoolean(CLOUD_GAMING_SETTINGS_WEB_DEPOSIT, false);
    }

    public void setCGSettingsWebDeposit(boolean value) {
        prefs.edit()
                .putBoolean(CLOUD_GAMING_SETTINGS_WEB_DEPOSIT, value)
                .apply();
    }

    public boolean getIsCloudGaming() {
        return prefs.getBoolean(CLOUD_GAMING, false);
    }

    public void setIsCloudGaming(boolean value) {
        prefs.edit()
                .putBoolean(CLOUD_GAMING, value)
                .apply();
    }

    public void setHasSentDeveloperInstallEvent(boolean value) {
        prefs.edit()
                .putBoolean(HAS_SENT_DEVELOPER_INSTALL_EVENT, value)
                .apply();
    }

    public boolean hasSentDeveloperInstallEvent() {
        return prefs.getBoolean(HAS_SENT_DEVELOPER_INSTALL_EVENT, false);
    }

    public void setFirstInstallTime(long value) {
        prefs.edit()
                .putLong(FIRST_INSTALL_TIME, value)
                .apply();
    }

    public long getFirstInstallTime() {
        return prefs.getLong(FIRST_INSTALL_TIME, 0L);
    }

    /**
     * Fetches the application's manifest meta-data Bundle on every call and converts any non-null
     * entry with String.valueOf, so a boolean meta-data true becomes "true". Returns null when the
     * key or the Bundle is missing, or when the lookup fails.
     */
    private String getMetadata(String name) {
        String value = null;
        try {
            Bundle md = context.getPackageManager().getApplicationInfo(this.context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (md != null) {
                Object temp = md.get(name);
                if (temp != null) {
                    value = String.valueOf(temp);
                }
            }
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            ContraUtils.log(getClass().getSimpleName(), "e",
                    e,
                    "Could not get metadata with name " + name);
        }
        return value;
    }

    private String getMetadata(String name, String defaultValue) {
        String metadata = getMetadata(name);
        return metadata != null ? metadata : defaultValue;
    }

    /**
     * For meta-data that holds a string resource id. getInt returns 0 when the key is absent,
     * getString(0) then throws, and the catch turns that into null.
     */
    private String getReferencedMetadata(String name) {
        String value = null;
        try {
            Bundle md = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (md != null) {
                value = context.getString(md.getInt(name));
            }
        } catch (Exception e) {
            ContraUtils.log(getClass().getSimpleName(), "e",
                    e,
                    "Could not get metadata with name " + name);
        }
        return value;
    }

    public String getSenderId() {
        return getReferencedMetadata(METADATA_GCM_SENDER_ID);
    }

    /**
     * getGameId reads this back only for packages with TEST_APP_PACKAGE_PREFIX.
     */
    public void setGameId(String gameId) {
        prefs.edit()
                .putString(GAME_ID, gameId)
                .apply();
    }

    /**
     * getGamePresentationOrientation reads this back only for packages with
     * TEST_APP_PACKAGE_PREFIX.
     */
    public void setGamePresentationOrientation(String orientation) {
        prefs.edit()
                .putString(ORIENTATION, orientation)
                .apply();
    }

    public String getLanravoGameUrl() {
        String serverUrl = getServerUrl();
        String gameUrl = serverUrl;
        URI uri = null;
        if (serverUrl.equals(LANRAVO_PRODUCTION_URL)) {
            try {
                uri = new URI(serverUrl);
                gameUrl = uri.getScheme() + "://" + getGameId() + "." + uri.getHost();
            } catch (URISyntaxException ex) {
                ContraUtils.log(getClass().getSimpleName(), "e",
                        ex,
                        "Could not parse " + serverUrl);
            }
        }
        if (serverUrl.equals(LANRAVO_STAGING_URL) || serverUrl.equals(LANRAVO_QA_URL)) {
            try {
                uri = new URI(serverUrl);
                gameUrl = uri.getScheme() + "://" + getGameId() + ".ts." + uri.getHost();
            } catch (URISyntaxException ex) {
                ContraUtils.log(getClass().getSimpleName(), "e",
                        ex,
                        "Could not parse " + serverUrl);
            }
        }
        return gameUrl;
    }

    public void setUseLocalPackager(boolean useLocalPackager) {
        prefs.edit()
                .putBoolean(USE_LOCAL_PACKAGER, useLocalPackager)
                .apply();
    }

    public void setUseLocalSyncServer(boolean useLocalSyncServer) {
        prefs.edit()
                .putBoolean(USE_LOCAL_SYNC_SERVER, useLocalSyncServer)
                .apply();
    }

    public void setUseStaticOverrideBundle(boolean useStaticOtaOverride) {
        prefs.edit()
                .putBoolean(USE_STATIC_OTA_OVERRIDE_URL, useStaticOtaOverride)
                .apply();
    }

    /**
     * Defaults to true on emulators for shell-game packages whose name does not contain appium; a
     * value stored by setUseLocalPackager overrides that default either way.
     */
    public boolean useLocalPackager() {
        boolean defaultLocalPackagerValue = false;

        // use local packager by default on emulators
        if (AppUtils.isEmulator() &&
                context.getPackageName().contains("lanravo.android.shellgame") &&
                !context.getPackageName().contains(APPIUM)) {
            defaultLocalPackagerValue = true;
        }
        return prefs.getBoolean(USE_LOCAL_PACKAGER, defaultLocalPackagerValue);
    }

    public boolean useLocalSyncServer() {
        return prefs.getBoolean(USE_LOCAL_SYNC_SERVER, false);
    }

    public boolean useStaticOverrideBundle() {
        return prefs.getBoolean(USE_STATIC_OTA_OVERRIDE_URL, false);
    }

    /**
     * A stored address wins; otherwise the loopback default is returned.
     */
    public String getLocalPackagerIp() {
        String defaultIp = "127.0.0.1:8081";
        Log.d("IP", "getLocalPackagerIp: defaultIP = " + defaultIp);
        // IP address on local host: 127.0.0.1
        return prefs.getString(LOCAL_PACKAGER_IP, defaultIp);
    }

    public void setLocalPackagerIp(String ip) {
        prefs.edit()
                .putString(LOCAL_PACKAGER_IP, ip)
                .apply();
    }

    public String getLocalSyncServerIp() {
        // host machine address as seen from the Android emulator
        String defaultIp = "10.0.2.2:10120";
        return prefs.getString(LOCAL_SYNC_SERVER_IP, defaultIp);
    }

    public void setLocalSyncServerIp(String ip) {
        prefs.edit()
                .putString(LOCAL_SYNC_SERVER_IP, ip)
                .apply();
    }

    /**
     * Test packages always go through getGamePresentationOrientation, which checks the stored,
     * cross-platform and manifest values itself. Other packages use the cross-platform orientation
     * when isUnity() is true and it is set, otherwise the manifest value or PORTRAIT.
     */
    public String getLanravoOrientation() {
        if (context.getPackageName().startsWith(TEST_APP_PACKAGE_PREFIX)) {
            return getGamePresentationOrientation();
        } else if (isUnity() && !TextUtils.isEmpty(mCrossplatformGameOrientation)) {
            return mCrossplatformGameOrientation;
        } else {
            return getMetadata(METADATA_LANRAVO_ORIENTATION, PORTRAIT);
        }
    }

    /**
     * The stored OTA source image URL is used only while isOtaLoadBundleEnabled() is true.
     * Otherwise, or when nothing is stored, the OTA_BASE_PACKAGE_URL setting or its default is
     * returned.
     */
    public String getSourceImageUrl() {
        String otaBaseUrl = prefs.getString(OTA_CONFIG_SOURCE_IMAGE_URL, null);
        if (!isOtaLoadBundleEnabled() || otaBaseUrl == null) {
            otaBaseUrl = getSetting(GameSetting.OTA_BASE_PACKAGE_URL);
        }

        return otaBaseUrl;
    }

    /**
     * Parses the meta-data string with parseBoolean, so a missing key or any value other than true
     * (ignoring case) gives false.
     */
    public Boolean isUnity() {
        return Boolean.parseBoolean(getMetadata(METADATA_IS_UNITY));
    }

    /**
     * Stored statically; getGameId and getManifestGameId use it only when isUnity() is true and it
     * is non-empty.
     */
    public static void setCrossplatformGameId(String mCrossplatformGameId) {
        LanravoPreferences.mCrossplatformGameId = mCrossplatformGameId;
    }

    /**
     * Uses Boolean.parseBoolean: "TRUE" gives true, while null or "yes" gives false.
     */
    public static void setCrossplatformGameEnvironment(String crossplatformGameASsetEnvironment) {
        mCrossplatformGameEnvironment = Boolean.parseBoolean(crossplatformGameASsetEnvironment);
    }

    /**
     * Accepts only the exact lowercase PORTRAIT or LANDSCAPE strings; anything else is logged and
     * the previous value is kept. A null argument throws on equals.
     */
    public static void setCrossplatformGameOrientation(String mCrossplatformGameOrientation) {
        if (!(mCrossplatformGameOrientation.equals(PORTRAIT) ||
                mCrossplatformGameOrientation.equals(LANDSCAPE))) {
            ContraUtils.log("LanravoPreferences", "d",
                    "Incorrect value sent to setCrossplatformGameOrientation. Expected \"" + LANDSCAPE + "\" or \"" + PORTRAIT + "\". Got: " + mCrossplatformGameOrientation);
        } else {
            LanravoPreferences.mCrossplatformGameOrientation = mCrossplatformGameOrientation;
        }
    }

    public String getExitActivityClassName() {
        return getMetadata(METADATA_EXIT_ACTIVITY);
    }

    public String getProgressionActivityClassName() {
        return getMetadata(METADATA_PROGRESSION_ACTIVITY);
    }

    public int getProgressionCacheTimeMinutes() {
        return prefs.getInt(PROGRESSION_CACHE_TIME_MINUTES, 10);
    }

    public int getProgressionRateLimitIntervalSeconds() {
        return prefs.getInt(PROGRESSION_RATE_LIMIT_INTERVAL_SECONDS, 5);
    }

    public int getProgressionRateLimitMaxRequests() {
        return prefs.getInt(PROGRESSION_RATE_LIMIT_MAX_REQUESTS, 10);
    }

    /**
     * The tracking toggles come from the SETTINGS map through getBooleanClientProperty and default
     * to false; the client id and secret below are top-level preference keys that return an empty
     * string when unset.
     */
    public boolean getIsAppsFlyerEnabled() {
        return getBooleanClientProperty(APPSFLYER_TRACKING_ENABLED, false);
    }

    public boolean getIsCleverTapEnabled() {
        return getBooleanClientProperty(CLEVERTAP_TRACKING_ENABLED, false);
    }

    public boolean getIsSingularEnabled() {
        return getBooleanClientProperty(SINGULAR_TRACKING_ENABLED, false);
    }

    public boolean getIsKochavaEnabled() {
        return getBooleanClientProperty(KOCHAVA_TRACKING_ENABLED, false);
    }

    public String getSingularTrackingClientId() {
        return prefs.getString(SINGULAR_TRACKING_CLIENT_ID, "");
    }

    public String getSingularTrackingClientSecret() {
        return prefs.getString(SINGULAR_TRACKING_CLIENT_SECRET, "");
    }

    /**
     * False unless the allow-exit meta-data parses as true.
     */
    public Boolean isExitAllowed() {
        return Boolean.parseBoolean(getMetadata(METADATA_ALLOW_EXIT, "false"));
    }

    public String getDefaultHashValue() {
        return prefs.getString(SKZ_DEFAULTS_HASH_VALUE, null);
    }

    public void setDefaultHashValue(String hash) {
        prefs.edit()
                .putString(SKZ_DEFAULTS_HASH_VALUE, hash)
                .apply();
    }

    /**
     * Each call parses a fresh map from the stored JSON, so changes to the returned map are not
     * saved; use updateETag or removeETag to change it.
     */
    public Map<String, String> getETags() {
        return getMapFromJson(prefs.getString(ETAGS_MAP, ""));
    }

    /**
     * Read-modify-write of the whole JSON map; a repeated key overwrites its previous value.
     */
    public void updateETag(String key, String value) {
        Map<String, String> eTagsMap = getMapFromJson(prefs.getString(ETAGS_MAP, ""));
        eTagsMap.put(key, value);
        Gson gson = Lanravo.GSON;
        String json = gson.toJson(eTagsMap);
        prefs.edit()
                .putString(ETAGS_MAP, json)
                .apply();
    }

    /**
     * Writes the map back even when the key was absent.
     */
    public void removeETag(String key) {
        Map<String, String> eTagsMap = getMapFromJson(prefs.getString(ETAGS_MAP, ""));
        if (eTagsMap.containsKey(key)) {
            eTagsMap.remove(key);
        }
        Gson gson = Lanravo.GSON;
        String json = gson.toJson(eTagsMap);
        prefs.edit()
                .putString(ETAGS_MAP, json)
                .apply();
    }

    /**
     * Reads the disable-checks meta-data; an absent key gives false.
     */
    public Boolean checksDisabled() {
        return Boolean.parseBoolean(getMetadata(METADATA_DISABLE_CHECKS));
    }

    /**
     * Stores the JSON as given, replacing what updateAdUnits wrote; the keywords and the SDK key
     * are not touched.
     */
    public void setAdUnits(String json) {
        prefs.edit()
                .putString(MOPUB_UNITS, json)
                .apply();
    }

    /**
     * The default is the four-letter string "null", not a null reference.
     */
    public String getAdUnitsKeywords() {
        return prefs.getString(MOPUB_UNITS_KEYWORDS, "null");
    }

    /**
     * Parses the stored JSON, or "{}" when unset, as a generic map and lets
     * AppLovinAdUnits.createFromMap rebuild the array.
     */
    public AppLovinAdUnits[] getAdUnits() {
        String adUnitsInfoMapJSON = prefs.getString(MOPUB_UNITS, "{}");
        Map<String, Object> map1 = new Gson().fromJson(adUnitsInfoMapJSON, new TypeToken<Map<String, Object>>() {}.getType());
        return AppLovinAdUnits.createFromMap(map1);
    }

    /**
     * Stores the keywords and SDK key from the first unit only, then a map from each unit's
     * location to its value map; when two units share a location, the later one is kept. adUnits
     * must be non-null for the loop.
     */
    public void updateAdUnits(AppLovinAdUnits[] adUnits) {
        setAdUnitsKeywords(adUnits);
        setAppLovinSdkKey(adUnits);

        HashMap<String, HashMap<String, String>> tempMap = new HashMap<>();
        for (AppLovinAdUnits adUnit : adUnits) {
            tempMap.put(adUnit.getLocation(), adUnit.getValue());
        }

        Gson gson = new Gson();
        String json = gson.toJson(tempMap);

        prefs.edit()
                .putString(MOPUB_UNITS, json)
                .apply();
    }

    /**
     * A null or empty array, or a null first element, stores null, which removes the key, so
     * getAppLovinSdkKey returns null.
     */
    private void setAppLovinSdkKey(AppLovinAdUnits[] adUnits) {
        String appLovinSdkKey = null;
        if (adUnits != null && adUnits.length > 0) {
            AppLovinAdUnits ad = adUnits[0];
            if (ad != null) {
                appLovinSdkKey = ad.getApplovinSdkKey();
            }
        }
        prefs.edit()
                .putString(APPLOVIN_SDK_KEY, appLovinSdkKey)
                .apply();
    }

    public String getAppLovinSdkKey() {
        return prefs.getString(APPLOVIN_SDK_KEY, null);
    }

    private void setAdUnitsKeywords(AppLovinAdUnits[] adUnits) {
        String keywords = null;
        if (adUnits != null && adUnits.length > 0) {
            AppLovinAdUnits first = adUnits[0];
            if (first != null) {
                keywords = first.getKeywords();
            }
        }
        prefs.edit()
                .putString(MOPUB_UNITS_KEYWORDS, keywords)
                .apply();
    }

    /**
     * Consumes the queue: returns every message saved by savePushMessage and removes the key, so a
     * second call returns an empty array.
     */
    public PushMessage[] getPushMessages() {
        // Get current push messages, default to [] when empty
        String currentPushMessages = prefs.getString(PUSH_MESSAGES, "[]");
        Gson gson = Lanravo.GSON;
        PushMessage[] pushMessages = gson.fromJson(currentPushMessages, PushMessage[].class);

        // Clear current push messages
        prefs.edit()
                .remove(PUSH_MESSAGES)
                .apply();

        return pushMessages;
    }

    /**
     * Appends by parsing the stored array, copying it into an array one slot longer and writing it
     * all back; two saves from an empty store give a two-element array.
     */
    public void savePushMessage(PushMessage pushMessage) {

        // Get current push messages, default to [] when empty
        final String currentPushMessages = prefs.getString(PUSH_MESSAGES, "[]");
        Gson gson = Lanravo.GSON;
        PushMessage[] pushMessages = gson.fromJson(currentPushMessages, PushMessage[].class);
        // Append new push message
        PushMessage[] newPushMessages = new PushMessage[pushMessages.length + 1];
        System.arraycopy(pushMessages, 0, newPushMessages, 0, pushMessages.length);
        newPushMessages[newPushMessages.length - 1] = pushMessage;

        // Save
        prefs.edit()
                .putString(PUSH_MESSAGES, gson.toJson(newPushMessages))
                .apply();
    }

    public void setMusicPreference(String preference) {
        prefs.edit()
                .putString(MUSIC_API, preference)
                .apply();
    }

    /**
     * Non-test packages always get the MUSIC_DEFAULT key string itself; only test packages read
     * the stored preference, with the same fallback.
     */
    public String getMusicPreference() {
        String returnValue = MUSIC_DEFAULT;

        if (context.getPackageName().startsWith(TEST_APP_PACKAGE_PREFIX)) {
            returnValue = prefs.getString(MUSIC_API, MUSIC_DEFAULT);
        }
        return returnValue;
    }

    public FriendInvitation getFriendInvitation() {
        String friendInvitation = prefs.getString(FRIEND_INVITATION, null);
        return friendInvitation != null ? Lanravo.GSON.fromJson(friendInvitation, FriendInvitation.class) : null;
    }

    public void saveFriendInvitation(FriendInvitation friendInvitation) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(FRIEND_INVITATION, Lanravo.GSON.toJson(friendInvitation)).apply();
        editor.apply();
    }

    /**
     * Only test packages can see a stored value; all other packages get "NO".
     */
    public String getSkipFTUE() {
        String returnValue = "NO";
        if (context.getPackageName().startsWith(TEST_APP_PACKAGE_PREFIX)) {
            returnValue = prefs.getString(SKIP_FTUE, "NO");
        }
        return returnValue;
    }

    public void setSkipFTUE(String value) {
        prefs.edit()
                .putString(SKIP_FTUE, value)
                .apply();
    }

    /**
     * These OTA toggles are read from the SETTINGS map and default to false;
     * isOtaLoadBundleEnabled also decides whether getSourceImageUrl uses the stored image URL.
     */
    public boolean isOtaLoadBundleEnabled() {
        boolean otaLoadBundleEnabled = getBooleanClientProperty(OTA_LOAD_BUNDLE, false);

        return otaLoadBundleEnabled;
    }

    public boolean isOtaLoadImagesEnabled() {
        boolean otaLoadImagesEnabled = getBooleanClientProperty(OTA_LOAD_IMAGES, false);

        return otaLoadImagesEnabled;
    }

    public boolean isLoadingTipsEnabled(){
        return getBooleanClientProperty(OTA_SHOW_FTUE_TIPS,false);
    }


    public boolean isOtaLoadThemeEnabled() {
        boolean otaLoadThemeEnabled = getBooleanClientProperty(OTA_LOAD_THEME, false);

        return otaLoadThemeEnabled;
    }

    /**
     * Looks up the setting's key in the SETTINGS map and uses the GameSetting default when it is
     * missing; getSettings parses the JSON again on every call.
     */
    public String getSetting(GameSetting setting) {
        Map<String, String> settings = getSettings();
        String value = settings.get(setting.getKey());
        return value != null ? value : setting.getDefaultValue();
    }

    /**
     * Reads a top-level preference key, not the SETTINGS map, and returns an empty string when it
     * is missing; setSetting writes these keys.
     */
    public String getSetting(String key) {
        return prefs.getString(key, "");
    }

    /**
     * True when the DEVELOPER_DATA_SHARING_ID setting, or its default, is non-empty.
     */
    public boolean getShouldSendDeveloperEvents() {
        String clientKey = getSetting(GameSetting.DEVELOPER_DATA_SHARING_ID);
        return clientKey != null && clientKey.length() > 0;
    }

    /**
     * Each toggle reads its flag with default false and stores the opposite, so the first call on
     * an empty store turns it on.
     */
    public void toggleLoggingStatus() {
        prefs.edit()
                .putBoolean(LOGGING_STATUS_PREFIX, !prefs.getBoolean(LOGGING_STATUS_PREFIX, false))
                .apply();
    }

    //Added for memory logging
    public void toggleMemoryLoggingStatus() {
        prefs.edit()
                .putBoolean(MEMORY_LOGGING_STATUS, !prefs.getBoolean(MEMORY_LOGGING_STATUS, false))
                .apply();
    }

    //Added for Chat feature logging
    public void toggleChatLoggingStatus() {
        prefs.edit()
                .putBoolean(CHAT_LOGGING_STATUS, !prefs.getBoolean(CHAT_LOGGING_STATUS, false))
                .apply();
    }

    //Added for yojimbo analytics logging
    public void toggleYojimboLoggingStatus() {
        prefs.edit()
                .putBoolean(YOJIMBO_LOGGING_STATUS, !prefs.getBoolean(YOJIMBO_LOGGING_STATUS, false))
                .apply();
    }

    public void setIntegerSetting(String key, int value) {
        prefs.edit()
                .putInt(key, value)
                .apply();
    }

    /**
     * Returns 0 when the key is unset.
     */
    public int getIntegerSetting(String key) {
        return prefs.getInt(key, 0);
    }


    /**
     * Uses commit, so the value is on disk before this returns, unlike most writers here.
     */
    public void setSetting(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    /**
     * Parses the whole SETTINGS JSON, or "{}" when unset, into a new HashMap on each call;
     * updateSettings is its writer.
     */
    public Map<String, String> getSettings() {
        String settings = prefs.getString(SETTINGS, "{}");
        Type type = new TypeToken<HashMap<String, String>>() {}.getType();
        return new Gson().fromJson(settings, type);
    }

    /**
     * A static helper that goes through instance(), which is null until instance(Context) runs.
     * Returns -1 when the key is missing or the value is not an integer: "12" gives 12, "abc"
     * gives -1.
     */
    public static int getIntClientProperty(String clientProperty) {
        try {
            String propertyValue = instance().getSettings().get(clientProperty);
            if (propertyValue != null) {
                return Integer.parseInt(propertyValue);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * A missing key returns defaultValue, but a present non-boolean value logs a warning and
     * returns false even if defaultValue is true, so "yes" gives false. "TRUE" and "true" both
     * give true.
     */
    public static boolean getBooleanClientProperty(String key, boolean defaultValue) {
        boolean valToReturn = false;
        String property = instance().getSettings().get(key);

        if (property == null) {
            return defaultValue;
        } else if (!property.equalsIgnoreCase("true") && !property.equalsIgnoreCase("false")) {
            ContraUtils.log("LanravoPreferences", "w",
                    "getBooleanClientProperty for " + key + " is not a boolean");
        } else {
            valToReturn = property.equalsIgnoreCase("true") ? true : false;
        }

        return valToReturn;
    }

    public boolean getIsMilalorEnabled() {
        return getBooleanClientProperty(MILALOR_ENABLED_KEY, false);
    }

    /**
     * Replaces the entire SETTINGS map with the given cells: keys not in the array are dropped,
     * and a repeated key keeps its last value.
     */
    public void updateSettings(SettingCell[] settingCells) {
        HashMap<String, String> tempMap = new HashMap<>();
        for (SettingCell settingCell : settingCells) {
            tempMap.put(settingCell.getKey(), settingCell.getValue());
        }

        Gson gson = new Gson();
        String json = gson.toJson(tempMap);

        prefs.edit()
                .putString(SETTINGS, json)
                .apply();
    }

    public String getAcceptLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Defaults to true, so a reminder stays pending until setRateAppReminder(false) is called.
     */
    public boolean hasRateAppReminder() {
        return prefs.getBoolean(RATE_APP_REMINDER, true);
    }

    public void setRateAppReminder(boolean value) {
        prefs.edit()
                .putBoolean(RATE_APP_REMINDER, value)
                .apply();
    }

    public boolean hasSeenFTUEPlayTabTutorial() {
        return prefs.getBoolean("SKZFTUETabTutorialViewed", false);
    }

    public boolean hasSeenFTUEMatchStreamTutorial() {
        return prefs.getBoolean("SKZFTUEMatchStreamTutorialViewed", false);
    }

    /**
     * Writes the id and the JSON through separate editors; the getters below return an empty
     * string for whichever is unset.
     */
    void setMatchHasReportedScore(String matchId, String matchJson) {
        prefs.edit()
                .putString(LAST_REPORTED_MATCH_ID, matchId)
                .apply();
        prefs.edit()
                .putString(LAST_REPORTED_MATCH_JSON, matchJson)
                .apply();
    }

    String getLastReportedMatchJson(){
        return prefs.getString(LAST_REPORTED_MATCH_JSON, "");
    }

    String getLastReportedMatchId(){
        return prefs.getString(LAST_REPORTED_MATCH_ID, "");
    }

    /**
     * Boolean.valueOf(null) is false, so a missing setting means false.
     */
    public boolean isVirtualCurrencyOnly(){
        return Boolean.valueOf(getSettings().get(VIRTUAL_CURRENCY_ONLY));
    }

    public boolean isGDPREnabled(){
        return Boolean.valueOf(getSettings().get(IS_GDPR_ENABLED));
    }
    public boolean onSaveAccountScreen(){
        return prefs.getBoolean(ON_SAVE_ACCOUNT_SCREEN, false);
    }

    public void setOnSaveAccountScreen(boolean value) {
        prefs.edit()
                .putBoolean(ON_SAVE_ACCOUNT_SCREEN, value)
                .apply();
    }

    /**
     * Test packages read the stored flag, default false, and ignore the manifest; other packages
     * use the meta-data.
     */
    public boolean gameHasSyncBot() {
        boolean hasSync = Boolean.parseBoolean(getMetadata(LANRAVO_GAME_HAS_SYNC_BOT));
        return context.getPackageName().startsWith(TEST_APP_PACKAGE_PREFIX) ? prefs.getBoolean(LANRAVO_GAME_HAS_SYNC_BOT, false) : hasSync;
    }

    public void setGameHasSyncBot(Boolean value) {
        prefs.edit().putBoolean(LANRAVO_GAME_HAS_SYNC_BOT, value).apply();
    }

    public int getSyncAnalyticsStatus() {
        return prefs.getInt(SYNC_ANALYTICS_STATUS, SYNC_ANALYTICS_STATUS_NONE);
    }

    /**
     * Cycles 0, 1, 2, 3, then -1 and back to 0; a stored value outside that range keeps being
     * incremented, so 5 becomes 6.
     */
    public void toggleSyncAnalyticsStatus() {
        int status = prefs.getInt(SYNC_ANALYTICS_STATUS, SYNC_ANALYTICS_STATUS_NONE);
        status = (status == SYNC_ANALYTICS_STATUS_MAX) ? SYNC_ANALYTICS_STATUS_MIN : (status + 1);
        prefs.edit()
                .putInt(SYNC_ANALYTICS_STATUS, status)
                .apply();
    }

    /**
     * Clear last selected category stored on memory
     */
    public void clearPlayTabLastSelectedCategory() {
        prefs.edit()
                .remove(PLAY_TAB_LAST_SELECTED_CATEGORY)
                .apply();

        prefs.edit()
                .remove(PLAY_TAB_LAST_SCROLL_OFFSET)
                .apply();
    }

    public void setLastLocation(String data) {
        prefs.edit()
                .putString(LAST_LOCATION, data)
                .apply();
    }

    public String getLastLocation() {
        return prefs.getString(LAST_LOCATION, null);
    }

    /**
     * Takes a snapshot of the values to keep, clears the file, then writes them back in a second
     * editor; the snapshot must come first because getters such as getServerUrl and getGameId read
     * the keys being cleared. Several values are stored in resolved form: the computed server URL
     * and game id become stored overrides, and the presentation orientation is replaced by the
     * device's current one. DEVICE_UUID, the grant, ETags and ad units are not restored.
     */
    public void clearPrefs() {
        final Map<String, String> settings = getSettings();
        final String serverUrl = getServerUrl();
        final String localPackagerIp = getLocalPackagerIp();
        final String localSyncServerIp = getLocalSyncServerIp();
        final boolean useLocalPackager = useLocalPackager();
        final boolean useLocalSyncServer = useLocalSyncServer();
        final String gameId = getGameId();
        final boolean virtualCurrencyOnly = isVirtualCurrencyOnly();
        // get the orientation values first before clearing prefs
        String curOrientation = LanravoApplicationDelegate.getDeviceUtils().getOrientation();
        String gameOrientation = prefs.getString(ORIENTATION, "portrait");
        boolean seenStoreTutorial = prefs.getBoolean("hasSeenStoreTutorialSKZ", false);
        boolean seenFtueVideoOrSlide = prefs.getBoolean("seen_FTUE_VIDEO_OR_SLIDE", false);

        long firstInstallTime = prefs.getLong(FIRST_INSTALL_TIME, 0);
        boolean hasSyncBot = gameHasSyncBot();
        String otaVersion = getOTAVersion();

        // The wipe is applied in its own editor before the restore editor below; apply updates the
        // in-memory map at once, so the restore lands on the cleared state.
        prefs.edit().clear().apply();

        prefs.edit()
                .putString(SETTINGS, new Gson().toJson(settings))
                .putString(SERVER_URL, serverUrl)
                .putString(LOCAL_PACKAGER_IP, localPackagerIp)
                .putString(LOCAL_SYNC_SERVER_IP, localSyncServerIp)
                .putBoolean(USE_LOCAL_PACKAGER, useLocalPackager)
                .putBoolean(USE_LOCAL_SYNC_SERVER, useLocalSyncServer)
                .putString(GAME_ID, gameId)
                .putBoolean(VIRTUAL_CURRENCY_ONLY, virtualCurrencyOnly)
                .putString(PRESENTATION_ORIENTATION, curOrientation)
                .putString(ORIENTATION, gameOrientation)
                .putBoolean("hasSeenStoreTutorialSKZ", seenStoreTutorial)
                .putBoolean("seen_FTUE_VIDEO_OR_SLIDE", seenFtueVideoOrSlide)
                .putLong(FIRST_INSTALL_TIME, firstInstallTime)
                .putBoolean(LANRAVO_GAME_HAS_SYNC_BOT, hasSyncBot)
                .putString(OTA_VERSION, otaVersion)
                .apply();
    }

    /**
     * Saves the grant, the grant time and the OTA config, calls clearPrefs, then restores them,
     * writing the grant with commit before setOtaConfig runs. The saved source image URL comes
     * from getSourceImageUrl, so when bundle loading is off it is the OTA_BASE_PACKAGE_URL setting
     * that gets stored.
     */
    public synchronized void clearPrefsExceptGrantInfoAndOtaConfig() {
        String grant = prefs.getString(OAUTH_GRANT, "");
        long grantTime = prefs.getLong(GRANT_TIMESTAMP, 0);
        String otaConfigBundleUrl = getOtaConfigBundleUrl();
        String sourceImageUrl = getSourceImageUrl();
        boolean otaConfigRequired = isOtaConfigRequired();
        OTAConfig otaConfig = new OTAConfig(otaConfigBundleUrl, sourceImageUrl, otaConfigRequired);

        clearPrefs();

        prefs.edit()
                .putString(OAUTH_GRANT, grant)
                .putLong(GRANT_TIMESTAMP, grantTime)
                .commit();
        setOtaConfig(otaConfig);
    }

    /**
     * A stored JSON list wins when it is non-empty and parses; a parse failure is logged and
     * DEFAULT_PUBLIC_API_PATTERNS is returned.
     */
    public List<String> getPublicApiPatterns() {
        String patterns = prefs.getString(PUBLIC_API_PATTERNS, null);
        if (patterns != null && !patterns.isEmpty()) {
            try {
                return new Gson().fromJson(patterns, new TypeToken<List<String>>() {}.getType());
            } catch (Exception e) {
                ContraUtils.log("LanravoPreferences", "e", e, "Failed to parse public API patterns");
            }
        }
        return DEFAULT_PUBLIC_API_PATTERNS;
    }

    public void setPublicApiPatterns(List<String> patternStrings) {
        Gson gson = new Gson();
        String json = gson.toJson(patternStrings);
        prefs.edit().putString(PUBLIC_API_PATTERNS, json).commit();

    }

    public void setSeenTicketz(boolean shown) {
        prefs.edit()
                .putBoolean(HAS_SHOWN_TICKETZ_TUTORIAL_SKZ, shown)
                .apply();
    }

    public void setShouldForceSaveAccount(boolean require) {
        prefs.edit()
                .putBoolean(REQUIRE_SAVE_ACCOUNT, require)
                .apply();
    }

    public boolean shouldForceSaveAccount() {
        return prefs.getBoolean(REQUIRE_SAVE_ACCOUNT, false);
    }

    /**
     * Only the first value ever stored sticks; later calls do nothing until the key is cleared,
     * which clearPrefs does.
     */
    public void setAttestationState(int value) {
        if(!prefs.contains(ATTESTATION_STATE)) {
            prefs.edit().putInt(ATTESTATION_STATE, value).apply();
        }
    }

    /**
     * Emulators, calls with homeActivityInit true and the sandbox environment always get
     * ATTESTATION_STATE_CTS without reading storage; otherwise the stored state is returned, or
     * UNKNOWN when none exists.
     */
    public int getAttestationState(boolean homeActivityInit) {
        if(AppUtils.isEmulator() || homeActivityInit || isSandboxEnvironment()) {
            return ATTESTATION_STATE_CTS;
        }
        return prefs.getInt(ATTESTATION_STATE, ATTESTATION_STATE_UNKNOWN);
    }

    /**
     * A static flag held only in memory, defaulting to true; it is never written to preferences
     * and is shared by every instance.
     */
    public void setSuspsendHomeActivityState(boolean shouldSuspend) {
        shouldSuspendHomeScreenState = shouldSuspend;
    }

    public boolean shouldSuspendHomeActivityState() {
        return shouldSuspendHomeScreenState;
    }

    public boolean hasDeniedContactsPrompt() {
        return prefs.getBoolean(HAS_DENIED_CONTACTS_HARD_PROMPT, false);
    }

    public void setHasDeniedContactsPrompt(boolean hasDeniedContactsPrompt) {
        prefs.edit().putBoolean(HAS_DENIED_CONTACTS_HARD_PROMPT, hasDeniedContactsPrompt).apply();
    }

    /**
     * Per-permission key: HAS_DENIED_PERMISSION followed by the permission string.
     */
    public void setHasDeniedPermission(String permission, boolean hasDeniedPermission){
        prefs.edit().putBoolean(HAS_DENIED_PERMISSION + permission, hasDeniedPermission).apply();
    }

    public boolean hasDeniedPermission(String permission){
        return prefs.getBoolean(HAS_DENIED_PERMISSION + permission, false);
    }

    /**
     * shouldForcePackagedOtaBundle reads this flag only for test packages, and only when the
     * client property is not true.
     */
    public void setForceLoadPackagedOTA(Boolean value) {
        prefs.edit()
                .putBoolean(OTA_LOAD_FORCE_PACKAGED, value)
                .apply();
    }

    /**
     * Register a callback to handle received events
     */
    public void registerReceivedEventCallback(ReceivedEventCallback receivedEventCallback) {
        this.receivedEventCallback = receivedEventCallback;
    }

    /**
     * Return the callback for handling received events
     */
    public ReceivedEventCallback getReceivedEventCallback() {
        return this.receivedEventCallback;
    }
}
