/*
 * Central networking and authentication hub: apiSetup fills two request interceptors with device
 * and locale headers, builds an OAuth adapter that always sends Basic auth from the game id and a
 * standard adapter whose Authorization header comes from the stored grant, then publishes the
 * instance for getInstance. Login, account creation and credential checks post token requests
 * through OAuthApi, and OAuthUpdateCallback saves each returned grant with its receive time and
 * rebuilds the standard header. Token refresh runs either blocking (refreshToken) or
 * asynchronously (refreshTokenWithCallback), guarded by a one-permit semaphore and the
 * isRefreshingToken flag, and falls back to a bounded SSO password login when no refresh token
 * works. refreshSettings serves settings from the pre-launch cache only when that cache belongs to
 * the current user.
 */
package com.lanravo.api;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.lanravo.PreLaunchManager;
import com.lanravo.Lanravo;
import com.lanravo.LanravoActionManager;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.db.LanravoDBHelper;
import com.lanravo.model.SettingCell;
import com.lanravo.model.User;
import com.lanravo.push.ActivityLifecycleMonitor;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.tracking.CleverTapManager;
import com.lanravo.tracking.ErrorAttributesHelper;
import com.lanravo.tracking.LanravoTrackingManager;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.DeviceUtils;
import com.lanravo.util.LocationUtils;
import com.lanravo.util.RandomHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

import javax.inject.Inject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.LanravoError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

/**
 * Holds the OAuth and standard Retrofit APIs and the token refresh state. The stored grant lives
 * in LanravoPreferences, and the standard interceptor's header is rebuilt from it.
 */
public class ApiCommon {

    private static final String TAG = "API_COMMON";

    /**
     * Values for apiSetup's clientType; only DEFAULT_CLIENT_TYPE is compared, so any other value,
     * including TRANSACTION_CLIENT_TYPE, takes the transaction client setup and leaves the user
     * and progression APIs as they were.
     */
    static final int DEFAULT_CLIENT_TYPE = 0;
    static final int TRANSACTION_CLIENT_TYPE = 1;

    /**
     * Format strings for the Authorization header value; %s receives either the access token or
     * the Base64 of the game id followed by a colon.
     */
    private static final String BEARER = "Bearer %s";
    private static final String BASIC = "Basic %s";

    /**
     * HTTP statuses treated as a rejected credential or refresh token; both lead to grant clearing
     * in OAuthUpdateCallback when enabled and to the SSO fallback in refreshToken.
     */
    private static final int SC_UNAUTHORIZED = 401;
    private static final int SC_BAD_REQUEST = 400;
    /**
     * Total SSO login attempts, counting the first: attemptCount runs 0, 1, 2 and a retry happens
     * only while it is below 2.
     */
    private static final int FALLBACK_TOKEN_FETCH_ATTEMPT_COUNT = 3;

    /**
     * Single permit shared by refreshToken and refreshTokenWithCallback so at most one refresh
     * request holds it; a caller that fails tryAcquire waits for the permit and hands it straight
     * back, which makes it block until the running refresh releases it.
     */
    private final Semaphore sRefreshTokenLock = new Semaphore(1);

    @Inject
    DeviceUtils mDeviceUtils;

    @Inject
    Context mContext;

    @Inject
    LocationUtils mLocationUtils;

    @Inject
    LanravoActionManager mActionManager;

    /**
     * Set at the end of apiSetup, so getInstance returns null until the first setup has finished;
     * a later setup replaces it.
     */
    private static ApiCommon mApiCommon;
    private LanravoUserPreferences mPrefs = null;
    private LanravoDBHelper mData = null;
    private RestAdapter mRestAdapter = null;

    private UserApi mUserApi = null;
    private OAuthApi mOAuthApi = null;
    private LanravoApi mLanravoApi = null;
    private ProgressionApi mProgressionApi = null;
    private LanravoPreferences prefGlobal = null;
    /**
     * Set once a refresh takes the semaphore and cleared when it succeeds or gives up; the refresh
     * entry points return early while it is set, and the SSO fallback clears it on its final
     * outcome.
     */
    private boolean isRefreshingToken = false;

    /**
     * Created once per instance and reused by later apiSetup calls; the OAuth one always carries
     * Basic auth, the standard one carries the grant-based header and gets a reference back to
     * this object.
     */
    private LanravoInterceptor mOAuthInterceptor;
    private LanravoInterceptor mLanravoInterceptor;
    private AccountAuthController mAuthController = null;

    /**
     * Starts the SSO fallback at the first attempt index.
     */
    private void attemptSSOLogin() {
        attemptSSOLoginWithRetry(0);
    }

    /**
     * Logs in with the password AccountAuthController stores for the saved username, up to
     * FALLBACK_TOKEN_FETCH_ATTEMPT_COUNT attempts in total. Retries after a failed login start
     * from the login callback; retries when no credential exists recurse at once with no delay.
     * After the last failed login the user is logged out, after the last missing credential only
     * the grant is cleared; both final cases are tracked and reset isRefreshingToken.
     */
    private void attemptSSOLoginWithRetry(final int attemptCount) {
        // retrieve the stored username and its SSO credential
        LanravoUserPreferences userPrefs = LanravoUserPreferences.instance(null);
        String username = userPrefs.getUsername(); // may be null
        AccountAuthController auth = AccountAuthController.getInstance(null);
        // The lookup uses whatever getUsername returned, including null, and only a non-null
        // password leads to a login attempt.
        String password = auth.getUserCredential(username); // may be null

        if (password != null) {
            ContraUtils.log(TAG, "d",
                String.format("refresh token fallback: attempting login using SSO credentials (attempt %d/%d)", attemptCount + 1, FALLBACK_TOKEN_FETCH_ATTEMPT_COUNT));

            // Goes through the four-argument login with logoutCurrentUserOnFailure true, so a 400
            // or 401 answer clears the stored grant before failure below decides whether to retry.
            login(username, password, new LanravoCallback(null, false, true) {
                @Override
                public void success(@Nullable Object data) {
                    ContraUtils.log(TAG, "d", "successfully logged in using SSO credentials");
                    isRefreshingToken = false;
                }

                @Override
                public void failure(@Nullable LanravoError error) {
                    // Worked count: at index 0 or 1 this retries with index plus one and logs the
                    // next attempt as index plus two of 3; at index 2 the third failure is final.
                    if(attemptCount < FALLBACK_TOKEN_FETCH_ATTEMPT_COUNT -1) {
                        ContraUtils.log(TAG, "d", 
                            String.format("SSO login failed, retrying automatically (attempt %d/%d)", attemptCount + 2, FALLBACK_TOKEN_FETCH_ATTEMPT_COUNT));
                        
                        attemptSSOLoginWithRetry(attemptCount + 1);
                    } else {
                        ContraUtils.log(TAG, "e", 
                            String.format("failed to login with SSO credentials after %d attempts. Entering logout flow", FALLBACK_TOKEN_FETCH_ATTEMPT_COUNT));
                        
                        // Builds tracking attributes from the source method, the login error and
                        // the attempt total, adds a reason, and converts the map to string values
                        // for trackEvent.
                        Map<String, Object> baseAttributes = ErrorAttributesHelper.errorAttributesWithSource(
                            "ApiCommon.attemptSSOLoginWithRetry", 
                            error, 
                            null, // no Retrofit response available here
                            FALLBACK_TOKEN_FETCH_ATTEMPT_COUNT
                        );
                        
                        Map<String, Object> additionalInfo = new HashMap<String, Object>();
                        additionalInfo.put("reason", "SSO fallback failed after all retries");
                        
                        ErrorAttributesHelper.addToResult(baseAttributes, additionalInfo);
                        Map<String, String> attributes = ErrorAttributesHelper.convertToAwsAttributes(baseAttributes);
                        
                        // Track the final failure
                        LanravoApplicationDelegate.getCognitoTrackManager()
                                .trackEvent("TOKEN_REFRESH_FAILED_AFTER_ALL_RETRIES", attributes, null);

                        // Logout runs against the activity ActivityLifecycleMonitor reports as
                        // current; the flag is cleared afterwards so later refreshes can start
                        // again.
                        mActionManager.logOut(ActivityLifecycleMonitor.getCurrentActivity());
                        isRefreshingToken = false;
                    }
               }
            });
        } else {
            // Same count as the login branch, but the retry is an immediate recursive call, so all
            // three credential lookups run back to back on the calling thread.
            if(attemptCount < FALLBACK_TOKEN_FETCH_ATTEMPT_COUNT -1) {
                ContraUtils.log(TAG, "d", 
                    String.format("No SSO credential available, retrying (attempt %d/%d)", attemptCount + 2, FALLBACK_TOKEN_FETCH_ATTEMPT_COUNT));
                
                attemptSSOLoginWithRetry(attemptCount + 1);
            } else {
                ContraUtils.log(TAG, "e", 
                    String.format("No SSO credential available after %d attempts. Clearing grant", FALLBACK_TOKEN_FETCH_ATTEMPT_COUNT));
                
                Map<String, Object> baseAttributes = ErrorAttributesHelper.errorAttributesWithSource(
                    "ApiCommon.attemptSSOLoginWithRetry", 
                    null, // no error available here
                    null, // no Retrofit response available here
                    FALLBACK_TOKEN_FETCH_ATTEMPT_COUNT
                );
                
                Map<String, Object> additionalInfo = new HashMap<String, Object>();
                additionalInfo.put("reason", "No SSO credential available after all retries");
                
                ErrorAttributesHelper.addToResult(baseAttributes, additionalInfo);
                Map<String, String> attributes = ErrorAttributesHelper.convertToAwsAttributes(baseAttributes);
                
                // Track the final failure
                LanravoApplicationDelegate.getCognitoTrackManager()
                        .trackEvent("TOKEN_REFRESH_FAILED_AFTER_ALL_RETRIES", attributes, null);
                
                // Without any credential the grant is removed instead of logging out;
                // hasRefreshToken then returns false and the next createAuthHeader call yields
                // Basic auth.
                prefGlobal.clearGrant();
                isRefreshingToken = false;
            }
        }
    }

    /**
     * Builds the standard Authorization value from the stored grant: Bearer plus the access token
     * when a grant exists, otherwise Basic auth of the game id with an empty password. For game id
     * abc the Basic value is Basic YWJjOg==, the encoding of abc:.
     */
    private String createAuthHeader() {
        OAuthApi.Grant grant = prefGlobal.getGrant();

        if (grant == null) { // user is in guest mode
            // NO_WRAP keeps the Base64 output on one line so the header holds no line breaks; a
            // null game id is concatenated as the text null.
            String basicAuth = Base64.encodeToString((prefGlobal.getGameId() + ":").getBytes(),
                    Base64.NO_WRAP);
            return String.format(BASIC, basicAuth);
        } else { // standard bearer
            return String.format(BEARER, grant.accessToken);
        }
    }

    public static ApiCommon getInstance() {
        return mApiCommon;
    }

    /**
     * Resets the OAuth interceptor to Basic auth from the current game id, picking up a game id
     * that changed since apiSetup.
     */
    private void setBasicAuthToken() {
        String basicAuth = Base64.encodeToString((prefGlobal.getGameId() + ":").getBytes(),
                Base64.NO_WRAP);

        mOAuthInterceptor.setAuthHeader(String.format(BASIC, basicAuth));
    }

    public LanravoApi api() {
        return mLanravoApi;
    }

    /**
     * Must run before any method that touches the preferences, interceptors or APIs, since all of
     * them are assigned here; calling it again reloads the header values and rebuilds both
     * adapters on the existing interceptors.
     */
    void apiSetup(int clientType) {
        ContraUtils.log(TAG, "d", "Starting API setup - clientType: " + clientType);
        
        ContraUtils.log(TAG, "d", "Getting preferences");
        prefGlobal = LanravoPreferences.instance(mContext);
        mPrefs = LanravoUserPreferences.instance(mContext);
        mData = LanravoDBHelper.getInstance(mContext);

        // Uses the injected DeviceUtils when present and otherwise the one held by
        // LanravoApplicationDelegate.
        mDeviceUtils = mDeviceUtils == null ? LanravoApplicationDelegate.getDeviceUtils() : mDeviceUtils;

        // Both interceptors are created together, so they are made only on the first setup of this
        // instance.
        if (mOAuthInterceptor == null && mLanravoInterceptor == null) {
            ContraUtils.log(TAG, "d", "Creating interceptors");
            mOAuthInterceptor = new LanravoInterceptor();
            mLanravoInterceptor = (LanravoInterceptor)new LanravoInterceptor.Creator().create();

        }

        // update the headers on interceptor
        String gameId = prefGlobal.getGameId();
        // Header values are read once per setup; afterwards only refreshHeaders,
        // refreshOAuthHeaders and the auth setters change them.
        String deviceId = mDeviceUtils.getDeviceId(mContext);
        String macAddress = mDeviceUtils.getMACAddress();
        String acceptLanguage = mPrefs.getAcceptLanguage();
        String location = mLocationUtils.getLastLocation();
        String packageId = mContext.getPackageName();

        ContraUtils.log(TAG, "d", String.format("Setting up interceptors with gameId: %s, deviceId: %s", gameId, deviceId));

        mOAuthInterceptor.setGameId(gameId);
        mOAuthInterceptor.setDeviceId(deviceId);
        mOAuthInterceptor.setMACAddress(macAddress);
        mOAuthInterceptor.setAcceptLanguage(acceptLanguage);
        mOAuthInterceptor.setPackageId(packageId);

        // A null location leaves any location set by an earlier setup in place rather than
        // clearing it.
        if(location != null){
            mOAuthInterceptor.setLocation(location);
        }

        mLanravoInterceptor.setGameId(gameId);
        mLanravoInterceptor.setDeviceId(deviceId);
        mLanravoInterceptor.setMACAddress(macAddress);
        mLanravoInterceptor.setAcceptLanguage(acceptLanguage);
        mLanravoInterceptor.setPackageId(packageId);
        // Only the standard interceptor gets the back reference to this object.
        mLanravoInterceptor.setApiCommon(this);

        if(location != null){
            mLanravoInterceptor.setLocation(location);
        }

        // OAuth calls always use Basic; the standard interceptor uses the grant if there is one
        String basicAuth = Base64.encodeToString(
                (gameId + ":").getBytes(),
                Base64.NO_WRAP);
        mOAuthInterceptor.setAuthHeader(String.format(BASIC, basicAuth));
        // The standard header reflects whether a grant is stored at this moment, so a later login
        // or refresh must call setAuthToken to switch it.
        mLanravoInterceptor.setAuthHeader(this.createAuthHeader());

        // oauth specific adapter
        RestAdapter.Builder builder = new RestAdapter.Builder()
                .setConverter(new GsonConverter(Lanravo.GSON))
                .setLog(new RestAdapter.Log() {
                    @Override public void log(String message) {
                        ContraUtils.log(getClass().getSimpleName(), "d", message);
                    }
                });

        // specific transaction setup
        if (clientType == DEFAULT_CLIENT_TYPE) {
            // DEFAULT_CLIENT_TYPE gets the regular client setup; every other value gets
            // setupTransactions.
            LanravoClient.setup(builder, prefGlobal, mContext);
        } else {
            LanravoClient.setupTransactions(builder, prefGlobal, mContext);
        }

        // The OAuth adapter is built while the builder still holds the OAuth interceptor; each
        // build captures the builder's settings at that moment, so the interceptor swap below
        // affects only the second adapter.
        builder.setRequestInterceptor(mOAuthInterceptor);
        mOAuthApi = builder.build().create(OAuthApi.class);

        // standard auth
        LanravoClient.setupReactNetworkingInterceptor(builder, this, prefGlobal);
        // The same builder, now with LanravoClient's extra networking interceptor and the standard
        // interceptor, produces the adapter behind api(), user() and progression().
        builder.setRequestInterceptor(mLanravoInterceptor);

        mRestAdapter = builder.build();
        mLanravoApi = LanravoClient.getApiInstance(mRestAdapter);

        // user and progression APIs are only set up for the default client
        if (clientType == DEFAULT_CLIENT_TYPE) {
            // For other client types these fields keep their previous values, which stay null
            // unless an earlier default setup assigned them.
            mUserApi = LanravoClient.getUserApiInstance(mRestAdapter);
            mProgressionApi = LanravoClient.getProgressionApiInstance(mRestAdapter);
        }

        // update our authentication information
        mAuthController = AccountAuthController.getInstance(mContext);

        // Published last, so getInstance starts returning this object only after its adapters
        // exist.
        mApiCommon = this;
    }

    /**
     * Restores authentication at startup: nothing happens before apiSetup has loaded mPrefs; a
     * logged-in user gets the grant-based header; otherwise a stored refresh token triggers the
     * blocking refreshToken.
     */
    public void checkAuth() {
        // handle app startup + new user preferences
        if(mPrefs == null){
            return;
        }else if (this.isLoggedIn()) {
            this.setAuthToken();
        } else if (this.hasRefreshToken()) {
            this.refreshToken();
        }
    }

    /**
     * Creates an account with a random temporary password through the OAuth API, then logs in with
     * the returned username and that password. On success the user and generated password are
     * saved and passed to AccountAuthController before the login starts; a creation failure goes
     * straight to the caller's failure.
     */
    public void createUserAndLogIn(final LanravoCallback callback,
                                   final FragmentActivity activity) {

        // createUser goes through the OAuth interceptor, so its header is reset to Basic from the
        // current game id first.
        this.setBasicAuthToken();
        final UserApi.UserPatch data = new UserApi.UserPatch();
        data.password = RandomHelper.generateTempPassword();

        // The inner callback copies the outer callback's dialog and sign-on flags and is bound to
        // the given activity.
        mOAuthApi.createUser(data, new LanravoCallback<User>(activity,
                callback.shouldShowDefaultErrorDialog(), callback.shouldAllowSignOn()) {
            @Override public void success(User user) {
                LanravoTrackingManager.initTracker(activity.getApplicationContext());
                LanravoTrackingManager.sendIdentityLinkEvent(
                        user.getId(),
                        true,
                        true,
                        activity.getApplicationContext());

                mPrefs.updateUser(user);
                mPrefs.setGeneratedPassword(data.password);

                mAuthController.setPendingAccount(data.password, activity); // generated password

                // The three-argument login clears the stored grant if this first login is answered
                // with 400 or 401, and the caller's callback receives the login's result rather
                // than the created user.
                ApiCommon.this.login(user.getUsername(), data.password, callback);

            }

            @Override public void failure(LanravoError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Skips account creation when a saved user has an id and username and the stored grant holds a
     * non-empty access token, reporting that saved user as success; the token's expiry is not
     * checked. In every other case, including a saved user with no token, a new account is created
     * and logged in.
     */
    public void createUserIfRequiredAndLogIn(final LanravoCallback callback, FragmentActivity activity){
        // GUARD: Check if user already exists
        User existingUser = mPrefs.getUser();
        OAuthApi.Grant grant = prefGlobal.getGrant();
        
        // Check if user already exists and has a valid token
        if(existingUser != null && existingUser.getId() != null && existingUser.getUsername() != null){
            ContraUtils.log("ApiCommon", "d", "GUARD: User already exists - ID: " + existingUser.getId());
            
            // If user has a valid token, just return success
            if(grant != null && grant.accessToken != null && !grant.accessToken.isEmpty()){
                ContraUtils.log("ApiCommon", "d", "GUARD: User has valid token - skipping creation");
                callback.success(existingUser);
                return;
            }
        }
        // No existing user with a valid token - create one and log in
            this.createUserAndLogIn(callback, activity);
    }

    public void deleteMatch(String matchId) {
        mData.deleteMatch(matchId);
    }

    /**
     * Returns the header currently set on the standard interceptor, which matches the stored grant
     * only as of the last setAuthToken or apiSetup.
     */
    String getAuthHeader() {
        return mLanravoInterceptor.getAuthHeader();
    }

    /**
     * True only when a grant is stored and it carries a refresh token; an access-only grant
     * returns false.
     */
    public boolean hasRefreshToken() {
        // check for a grant that carries a refresh token
        OAuthApi.Grant grant = prefGlobal.getGrant();
        return grant != null && grant.refreshToken != null;
    }

    protected void initPref() {
        mPrefs.initLanravoPref();
    }

    public boolean isLoggedIn() {
        return mPrefs.isLoggedIn();
    }

    public boolean isRefreshingToken() {
        return isRefreshingToken;
    }

    /**
     * Decides expiry from local data only: expiresIn in seconds added to the time the grant was
     * stored. Example: stored at 1,000,000 ms with expiresIn 3600 gives 1,000,000 + 3,600,000 =
     * 4,600,000 ms, and the token counts as expired from that instant. A missing grant, missing
     * expiresIn or zero grant time all report not expired.
     */
    public boolean isTokenExpired() {
        OAuthApi.Grant grant = prefGlobal.getGrant();

        if (grant == null || grant.expiresIn == null) {
            return false;
        }

        long grantTime = prefGlobal.getGrantTime();

        // no grant time recorded, so expiration can't be determined locally
        if(grantTime == 0L) {
            return false;
        }

        // The long literal makes the multiplication long, so the milliseconds do not overflow int
        // range.
        long expiresAt = grantTime + (grant.expiresIn * 1000L);

        return System.currentTimeMillis() >= expiresAt;
    }

    /**
     * Defaults logoutCurrentUserOnFailure to true, so a 400 or 401 answer clears the stored grant.
     */
    public void login(final String username, final String password, final LanravoCallback callback) {
        this.login(username, password, callback, true);
    }

    /**
     * Exchanges an email and token for a grant, passing the current user id along; a success
     * stores the grant and updates the standard header like the other login methods.
     */
    public void loginWithEmail(@NonNull String email, @NonNull String token, final LanravoCallback callback,
            final boolean logoutCurrentUserOnFailure) {
        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("token", token);
        String currentUserID = prefGlobal.getCurrentUserId();
        oauth().emailToken(currentUserID, params,  new OAuthUpdateCallback(this, callback,
                logoutCurrentUserOnFailure));
    }

    /**
     * Trades an external identity token for a grant using the JWT bearer grant type, with the
     * provider named by authType.
     */
    public void loginWithFederatedToken(@NonNull String idToken, @NonNull String authType, final LanravoCallback callback,
                               final boolean logoutCurrentUserOnFailure) {
        Map<String, String> params = new HashMap<>();
        params.put("grant_type", "urn:ietf:params:oauth:grant-type:jwt-bearer");
        params.put("assertion", idToken);
        params.put("auth_type", authType);
        params.put("scope", "sdk");
        oauth().token(params,  new OAuthUpdateCallback(this, callback,
                logoutCurrentUserOnFailure));
    }

    /**
     * Phone variant of loginWithEmail without the current user id; the returned grant is stored by
     * OAuthUpdateCallback exactly as for password login.
     */
    public void loginWithPhoneNumber(@NonNull String phoneNumber, @NonNull String token, final LanravoCallback callback,
                                        final boolean logoutCurrentUserOnFailure) {
        Map<String, String> params = new HashMap<>();
        params.put("phone_number", phoneNumber);
        params.put("token", token);
        oauth().phoneToken(params,  new OAuthUpdateCallback(this, callback,
                logoutCurrentUserOnFailure));
    }

    public OAuthApi oauth() {
        return mOAuthApi;
    }

    public ProgressionApi progression() {
        return mProgressionApi;
    }

    /**
     * Re-reads only the game id into the standard interceptor; its Authorization header keeps
     * whatever was last set.
     */
    void refreshHeaders() {
        mLanravoInterceptor.setGameId(prefGlobal.getGameId());
    }

    /**
     * Same for the OAuth interceptor; its Basic header still encodes the game id from the last
     * apiSetup or setBasicAuthToken.
     */
    void refreshOAuthHeaders() {
        mOAuthInterceptor.setGameId(prefGlobal.getGameId());
    }

    /**
     * Loads app settings into LanravoPreferences. Cached pre-launch settings are used only when
     * the current user id is non-empty and equals the id the cache was built for; an empty id or a
     * different user clears the user-specific cache and falls through to the network. A fresh
     * response updates the pre-launch cache, saves the settings and re-initializes tracking.
     */
    public void refreshSettings() {
        PreLaunchManager preLaunchManager = LanravoApplicationDelegate.getPreLaunchManager();
        if (preLaunchManager != null) {
            // A missing pre-launch manager or no cached settings skips straight to the network
            // request.
            SettingCell[] cachedSettings = preLaunchManager.getCachedSettings();
            if (cachedSettings != null) {
                // SAFEGUARD: Validate user hasn't changed since cache was created
                LanravoPreferences prefs = LanravoPreferences.instance(mContext);
                String currentUserId = prefs.getCurrentUserId();
                String cachedUserId = preLaunchManager.getCachedUserId();
                
                // SAFETY: Don't use cache if user has changed
                if (currentUserId == null || currentUserId.isEmpty()) {
                    ContraUtils.log(TAG, "d", "NEW USER DETECTED in ApiCommon: currentUserId is null/empty, clearing cache and making fresh API call");
                    preLaunchManager.clearUserSpecificCache();
                    // Skip cache and proceed to API call
                } else if (!currentUserId.equals(cachedUserId)) {
                    ContraUtils.log(TAG, "d", "User changed in ApiCommon (" + cachedUserId + " -> " + currentUserId + "), cache invalid, making fresh API call");
                    preLaunchManager.clearUserSpecificCache();
                    // Skip cache and proceed to API call
                } else {
                    // SAFE: User hasn't changed, cache is valid
                    ContraUtils.log(TAG, "i", "\ud83d\ude80 OPTIMIZATION: Using cached settings for same user (" + currentUserId + ") in ApiCommon, skipping redundant API call");
                    // Cache hit: the settings are saved and the method returns without a request,
                    // so the tracker re-initialization in the network path does not run.
                    prefs.updateSettings(cachedSettings);
                    ContraUtils.log(TAG, "d", "refreshSettings from cache success");
                    return;
                }
            }
        }
        
        // Fallback to API call if no cache available
        ContraUtils.log(TAG, "d", "No valid cached settings available for current user, making fresh API call from ApiCommon");
        // Runs when getSettings completes; a failure is only logged and the previously stored
        // settings stay as they are.
        Callback<SettingCell[]> settingsCallBack = new Callback<SettingCell[]>() {
            @Override
            public void success(final SettingCell[] settings, final Response response) {
                ContraUtils.log(TAG, "d", "refreshSettings success");
                
                // COORDINATION: Update PreLaunchManager cache with fresh settings from ApiCommon
                PreLaunchManager preLaunchManager = LanravoApplicationDelegate.getPreLaunchManager();
                if (preLaunchManager != null) {
                    // The cache update comes before the null check below and receives the array
                    // exactly as returned.
                    preLaunchManager.updateSettingsCache(settings);
                    ContraUtils.log(TAG, "d", "COORDINATION: Updated PreLaunchManager with fresh settings (ApiCommon)");
                }
                
                ContraUtils.log(TAG, "d", "refreshSettings success - count: " + (settings != null ? settings.length : 0));
                
                // Persist the updated settings first so CleverTap initialization can read the current values.
                if (settings != null) {
                    // Settings are saved before the tracker is re-initialized so it reads the new
                    // values; any exception in this block is logged and does not reach Retrofit.
                    try {
                        LanravoPreferences prefs = LanravoPreferences.instance(mContext);
                        prefs.updateSettings(settings);
                        
                        // Get current user information for CleverTap reinitialization
                        LanravoUserPreferences lanravoUserPrefs = LanravoUserPreferences.instance(mContext);
                        User currentUser = lanravoUserPrefs.getUser();
                        String userId = currentUser != null ? String.valueOf(currentUser.getId()) : null;
                        String name = currentUser != null ? currentUser.getUsername() : null;
                        String email = currentUser != null ? currentUser.getEmail() : null;

                        // Reinitialize CleverTap with the updated settings and user information
                        ContraUtils.log(TAG, "d", "Reinitializing CleverTap with updated settings");
                        CleverTapManager.initTracker(mContext, settings, userId, name, email, null);
                        
                        // Check and register push token if user is logged in
                        if(currentUser != null) {
                            // Push registration is checked only when a user is saved.
                            CleverTapManager.ensurePushRegisteredForCurrentUser(mContext);
                        }
                    } catch (Exception e) {
                        ContraUtils.log(TAG, "e", "Error updating settings: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                ContraUtils.log(TAG, "e", error, "refreshSettings failure");
            }
        };
        api().getSettings(settingsCallBack);
    }

    /**
     * Refreshes the access token and blocks the calling thread until the attempt finishes. It
     * returns at once when there is no current user id, no username, or a refresh already marked
     * running. The refresh request runs synchronously on a new thread that this method joins; a
     * missing grant or refresh token, or a 400 or 401 answer, starts the SSO fallback instead.
     */
    public void refreshToken() {
        Log.d(TAG,
                String.format("refreshToken with %s %s %s",
                        prefGlobal.getCurrentUserId(),
                        mPrefs.getUsername(),
                        isRefreshingToken));

        if (prefGlobal.getCurrentUserId() == null || mPrefs.getUsername() == null || isRefreshingToken) {
            return;
        }

        // True when this call obtained the permit; false means another refresh holds it and the
        // else branch waits.
        boolean alreadyLocked = this.sRefreshTokenLock.tryAcquire();

        if (alreadyLocked) {
            isRefreshingToken = true;
            final ApiCommon apiClient = this;
            // The grant is read once; the two checks below divert to the SSO fallback when it or
            // its refresh token is missing, tracking each case with its own reason before
            // releasing the permit.
            final OAuthApi.Grant grant = prefGlobal.getGrant();

            if (grant == null) {
                // No refresh token presented, let's attempt to login with the token stored on AccountAuthController
                ContraUtils.log(TAG, "d", "No refresh token available, attempting fallback login");

                // EXIT POINT 1: No grant/refresh token available
                Map<String, Object> baseAttributes = ErrorAttributesHelper.errorAttributesWithSource(
                    "ApiCommon.refreshToken", 
                    null, // no error available here
                    null, // no Retrofit response available here
                    null  // no attempt count available here
                );
                
                Map<String, Object> additionalInfo = new HashMap<String, Object>();
                additionalInfo.put("reason", "No grant (refresh token) available");
                
                ErrorAttributesHelper.addToResult(baseAttributes, additionalInfo);
                Map<String, String> attributes = ErrorAttributesHelper.convertToAwsAttributes(baseAttributes);
                
                // Track the failure
                LanravoApplicationDelegate.getCognitoTrackManager()
                        .trackEvent("TOKEN_REFRESH_FAILED_AFTER_ALL_RETRIES", attributes, null);
                
                // A login attempt completes asynchronously, so the permit and flag are released
                // here before its result arrives; only the no-credential path runs to its end
                // before this call returns.
                attemptSSOLoginWithRetry(0);
                this.sRefreshTokenLock.release();
                isRefreshingToken = false;
                return;
            }

            // Grant exists without a refresh token; fall back to SSO login
            if(grant.refreshToken == null) {
                ContraUtils.log(TAG, "d", "Grant exists but refresh token is null, attempting fallback login");
                
                // EXIT POINT 2: Grant exists but refresh token is null
                Map<String, Object> baseAttributes = ErrorAttributesHelper.errorAttributesWithSource(
                    "ApiCommon.refreshToken", 
                    null, // no error available here
                    null, // no Retrofit response available here
                    null  // no attempt count available here
                );
                
                Map<String, Object> additionalInfo = new HashMap<String, Object>();
                additionalInfo.put("reason", "Grant exists but refresh token is null");
                
                ErrorAttributesHelper.addToResult(baseAttributes, additionalInfo);
                Map<String, String> attributes = ErrorAttributesHelper.convertToAwsAttributes(baseAttributes);
                
                // Track the failure
                LanravoApplicationDelegate.getCognitoTrackManager()
                        .trackEvent("TOKEN_REFRESH_FAILED_AFTER_ALL_RETRIES", attributes, null);
                
                attemptSSOLoginWithRetry(0);
                this.sRefreshTokenLock.release();
                isRefreshingToken = false;
                return;
            }

            // Refresh-token grant request; the saved username is sent with the token and the sdk
            // scope.
            final Map<String, String> params = new HashMap<>();
            params.put("grant_type", "refresh_token");
            params.put("refresh_token", grant.refreshToken);
            params.put("scope", "sdk");
            params.put("username", mPrefs.getUsername());

            // The worker runs the synchronous token call; a new grant is stored through
            // OAuthUpdateCallback with no caller callback, so only the grant, its time and the
            // standard header change.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.d(TAG, String.format("thread auth with %s", params.keySet().toString()));

                        // Synchronous Retrofit call: a network or HTTP failure surfaces as an
                        // exception caught below rather than through a callback.
                        OAuthApi.Grant newGrant = oauth().token(params);

                        // Response is passed as null; the one-argument OAuthUpdateCallback has no
                        // nested callback, so nothing reads it.
                        Callback<OAuthApi.Grant> callback = new OAuthUpdateCallback(apiClient);
                        callback.success(newGrant, null);

                        // Clearing the flag here lets new refreshes start; the cache invalidation
                        // that follows has its own try, so its errors stay out of the outer
                        // handler and the stored grant remains.
                        isRefreshingToken = false;

                        // COORDINATION: Invalidate PreLaunchManager cache since token has changed
                        try {
                            PreLaunchManager preLaunchManager = LanravoApplicationDelegate.getPreLaunchManager();
                            if (preLaunchManager != null) {
                                preLaunchManager.invalidateCacheOnTokenChange();
                                ContraUtils.log(TAG, "d", "COORDINATION: PreLaunchManager cache invalidated on token refresh");
                            } else {
                                ContraUtils.log(TAG, "d", "PreLaunchManager not available for cache invalidation");
                            }
                        } catch (Exception e) {
                            ContraUtils.log(TAG, "e", "Error invalidating PreLaunchManager cache: " + e.getMessage());
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Auth error", e);
                        boolean shouldAttemptLogout = false;
                        if(e instanceof RetrofitError) {
                            RetrofitError retrofitError = (RetrofitError)e;
                            if(retrofitError.getResponse() != null) {
                                int status = retrofitError.getResponse().getStatus();
                                // Only a RetrofitError carrying a response with status 400 or 401
                                // counts as a rejected refresh token; errors without a response
                                // and other statuses take the non-recoverable branch.
                                shouldAttemptLogout = (status == SC_UNAUTHORIZED || status == SC_BAD_REQUEST);
                            }
                        }

                        // shouldAttemptLogout is true only for a RetrofitError, so the cast below
                        // always succeeds.
                        if (shouldAttemptLogout) {
                            // might be a recoverable error. Try again from the AccountAuthController instance
                            ContraUtils.log(TAG, "d", "Refresh token failed, attempting fallback login");
                            
                            // EXIT POINT 3: Refresh token failed with 401/400
                            Map<String, Object> baseAttributes = ErrorAttributesHelper.errorAttributesWithSource(
                                "ApiCommon.refreshToken", 
                                e, 
                                ((RetrofitError)e).getResponse(), 
                                null  // no attempt count available here
                            );
                            
                            // Add reason field to the base attributes
                            Map<String, Object> additionalInfo = new HashMap<String, Object>();
                            additionalInfo.put("reason", "Refresh token failed, attempting fallback");
                            
                            ErrorAttributesHelper.addToResult(baseAttributes, additionalInfo);
                            Map<String, String> attributes = ErrorAttributesHelper.convertToAwsAttributes(baseAttributes);
                            
                            // Track the failure
                            LanravoApplicationDelegate.getCognitoTrackManager()
                                    .trackEvent("TOKEN_REFRESH_FAILED_AFTER_ALL_RETRIES", attributes, null);
                            
                            // The fallback leaves isRefreshingToken set; the SSO attempts clear it
                            // on success or on their final failure.
                            attemptSSOLoginWithRetry(0);
                        } else {
                            ContraUtils.log(TAG, "e", "Refresh token failed with non-recoverable error: " + e.getMessage());
                            
                            // EXIT POINT 4: Refresh token failed (non-recoverable)
                            Map<String, Object> baseAttributes = ErrorAttributesHelper.errorAttributesWithSource(
                                "ApiCommon.refreshToken", 
                                e, 
                                null, // no Retrofit response available here
                                null  // no attempt count available here
                            );
                            
                            Map<String, Object> additionalInfo = new HashMap<String, Object>();
                            additionalInfo.put("reason", "Non-recoverable error");
                            
                            ErrorAttributesHelper.addToResult(baseAttributes, additionalInfo);
                            Map<String, String> attributes = ErrorAttributesHelper.convertToAwsAttributes(baseAttributes);
                            
                            // Track the final failure
                            LanravoApplicationDelegate.getCognitoTrackManager()
                                    .trackEvent("TOKEN_REFRESH_FAILED_AFTER_ALL_RETRIES", attributes, null);
                            
                            // the lock is released by the caller once this thread has finished
                            isRefreshingToken = false;
                        }
                    }
                }
            });
            t.start();

            try {
                // join makes refreshToken synchronous for its caller; an interrupt ends the wait
                // but not the worker, and the permit is released in either case.
                t.join();
            } catch (InterruptedException e) {
                Log.e(TAG, "Could not refresh token");
                ContraUtils.log(this.getClass().getSimpleName(), "e", e, "Could not refresh token");
            } finally {
                this.sRefreshTokenLock.release();
            }

        } else {
            // Reached when the flag was clear but another refresh held the permit; taking the
            // permit and handing it back makes this caller return only after that refresh releases
            // it.
            Log.w(TAG, "sRefreshTokenLock already in use");

            sRefreshTokenLock.acquireUninterruptibly();
            sRefreshTokenLock.release();
        }
    }

    /**
     * Calls the blocking refreshToken only when the local expiry check says the token is past its
     * lifetime; an unknown expiry never triggers a refresh here.
     */
    public void refreshTokenIfExpired(){
        if (isTokenExpired()) {
            ContraUtils.log(TAG, "d", "Token expired locally, refreshing synchronously before API call");
            if (prefGlobal.getCurrentUserId() != null
                    && mPrefs.getUsername() != null
                    && !isRefreshingToken) {
                refreshToken();
            }
        }
    }

    /**
     * Asynchronous refresh reporting to callback: the permit taken here is released inside the
     * result callbacks, not on return. Early returns for a missing user id or username, a refresh
     * already running, no stored grant, or the permit held elsewhere never call callback. Both
     * outcomes pass null to callback.
     */
    public void refreshTokenWithCallback(final LanravoCallback callback) {
        if (prefGlobal.getCurrentUserId() == null || mPrefs.getUsername() == null ||
                isRefreshingToken) {
            return;
        }

        boolean alreadyLocked = this.sRefreshTokenLock.tryAcquire();

        if (alreadyLocked) {
            isRefreshingToken = true;
            final OAuthApi.Grant grant = prefGlobal.getGrant();

            // Unlike refreshToken there is no SSO fallback here; the permit and flag are simply
            // released.
            if (grant == null) {
                this.sRefreshTokenLock.release();
                isRefreshingToken = false;
                return;
            }

            final Map<String, String> params = new HashMap<>();
            params.put("grant_type", "refresh_token");
            params.put("refresh_token", grant.refreshToken);
            params.put("scope", "sdk");
            params.put("username", mPrefs.getUsername());

            // The two-argument OAuthUpdateCallback leaves logoutCurrentUserOnFailure false, so a
            // rejected refresh keeps the stored grant; on success the grant is stored and the
            // header rebuilt before the inner success runs.
            oauth().token(params, new OAuthUpdateCallback(
                    this, new LanravoCallback(null, false, false) {
                @Override
                public void failure(LanravoError error) {
                    // Flag and permit are released before notifying, so the caller's callback can
                    // start another refresh.
                    isRefreshingToken = false;
                    sRefreshTokenLock.release();

                    ContraUtils.log("refreshToken", "d", "refresh with callback failed");

                    if(callback != null) {
                        callback.failure(null);
                    }
                }

                @Override
                public void success(Object data) {
                    // The pre-launch cache is invalidated because the token changed; errors there
                    // are logged and the caller still gets success.
                    isRefreshingToken = false;
                    sRefreshTokenLock.release();

                    ContraUtils.log("refreshToken", "d", "refresh with callback success");

                    try {
                        PreLaunchManager preLaunchManager = LanravoApplicationDelegate.getPreLaunchManager();
                        if (preLaunchManager != null) {
                            preLaunchManager.invalidateCacheOnTokenChange();
                            ContraUtils.log("refreshToken", "d", "COORDINATION: PreLaunchManager cache invalidated on callback token refresh");
                        }
                    } catch (Exception e) {
                        ContraUtils.log("refreshToken", "e", "Error invalidating PreLaunchManager cache: " + e.getMessage());
                    }

                    if(callback != null) {
                        callback.success(null);
                    }
                }
            }));

        } else {
            sRefreshTokenLock.acquireUninterruptibly();
            sRefreshTokenLock.release();
        }
    }

    /**
     * Rebuilds the standard header from the stored grant; OAuthUpdateCallback calls it after
     * storing each grant so later requests carry the new Bearer token.
     */
    void setAuthToken() {
        mLanravoInterceptor.setAuthHeader(this.createAuthHeader());
    }

    public UserApi user() {
        return mUserApi;
    }

    /**
     * Hooks with empty default bodies; a subclass overrides only the ones it needs.
     */
    public static class CompletionCallback {
        public void complete() {
        }

        public void error(Exception error) {
        }
    }

    /**
     * Checks a username and password with a password grant request but stores nothing:
     * VerifyOnlyOAuthCallback neither saves the returned grant nor clears the stored one on
     * failure, so the current session is untouched.
     */
    public void verifyCredentials(final String username, final String password, final LanravoCallback callback) {
        final Map<String, String> params = new HashMap<>();
        params.put("grant_type", "password");
        params.put("username", username);
        params.put("password", password);
        params.put("scope", "sdk");
        oauth().token(params, new VerifyOnlyOAuthCallback(this, callback));
    }

    /**
     * Same check for an external identity token, using the JWT bearer grant type.
     */
    public void verifyCredentialsWithFedToken(@NonNull String idToken, @NonNull String authType, final LanravoCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("grant_type", "urn:ietf:params:oauth:grant-type:jwt-bearer");
        params.put("assertion", idToken);
        params.put("auth_type", authType);
        params.put("scope", "sdk");
        oauth().token(params, new VerifyOnlyOAuthCallback(this, callback));
    }


    /**
     * Password grant login; the returned grant replaces the stored one and the standard header
     * switches to it. With logoutCurrentUserOnFailure true, a 400 or 401 answer clears the stored
     * grant before callback.failure runs.
     */
    public void login(final String username, final String password, final LanravoCallback callback,
                      final boolean logoutCurrentUserOnFailure) {
        Map<String, String> params = new HashMap<>();
        params.put("grant_type", "password");
        params.put("username", username);
        params.put("password", password);
        params.put("scope", "sdk");
        oauth().token(params,  new OAuthUpdateCallback(this, callback,
                logoutCurrentUserOnFailure));
    }


    /**
     * Retrofit callback for grant-producing requests. On success it stores the grant with the
     * current time, which isTokenExpired later uses, rebuilds the standard header and then
     * notifies the nested callback with the HTTP response rather than the grant. On failure it
     * clears the grant only for 400 or 401 when logoutCurrentUserOnFailure was set.
     */
    private class OAuthUpdateCallback implements Callback<OAuthApi.Grant> {

        protected ApiCommon client;
        protected LanravoCallback callback;
        /**
         * False unless the three-argument constructor sets it, so the one- and two-argument forms
         * never clear the grant.
         */
        private boolean logoutCurrentUserOnFailure;

        OAuthUpdateCallback(ApiCommon client) {
            this.client = client;
        }

        OAuthUpdateCallback(ApiCommon client, LanravoCallback callback) {
            this.client = client;
            this.callback = callback;
        }

        OAuthUpdateCallback(ApiCommon client, LanravoCallback callback, boolean logoutCurrentUserOnFailure) {
            this.client = client;
            this.callback = callback;
            this.logoutCurrentUserOnFailure = logoutCurrentUserOnFailure;
        }

        @Override
        public void failure(RetrofitError error) {

            // A failure without a response, such as a network error, never counts as unauthorized.
            boolean isUnauthorized =  error.getResponse() != null
                    && (error.getResponse().getStatus() == SC_UNAUTHORIZED
                    || error.getResponse().getStatus() == SC_BAD_REQUEST);

            if(isUnauthorized && this.logoutCurrentUserOnFailure) {
                prefGlobal.clearGrant();
            }

            if (this.callback != null) {
                this.callback.failure(error);
            }
        }

        @Override
        public void success(OAuthApi.Grant grant, Response response) {
            // update the new grant in SharedPreferences
            client.prefGlobal.updateGrant(grant, System.currentTimeMillis());

            // update the new token in the adapter
            client.setAuthToken();

            if (this.callback != null) {
                // The nested callback gets the HTTP response, not the grant; callers read the new
                // grant from LanravoPreferences, where it is already saved.
                this.callback.success(response);
            }
        }
    }

    /**
     * Used for credential checks: it overrides both outcomes so the grant is neither saved on
     * success nor cleared on failure.
     */
    private class VerifyOnlyOAuthCallback extends OAuthUpdateCallback {
        VerifyOnlyOAuthCallback(ApiCommon client, LanravoCallback callback) {
            super(client, callback);
        }

        @Override
        public void success(OAuthApi.Grant grant, Response response) {
            // don't save the data, but notify the callback of success
            if (this.callback != null) {
                this.callback.success(response);
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if (this.callback != null) {
                this.callback.failure(error);
            }
        }
    }
}
