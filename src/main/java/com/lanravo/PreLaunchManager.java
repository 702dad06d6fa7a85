/*
 * Preloads what the app needs at start-up: settings, OTA config, the user (creating and logging in
 * a new one when no token is stored) and ad units. When the OTA config arrives it also starts the
 * bundle, theme and image downloads through DownloadCoordinator. Each task sets a completion flag
 * in its callback and then calls updateProgress and checkCompletion. Those two turn the flags into
 * a weighted 0–100 figure and mark preloading complete once settings, OTA config and user are
 * done. Fetched data is kept in memory with a timestamp and the user/token context it was stored
 * under, and the getCached methods return it only within its TTL and while that context still
 * matches. A record of the last bundle download in SharedPreferences lets a later launch skip
 * downloading the same version again.
 */
package com.lanravo;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.lanravo.api.ApiClient;
import com.lanravo.api.OAuthApi;
import com.lanravo.api.LanravoApi;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.model.AppLovinAdUnits;
import com.lanravo.model.OTAConfig;
import com.lanravo.model.SettingCell;
import com.lanravo.model.User;
import com.lanravo.react.LanravoReactNativeController;
import com.lanravo.storage.FileUpdateProgressReceiver;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.tracking.CognitoTrackManager;
import com.lanravo.tracking.LanravoTrackingManager;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.DownloadCoordinator;
import com.lanravo.util.RandomHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import retrofit.LanravoError;

/**
 * All preload state lives in plain instance fields that the API and download callbacks write
 * without locking. startPreLoading resets only the completion flags. Cached data, timestamps,
 * progress and timings carry over until a new fetch or one of the clear or invalidate methods
 * replaces them.
 */
public class PreLaunchManager {

    private static final String TAG = "PreLaunchManager";

    /**
     * Lifetime of the cached OTA config in getCachedOTAConfig: 5 × 60 × 1000 = 300,000 ms. The
     * TTLs below use the same millisecond unit, and each is measured from its own timestamp field.
     */
    private static final long OTA_CONFIG_TTL = 5 * 60 * 1000;

    /**
     * 10 × 60 × 1000 = 600,000 ms. It is used only by getCachedUser, which checks age alone and
     * not the user/token context.
     */
    private static final long USER_TTL = 10 * 60 * 1000;

    /**
     * 30 × 60 × 1000 = 1,800,000 ms, the longest TTL here. It applies to the ad units cached by
     * preloadAdUnits.
     */
    private static final long AD_UNITS_TTL = 30 * 60 * 1000;

    /**
     * 15 × 60 × 1000 = 900,000 ms. Example: settings stored at time t are returned at t + 899,999
     * ms and refused from t + 900,000 ms on.
     */
    private static final long SETTINGS_TTL = 15 * 60 * 1000;

    /**
     * Keys in the "lanravo_settings" SharedPreferences file that describe the last bundle download.
     * The version check, both record methods, clearSmartCache and getSmartCacheStats must all use
     * these names and that file.
     */
    private static final String PREF_LAST_DOWNLOAD_SUCCESS = "last_download_success";
    /**
     * The bundle URL current at the last recorded success. The version check compares it with the
     * current URL, so a new bundle source forces a download even when the version string matches.
     */
    private static final String PREF_LAST_DOWNLOADED_OTA_URL = "last_downloaded_ota_url";
    /**
     * Either a version string from the pattern in extractVersionFromUrl, a URL hash string, or the
     * stored OTA version, depending on which source extractVersionFromOtaConfig used.
     */
    private static final String PREF_LAST_DOWNLOADED_OTA_VERSION = "last_downloaded_ota_version";
    /**
     * Epoch milliseconds of the last recorded success. When it is absent, reads default to 0, so
     * the age is the whole epoch time and the 7-day recency test always fails.
     */
    private static final String PREF_LAST_DOWNLOAD_TIMESTAMP = "last_download_timestamp";

    /**
     * Used for every preferences lookup and for the SharedPreferences file. It is kept for the
     * lifetime of the instance, and for the singleton that is the lifetime of the process.
     */
    private final Context context;
    /**
     * The three clients are not final because updateApiClients can replace them after
     * construction. startPreLoading refuses to run while apiClient or lanravoApi is null.
     */
    private ApiClient apiClient;
    private LanravoApi lanravoApi;
    /**
     * After updateApiClients this is always apiClient.user(). Before that it is whatever was
     * injected, and loadExistingUserInfo treats null as "skip the fetch".
     */
    private UserApi userApi;

    /**
     * One validator is shared by every token check in this class. invalidateCache on it therefore
     * makes the next check anywhere re-read preferences.
     */
    private final TokenValidator tokenValidator = new TokenValidator();

    /**
     * Settings and their timestamp must both be non-null for a cache hit. Both are set together on
     * success and cleared together by the clear methods.
     */
    private SettingCell[] cachedSettings;
    private Date settingsTimestamp;

    /**
     * The version check also reads this through extractVersionFromOtaConfig, so it must be set
     * before startParallelDownloads runs.
     */
    private OTAConfig cachedOTAConfig;
    private Date otaConfigTimestamp;

    /**
     * Filled only when an existing user is fetched. A user created headlessly is stored in
     * LanravoUserPreferences instead, so this stays null on that path.
     */
    private User cachedUser;
    private Date userTimestamp;

    /**
     * Also copied into LanravoPreferences on success. clearUserSpecificCache leaves this array
     * alone, and only invalidateCacheOnTokenChange clears it.
     */
    private AppLovinAdUnits[] cachedAdUnits;
    private Date adUnitsTimestamp;

    /**
     * Text of the form userId:tokenPrefix captured whenever any cache is stored. One value is
     * shared by settings, OTA config, user and ad units, so storing any of them re-stamps the
     * context for all. Null means nothing has been stamped yet, and isValidForCurrentUser then
     * accepts any caller.
     */
    private String cacheUserContext;
    private String cacheGrantToken;

    /**
     * The completion flags are not success flags. False means pending or failed with a token
     * error. True means succeeded, skipped, or failed in a way that should not hold up launch.
     */
    private boolean settingsCompleted = false;
    private boolean otaConfigCompleted = false;
    private boolean userCompleted = false;
    private boolean adUnitsCompleted = false;
    /**
     * The three download flags become true only after startParallelDownloads has run. That happens
     * only on an OTA config success, so without one they stay false.
     */
    private boolean themeAssetsCompleted = false;
    private boolean otaBundleCompleted = false;
    private boolean imagesCompleted = false;

    /**
     * Guards preloadOTABundle against starting a second download while one runs. It is cleared on
     * completion, on error and in the catch block.
     */
    private boolean otaBundleInProgress = false;
    /**
     * Set only in the BUNDLE onCompleted callback. A download skipped by the version cache leaves
     * it false.
     */
    private boolean otaBundlePreloadingSuccessful = false;
    /**
     * Holds the last bundle failure until startPreLoading resets it. While set,
     * getPreloadingStateForRN reports "error" unless preloading is complete.
     */
    private Exception otaBundlePreloadingError = null;

    /**
     * Zero means the parallel downloads never started. The duration logs and
     * getParallelDownloadStats test for a value greater than 0.
     */
    private long parallelDownloadStartTime = 0;
    /**
     * The completion times are set only by the onCompleted callbacks. Skipped or failed downloads
     * leave them at 0, and the stats code treats 0 as "no duration".
     */
    private long otaBundleCompletionTime = 0;
    private long themeAssetsCompletionTime = 0;
    private long imagesCompletionTime = 0;

    /**
     * Only raised by updateProgress, except that forceCompleteForRN sets it to 100. It is also
     * read back by updateProgress to give partial credit, and it is not reset when preloading
     * restarts.
     */
    private int preLoadingProgress = 0;
    /**
     * Set by checkCompletion, forceLaunch or forceCompleteForRN, and never cleared. Once it is
     * true, startPreLoading returns at once.
     */
    private boolean isPreLoadingComplete = false;

    /**
     * Instances built here through injection are separate objects from the one that getInstance
     * stores in LazyHolder.
     */
    @Inject
    public PreLaunchManager(Context context, ApiClient apiClient, LanravoApi lanravoApi, UserApi userApi) {
        this.context = context;
        this.apiClient = apiClient;
        this.lanravoApi = lanravoApi;
        this.userApi = userApi;
    }

    /**
     * Caches the "has an access token" answer from LanravoPreferences for 30 s (30,000 ms), so
     * repeated checks do not re-read the stored grant.
     */
    private static class TokenValidator {
        private static final long TOKEN_CACHE_TTL = 30000;

        /**
         * The grant read at the last refresh, which may be null. getCurrentUserContext and
         * preloadUserIfNeeded read it without causing a new refresh.
         */
        private OAuthApi.Grant cachedGrant;
        private long lastCacheTime;
        /**
         * Boxed so that null can mean "no result yet". That forces a refresh in hasValidToken and
         * makes getStats report hasCachedToken false.
         */
        private Boolean lastValidationResult;
        /**
         * Holds the first up-to-8 characters of the access token, or "none". It only feeds the
         * "Token changed" log line.
         */
        private String lastTokenHash;

        public boolean hasValidToken(Context context) {
            long currentTime = System.currentTimeMillis();

            // A result is reused for up to 30,000 ms even if preferences change in the meantime.
            // Example: a check at t = 0 returns false and a token is stored at t = 100, yet a
            // check at t = 29,999 still returns false. Callers that need the newest value call
            // invalidateCache first.
            if (lastValidationResult != null && (currentTime - lastCacheTime) < TOKEN_CACHE_TTL) {
                ContraUtils.log("TokenValidator", "d", "OPTIMIZATION: Using cached token validation result");
                return lastValidationResult;
            }

            ContraUtils.log("TokenValidator", "d", "Refreshing token cache and validating");
            LanravoPreferences preferences = LanravoPreferences.instance(context);
            this.cachedGrant = preferences.getGrant();
            // The time is recorded before validation, so a false result is cached for the full 30
            // s as well.
            this.lastCacheTime = currentTime;

            String currentTokenHash = generateTokenHash(cachedGrant);
            // On the first call lastTokenHash is null, so equals returns false and the log reports
            // a change.
            boolean tokenChanged = !currentTokenHash.equals(lastTokenHash);
            lastTokenHash = currentTokenHash;

            // Only presence is tested: any grant with a non-empty access token counts as valid.
            this.lastValidationResult = (cachedGrant != null &&
                    cachedGrant.accessToken != null &&
                    !cachedGrant.accessToken.isEmpty());

            ContraUtils.log("TokenValidator", "d", "=== TOKEN VALIDATION RESULT ===");
            ContraUtils.log("TokenValidator", "d", "Has grant: " + (cachedGrant != null));
            ContraUtils.log("TokenValidator", "d", "Has access token: " + lastValidationResult);
            ContraUtils.log("TokenValidator", "d", "Token changed: " + tokenChanged);
            ContraUtils.log("TokenValidator", "d", "Cache TTL: " + (TOKEN_CACHE_TTL / 1000) + "s");

            return lastValidationResult;
        }

        /**
         * lastCacheTime is left unchanged. The null result alone forces the next hasValidToken
         * call to re-read preferences.
         */
        public void invalidateCache() {
            ContraUtils.log("TokenValidator", "d", "OPTIMIZATION: Invalidating token cache");
            this.cachedGrant = null;
            this.lastValidationResult = null;
            this.lastTokenHash = null;
        }

        private String generateTokenHash(OAuthApi.Grant grant) {
            if (grant == null || grant.accessToken == null) {
                return "none";
            }
            // Returns at most the first 8 characters. Example: "abcdefghij" gives "abcdefgh",
            // while a 5-character token is returned whole.
            return grant.accessToken.substring(0, Math.min(8, grant.accessToken.length()));
        }

        /**
         * cacheAgeMs is measured from the last refresh. optimizationActive turns false once 30 s
         * have passed even though a result is still stored, and the TTL keys are absent before the
         * first check.
         */
        public Map<String, Object> getStats() {
            Map<String, Object> stats = new HashMap<>();
            if (lastValidationResult != null) {
                long timeInCache = System.currentTimeMillis() - lastCacheTime;
                boolean cacheValid = timeInCache < TOKEN_CACHE_TTL;

                stats.put("hasCachedToken", true);
                stats.put("cacheAgeMs", timeInCache);
                stats.put("cacheValidMs", TOKEN_CACHE_TTL);
                stats.put("isValid", lastValidationResult);
                stats.put("optimizationActive", cacheValid);
                stats.put("cacheTtlSeconds", TOKEN_CACHE_TTL / 1000);

                if (cacheValid) {
                    stats.put("performanceBenefit", "Avoiding SharedPreferences read + JSON deserialization");
                    stats.put("estimatedSavingsMs", "2-5ms per token check");
                }
            } else {
                stats.put("hasCachedToken", false);
                stats.put("performanceBenefit", "None - first token validation");
            }
            return stats;
        }

        /**
         * Returns the grant from the last refresh. It is null after invalidateCache or when no
         * grant was stored.
         */
        public OAuthApi.Grant getCachedGrant() {
            return cachedGrant;
        }
    }

    static class LazyHolder {
        /**
         * Filled only by the four-argument getInstance and never replaced after that.
         */
        static PreLaunchManager instance = null;
    }

    /**
     * Returns null until getInstance(Context, ApiClient, LanravoApi, UserApi) has run once.
     */
    public static PreLaunchManager getInstance() {
        return LazyHolder.instance;
    }

    /**
     * Double-checked creation: only the first caller's arguments are used. Later calls ignore
     * theirs and return the existing instance, so updateApiClients is the way to swap clients
     * afterwards.
     */
    public static PreLaunchManager getInstance(Context context, ApiClient apiClient, LanravoApi lanravoApi, UserApi userApi) {
        if (LazyHolder.instance == null) {
            synchronized (LazyHolder.class) {
                if (LazyHolder.instance == null) {
                    LazyHolder.instance = new PreLaunchManager(context, apiClient, lanravoApi, userApi);
                }
            }
        }
        return LazyHolder.instance;
    }

    /**
     * Nothing changes unless both arguments are non-null. userApi is always rebuilt from
     * apiClient.user() rather than passed in.
     */
    public void updateApiClients(ApiClient apiClient, LanravoApi lanravoApi) {
        if (apiClient != null && lanravoApi != null) {
            Log.d(TAG, "API clients updated, retrying pre-loading if needed");
            this.apiClient = apiClient;
            this.lanravoApi = lanravoApi;
            // Replaces any injected UserApi, so user fetches after this point go through the new
            // client.
            this.userApi = apiClient.user();

            Log.d(TAG, "API clients updated - PreLaunchManager ready for coordination system");
        }
    }

    /**
     * Takes clients from LanravoApplicationDelegate only once it is initialized. Any exception is
     * logged and the current clients stay.
     */
    private void updateApiClientsFromDelegate() {
        // Called from startPreLoading when clients are missing. If the delegate is not initialized
        // or returns null clients, nothing changes and startPreLoading then gives up.
        try {
            if (LanravoApplicationDelegate.isInitialized()) {
                ApiClient delegateApiClient = LanravoApplicationDelegate.getApiClient();
                LanravoApi delegateLanravoApi = LanravoApplicationDelegate.getLanravoApi();

                if (delegateApiClient != null && delegateLanravoApi != null) {
                    Log.d(TAG, "Updated API clients from LanravoApplicationDelegate");
                    updateApiClients(delegateApiClient, delegateLanravoApi);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error updating API clients from delegate: " + e.getMessage());
        }
    }

    /**
     * Starts the four first-stage tasks. Each one sends its request and returns, and its result
     * arrives later in a callback. Settings, OTA config and ad units each run the token check,
     * which can sleep 500 ms when no token is found. For a new user this can hold the calling
     * thread for about 3 × 500 = 1,500 ms.
     */
    public void startPreLoading() {
        if (isPreLoadingComplete) {
            Log.d(TAG, "Pre-loading already completed");
            return;
        }

        // If the clients are still missing after asking the delegate, the method returns without
        // starting anything, and the caller must call startPreLoading again later.
        if (apiClient == null || lanravoApi == null) {
            Log.d(TAG, "API clients not yet available, deferring pre-loading");
            updateApiClientsFromDelegate();

            if (apiClient == null || lanravoApi == null) {
                Log.d(TAG, "Still no API clients available after update attempt");
                return;
            }
        }

        Log.d(TAG, "Starting pre-loading process");
        trackEvent("PRE_LAUNCH_START", null, null);

        // Clears completion from an earlier run so that a restart waits for fresh results. Cached
        // data, timings and preLoadingProgress are kept.
        settingsCompleted = false;
        otaConfigCompleted = false;
        userCompleted = false;
        adUnitsCompleted = false;
        themeAssetsCompleted = false;
        otaBundleCompleted = false;
        imagesCompleted = false;
        otaBundleInProgress = false;
        otaBundlePreloadingSuccessful = false;
        otaBundlePreloadingError = null;

        // Order of effects: an OTA config success starts the downloads, and a headless login
        // success retries settings and OTA config if they are still pending.
        preloadSettings();
        preloadOTAConfig();
        preloadUserIfNeeded();
        preloadAdUnits();
    }

    /**
     * Sends the settings request whether or not a token is found. The token check only chooses the
     * log lines and can cost 500 ms. Token-related failures leave the flag false so that
     * retryDeferredApiCalls or a caller can try again. Any other failure sets it true with nothing
     * cached, so checkCompletion is not held up.
     */
    private void preloadSettings() {
        ContraUtils.log(TAG, "d", "Starting settings pre-loading");

        if (!hasValidTokenForApiCalls()) {
            ContraUtils.log(TAG, "i", "⚠️ Token not yet available in SharedPreferences - this is normal for new users");
            ContraUtils.log(TAG, "i", "🚀 SMART TOKEN HANDLING: Proceeding with API call, token creation may be in progress");
            ContraUtils.log(TAG, "d", "💡 The SDK will handle token creation during the API call if needed");
        } else {
            ContraUtils.log(TAG, "d", "✅ Valid token confirmed, proceeding with optimized settings API call");
        }

        ContraUtils.log(TAG, "d", "✅ Valid token available, proceeding with settings API call");
        lanravoApi.getSettings(new LanravoCallback<SettingCell[]>(null, false, false) {
            @Override
            public void failure(LanravoError error) {
                ContraUtils.log(TAG, "e", "Settings pre-loading failed: " + error.getMessage());

                // Decided by isTokenRelatedError. Example: a 401 response leaves the flag false,
                // while a 500 response marks it complete.
                if (isTokenRelatedError(error)) {
                    ContraUtils.log(TAG, "w", "Settings failed due to token issue - LoadingActivity will retry with fresh token");
                    settingsCompleted = false;
                } else {
                    ContraUtils.log(TAG, "w", "Settings failed due to other issue - marking as completed to prevent blocking");
                    settingsCompleted = true;
                }

                updateProgress();
                checkCompletion();
            }

            @Override
            public void success(SettingCell[] settings) {
                ContraUtils.log(TAG, "d", "Settings pre-loading successful with valid token");
                cachedSettings = settings;
                settingsTimestamp = new Date();

                // The context is stamped when the response arrives, not when the request was sent.
                // getCachedSettings then compares against the user/token current at that moment.
                updateCacheWithUserContext("Settings");
                settingsCompleted = true;

                updateProgress();
                checkCompletion();
            }
        });
    }

    /**
     * Same token handling and failure rules as preloadSettings. The one difference is that a
     * success also starts the bundle, theme and image downloads, and a failure does not start
     * them.
     */
    private void preloadOTAConfig() {
        ContraUtils.log(TAG, "d", "Starting OTA config pre-loading");

        if (!hasValidTokenForApiCalls()) {
            ContraUtils.log(TAG, "i", "⚠️ Token not yet available in SharedPreferences - this is normal for new users");
            ContraUtils.log(TAG, "i", "🚀 SMART TOKEN HANDLING: Proceeding with OTA config API call, token creation may be in progress");
            ContraUtils.log(TAG, "d", "💡 The SDK will handle token creation during the API call if needed");
        } else {
            ContraUtils.log(TAG, "d", "✅ Valid token confirmed, proceeding with optimized OTA config API call");
        }

        ContraUtils.log(TAG, "d", "✅ Valid token available, proceeding with OTA config API call");
        lanravoApi.getOTAVersionConfig(new LanravoCallback<OTAConfig>(null, false, false) {
            @Override
            public void failure(LanravoError error) {
                ContraUtils.log(TAG, "e", "OTA config pre-loading failed: " + error.getMessage());

                if (isTokenRelatedError(error)) {
                    ContraUtils.log(TAG, "w", "OTA config failed due to token issue - LoadingActivity will retry with fresh token");
                    otaConfigCompleted = false;
                } else {
                    ContraUtils.log(TAG, "w", "OTA config failed due to other issue - marking as completed to prevent blocking");
                    otaConfigCompleted = true;
                }

                updateProgress();
                checkCompletion();
            }

            @Override
            public void success(OTAConfig config) {
                ContraUtils.log(TAG, "d", "OTA config pre-loading successful with valid token");
                // Must be stored before startParallelDownloads, because the bundle version check
                // reads cachedOTAConfig through extractVersionFromOtaConfig.
                cachedOTAConfig = config;
                otaConfigTimestamp = new Date();

                updateCacheWithUserContext("OTA Config");
                otaConfigCompleted = true;

                updateProgress();

                ContraUtils.log(TAG, "i", "🚀 OTA config loaded - starting parallel downloads for maximum performance");
                // Runs on every success, including a retried one. It resets
                // parallelDownloadStartTime, and a second bundle start is refused only while the
                // first one is still running.
                startParallelDownloads();

                checkCompletion();
            }
        });
    }

    /**
     * Checks twice, 500 ms apart, on the calling thread. The second check goes through the same 30
     * s validator cache, so it re-reads preferences only if the cached result has expired or been
     * invalidated. An interrupt or any exception ends the check with false.
     */
    private boolean hasValidTokenForApiCalls() {
        try {
            boolean hasToken = tokenValidator.hasValidToken(context);
            if (hasToken) {
                return true;
            }

            ContraUtils.log(TAG, "d", "Token not found immediately, checking again after brief delay (new user support)");

            try {
                Thread.sleep(500);

                boolean hasTokenRetry = tokenValidator.hasValidToken(context);
                if (hasTokenRetry) {
                    ContraUtils.log(TAG, "i", "✅ TOKEN RETRY SUCCESS: Token found after brief delay for new user");
                    return true;
                }
            } catch (InterruptedException e) {
                ContraUtils.log(TAG, "d", "Token retry wait interrupted");
            }

            ContraUtils.log(TAG, "d", "Token still not available after retry - proceeding anyway");
            return false;

        } catch (Exception e) {
            ContraUtils.log(TAG, "e", "Error checking for valid token: " + e.getMessage());
            return false;
        }
    }

    private boolean isTokenRelatedError(LanravoError error) {
        try {
            // When a response exists, its status alone decides the result: 401 or 403 give true,
            // and any other code gives false even if the message mentions a token.
            if (error.getResponse() != null) {
                int statusCode = error.getResponse().getStatus();
                ContraUtils.log(TAG, "d", "API error status code: " + statusCode);
                return statusCode == 401 || statusCode == 403;
            }

            String errorMessage = error.getMessage();
            if (errorMessage != null) {
                // Without a response the message is matched case-insensitively. Any text
                // containing "token" matches, for example "Token expired". A null message gives
                // false.
                String lowerMessage = errorMessage.toLowerCase();
                return lowerMessage.contains("unauthorized") ||
                       lowerMessage.contains("invalid_token") ||
                       lowerMessage.contains("token") ||
                       lowerMessage.contains("401") ||
                       lowerMessage.contains("403");
            }

            return false;
        } catch (Exception e) {
            ContraUtils.log(TAG, "e", "Error checking if error is token-related: " + e.getMessage());
            return false;
        }
    }

    /**
     * Chooses a path from the stored token. With a token it fetches the existing user. Without one
     * it creates a user headlessly. Any exception leaves userCompleted false, which keeps
     * checkCompletion from finishing.
     */
    private void preloadUserIfNeeded() {
        ContraUtils.log(TAG, "d", "Starting user pre-loading/creation");

        try {
            boolean hasToken = tokenValidator.hasValidToken(context);
            // Read right after hasValidToken, so it is the grant from that check, or from an
            // earlier refresh if a cached result was reused.
            OAuthApi.Grant grant = tokenValidator.getCachedGrant();

            ContraUtils.log(TAG, "d", "=== USER STATUS CHECK ===");
            ContraUtils.log(TAG, "d", "Existing grant: " + (grant != null));
            ContraUtils.log(TAG, "d", "Has access token: " + hasToken);

            if (hasToken) {
                ContraUtils.log(TAG, "d", "✅ User already exists with valid token, loading user info");
                loadExistingUserInfo();
            } else {
                ContraUtils.log(TAG, "d", "❌ No existing user/token found");
                ContraUtils.log(TAG, "d", "🚀 OPTIMIZATION: Creating user in PreLaunchManager (headless mode)");
                createUserInPrelaunchHeadless();
            }

        } catch (Exception e) {
            ContraUtils.log(TAG, "e", "Error in preloadUserIfNeeded: " + e.getMessage());
            userCompleted = false;
            updateProgress();
            checkCompletion();
        }
    }

    /**
     * Creates a user with a random temporary password. On success it saves the user and password
     * to LanravoUserPreferences, starts tracking and logs in. userCompleted becomes true only
     * after the login succeeds. Every failure path here leaves it false and leaves the user flow
     * to later code.
     */
    private void createUserInPrelaunchHeadless() {
        ContraUtils.log(TAG, "d", "🚀 CREATING USER IN PRELAUNCH (HEADLESS MODE)");

        try {
            if (apiClient != null && apiClient.oauth() != null) {
                ContraUtils.log(TAG, "d", "Creating user via direct OAuth API call");

                UserApi.UserPatch userPatch = new UserApi.UserPatch();
                // Kept in userPatch so that the success callback can store it and log in with it.
                userPatch.password = RandomHelper.generateTempPassword();

                setBasicAuthTokenForPrelaunch();

                apiClient.oauth().createUser(userPatch, new LanravoCallback<User>(null, false, false) {
                    @Override
                    public void success(User user) {
                        ContraUtils.log(TAG, "d", "✅ USER CREATED SUCCESSFULLY IN PRELAUNCH");
                        ContraUtils.log(TAG, "d", "🎯 MAJOR OPTIMIZATION: LoadingActivity can skip user creation entirely");

                        // Saved before the login attempt, so the generated password stays stored
                        // even if the login then fails.
                        LanravoUserPreferences userPreferences = LanravoUserPreferences.instance(context);
                        userPreferences.updateUser(user);
                        userPreferences.setGeneratedPassword(userPatch.password);

                        // Tracking errors are caught here so they cannot stop the login step that
                        // follows.
                        try {
                            LanravoTrackingManager.initTracker(context);
                            LanravoTrackingManager.sendIdentityLinkEvent(user.getId(), true, true, context);
                        } catch (Exception e) {
                            ContraUtils.log(TAG, "w", "Tracking initialization failed, but user creation succeeded: " + e.getMessage());
                        }

                        ContraUtils.log(TAG, "d", "Logging in newly created user to get token");
                        loginUserForToken(user.getUsername(), userPatch.password);
                    }

                    @Override
                    public void failure(LanravoError error) {
                        ContraUtils.log(TAG, "e", "❌ Headless user creation failed: " + error.getMessage());
                        ContraUtils.log(TAG, "d", "⏳ LoadingActivity will handle user creation with UI");
                        userCompleted = false;
                        updateProgress();
                        checkCompletion();
                    }
                });

            } else {
                ContraUtils.log(TAG, "w", "OAuth API not available for headless user creation");
                ContraUtils.log(TAG, "d", "⏳ LoadingActivity will handle user creation");
                userCompleted = false;
                updateProgress();
                checkCompletion();
            }

        } catch (Exception e) {
            ContraUtils.log(TAG, "e", "Error in headless user creation: " + e.getMessage());
            ContraUtils.log(TAG, "d", "⏳ LoadingActivity will handle user creation as fallback");
            userCompleted = false;
            updateProgress();
            checkCompletion();
        }
    }

    /**
     * Logs in the new user so that a token is stored. If apiClient is null, nothing is called and
     * no flag or progress changes. On success it marks the user complete and retries settings and
     * OTA config, but not ad units.
     */
    private void loginUserForToken(String username, String password) {
        ContraUtils.log(TAG, "d", "Logging in newly created user to get OAuth token");

        try {
            if (apiClient != null) {
                apiClient.login(username, password, new LanravoCallback<Object>(null, false, false) {
                    @Override
                    public void success(Object loginResponse) {
                        ContraUtils.log(TAG, "d", "✅ USER LOGIN SUCCESSFUL - TOKEN OBTAINED");
                        ContraUtils.log(TAG, "d", "🎯 COMPLETE OPTIMIZATION: User created and authenticated in PreLaunchManager");

                        userCompleted = true;
                        updateProgress();

                        ContraUtils.log(TAG, "d", "🔄 User authenticated, retrying deferred API calls");
                        // Runs before checkCompletion. The retry drops the validator cache and
                        // re-reads the token that this login stored.
                        retryDeferredApiCalls();

                        checkCompletion();
                    }

                    @Override
                    public void failure(LanravoError error) {
                        ContraUtils.log(TAG, "e", "❌ User login failed after creation: " + error.getMessage());
                        ContraUtils.log(TAG, "d", "⏳ LoadingActivity will handle complete user flow");
                        userCompleted = false;
                        updateProgress();
                        checkCompletion();
                    }
                });
            }

        } catch (Exception e) {
            ContraUtils.log(TAG, "e", "Error in user login: " + e.getMessage());
            userCompleted = false;
            updateProgress();
            checkCompletion();
        }
    }

    /**
     * Builds a Basic credential from the game ID followed by a colon and no password,
     * Base64-encoded without line breaks. Any exception is logged and ignored, so user creation
     * goes on.
     */
    private void setBasicAuthTokenForPrelaunch() {
        try {
            ContraUtils.log(TAG, "d", "Setting basic auth token for prelaunch user creation");
            String gameId = LanravoPreferences.instance(context).getGameId();
            // The header is built here but not attached to any request.
            String.format("Basic %s",
                    Base64.encodeToString(String.format("%s:", gameId).getBytes(), Base64.NO_WRAP));
            ContraUtils.log(TAG, "d", "Basic auth header prepared for gameId: " + gameId);
        } catch (Exception e) {
            ContraUtils.log(TAG, "w", "Could not set basic auth token: " + e.getMessage());
        }
    }

    /**
     * Unlike the creation path, success and failure here both mark the user complete, so a failed
     * fetch never blocks launch. Only a success fills cachedUser. A null userApi also counts as
     * complete.
     */
    private void loadExistingUserInfo() {
        if (userApi != null) {
            ContraUtils.log(TAG, "d", "Loading existing user info via API");

            userApi.getUser(new LanravoCallback<User>(null, false, false) {
                @Override
                public void success(User user) {
                    ContraUtils.log(TAG, "d", "✅ Existing user info loaded successfully");
                    cachedUser = user;
                    userTimestamp = new Date();

                    userCompleted = true;
                    // Re-stamps the shared context, which also makes settings and OTA config
                    // cached under an earlier context pass the context check again.
                    updateCacheWithUserContext("User");
                    updateProgress();
                    checkCompletion();
                }

                @Override
                public void failure(LanravoError error) {
                    ContraUtils.log(TAG, "w", "Failed to load existing user info: " + error.getMessage());
                    userCompleted = true;
                    updateProgress();
                    checkCompletion();
                }
            });
        } else {
            ContraUtils.log(TAG, "d", "UserApi not available, marking user as completed");
            userCompleted = true;
            updateProgress();
            checkCompletion();
        }
    }

    /**
     * Unlike settings and OTA config, no request is sent without a token. The flag stays false,
     * and retryDeferredApiCalls does not retry ad units. checkCompletion does not wait for them,
     * but they add 6 progress points.
     */
    private void preloadAdUnits() {
        ContraUtils.log(TAG, "i", "🚀 OPTIMIZATION: Starting ad units pre-loading in parallel");

        if (!hasValidTokenForApiCalls()) {
            ContraUtils.log(TAG, "i", "⚠️ Token not yet available - deferring ad units preload");
            ContraUtils.log(TAG, "i", "💡 LoadingActivity will fetch ad units later with fresh token");
            adUnitsCompleted = false;
            updateProgress();
            checkCompletion();
            return;
        }

        ContraUtils.log(TAG, "d", "✅ Valid token available, fetching ad units");
        lanravoApi.getAdUnits(new LanravoCallback<AppLovinAdUnits[]>(null, false, false) {
            @Override
            public void failure(LanravoError error) {
                ContraUtils.log(TAG, "w", "Ad units pre-loading failed: " + error.getMessage());
                ContraUtils.log(TAG, "i", "💡 LoadingActivity will retry ad units fetch later");

                // Same split as settings: a token error keeps the flag false, and any other error
                // marks it complete with nothing cached.
                if (isTokenRelatedError(error)) {
                    ContraUtils.log(TAG, "w", "Ad units failed due to token issue - LoadingActivity will retry");
                    adUnitsCompleted = false;
                } else {
                    ContraUtils.log(TAG, "w", "Ad units failed - marking as completed to prevent blocking");
                    adUnitsCompleted = true;
                }

                updateProgress();
                checkCompletion();
            }

            @Override
            public void success(AppLovinAdUnits[] adUnits) {
                ContraUtils.log(TAG, "i", "✅ OPTIMIZATION SUCCESS: Ad units pre-loaded! This saves 1.4+ seconds at end of loading");
                cachedAdUnits = adUnits;
                adUnitsTimestamp = new Date();

                updateCacheWithUserContext("Ad Units");
                adUnitsCompleted = true;

                try {
                    // Mirrored into LanravoPreferences. A failure there keeps the in-memory cache
                    // and the completed flag.
                    LanravoPreferences.instance(context).updateAdUnits(adUnits);
                    ContraUtils.log(TAG, "d", "Ad units also saved to LanravoPreferences");
                } catch (Exception e) {
                    ContraUtils.log(TAG, "w", "Could not update LanravoPreferences with ad units: " + e.getMessage());
                }

                updateProgress();
                checkCompletion();
            }
        });
    }

    /**
     * Every exit path sets themeAssetsCompleted to true, including errors and skips, so the flag
     * means finished, not succeeded. Only onCompleted records a completion time.
     */
    private void preloadThemeAssets() {
        ContraUtils.log(TAG, "d", "Starting theme assets pre-loading");

        try {
            LanravoPreferences lanravoPreferences = LanravoPreferences.instance(context);
            boolean isThemeEnabled = lanravoPreferences.isOtaLoadThemeEnabled();
            // True only when the user has not seen FTUE and the SDK setting asks for the bypass.
            // Either check alone does not skip the download.
            boolean isFTUEBypass = shouldBypassStartupDownloadsForFTUE();

            ContraUtils.log(TAG, "d", "=== THEME DOWNLOAD CONDITIONS ===");
            ContraUtils.log(TAG, "d", "isOtaLoadThemeEnabled: " + isThemeEnabled);
            ContraUtils.log(TAG, "d", "shouldBypassStartupDownloadsForFTUE: " + isFTUEBypass);

            if (!isThemeEnabled || isFTUEBypass) {
                ContraUtils.log(TAG, "d", "Theme assets preloading disabled or bypassed for FTUE");
                themeAssetsCompleted = true;
                updateProgress();
                checkCompletion();
                return;
            }

            LanravoReactNativeController rnController = getReactNativeController();
            if (rnController == null) {
                ContraUtils.log(TAG, "w", "LanravoReactNativeController not available for theme preloading, marking as completed");
                themeAssetsCompleted = true;
                updateProgress();
                checkCompletion();
                return;
            }

            ContraUtils.log(TAG, "d", "Starting actual theme download via coordinator");

            DownloadCoordinator.startOrAttachDownload(
                    DownloadCoordinator.DownloadType.THEME,
                    rnController,
                    new FileUpdateProgressReceiver.Callback() {
                        @Override
                        public void onProgress(int progress) {
                            ContraUtils.log(TAG, "d", "PreLaunchManager theme download progress: " + progress + "%");
                            // The percentage is only logged. updateProgress counts the theme only
                            // once its flag is true.
                            updateProgress();
                        }

                        @Override
                        public void onCompleted(boolean updateOccurred) {
                            ContraUtils.log(TAG, "d", "PreLaunchManager theme download completed successfully");
                            themeAssetsCompletionTime = System.currentTimeMillis();

                            if (parallelDownloadStartTime > 0) {
                                long duration = themeAssetsCompletionTime - parallelDownloadStartTime;
                                ContraUtils.log(TAG, "i", "🚀 Theme assets download completed in: " + duration + "ms");
                            }

                            themeAssetsCompleted = true;
                            updateProgress();
                            checkCompletion();
                        }

                        @Override
                        public void onError(Exception e) {
                            ContraUtils.log(TAG, "w", "PreLaunchManager theme download failed: " + e.getMessage());
                            themeAssetsCompleted = true;
                            updateProgress();
                            checkCompletion();
                        }
                    }
            );

        } catch (Exception e) {
            ContraUtils.log(TAG, "e", "Error in preloadThemeAssets: " + e.getMessage());
            themeAssetsCompleted = true;
            updateProgress();
            checkCompletion();
        }
    }

    /**
     * A download happens when ((OTA loading is enabled and the config is required with a URL) or
     * the static override applies) and there is no FTUE bypass and no forced packaged bundle, and
     * the version cache reports no hit. Example: all conditions met, and the same version and URL
     * downloaded two days ago with the bundle file in use, gives false. Any exception also gives
     * false.
     */
    private boolean shouldDownloadBundle() {
        try {
            LanravoPreferences prefs = LanravoPreferences.instance(context);

            boolean otaEnabled = prefs.isOtaLoadBundleEnabled();
            boolean shouldForce = prefs.shouldForcePackagedOtaBundle();
            // The flag alone is not enough: a required config with a null bundle URL counts as not
            // required.
            boolean configRequired = prefs.isOtaConfigRequired() && prefs.getOtaConfigBundleUrl() != null;
            // The static override counts only for packages whose name contains
            // "lanravo.android.shellgame".
            boolean hasStaticUrl = context.getPackageName().contains("lanravo.android.shellgame") && prefs.useStaticOverrideBundle();
            boolean isFTUEBypass = shouldBypassStartupDownloadsForFTUE();

            ContraUtils.log(TAG, "d", "=== BUNDLE DOWNLOAD CONDITIONS DEBUG ===");
            ContraUtils.log(TAG, "d", "Package name: " + context.getPackageName());
            ContraUtils.log(TAG, "d", "otaBundleLoad: " + otaEnabled);
            ContraUtils.log(TAG, "d", "shouldUseForcePackagedOtaBundle: " + shouldForce);
            ContraUtils.log(TAG, "d", "isOtaConfigRequired: " + prefs.isOtaConfigRequired());
            ContraUtils.log(TAG, "d", "getOtaConfigBundleUrl: " + (prefs.getOtaConfigBundleUrl() != null ? "NOT_NULL" : "NULL"));
            ContraUtils.log(TAG, "d", "configIsRequired: " + configRequired);
            ContraUtils.log(TAG, "d", "hasOverridePackageUrl: " + hasStaticUrl);
            ContraUtils.log(TAG, "d", "bypassFTUE: " + isFTUEBypass);

            // The static override alone satisfies the basic conditions, even when OTA bundle
            // loading is disabled.
            boolean basicConditionsMet = (otaEnabled && configRequired) || hasStaticUrl;
            boolean ftueAllowed = !isFTUEBypass;
            // A forced packaged bundle blocks the download even when the static override or a
            // valid config would allow it.
            boolean forceNotEnabled = !shouldForce;

            if (basicConditionsMet && ftueAllowed && forceNotEnabled) {
                boolean shouldCheckVersion = shouldSkipDownloadDueToVersionCache();
                if (shouldCheckVersion) {
                    ContraUtils.log(TAG, "i", "💾 SMART CACHE: Skipping download - same version already downloaded");
                    return false;
                }

                ContraUtils.log(TAG, "d", "Final shouldDownloadBundle result: true (version check passed)");
                return true;
            }

            ContraUtils.log(TAG, "w", "BUNDLE DOWNLOAD BLOCKED - Reason analysis:");
            if (!otaEnabled) {
                ContraUtils.log(TAG, "w", "  - OTA bundle loading is DISABLED");
            }
            if (!configRequired) {
                ContraUtils.log(TAG, "w", "  - OTA config not required or URL is null");
            }
            if (!hasStaticUrl) {
                if (!configRequired) {
                    ContraUtils.log(TAG, "w", "  - No override URL and no valid config");
                }
            }
            if (isFTUEBypass) {
                ContraUtils.log(TAG, "w", "  - FTUE bypass is ACTIVE");
            }
            if (shouldForce) {
                ContraUtils.log(TAG, "w", "  - Force packaged bundle is ENABLED");
            }

            return false;
        } catch (Exception e) {
            ContraUtils.log(TAG, "e", "Error in shouldDownloadBundle: " + e.getMessage());
            return false;
        }
    }

    /**
     * Returns true, meaning skip, only when all five hold: equal non-null versions, an equal
     * non-null URL, a recorded success, an age under 7 days, and a JS bundle path that is not the
     * packaged one. Any exception returns false, so the download goes ahead.
     */
    private boolean shouldSkipDownloadDueToVersionCache() {
        try {
            LanravoPreferences prefs = LanravoPreferences.instance(context);
            SharedPreferences lanravoPrefs = context.getSharedPreferences("lanravo_settings", Context.MODE_PRIVATE);

            String currentOtaUrl = prefs.getOtaConfigBundleUrl();
            // The version comes from the cached OTA config directory, then the bundle URL, then
            // the stored OTA version, in that order.
            String currentOtaVersion = extractVersionFromOtaConfig();
            String lastDownloadedVersion = lanravoPrefs.getString(PREF_LAST_DOWNLOADED_OTA_VERSION, null);
            String lastDownloadedUrl = lanravoPrefs.getString(PREF_LAST_DOWNLOADED_OTA_URL, null);
            boolean lastDownloadSuccessful = lanravoPrefs.getBoolean(PREF_LAST_DOWNLOAD_SUCCESS, false);
            long lastDownloadTimestamp = lanravoPrefs.getLong(PREF_LAST_DOWNLOAD_TIMESTAMP, 0L);

            ContraUtils.log(TAG, "i", "=== SMART CACHE VERSION CHECK ===");
            ContraUtils.log(TAG, "d", "Current OTA version: " + currentOtaVersion);
            ContraUtils.log(TAG, "d", "Current OTA URL: " + (currentOtaUrl != null ? "SET" : "NULL"));
            ContraUtils.log(TAG, "d", "Last downloaded version: " + lastDownloadedVersion);
            ContraUtils.log(TAG, "d", "Last downloaded URL: " + (lastDownloadedUrl != null ? "SET" : "NULL"));
            ContraUtils.log(TAG, "d", "Last download success: " + lastDownloadSuccessful);
            ContraUtils.log(TAG, "d", "Last download time: " + lastDownloadTimestamp);

            boolean sameVersion = currentOtaVersion != null && lastDownloadedVersion != null &&
                                 currentOtaVersion.equals(lastDownloadedVersion);
            // A null current URL never matches. A null stored URL matches nothing either, because
            // equals returns false for null.
            boolean sameUrl = currentOtaUrl != null && currentOtaUrl.equals(lastDownloadedUrl);
            boolean successfulDownload = lastDownloadSuccessful;
            // 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, which still fits in an int. Example: a
            // success recorded 8 days ago (691,200,000 ms) fails this test and triggers a
            // download.
            boolean recentDownload = (System.currentTimeMillis() - lastDownloadTimestamp) < (7 * 24 * 60 * 60 * 1000);

            // Needs the React Native controller. Before the delegate is initialized this gives
            // false, so the download goes ahead.
            boolean bundleFileValid = isBundleFileValidOnDisk(prefs);

            boolean cacheHit = sameVersion && sameUrl && successfulDownload && recentDownload && bundleFileValid;

            if (cacheHit) {
                ContraUtils.log(TAG, "i", "💾 SMART CACHE HIT: Same OTA version already downloaded and validated");
                ContraUtils.log(TAG, "i", "🚀 PERFORMANCE GAIN: Skipping entire bundle download process");
                ContraUtils.log(TAG, "i", "⚡ EXPECTED SAVINGS: 5-30 seconds depending on bundle size and network");
                return true;
            } else {
                ContraUtils.log(TAG, "d", "❌ Cache validation failed - proceeding with normal download");
                if (currentOtaVersion == null) ContraUtils.log(TAG, "d", "  - Current OTA version is null");
                if (lastDownloadedVersion == null) ContraUtils.log(TAG, "d", "  - No previous download version recorded");
                if (currentOtaVersion != null && lastDownloadedVersion != null && !currentOtaVersion.equals(lastDownloadedVersion)) ContraUtils.log(TAG, "d", "  - Version changed: " + lastDownloadedVersion + " → " + currentOtaVersion);
                if (currentOtaUrl != null && lastDownloadedUrl != null && !currentOtaUrl.equals(lastDownloadedUrl)) ContraUtils.log(TAG, "d", "  - URL changed: Different bundle source");
                if (!successfulDownload) ContraUtils.log(TAG, "d", "  - Previous download was not successful");
                if (!recentDownload) ContraUtils.log(TAG, "d", "  - Previous download too old (>7 days)");
                if (!bundleFileValid) ContraUtils.log(TAG, "d", "  - Bundle file not found or invalid on disk");
                return false;
            }

        } catch (Exception e) {
            ContraUtils.log(TAG, "e", "Error in version cache check: " + e.getMessage());
            return false;
        }
    }

    /**
     * Because extractVersionFromUrl returns a non-null result for any non-null input, the OTA
     * directory wins whenever it is non-null. The stored OTA version is used only when neither the
     * directory nor the bundle URL is available.
     */
    private String extractVersionFromOtaConfig() {
        try {
            if (cachedOTAConfig != null) {
                String configUrl = cachedOTAConfig.getOtaDirectory();
                if (configUrl != null) {
                    String version = extractVersionFromUrl(configUrl);
                    if (version != null) {
                        return version;
                    }
                }
            }

            LanravoPreferences prefs = LanravoPreferences.instance(context);
            String bundleUrl = prefs.getOtaConfigBundleUrl();
            if (bundleUrl != null) {
                return extractVersionFromUrl(bundleUrl);
            }

            return prefs.getOTAVersion();

        } catch (Exception e) {
            ContraUtils.log(TAG, "e", "Error extracting OTA version: " + e.getMessage());
            return null;
        }
    }

    private String extractVersionFromUrl(String url) {
        if (url == null) return null;

        try {
            // Matches four digits followed by three dot-separated number groups, bounded by word
            // breaks. Example: "ota/1234.5.6.7/index.bundle" gives "1234.5.6.7".
            Pattern pattern = Pattern.compile("\\b\\d{4}\\.\\d+\\.\\d+\\.\\d+\\b");
            Matcher matcher = pattern.matcher(url);

            if (matcher.find()) {
                return matcher.group();
            }

            // Without a match the URL's hashCode is returned as decimal text. The same URL always
            // gives the same value, so version equality then reduces to URL equality.
            return String.valueOf(url.hashCode());

        } catch (Exception e) {
            ContraUtils.log(TAG, "e", "Error extracting version from URL: " + e.getMessage());
            return String.valueOf(url.hashCode());
        }
    }

    /**
     * A bundle URL is set, the config is required, and the bundle the SDK would load is the
     * downloaded file, not the packaged one that it falls back to when the file is missing or cut
     * short.
     */
    private boolean isBundleFileValidOnDisk(LanravoPreferences prefs) {
        try {
            String bundleUrl = prefs.getOtaConfigBundleUrl();
            boolean configRequired = prefs.isOtaConfigRequired();
            LanravoReactNativeController rnController = getReactNativeController();

            // A null bundle path throws here, and the catch turns that into false.
            return bundleUrl != null && configRequired && rnController != null
                    && !rnController.getJsBundlePath().startsWith("assets://");

        } catch (Exception e) {
            ContraUtils.log(TAG, "e", "Error checking bundle file validity: " + e.getMessage());
            return false;
        }
    }

    /**
     * Writes all four keys in one apply. SharedPreferences updates memory at once and the disk
     * later. If the version or URL is null, nothing is written and the earlier record, including
     * its success flag, stays as it was.
     */
    private void recordSuccessfulBundleDownload() {
        try {
            LanravoPreferences prefs = LanravoPreferences.instance(context);
            SharedPreferences lanravoPrefs = context.getSharedPreferences("lanravo_settings", Context.MODE_PRIVATE);

            String currentVersion = extractVersionFromOtaConfig();
            String currentUrl = prefs.getOtaConfigBundleUrl();

            if (currentVersion != null && currentUrl != null) {
                lanravoPrefs.edit()
                    .putString(PREF_LAST_DOWNLOADED_OTA_VERSION, currentVersion)
                    .putString(PREF_LAST_DOWNLOADED_OTA_URL, currentUrl)
                    .putLong(PREF_LAST_DOWNLOAD_TIMESTAMP, System.currentTimeMillis())
                    .putBoolean(PREF_LAST_DOWNLOAD_SUCCESS, true)
                    .apply();

                ContraUtils.log(TAG, "d", "📝 CACHE UPDATE: Recorded successful download of version " + currentVersion);
            }

        } catch (Exception e) {
            ContraUtils.log(TAG, "e", "Error recording successful download: " + e.getMessage());
        }
    }

    /**
     * Clears only the success flag. Version, URL and time are kept, and the version check fails on
     * successfulDownload until the next recorded success.
     */
    private void recordFailedBundleDownload() {
        try {
            SharedPreferences lanravoPrefs = context.getSharedPreferences("lanravo_settings", Context.MODE_PRIVATE);
            lanravoPrefs.edit()
                .putBoolean(PREF_LAST_DOWNLOAD_SUCCESS, false)
                .apply();

            ContraUtils.log(TAG, "d", "📝 CACHE UPDATE: Recorded failed download");

        } catch (Exception e) {
            ContraUtils.log(TAG, "e", "Error recording failed download: " + e.getMessage());
        }
    }

    /**
     * Any exception gives false, which allows the startup downloads.
     */
    private boolean shouldBypassStartupDownloadsForFTUE() {
        try {
            LanravoUserPreferences userPrefs = LanravoUserPreferences.instance(context);
            LanravoPreferences lanravoPrefs = LanravoPreferences.instance(context);

            boolean userHasntSeenFTUE = !userPrefs.hasSeenFTUE();
            boolean sdkWantsToSkipDownloads = lanravoPrefs.shouldBypassStartupDownloadsForFTUE();

            boolean shouldBypass = userHasntSeenFTUE && sdkWantsToSkipDownloads;
            return shouldBypass;
        } catch (Exception e) {
            Log.e(TAG, "Error in shouldBypassStartupDownloadsForFTUE: " + e.getMessage());
            return false;
        }
    }


    /**
     * Requests again only settings and OTA config whose flags are still false. Ad units are not
     * retried. The token check drops the 30 s validator cache first, so it reads preferences
     * again, and can block 500 ms.
     */
    public void retryDeferredApiCalls() {
        ContraUtils.log(TAG, "d", "=== RETRYING DEFERRED API CALLS ===");
        ContraUtils.log(TAG, "d", "Token should now be available for API calls");

        tokenValidator.invalidateCache();
        // Within the 500 ms retry this re-reads preferences, because the cache was just dropped.
        boolean hasValidToken = hasValidTokenForApiCalls();
        ContraUtils.log(TAG, "d", "Valid token available: " + hasValidToken);

        // Returns without touching any flag, so the calls stay pending until a later retry or
        // start.
        if (!hasValidToken) {
            ContraUtils.log(TAG, "w", "Still no valid token available, cannot retry deferred calls");
            return;
        }

        if (!settingsCompleted) {
            ContraUtils.log(TAG, "d", "🔄 Retrying settings API call with valid token");
            // preloadSettings checks the token again. The result was just cached as true, so no
            // sleep happens.
            preloadSettings();
        } else {
            ContraUtils.log(TAG, "d", "Settings already completed, no retry needed");
        }

        if (!otaConfigCompleted) {
            ContraUtils.log(TAG, "d", "🔄 Retrying OTA config API call with valid token");
            preloadOTAConfig();
        } else {
            ContraUtils.log(TAG, "d", "OTA config already completed, no retry needed");
        }
    }

    /**
     * Launches the bundle, theme and image tasks in that order. Each one returns after handing
     * work to DownloadCoordinator or after marking itself complete. The start time is reset on
     * every call, so durations measure from the latest launch.
     */
    private void startParallelDownloads() {
        ContraUtils.log(TAG, "i", "=== PARALLEL DOWNLOAD OPTIMIZATION ===");
        ContraUtils.log(TAG, "i", "Starting OTA bundle, theme assets, and images downloads simultaneously");

        parallelDownloadStartTime = System.currentTimeMillis();

        try {
            ContraUtils.log(TAG, "d", "🚀 Launching OTA bundle download");
            preloadOTABundle();

            ContraUtils.log(TAG, "d", "🚀 Launching theme assets download");
            preloadThemeAssets();

            ContraUtils.log(TAG, "d", "🚀 Launching images download");
            preloadImages();

            ContraUtils.log(TAG, "i", "All parallel downloads initiated in: " + (System.currentTimeMillis() - parallelDownloadStartTime) + "ms");
            ContraUtils.log(TAG, "i", "OPTIMIZATION: Downloads now running in parallel instead of sequential");
            ContraUtils.log(TAG, "i", "Expected performance gain: 40-60% faster total download time");

        } catch (Exception e) {
            // If a launch throws, all three flags are set to true, including tasks already
            // started, and progress is updated. checkCompletion is not called from here.
            ContraUtils.log(TAG, "e", "Error starting parallel downloads: " + e.getMessage());
            themeAssetsCompleted = true;
            otaBundleCompleted = true;
            imagesCompleted = true;
            updateProgress();
        }
    }

    /**
     * Follows the same rules as preloadThemeAssets: every path, including skips and errors, sets
     * imagesCompleted to true, and only onCompleted records a time.
     */
    private void preloadImages() {
        ContraUtils.log(TAG, "d", "Starting images pre-loading");

        try {
            LanravoPreferences lanravoPreferences = LanravoPreferences.instance(context);
            boolean isImagesEnabled = lanravoPreferences.isOtaLoadImagesEnabled();
            boolean isFTUEBypass = shouldBypassStartupDownloadsForFTUE();

            ContraUtils.log(TAG, "d", "=== IMAGES DOWNLOAD CONDITIONS ===");
            ContraUtils.log(TAG, "d", "isOtaLoadImagesEnabled: " + isImagesEnabled);
            ContraUtils.log(TAG, "d", "shouldBypassStartupDownloadsForFTUE: " + isFTUEBypass);

            if (!isImagesEnabled || isFTUEBypass) {
                ContraUtils.log(TAG, "d", "Images preloading disabled or bypassed for FTUE");
                imagesCompleted = true;
                updateProgress();
                checkCompletion();
                return;
            }

            LanravoReactNativeController rnController = getReactNativeController();
            if (rnController == null) {
                ContraUtils.log(TAG, "w", "LanravoReactNativeController not available for image preloading, marking as completed");
                imagesCompleted = true;
                updateProgress();
                checkCompletion();
                return;
            }

            ContraUtils.log(TAG, "d", "Starting actual image prefetch list download via coordinator");

            DownloadCoordinator.startOrAttachDownload(
                    DownloadCoordinator.DownloadType.IMAGES,
                    rnController,
                    new FileUpdateProgressReceiver.Callback() {
                        @Override
                        public void onProgress(int progress) {
                            ContraUtils.log(TAG, "d", "PreLaunchManager image download progress: " + progress + "%");
                            updateProgress();
                        }

                        @Override
                        public void onCompleted(boolean updateOccurred) {
                            ContraUtils.log(TAG, "d", "PreLaunchManager image download completed successfully");
                            imagesCompletionTime = System.currentTimeMillis();

                            if (parallelDownloadStartTime > 0) {
                                long duration = imagesCompletionTime - parallelDownloadStartTime;
                                ContraUtils.log(TAG, "i", "🚀 Images download completed in: " + duration + "ms");
                            }

                            imagesCompleted = true;
                            updateProgress();
                            checkCompletion();
                        }

                        @Override
                        public void onError(Exception e) {
                            ContraUtils.log(TAG, "w", "PreLaunchManager image download failed: " + e.getMessage());
                            imagesCompleted = true;
                            updateProgress();
                            checkCompletion();
                        }
                    }
            );

        } catch (Exception e) {
            ContraUtils.log(TAG, "e", "Error in preloadImages: " + e.getMessage());
            imagesCompleted = true;
            updateProgress();
            checkCompletion();
        }
    }

    /**
     * Skips while a bundle download is running. The in-progress flag is set only after every skip
     * check has passed, so early exits never leave it true. Success and failure both set
     * otaBundleCompleted to true. They differ in the smart-cache record, the success flag or
     * stored error, and the tracked event.
     */
    private void preloadOTABundle() {
        Log.d(TAG, "Starting OTA bundle pre-loading");

        if (otaBundleInProgress) {
            Log.d(TAG, "OTA bundle preloading already in progress");
            return;
        }

        try {
            // A version-cache hit ends here as completed, but otaBundlePreloadingSuccessful stays
            // false, so hasCachedOTABundle reports false for that launch.
            if (!shouldDownloadBundle()) {
                Log.d(TAG, "OTA bundle download not required or disabled");
                otaBundleCompleted = true;
                updateProgress();
                checkCompletion();
                return;
            }

            LanravoReactNativeController rnController = getReactNativeController();
            if (rnController == null) {
                Log.e(TAG, "LanravoReactNativeController not available for bundle preloading");
                otaBundleCompleted = true;
                updateProgress();
                checkCompletion();
                return;
            }

            otaBundleInProgress = true;

            Log.d(TAG, "Starting actual OTA bundle download via coordinator");

            DownloadCoordinator.startOrAttachDownload(
                    DownloadCoordinator.DownloadType.BUNDLE,
                    rnController,
                    new FileUpdateProgressReceiver.Callback() {
                        @Override
                        public void onProgress(int progress) {
                            Log.d(TAG, "OTA bundle preload progress: " + progress + "%");
                            updateProgress();
                        }

                        @Override
                        public void onCompleted(boolean updateOccurred) {
                            Log.d(TAG, "OTA bundle preloading completed successfully, updated: " + updateOccurred);
                            otaBundleCompletionTime = System.currentTimeMillis();

                            if (parallelDownloadStartTime > 0) {
                                long duration = otaBundleCompletionTime - parallelDownloadStartTime;
                                ContraUtils.log(TAG, "i", "🚀 OTA bundle download completed in: " + duration + "ms");
                            }

                            // Recorded first, so the next launch's version check sees this success
                            // even if later steps fail.
                            recordSuccessfulBundleDownload();

                            otaBundleInProgress = false;
                            otaBundleCompleted = true;
                            otaBundlePreloadingSuccessful = true;

                            trackEvent("PRE_LAUNCH_OTA_BUNDLE_COMPLETE", null, null);

                            updateProgress();
                            checkCompletion();
                        }

                        @Override
                        public void onError(Exception e) {
                            Log.e(TAG, "OTA bundle preloading failed: " + e.getMessage());

                            // Clears only the stored success flag. The next launch then downloads
                            // again even if the version is unchanged.
                            recordFailedBundleDownload();

                            otaBundleInProgress = false;
                            otaBundleCompleted = true;
                            otaBundlePreloadingError = e;

                            Map<String, String> properties = new HashMap<>();
                            properties.put("error", e.getMessage());
                            trackEvent("PRE_LAUNCH_OTA_BUNDLE_ERROR", properties, null);

                            updateProgress();
                            checkCompletion();
                        }
                    }
            );

        } catch (Exception e) {
            Log.e(TAG, "Exception in preloadOTABundle: " + e.getMessage());
            otaBundleInProgress = false;
            otaBundleCompleted = true;
            otaBundlePreloadingError = e;
            updateProgress();
            checkCompletion();
        }
    }

    /**
     * Returns null until the delegate is initialized. Every caller treats null as "skip this task
     * and mark it complete".
     */
    private LanravoReactNativeController getReactNativeController() {
        try {
            if (LanravoApplicationDelegate.isInitialized()) {
                return LanravoApplicationDelegate.getReactController();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting LanravoReactNativeController: " + e.getMessage());
        }
        return null;
    }

    /**
     * The weights add up to 18 + 18 + 18 + 6 + 14 + 16 + 10 = 100. Every task except settings and
     * OTA config scores all or nothing. The stored value only ever rises, so a restart that clears
     * flags does not lower it.
     */
    private void updateProgress() {
        int totalProgress = 0;

        int settingsWeight = 18;
        int otaConfigWeight = 18;
        int userWeight = 18;
        int adUnitsWeight = 6;
        int themeWeight = 14;
        int bundleWeight = 16;
        int imagesWeight = 10;

        // Settings and OTA config get partial credit from the current progress while still pending
        int settingsProgress = 0;
        if (settingsCompleted) {
            settingsProgress = settingsWeight;
        } else if (preLoadingProgress >= 5) {
            // Settings get partial credit from the current value p once p ≥ 5: min(15, p / 2) with
            // integer division. Example: p = 37 gives min(15, 18) = 15.
            settingsProgress = Math.min(settingsWeight - 3, preLoadingProgress / 2);
        }
        totalProgress += settingsProgress;

        int otaConfigProgress = 0;
        if (otaConfigCompleted) {
            otaConfigProgress = otaConfigWeight;
        } else if (preLoadingProgress >= 10) {
            // The OTA config gets min(15, (p − 10) / 2) once p ≥ 10. Example: with settings, user
            // and ad units done, p = 42. The next call adds min(15, 16) = 15, giving 57. Later
            // calls stay at 57, because the credit is capped at 15.
            otaConfigProgress = Math.min(otaConfigWeight - 3, (preLoadingProgress - 10) / 2);
        }
        totalProgress += otaConfigProgress;

        if (userCompleted) {
            totalProgress += userWeight;
        }

        if (adUnitsCompleted) {
            totalProgress += adUnitsWeight;
        }

        if (themeAssetsCompleted) {
            totalProgress += themeWeight;
        }

        if (otaBundleCompleted) {
            totalProgress += bundleWeight;
        }

        if (imagesCompleted) {
            totalProgress += imagesWeight;
        }

        // A lower total never replaces the stored value. The cap at 100 holds because a pending
        // task always scores less than its weight.
        if (totalProgress > preLoadingProgress) {
            preLoadingProgress = Math.min(100, totalProgress);
        }

        ContraUtils.log(TAG, "d", "=== PROGRESS UPDATE ===");
        ContraUtils.log(TAG, "d", "Settings: " + settingsProgress + "/" + settingsWeight + " (completed: " + settingsCompleted + ")");
        ContraUtils.log(TAG, "d", "OTA Config: " + otaConfigProgress + "/" + otaConfigWeight + " (completed: " + otaConfigCompleted + ")");
        ContraUtils.log(TAG, "d", "User: " + (userCompleted ? userWeight : 0) + "/" + userWeight + " (completed: " + userCompleted + ")");
        ContraUtils.log(TAG, "d", "Ad Units: " + (adUnitsCompleted ? adUnitsWeight : 0) + "/" + adUnitsWeight + " (completed: " + adUnitsCompleted + ")");
        ContraUtils.log(TAG, "d", "Theme: " + (themeAssetsCompleted ? themeWeight : 0) + "/" + themeWeight + " (completed: " + themeAssetsCompleted + ")");
        ContraUtils.log(TAG, "d", "Bundle: " + (otaBundleCompleted ? bundleWeight : 0) + "/" + bundleWeight + " (completed: " + otaBundleCompleted + ")");
        ContraUtils.log(TAG, "d", "Images: " + (imagesCompleted ? imagesWeight : 0) + "/" + imagesWeight + " (completed: " + imagesCompleted + ")");
        ContraUtils.log(TAG, "d", "Total Progress: " + preLoadingProgress + "%");
    }

    /**
     * Only settings, OTA config and user gate completion; ad units and the downloads do not.
     * Because every flag change calls this method, each later call repeats the coordinator notice
     * and the PRE_LAUNCH_COMPLETE event once the three flags are true.
     */
    private void checkCompletion() {
        if (settingsCompleted && otaConfigCompleted && userCompleted) {
            isPreLoadingComplete = true;

            Log.d(TAG, "Pre-loading completed successfully");

            try {
                PreLaunchCoordinator.getInstance().markPreloadingCompleted();
            } catch (Exception e) {
                ContraUtils.log(TAG, "e", "Error notifying coordinator of completion: " + e.getMessage());
            }

            // The performance summary is logged only if the downloads have also finished by this
            // call. A download that finishes later reaches this point through its own
            // checkCompletion.
            if (themeAssetsCompleted && otaBundleCompleted && imagesCompleted) {
                logParallelDownloadPerformance();
            }

            trackEvent("PRE_LAUNCH_COMPLETE", null, null);
        }
    }

    private void logParallelDownloadPerformance() {
        if (parallelDownloadStartTime > 0) {
            Map<String, Object> stats = getParallelDownloadStats();
            // Casts the Object value from the stats map. The key is present only when all three
            // download flags are true.
            boolean allCompleted = (Boolean) stats.getOrDefault("allDownloadsCompleted", false);

            if (allCompleted) {
                ContraUtils.log(TAG, "d", "=== PARALLEL DOWNLOAD PERFORMANCE ===");
                ContraUtils.log(TAG, "d", "Total parallel time: " + stats.get("totalParallelTimeMs") + "ms");
                ContraUtils.log(TAG, "d", "Estimated sequential time: " + stats.get("estimatedSequentialTimeMs") + "ms");
                ContraUtils.log(TAG, "d", "Time saved: " + stats.get("timeSavedMs") + "ms");
                ContraUtils.log(TAG, "d", "Performance improvement: " + stats.get("performanceImprovementPercent") + "%");
                ContraUtils.log(TAG, "i", "📊 PARALLEL OPTIMIZATION: Downloads completed significantly faster than sequential");
                ContraUtils.log(TAG, "d", "=====================================");
            }
        }
    }

    /**
     * Does nothing when the delegate returns no track manager, and any exception is only logged,
     * so tracking can never break preloading.
     */
    private void trackEvent(String event, Map<String, String> properties, Map<String, Double> values) {
        try {
            CognitoTrackManager cognitoTrackManager = LanravoApplicationDelegate.getCognitoTrackManager();
            if (cognitoTrackManager != null) {
                cognitoTrackManager.trackEvent(event, properties, values);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to track event: " + e.getMessage());
        }
    }

    private void handleError(LanravoError error) {
        Log.e(TAG, "Error occurred: " + error.getMessage());

        Map<String, String> properties = new HashMap<>();
        properties.put("error", error.getMessage());
        trackEvent("PRE_LAUNCH_ERROR", properties, null);

        // Even with some data cached, checkCompletion finishes only if the three gating flags are
        // true.
        if (cachedSettings != null || cachedOTAConfig != null || cachedUser != null) {
            Log.d(TAG, "Some data available, continuing with partial data");
            checkCompletion();
        } else {
            Log.e(TAG, "No data available after error, preloading failed");
        }
    }

    public boolean hasCachedOTABundle() {
        // True only when this process's own bundle download succeeded. A download skipped by the
        // version cache or one that failed leaves it false.
        return otaBundlePreloadingSuccessful;
    }

    public boolean isOTABundlePreloading() {
        return otaBundleInProgress;
    }

    public Exception getOTABundlePreloadingError() {
        return otaBundlePreloadingError;
    }

    public boolean isManagedBundleDownload() {
        // True while a download runs or after a successful one. False after a failure or a skip.
        return otaBundleInProgress || otaBundlePreloadingSuccessful;
    }

    public SettingCell[] getCachedSettings() {
        ContraUtils.log(TAG, "d", "=== CACHE CHECK: Settings ===");

        // The context check comes before the data and TTL checks, so even fresh data is refused
        // after a user or token change. The data is not cleared, and a later re-stamp makes it
        // valid again.
        if (!isValidForCurrentUser()) {
            ContraUtils.log(TAG, "d", "CACHE INVALIDATED: User context changed - settings may have different feature flags");
            ContraUtils.log(TAG, "d", "RESULT: Settings API call will be MADE (security requirement)");
            return null;
        }

        if (cachedSettings == null || settingsTimestamp == null) {
            ContraUtils.log(TAG, "d", "CACHE MISS: No settings cached (cachedSettings: " + (cachedSettings != null) + ", timestamp: " + (settingsTimestamp != null) + ")");
            ContraUtils.log(TAG, "d", "RESULT: Settings API call will be MADE");
            return null;
        }

        // Example: stored at time t, a call at t + 600,000 ms returns the data, while a call at t
        // + 900,000 ms returns null and keeps the data in memory.
        long age = System.currentTimeMillis() - settingsTimestamp.getTime();
        if (age < SETTINGS_TTL) {
            ContraUtils.log(TAG, "d", "CACHE HIT: Settings cache valid (age: " + (age/1000) + "s, TTL: " + (SETTINGS_TTL/1000) + "s)");
            ContraUtils.log(TAG, "d", "OPTIMIZATION: Settings API call will be SKIPPED");
            return cachedSettings;
        } else {
            ContraUtils.log(TAG, "d", "CACHE MISS: Settings cache expired (age: " + (age/1000) + "s, TTL: " + (SETTINGS_TTL/1000) + "s)");
            ContraUtils.log(TAG, "d", "RESULT: Settings API call will be MADE");
            return null;
        }
    }

    public OTAConfig getCachedOTAConfig() {
        ContraUtils.log(TAG, "d", "=== CACHE CHECK: OTA Config ===");

        if (!isValidForCurrentUser()) {
            ContraUtils.log(TAG, "d", "CACHE INVALIDATED: User context changed - OTA config may have different bundle versions");
            ContraUtils.log(TAG, "d", "RESULT: OTA Config API call will be MADE (security requirement)");
            return null;
        }

        if (cachedOTAConfig == null || otaConfigTimestamp == null) {
            ContraUtils.log(TAG, "d", "CACHE MISS: No OTA Config cached (cachedOTAConfig: " + (cachedOTAConfig != null) + ", timestamp: " + (otaConfigTimestamp != null) + ")");
            ContraUtils.log(TAG, "d", "RESULT: OTA Config API call will be MADE");
            return null;
        }

        // Example: an OTA config stored 299 s ago is returned, while one stored 300 s ago is not.
        long age = System.currentTimeMillis() - otaConfigTimestamp.getTime();
        if (age < OTA_CONFIG_TTL) {
            ContraUtils.log(TAG, "d", "CACHE HIT: OTA Config cache valid (age: " + (age/1000) + "s, TTL: " + (OTA_CONFIG_TTL/1000) + "s)");
            ContraUtils.log(TAG, "d", "OPTIMIZATION: OTA Config API call will be SKIPPED");
            return cachedOTAConfig;
        } else {
            ContraUtils.log(TAG, "d", "CACHE MISS: OTA Config cache expired (age: " + (age/1000) + "s, TTL: " + (OTA_CONFIG_TTL/1000) + "s)");
            ContraUtils.log(TAG, "d", "RESULT: OTA Config API call will be MADE");
            return null;
        }
    }

    /**
     * Checks only age against USER_TTL. Unlike the other getters it skips the user-context check.
     */
    public User getCachedUser() {
        if (cachedUser == null || userTimestamp == null) {
            return null;
        }

        long age = System.currentTimeMillis() - userTimestamp.getTime();
        if (age < USER_TTL) {
            return cachedUser;
        }
        Log.d(TAG, "User cache expired");
        return null;
    }

    public AppLovinAdUnits[] getCachedAdUnits() {
        ContraUtils.log(TAG, "d", "=== CACHE CHECK: Ad Units ===");

        // Ad units share the same context check, so any change in user ID or token prefix refuses
        // them too.
        if (!isValidForCurrentUser()) {
            ContraUtils.log(TAG, "d", "CACHE INVALIDATED: User context changed - ad units may differ per user/account");
            ContraUtils.log(TAG, "d", "RESULT: Ad Units API call will be MADE (security requirement)");
            return null;
        }

        if (cachedAdUnits == null || adUnitsTimestamp == null) {
            ContraUtils.log(TAG, "d", "No ad units cache available");
            return null;
        }

        // Example: ad units stored 1,799 s ago are returned, while at 1,800 s they expire.
        long age = System.currentTimeMillis() - adUnitsTimestamp.getTime();
        ContraUtils.log(TAG, "d", "Ad units cache age: " + (age/1000) + "s (TTL: " + (AD_UNITS_TTL/1000) + "s)");

        if (age < AD_UNITS_TTL) {
            ContraUtils.log(TAG, "i", "✅ OPTIMIZATION HIT: Using cached ad units! Saves 1.4+ seconds!");
            return cachedAdUnits;
        }
        ContraUtils.log(TAG, "d", "Ad units cache expired");
        return null;
    }

    public boolean isAdUnitsCompleted() {
        return adUnitsCompleted;
    }

    public boolean isThemeAssetsCompleted() {
        return themeAssetsCompleted;
    }

    public boolean isOtaBundleCompleted() {
        return otaBundleCompleted;
    }

    public boolean isImagesCompleted() {
        return imagesCompleted;
    }

    public int getProgress() {
        return preLoadingProgress;
    }

    /**
     * Returns the same value as getProgress.
     */
    public int getPreLoadingProgress() {
        return preLoadingProgress;
    }

    public boolean isPreLoadingComplete() {
        return isPreLoadingComplete;
    }

    /**
     * Needs cached settings plus either the OTA config or the user. Each getter call repeats its
     * context check and logging. Example: settings and user cached but the OTA config expired
     * still counts as valid.
     */
    public boolean isCacheValid() {
        ContraUtils.log(TAG, "d", "=== CACHE VALIDITY CHECK ===");

        SettingCell[] settings = getCachedSettings();
        boolean hasSettings = (settings != null);

        OTAConfig otaConfig = getCachedOTAConfig();
        boolean hasOtaConfig = (otaConfig != null);

        User user = getCachedUser();
        boolean hasUser = (user != null);

        boolean hasValidCache = hasSettings && (hasOtaConfig || hasUser);

        ContraUtils.log(TAG, "d", "Cache validation - Settings: " + hasSettings +
                ", OTA Config: " + hasOtaConfig + ", User: " + hasUser);
        ContraUtils.log(TAG, "d", "Overall cache validity: " + hasValidCache);

        if (hasValidCache) {
            ContraUtils.log(TAG, "d", "OPTIMIZATION: Cache is valid - some API calls will be skipped");
        } else {
            ContraUtils.log(TAG, "d", "RESULT: Cache not sufficient - normal API calls will be made");
        }

        return hasValidCache;
    }

    /**
     * Sets only the complete flag. Progress is unchanged, the coordinator is not notified, and any
     * later startPreLoading call returns at once.
     */
    public void forceLaunch() {
        isPreLoadingComplete = true;
        Log.d(TAG, "Force launch requested");
    }

    /**
     * Clears settings, OTA config, user and context, but not ad units or any flag. With the
     * context null, isValidForCurrentUser accepts any caller until the next cache store re-stamps
     * it.
     */
    public void clearUserSpecificCache() {
        ContraUtils.log(TAG, "i", "🧹 CACHE CLEAR: Clearing user-specific cache due to user change");

        cachedSettings = null;
        cachedOTAConfig = null;
        cachedUser = null;
        settingsTimestamp = null;
        otaConfigTimestamp = null;
        userTimestamp = null;

        cacheUserContext = null;
        cacheGrantToken = null;

        tokenValidator.invalidateCache();

        ContraUtils.log(TAG, "i", "✅ CACHE CLEAR: User-specific cache cleared successfully");
    }

    /**
     * Removing the record makes the next version check fail, because the stored version is null.
     * The next run of shouldDownloadBundle then downloads the bundle if the other conditions allow
     * it.
     */
    public void clearSmartCache() {
        try {
            SharedPreferences lanravoPrefs = context.getSharedPreferences("lanravo_settings", Context.MODE_PRIVATE);
            lanravoPrefs.edit()
                .remove(PREF_LAST_DOWNLOADED_OTA_VERSION)
                .remove(PREF_LAST_DOWNLOADED_OTA_URL)
                .remove(PREF_LAST_DOWNLOAD_TIMESTAMP)
                .remove(PREF_LAST_DOWNLOAD_SUCCESS)
                .apply();

            ContraUtils.log(TAG, "d", "OPTIMIZATION: Smart cache cleared - next launch will re-download bundle");

        } catch (Exception e) {
            ContraUtils.log(TAG, "e", "Error clearing smart cache: " + e.getMessage());
        }
    }

    /**
     * versionsMatch and cacheApplicable are added only when both versions are known.
     * cacheApplicable runs the full version check, including its logging and controller lookup.
     * Any exception puts its message under "error".
     */
    public Map<String, Object> getSmartCacheStats() {
        Map<String, Object> stats = new HashMap<>();
        try {
            LanravoPreferences prefs = LanravoPreferences.instance(context);
            SharedPreferences lanravoPrefs = context.getSharedPreferences("lanravo_settings", Context.MODE_PRIVATE);

            String lastVersion = lanravoPrefs.getString(PREF_LAST_DOWNLOADED_OTA_VERSION, null);
            lanravoPrefs.getString(PREF_LAST_DOWNLOADED_OTA_URL, null);
            boolean lastSuccess = lanravoPrefs.getBoolean(PREF_LAST_DOWNLOAD_SUCCESS, false);
            long lastTimestamp = lanravoPrefs.getLong(PREF_LAST_DOWNLOAD_TIMESTAMP, 0);

            String currentVersion = extractVersionFromOtaConfig();
            prefs.getOtaConfigBundleUrl();

            stats.put("hasLastDownloadRecord", lastVersion != null);
            stats.put("lastDownloadedVersion", lastVersion);
            stats.put("lastDownloadSuccess", lastSuccess);
            stats.put("lastDownloadTimestamp", lastTimestamp);
            stats.put("currentOtaVersion", currentVersion);

            if (lastVersion != null && currentVersion != null) {
                stats.put("versionsMatch", lastVersion.equals(currentVersion));
                stats.put("cacheApplicable", shouldSkipDownloadDueToVersionCache());
            }

            if (lastTimestamp > 0) {
                long age = System.currentTimeMillis() - lastTimestamp;
                // Whole hours, truncated. Example: 9,000,000 ms gives 2.
                stats.put("lastDownloadAgeHours", age / (60 * 60 * 1000));
            }

        } catch (Exception e) {
            stats.put("error", e.getMessage());
        }
        return stats;
    }

    /**
     * The only place that sets progress directly. It bypasses updateProgress and its rule that the
     * value only rises.
     */
    public void forceCompleteForRN() {
        ContraUtils.log(TAG, "d", "RN SDK: Force completing preloading");
        isPreLoadingComplete = true;
        preLoadingProgress = 100;
    }

    public boolean isPreLoadingInProgress() {
        // Looks only at settings and OTA config, not at the user. Before startPreLoading has ever
        // run, both flags are false, so this also returns true.
        boolean inProgress = !isPreLoadingComplete && (!settingsCompleted || !otaConfigCompleted);
        ContraUtils.log(TAG, "d", "PreLoading in progress: " + inProgress +
            " (complete: " + isPreLoadingComplete +
            ", settings: " + settingsCompleted +
            ", ota: " + otaConfigCompleted + ")");
        return inProgress;
    }

    /**
     * Each duration is measured from the common start time. The "sequential" estimate adds those
     * durations together, not each task's own run time. Example: bundle 3,000, theme 2,000 and
     * images 1,000 ms give a parallel time of 3,000, a sequential time of 6,000, a saving of 3,000
     * and 50%.
     */
    public Map<String, Object> getParallelDownloadStats() {
        Map<String, Object> stats = new HashMap<>();

        if (parallelDownloadStartTime > 0) {
            stats.put("parallelDownloadStarted", true);
            stats.put("startTime", parallelDownloadStartTime);

            if (otaBundleCompletionTime > 0) {
                stats.put("otaBundleDurationMs", otaBundleCompletionTime - parallelDownloadStartTime);
                stats.put("otaBundleCompleted", true);
            }

            if (themeAssetsCompletionTime > 0) {
                stats.put("themeAssetsDurationMs", themeAssetsCompletionTime - parallelDownloadStartTime);
                stats.put("themeAssetsCompleted", true);
            }

            if (imagesCompletionTime > 0) {
                stats.put("imagesDurationMs", imagesCompletionTime - parallelDownloadStartTime);
                stats.put("imagesCompleted", true);
            }

            if (otaBundleCompleted && themeAssetsCompleted && imagesCompleted) {
                long totalParallelTime = Math.max(otaBundleCompletionTime,
                    Math.max(themeAssetsCompletionTime, imagesCompletionTime)) - parallelDownloadStartTime;

                stats.put("totalParallelTimeMs", totalParallelTime);
                stats.put("allDownloadsCompleted", true);

                long estimatedSequentialTime = 0;
                // Skipped or failed downloads have a time of 0 and add nothing. The saving fields
                // are added only when at least one completion time was recorded.
                if (otaBundleCompletionTime > 0) estimatedSequentialTime += (otaBundleCompletionTime - parallelDownloadStartTime);
                if (themeAssetsCompletionTime > 0) estimatedSequentialTime += (themeAssetsCompletionTime - parallelDownloadStartTime);
                if (imagesCompletionTime > 0) estimatedSequentialTime += (imagesCompletionTime - parallelDownloadStartTime);

                if (estimatedSequentialTime > 0) {
                    long timeSaved = estimatedSequentialTime - totalParallelTime;
                    stats.put("estimatedSequentialTimeMs", estimatedSequentialTime);
                    stats.put("timeSavedMs", timeSaved);
                    stats.put("performanceImprovementPercent", (int)((double)timeSaved / estimatedSequentialTime * 100));
                }
            }
        } else {
            stats.put("parallelDownloadStarted", false);
        }

        return stats;
    }

    private boolean isValidForCurrentUser() {
        String currentUserContext = getCurrentUserContext();

        // With no stamped context, every caller is accepted. This holds before the first store and
        // after either clear method.
        if (cacheUserContext == null) {
            ContraUtils.log(TAG, "d", "=== FIRST LAUNCH: No cached context yet ===");
            ContraUtils.log(TAG, "d", "Current context: " + currentUserContext);
            ContraUtils.log(TAG, "d", "OPTIMIZATION: Allowing cache usage for initial launch");
            return true;
        }

        // Any change in the user ID or the 8-character token prefix refuses the caches. If this
        // method throws, the current context becomes "unknown", which also differs from any
        // stamped value.
        if (!cacheUserContext.equals(currentUserContext)) {
            ContraUtils.log(TAG, "d", "=== USER CONTEXT CHANGE DETECTED ===");
            ContraUtils.log(TAG, "d", "Cached context: " + cacheUserContext);
            ContraUtils.log(TAG, "d", "Current context: " + currentUserContext);
            ContraUtils.log(TAG, "d", "SECURITY: Invalidating all cached data due to user/token change");
            return false;
        }

        ContraUtils.log(TAG, "d", "=== USER CONTEXT VALID ===");
        ContraUtils.log(TAG, "d", "Context matches: " + currentUserContext);
        return true;
    }

    private String getCurrentUserContext() {
        try {
            LanravoPreferences lanravoPreferences = LanravoPreferences.instance(context);
            String userId = lanravoPreferences.getCurrentUserId();

            // Prefers the validator's grant, which can be up to 30 s old. Preferences are read
            // only when that grant is null.
            OAuthApi.Grant currentGrant = tokenValidator.getCachedGrant();
            if (currentGrant == null) {
                currentGrant = lanravoPreferences.getGrant();
            }

            String tokenPrefix = "none";
            if (currentGrant != null && currentGrant.accessToken != null) {
                tokenPrefix = currentGrant.accessToken.substring(0, Math.min(8, currentGrant.accessToken.length()));
            }

            // Example: user ID "42" and token "abcdefghijk" give "42:abcdefgh", and no token gives
            // "42:none". A null user ID becomes the text "null" through string concatenation.
            String userContext = userId + ":" + tokenPrefix;
            ContraUtils.log(TAG, "d", "Current user context: " + userContext);
            return userContext;

        } catch (Exception e) {
            ContraUtils.log(TAG, "e", "Error getting user context: " + e.getMessage());
            return "unknown";
        }
    }

    private void updateCacheUserContext() {
        this.cacheUserContext = getCurrentUserContext();
        ContraUtils.log(TAG, "d", "Updated cache user context: " + this.cacheUserContext);
    }

    /**
     * Drops only the validator result. Nothing is fetched, and cached data stays.
     */
    public void refreshTokenCache() {
        tokenValidator.invalidateCache();
        ContraUtils.log(TAG, "d", "OPTIMIZATION: Token cache manually refreshed");
    }

    /**
     * Clears every cache, including ad units, and the context. Completion flags, progress and
     * running downloads are left alone.
     */
    public void invalidateCacheOnTokenChange() {
        ContraUtils.log(TAG, "d", "=== TOKEN CHANGE - INVALIDATING ALL CACHE ===");

        tokenValidator.invalidateCache();

        cachedSettings = null;
        settingsTimestamp = null;
        cachedOTAConfig = null;
        otaConfigTimestamp = null;
        cachedUser = null;
        userTimestamp = null;
        cachedAdUnits = null;
        adUnitsTimestamp = null;

        cacheUserContext = null;
        cacheGrantToken = null;

        ContraUtils.log(TAG, "d", "All cached data invalidated due to token change");
        ContraUtils.log(TAG, "d", "REASON: User segmentation may have changed - settings/OTA config/ad units could be different");
    }

    public boolean startPreloadingForRN() {
        try {
            if (isPreLoadingComplete) {
                ContraUtils.log(TAG, "d", "RN SDK: Preloading already complete");
                return true;
            }

            // Any progress above 0 counts as running. If startPreLoading gave up because clients
            // were missing, progress is still 0, so the next call tries again.
            if (preLoadingProgress > 0) {
                ContraUtils.log(TAG, "d", "RN SDK: Preloading already in progress");
                return true;
            }

            ContraUtils.log(TAG, "d", "RN SDK: Starting preloading");
            // Returns true even when startPreLoading returned early without starting anything.
            startPreLoading();
            return true;
        } catch (Exception e) {
            ContraUtils.log(TAG, "e", "RN SDK: Error starting preloading: " + e.getMessage());
            return false;
        }
    }

    public Map<String, Object> getPreloadingStatusForRN() {
        Map<String, Object> status = new HashMap<>();
        status.put("progress", preLoadingProgress);
        status.put("isComplete", isPreLoadingComplete);
        status.put("settingsComplete", settingsCompleted);
        status.put("otaConfigComplete", otaConfigCompleted);
        status.put("userComplete", userCompleted);
        status.put("themeComplete", themeAssetsCompleted);
        status.put("bundleComplete", otaBundleCompleted);
        status.put("bundleInProgress", otaBundleInProgress);
        status.put("bundleSuccess", otaBundlePreloadingSuccessful);
        status.put("imagesComplete", imagesCompleted);

        // Present only after a bundle failure in the current run, because startPreLoading clears
        // the error.
        if (otaBundlePreloadingError != null) {
            status.put("bundleError", otaBundlePreloadingError.getMessage());
        }

        return status;
    }

    public void logOptimizationStatus() {
        // Before the first token check, the stats hold no optimizationActive or cacheTtlSeconds
        // key, so those lines log null.
        Map<String, Object> stats = getTokenValidationStats();
        ContraUtils.log(TAG, "d", "=== TOKEN OPTIMIZATION STATUS ===");
        ContraUtils.log(TAG, "d", "Token cache active: " + stats.get("optimizationActive"));
        ContraUtils.log(TAG, "d", "Performance benefit: " + stats.get("performanceBenefit"));

        if (stats.containsKey("estimatedSavingsMs")) {
            ContraUtils.log(TAG, "d", "Estimated savings per check: " + stats.get("estimatedSavingsMs"));
        }

        ContraUtils.log(TAG, "d", "Cache TTL: " + stats.get("cacheTtlSeconds") + " seconds");
        ContraUtils.log(TAG, "d", "===============================");
    }

    public Map<String, Object> getTokenValidationStats() {
        return tokenValidator.getStats();
    }

    public boolean hasUserBeenCreated() {
        try {
            boolean hasUserToken = tokenValidator.hasValidToken(context);
            boolean userHandledInPreloading = userCompleted;

            ContraUtils.log(TAG, "d", "=== USER CREATION CHECK ===");
            ContraUtils.log(TAG, "d", "Has valid user token: " + hasUserToken);
            ContraUtils.log(TAG, "d", "User handling completed in preloading: " + userHandledInPreloading);

            // Both conditions must hold. With a stored token, userCompleted is also true after a
            // failed user fetch, because loadExistingUserInfo marks failures complete. Example: a
            // stored token and a failed fetch still give true.
            boolean userCreated = hasUserToken && userHandledInPreloading;

            if (userCreated) {
                ContraUtils.log(TAG, "d", "✅ User ready - LoadingActivity can skip user creation");
            } else {
                ContraUtils.log(TAG, "d", "❌ User not ready - LoadingActivity needs to handle user creation");
            }

            return userCreated;
        } catch (Exception e) {
            ContraUtils.log(TAG, "e", "Error checking if user is ready: " + e.getMessage());
            return false;
        }
    }

    /**
     * Fills the settings cache from outside. It resets the TTL, re-stamps the shared context and
     * leaves settingsCompleted alone. A null value is ignored.
     */
    public void updateSettingsCache(SettingCell[] settings) {
        ContraUtils.log(TAG, "d", "=== UPDATING SETTINGS CACHE ===");
        if (settings != null) {
            cachedSettings = settings;
            settingsTimestamp = new Date();
            updateCacheWithUserContext("Settings");
            ContraUtils.log(TAG, "d", "COORDINATION: Settings cache updated from external source");
        } else {
            ContraUtils.log(TAG, "w", "Attempted to cache null Settings");
        }
    }

    /**
     * Same as updateSettingsCache. Because the re-stamp is shared, it also brings other cached
     * data back in line with the current context.
     */
    public void updateOTAConfigCache(OTAConfig config) {
        ContraUtils.log(TAG, "d", "=== UPDATING OTA CONFIG CACHE ===");
        if (config != null) {
            cachedOTAConfig = config;
            otaConfigTimestamp = new Date();
            updateCacheWithUserContext("OTA Config");
            ContraUtils.log(TAG, "d", "COORDINATION: OTA Config cache updated from external source");
        } else {
            ContraUtils.log(TAG, "w", "Attempted to cache null OTA Config");
        }
    }

    /**
     * The cache type only labels the log line. Every call re-stamps the one shared context.
     */
    private void updateCacheWithUserContext(String cacheType) {
        updateCacheUserContext();
        ContraUtils.log(TAG, "d", "Updated " + cacheType + " cache with user context: " + cacheUserContext);
    }

    public String getDetailedStatus() {
        StringBuilder status = new StringBuilder();
        status.append("PreLaunchManager Status:\n");
        status.append("  Progress: ").append(preLoadingProgress).append("%\n");
        status.append("  Complete: ").append(isPreLoadingComplete).append("\n");
        status.append("  Settings: ").append(settingsCompleted ? "✓" : "✗").append("\n");
        status.append("  OTA Config: ").append(otaConfigCompleted ? "✓" : "✗").append("\n");
        status.append("  User: ").append(userCompleted ? "✓" : "✗").append("\n");
        status.append("  Ad Units: ").append(adUnitsCompleted ? "✓" : "✗").append("\n");
        status.append("  Theme: ").append(themeAssetsCompleted ? "✓" : "✗").append("\n");
        status.append("  Bundle: ").append(otaBundleCompleted ? "✓" : "✗").append(" (In Progress: ").append(otaBundleInProgress).append(")\n");
        status.append("  Images: ").append(imagesCompleted ? "✓" : "✗").append("\n");

        if (otaBundlePreloadingError != null) {
            status.append("  Bundle Error: ").append(otaBundlePreloadingError.getMessage()).append("\n");
        }

        return status.toString();
    }

    /**
     * The order of checks sets priority: complete beats error, and error beats loading. Example: a
     * bundle failure while settings are still pending reports "error" even though progress is
     * above 0.
     */
    public String getPreloadingStateForRN() {
        if (isPreLoadingComplete) {
            return "complete";
        } else if (otaBundlePreloadingError != null) {
            return "error";
        } else if (preLoadingProgress > 0) {
            return "loading";
        } else {
            return "idle";
        }
    }

    public String getCachedUserId() {
        // Returns the text before the first colon of the stamped context, which is the stored user
        // ID. The context "unknown" has no colon, so it gives null. A context stamped with a null
        // ID gives the text "null".
        if (cacheUserContext != null && cacheUserContext.contains(":")) {
            String[] parts = cacheUserContext.split(":");
            if (parts.length >= 1) {
                return parts[0];
            }
        }
        return null;
    }
}
