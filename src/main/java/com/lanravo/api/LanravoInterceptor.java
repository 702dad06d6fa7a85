/*
 * Adds the app's identity, auth and fingerprint headers to outgoing HTTP calls and retries calls
 * to the app's own servers, for both the OkHttp chain and the older Retrofit RequestInterceptor
 * path. Most header values sit in static fields filled through the setters, so every instance
 * shares them, while the auth header lives in a synchronized instance field. The OkHttp intercept
 * sends other hosts once. For own hosts it runs a loop that waits out token refreshes, refreshes
 * the token, rebuilds headers, and then by status code stops, refreshes auth on 401, opens the
 * disabled screen on 403, or retries once with a forced location update on a stale-location 409.
 * The nested ETagInterceptor stores ETags per URL and sends them back, and Creator hands out one
 * shared LanravoInterceptor.
 */
package com.lanravo.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.facebook.react.modules.network.NetworkInterceptorCreator;
import com.safedk.android.utils.Logger;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.activity.AppDisabledActivity;
import com.lanravo.activity.LoadingActivity;
import com.lanravo.activity.LanravoInternalActivity;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.model.Error;
import com.lanravo.security.Fingerprint;
import com.lanravo.security.SecurityUtil;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.storage.LanravoAssetManager;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.tracking.CognitoTrackManager;
import com.lanravo.tracking.ErrorAttributesHelper;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.DateUtils;
import com.lanravo.util.LanravoConstants;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Semaphore;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit.RequestInterceptor;

/**
 * Implements both interceptor interfaces, so one object can serve the Retrofit request facade and
 * the OkHttp chain.
 */
public class LanravoInterceptor implements RequestInterceptor, Interceptor {
    public static final String TAG = "LANRAVO_INTERCEPTOR";
    /**
     * Bounds authAttempts, which starts at 1 and rises only on a 401 while the token is unchanged:
     * 401, refresh, count 2; 401, refresh, count 3; the loop then ends and returns that last 401
     * response.
     */
    private static final int MAX_API_ATTEMPTS = 2;
    /**
     * Bounds serverAttempts, which rises only when an attempt throws: throws at 1 then sleep,
     * throws at 2 then sleep, throws at 3 and the count reaches 4, so an IOException is thrown
     * after three tries.
     */
    private static final int MAX_SERVER_ATTEMPTS = 3;
    /**
     * Milliseconds passed to Thread.sleep. An X-Lanravo-Retry-After header replaces it for the
     * rest of the call, so a value of "3000" makes later waits 3000 ms.
     */
    private static final int RETRY_DEFAULT = 1500;

    /**
     * Compared case-insensitively with the error name of a 403 on a settings path.
     */
    private static final String DEVICE_TIME_ERROR = "INVALID_DEVICE_TIME";

    /**
     * Matched exactly and case-sensitively against the error name, whatever the status code. A
     * match ends the retry loop and returns the response as it is.
     */
    private static final String[] NO_RETRY_ERRORS = new String[]{"JOIN_NEEDS_FULL_REG", "INVALID_JOINTOURNAMENT_REQUEST",
            "JOIN_ALREADY_PLAYING_SYNC", "JOIN_INSUFFICIENT_FUND", "DEPOSIT_ERROR",
            "DEPOSIT_DUPLICATE_PAYMENT_INFO", "OFFER_EXPIRED", "DEPOSIT_BAD_OFFER",
            "DEPOSIT_PROMO_INVALID", "DEPOSIT_PENDING_WITHDRAWAL", "CREDIT_CARD_DEPOSIT_DISABLED",
            "INVALID_USER_ID", "PARAMETER_VALIDATION_ERROR", "DEPOSIT_EXCEEDED_MAX_REJECTED_TRANSACTIONS"};
    private static final String OUT_OF_DATE_PROMPT = "out.of.date.prompt";

    /**
     * These statics are shared by every instance and read each time headers are built. On the
     * OkHttp path a null value means the header is left out.
     */
    private static String deviceId = null;
    private static String gameId = null;
    private static String location = null;
    private static String MACAddress = null;
    private static String serverURL = null;
    private static String acceptLanguage = null;
    private static String packageId = null;

    /**
     * Supplies token refresh, the auth token and settings refresh. Set through setApiCommon and
     * shared by all instances.
     */
    private static ApiCommon apiCommon = null;

    /**
     * Read and written only through the synchronized getAuthHeader and setAuthHeader, so threads
     * running requests see the latest token.
     */
    private String mAuth;
    /**
     * One permit, so only one forced location update runs at a time. Other threads that hit a
     * stale location block until its callback releases the permit.
     */
    private static Semaphore sLocationSemaphore = new Semaphore(1);

    private static String RestAPIFailureEvent = "REST_API_FAILURE";
    private static String RestAPISuccessEvent = "REST_API_SUCCESS";

    /**
     * Returns a copy of the request with Lanravo headers. header() replaces any existing value, so
     * running this again on an already-headed request overwrites instead of duplicating. If
     * anything throws, the original request is sent without these headers.
     */
    private Request addLanravoHeaders(final Request request) {
        try {
            final Request.Builder requestBuilder = request.newBuilder();
            // A new random value on every call is passed to hashSignature, so the token differs
            // between requests.
            final String randomLanravoApp = Integer.toString(new Random().nextInt(74));
            final LanravoPreferences preferences = LanravoPreferences.instance();
            // Read fresh on every build. Rebuilding after a forced location update therefore
            // carries the new location.
            String locationHeader = LanravoApplicationDelegate.getLocationUtils().getLastLocation();
            if (locationHeader != null) {
                requestBuilder.header("X-Lanravo-Location", locationHeader);
            }

            // A Lanravo-App-Token-Extended value already on the request is kept.
            if (request.header("Lanravo-App-Token-Extended") == null) {
                //Lanravo-App-Token-Extended
                String hash = SecurityUtil.hashSignature(randomLanravoApp);
                if (hash != null) {
                    requestBuilder.header("Lanravo-App-Token-Extended", hash);
                }
            }

            String token = getAuthHeader();
            if (token != null) {
                requestBuilder.header("Authorization", token);
            }
            //Lanravo-Fingerprint-Token
            final String fingerprint = Fingerprint.fingerprint(LanravoApplicationDelegate.getContext(), deviceId, false);
            if (fingerprint != null) {
                requestBuilder.header("Lanravo-Fingerprint-Token", fingerprint);
            }
            //Lanravo-Fingerprint-Extended-Token
            final String extendedFingerprint = Fingerprint.fingerprint(LanravoApplicationDelegate.getContext(), deviceId, true);
            if (extendedFingerprint != null) {
                requestBuilder.header("Lanravo-Fingerprint-Extended-Token", extendedFingerprint);
            }

            requestBuilder.header("X-Lanravo-Sdk-Version", "2026.0.14");
            // An empty string stands in for a null OTA version, so this header is always present
            // on this path.
            requestBuilder.header("X-Lanravo-Ota-Version", preferences.getOTAVersion() != null ? preferences.getOTAVersion() : "");

            if (deviceId != null) {
                requestBuilder.header("X-Lanravo-Device-Id", deviceId);
            }

            requestBuilder.header("X-Lanravo-Platform", "Android");
            requestBuilder.header("X-Lanravo-OS-Version", Build.VERSION.RELEASE);
            requestBuilder.header("X-Lanravo-Device", Build.MODEL);
            requestBuilder.header("Content-Type", "application/json");

            if (gameId != null) {
                requestBuilder.header("X-Lanravo-Game", gameId);
            }

            if (packageId != null) {
                requestBuilder.header("X-Lanravo-Android-Package-Id", packageId);
            }

            if (acceptLanguage != null) {
                requestBuilder.header("Accept-Language", acceptLanguage);
            }

            // Both time headers are set on every rebuild. Because the retry loop rebuilds on each
            // pass, the queue date marks the latest attempt, and trackAnalyticsForRequest measures
            // round-trip time from it.
            final String timezoneOffset = DateUtils.getTimeZoneOffset(new Date());
            if (timezoneOffset != null) requestBuilder.header("Lanravo-Timezone-Offset", timezoneOffset);

            final String queueDate = com.amazonaws.util.DateUtils.formatISO8601Date(new Date());
            if (queueDate != null) requestBuilder.header("X-Lanravo-Request-Queue-Date", queueDate);

            // Removed first so no User-Agent from the incoming request survives alongside the
            // built one.
            requestBuilder.removeHeader("User-Agent");
            String userAgent = getUserAgent();
            if(userAgent != null) {
                requestBuilder.header("User-Agent", userAgent);
            }

            final Request finalRequest = requestBuilder.build(); //New request will be unmodifiable
            ContraUtils.log(TAG, "d", String.format(Locale.getDefault(), "addLanravoHeaders complete -> [Game: %s, %s]", gameId, finalRequest.url()));
            return finalRequest;

        } catch (Exception e) {
            ContraUtils.log(TAG, "e", e, "Error adding Lanravo headers");
            return request;
        }
    }


    /**
     * Formats "package/version (model, Android release)". For example, package "com.example",
     * version "3.2", model "ModelX" and release "14" give "com.example/3.2 (ModelX, Android 14)".
     * A null field prints as "null".
     */
    private String getUserAgent() {
        final LanravoPreferences preferences = LanravoPreferences.instance();
        return String.format("%s/%s (%s, Android %s)", packageId, preferences.getApplicationVersion(),
                Build.MODEL,
                Build.VERSION.RELEASE);

    }

    /**
     * Called for every 403 in the retry loop. Nothing happens if the disabled screen is already
     * showing, for oauth paths, or for hosts containing "cdn". A settings path opens the disabled
     * screen, and any other path asks apiCommon to refresh settings, when apiCommon is set.
     */
    private void handleForbiddenStatusCode(Request request, Response response) {

        if (AppDisabledActivity.isPresented()) {
            return;
        }
        HttpUrl url = request.url();
        List<String> pathSegments = url.pathSegments();
        if (pathSegments.contains("oauth") || url.host().contains("cdn")) {
            return;
        } else if (pathSegments.contains("settings")) {
            Error error = Error.fromResponse(response);
            LanravoConstants.AppDisabledMode errorMode;
            // Chooses the device-time screen only when the server error names INVALID_DEVICE_TIME.
            // Any other 403 on settings, including one with no parseable error, uses the
            // binary-disabled mode.
            if (error != null && DEVICE_TIME_ERROR.equalsIgnoreCase(error.name)) {
                errorMode = LanravoConstants.AppDisabledMode.INVALID_DEVICE_TIME;

            } else {
                errorMode = LanravoConstants.AppDisabledMode.BINARY_DISABLED_MODE;
            }

            // Records a tracking event before the screen opens, carrying the mode, the status, the
            // URL and, when parsed, the server error name and message.
            Map<String, Object> errorDict = ErrorAttributesHelper.errorAttributesWithSource("LanravoInterceptor.handleForbiddenStatusCode", null, null, null);
            Map<String, Object> detailsDict = new HashMap<>();
            detailsDict.put("errorMode", errorMode.name());
            detailsDict.put("statusCode", "403");
            detailsDict.put("url", url.toString());
            if (error != null) {
                detailsDict.put("errorName", error.name);
                detailsDict.put("errorMessage", error.message == null ? "" : error.message);
            }

            ErrorAttributesHelper.addToResult(errorDict, detailsDict);
            Map<String, String> attributes = ErrorAttributesHelper.convertToAwsAttributes(errorDict);
            CognitoTrackManager cognitoTrackManager = LanravoApplicationDelegate.getCognitoTrackManager();
            if (cognitoTrackManager != null) {
                cognitoTrackManager.trackEvent("MAJOR_ERROR_SCREEN_PRESENTED", attributes, null, false);
            }
            // Uses the loading activity if one exists, then the home activity, as the screen to
            // start from.
            LanravoInternalActivity topActivity = LoadingActivity.getInstance();
            if (topActivity == null) {
                topActivity = HomeActivity.getHomeActivity();
            }

            final Intent appDisabledIntent = new Intent(topActivity != null ? topActivity : LanravoApplicationDelegate.getContext(), AppDisabledActivity.class);

            appDisabledIntent.putExtra("AppDisabledMode", errorMode.name());
            // The server's own words, shown by the device-time prompt.
            if (error != null) {
                appDisabledIntent.putExtra(AppDisabledActivity.EXTRA_SERVER_ERROR_MESSAGE, error.message);
            }

            // From an activity, the screen starts for a result with a fixed request code. Without
            // one, the application context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
            if (topActivity != null) {
                safedk_Activity_startActivityForResult_206f42f0b65887e835d87ee52d14d221(topActivity, appDisabledIntent, 4876);
            } else {
                appDisabledIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(LanravoApplicationDelegate.getContext(), appDisabledIntent);
            }

        } else if (apiCommon != null) {
            apiCommon.refreshSettings();
        }
    }


    /**
     * True only for a 422 whose error name is DEPOSIT_ERROR. The retry loop treats it as final.
     */
    private boolean isDeclinedDepositResponse(Response response) {
        if (response.code() != 422) return false;
        Error error = Error.fromResponse(response);
        if (error == null) return false;
        return "DEPOSIT_ERROR".equals(error.name);
    }

    /**
     * Checks the parsed error name against NO_RETRY_ERRORS for any status code. It returns false
     * when no error can be parsed.
     */
    private boolean isNonRetryErrorResponse(Response response) {
        Error error = Error.fromResponse(response);
        if (error == null) return false;

        String name = error.name;

        for (String errorName : NO_RETRY_ERRORS) {
            if (name.equals(errorName)) {
                return true;
            }
        }

        return false;
    }


    /**
     * True only for a 409 whose error name is one of the three join-location errors. This is the
     * only non-success case the loop retries.
     */
    private boolean isStaleLocationResponse(Response response) {
        if (response.code() != 409) return false;
        Error error = Error.fromResponse(response);
        if (error == null) return false;
        return "JOIN_STALE_LOCATION".equals(error.name) || "JOIN_NO_LOCATION".equals(error.name) || "JOIN_NO_CASH_LOCATION".equals(error.name);
    }

    /**
     * Defaults to true. Only a non-empty setting changes it, and any value other than "true",
     * ignoring case, turns it off. If reading the setting throws, the default is kept.
     */
    private boolean shouldRecordAPIFailureEvents() {
        boolean enabled = true;
        try {
            LanravoPreferences cache = LanravoPreferences.instance();
            String strAnalyticsEnabled = cache.getSettings().get("analytics.event.api.failure.enabled");
            if (strAnalyticsEnabled != null && !strAnalyticsEnabled.isEmpty()) {
                enabled = Boolean.parseBoolean(strAnalyticsEnabled);
            }
        } catch (Exception e) {
            ContraUtils.log(TAG, "w", "Invalid API failure analytics enabled setting: " + e.getMessage());
        }
        return enabled;
    }

    /**
     * Same rules as the failure setting, but the default is false, so success events are sent only
     * when the setting is "true".
     */
    private boolean shouldRecordAPISuccessEvents() {
        boolean enabled = false;
        try {
            LanravoPreferences cache = LanravoPreferences.instance();
            String strAnalyticsEnabled = cache.getSettings().get("analytics.event.api.success.enabled");
            if (strAnalyticsEnabled != null && !strAnalyticsEnabled.isEmpty()) {
                enabled = Boolean.parseBoolean(strAnalyticsEnabled);
            }
        } catch (Exception e) {
            ContraUtils.log(TAG, "w", "Invalid API success analytics enabled setting: " + e.getMessage());
        }
        return enabled;
    }

    public synchronized String getAuthHeader() {
        return mAuth;
    }

    /**
     * The Retrofit path adds its headers without null checks. Unlike addLanravoHeaders, it also
     * sends Lanravo-secure and X-Lanravo-State, and it never sends the queue date.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void intercept(RequestFacade request) {

        request.addHeader("Authorization", getAuthHeader());
        String locationAuth = LanravoApplicationDelegate.getLocationUtils().getLastLocation();
        if (locationAuth != null) {
            request.addHeader("X-Lanravo-Location", locationAuth);
        }
        LanravoPreferences preferences = LanravoPreferences.instance();
        request.addHeader("Lanravo-Fingerprint-Token", Fingerprint.fingerprint(LanravoApplicationDelegate.getContext(), deviceId, false));
        request.addHeader("Lanravo-Fingerprint-Extended-Token", Fingerprint.fingerprint(LanravoApplicationDelegate.getContext(), deviceId, true));
        request.addHeader("Lanravo-secure", SecurityUtil.getLanravoSecure() ? "1" : "0");
        request.addHeader("X-Lanravo-State", String.valueOf(preferences.getDeviceState()));
        request.addHeader("X-Lanravo-Ota-Version", preferences.getOTAVersion());
        request.addHeader("X-Lanravo-Sdk-Version", "2026.0.14");
        request.addHeader("X-Lanravo-Device-Id", deviceId);
        request.addHeader("X-Lanravo-Platform", "Android");
        request.addHeader("X-Lanravo-OS-Version", Build.VERSION.RELEASE);
        request.addHeader("X-Lanravo-Device", Build.MODEL);
        request.addHeader("X-Lanravo-Game", gameId);
        request.addHeader("X-Lanravo-Android-Package-Id", packageId);
        request.addHeader("Lanravo-Timezone-Offset", DateUtils.getTimeZoneOffset(new Date()));
        request.addHeader("Accept-Language", acceptLanguage);
        request.addHeader("User-Agent", getUserAgent());
    }

    /**
     * Each setter except setAuthHeader writes a static field, so a value set through one instance
     * applies to every instance.
     */
    public void setAcceptLanguage(String acceptLanguage) {
        LanravoInterceptor.acceptLanguage = acceptLanguage;
    }

    public void setApiCommon(ApiCommon api) {
        LanravoInterceptor.apiCommon = api;
    }

    /**
     * Unlike the other setters, this stores the token on this instance only.
     */
    public synchronized void setAuthHeader(String auth) {
        this.mAuth = auth;
    }

    public void setDeviceId(String deviceId) {
        LanravoInterceptor.deviceId = deviceId;
    }

    public void setGameId(String gameId) {
        LanravoInterceptor.gameId = gameId;
    }

    public void setLocation(String location) {
        LanravoInterceptor.location = location;
    }

    public void setMACAddress(String MACAddress) {
        LanravoInterceptor.MACAddress = MACAddress;
    }

    public void setPackageId(String packageId) {
        LanravoInterceptor.packageId = packageId;
    }

    public void setServerURL(String serverURL) {
        LanravoInterceptor.serverURL = serverURL;
    }


    /**
     * Requests to the events ingest path are not tracked. A null response counts as a failure. The
     * caller in intercept always passes a non-null response, so from there it records success
     * events, which are off unless the setting enables them.
     */
    public void trackAnalyticsForRequest(Request request, Response response) {
        String path = request.url().encodedPath() != null ? request.url().encodedPath() : "";
        if (path != null && path.contains("/v1/events/ingest")) {
            return;
        }
        boolean isFailure = response == null;
        String eventType = isFailure ? RestAPIFailureEvent : RestAPISuccessEvent;
        boolean shouldTrack = isFailure ? shouldRecordAPIFailureEvents() : shouldRecordAPISuccessEvents();
        if (!shouldTrack) {
            ContraUtils.log(TAG, "d", "API analytics disabled for event type: " + eventType);
            return;
        }
        String base = request.url().host() != null ? request.url().host() : "";
        String errorMsg = isFailure ? "There was an error" : "";
        Date startingTime = null;
        Double roundTripTime = null;
        Double retryCount = null;
        Double length = null;
        // Round trip is now minus the queue date in milliseconds. A request queued at t and
        // finished at t + 350 ms gives 350.0.
        if (request.headers().get("X-Lanravo-Request-Queue-Date") != null) {
            startingTime = com.amazonaws.util.DateUtils.parseISO8601Date(request.headers().get("X-Lanravo-Request-Queue-Date"));
            long dif = new Date().getTime() - startingTime.getTime();
            roundTripTime = (double) dif;
        }
        // Read only when the header is present on the request. Otherwise retryCount stays null.
        if (request.headers().get("X-Lanravo-Request-Retry-Count") != null) {
            double value = Double.parseDouble(request.headers().get("X-Lanravo-Request-Retry-Count"));
            retryCount = value;
        }
        if (response != null) {
            // Taken from the response's Content-Length header when present. Otherwise the value
            // stays null.
            if (response.headers().get("Content-Length") != null) {
                double value = Double.parseDouble(response.headers().get("Content-Length"));
                length = value;
            }
        }
        Map<String, String> metaTagArg = new HashMap<>();
        metaTagArg.put("path", path);
        metaTagArg.put("baseURL", base);
        metaTagArg.put("statusCode", response != null ? String.valueOf(response.code()) : null); //can be null too if (error)
        metaTagArg.put("error", errorMsg);
        Map<String, Double> valueTagArg = new HashMap<>();
        valueTagArg.put("roundtrip", roundTripTime); //can be null too
        valueTagArg.put("retryCount", retryCount); //can be null too
        valueTagArg.put("contentLength", length); //can be null too
        // Null values in both maps go through as they are, as the inline notes above say.
        LanravoApplicationDelegate.getCognitoTrackManager().trackEvent(eventType, metaTagArg, valueTagArg);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = null;
        HttpUrl httpUrl = request.url();
        String host = httpUrl.host();
        boolean isSpectator = false;

        // A host of "", "null" or "undefined" gets a code-0 response with a text body, and the
        // network is never called.
        if(request.url() == null || host.equals("") || host.equals("null") || host.equals("undefined")) {
            final ResponseBody body = ResponseBody.create(MediaType.parse("application/json"), "Invalid request, please try again");
            return new Response.Builder().code(0).message("LanravoInterceptor Failure").body(body).request(request).build();
        }

        // Own servers (".lanravo.com" hosts and the configured game and payment hosts) get token
        // refresh and retry handling. Such a host that contains any public API pattern counts as
        // spectator and skips it.
        LanravoPreferences ownPrefs = LanravoPreferences.instance();
        // A host counts as its own server when it ends with ".lanravo.com" or equals the host of
        // the configured game or payment URL.
        boolean isLanravoServer = host.endsWith(".lanravo.com") || (ownPrefs != null
                && (host.equals(HttpUrl.parse(ownPrefs.getLanravoGameUrl()).host())
                || host.equals(HttpUrl.parse(ownPrefs.getLanravoPaymentUrl()).host())));
        if (isLanravoServer) {
            // Patterns are matched as substrings of the host. The first match marks the request as
            // spectator.
            List<String> patterns = LanravoPreferences.instance().getPublicApiPatterns();

            if (patterns != null && !patterns.isEmpty()) {
                for (String pattern : patterns) {
                    if (host.contains(pattern)) {
                        isSpectator = true;
                        break;
                    }
                }
            }
        }
        // Other hosts go straight through once. If that throws IOException, the loop below retries
        // them, adding Lanravo headers only for own hosts, but never refreshes the token for them.
        if (!isLanravoServer || isSpectator) {
            try {
                response = chain.proceed(request);
                ContraUtils.log(this.getClass().getSimpleName(), "d", String.format("REQUEST %s", request.url().toString()));
                ContraUtils.log(this.getClass().getSimpleName(), "d", String.format("RESPONSE %d", response.code()));
                return response;
            } catch (IOException e) {
                // Fall back to the retrying path below
            }
        }
        // Both counters start at 1. retryDelay begins at RETRY_DEFAULT and can be raised by the
        // server.
        int serverAttempts = 1;
        int authAttempts = 1;
        int retryDelay = RETRY_DEFAULT;
        while (serverAttempts <= MAX_SERVER_ATTEMPTS && authAttempts <= MAX_API_ATTEMPTS) {
            try {
                // While another refresh runs, this sleeps and loops again without touching either
                // counter, so the wait lasts as long as the refresh does.
                if (apiCommon.isRefreshingToken()) {
                    // Wait for the running token refresh before trying again
                    Thread.sleep(retryDelay);
                    continue;
                }
                // Only own, non-spectator hosts get a token check and the auth token set before
                // the headers are built.
                if (apiCommon != null && isLanravoServer && !isSpectator) {
                    apiCommon.refreshTokenIfExpired();
                    apiCommon.setAuthToken();
                }

                // Headers are rebuilt from the original request on every pass, so each attempt
                // carries the current token and a new queue date.
                final Request headerRequest = isLanravoServer ? addLanravoHeaders(request) : request;
                // Captures the token used for this attempt, so a 401 can tell whether another
                // thread has already replaced it.
                final String authHeader = getAuthHeader();
                // OkHttp needs the previous response closed before the chain is asked to proceed
                // again.
                if (response != null) {
                    response.close();
                }
                response = chain.proceed(headerRequest);
                if (response.headers() == null) {
                    break;
                }
                // The header is parsed as an int. A non-numeric value throws, and the catch below
                // counts that as a failed server attempt.
                if (response.header("X-Lanravo-Retry-After") != null) {
                    retryDelay = Integer.valueOf(response.header("X-Lanravo-Retry-After"));
                }

                final int code = response.code();
                // A 2xx, a declined deposit, or a no-retry error name ends the loop, and that
                // response is returned.
                if ((code >= 200 && code < 300) || isDeclinedDepositResponse(response) || isNonRetryErrorResponse(response)) {
                    break;
                } else if (response.code() == 401) {
                    // The token is refreshed and counted only if it still equals the one sent. If
                    // another thread already changed it, the loop simply retries with the new
                    // token at no cost to authAttempts.
                    if (authHeader == null ? getAuthHeader() == null : authHeader.equals(getAuthHeader())) {
                        apiCommon.refreshToken();
                        authAttempts++;
                    }
                    continue;
                } else if(response.code() == 403){
                    handleForbiddenStatusCode(request, response);
                    break;
                }

                // Any other status, such as a 500, ends the loop and is returned without a retry.
                // Only a stale-location 409 goes on.
                if (!isStaleLocationResponse(response)) {
                    break;
                }
                ContraUtils.log(this.getClass().getSimpleName(), "i", "Received Stale Location Error");
                // The thread that gets the permit starts a forced update whose callback releases
                // it. The acquire just below then blocks every thread, the starter included, until
                // that update ends. Each thread then reads the location and releases the permit
                // again.
                if (sLocationSemaphore.tryAcquire()) {
                    LanravoApplicationDelegate.getLocationUtils().getForceUpdatedLocation(v -> sLocationSemaphore.release());
                }
                sLocationSemaphore.acquireUninterruptibly();
                location = LanravoApplicationDelegate.getLocationUtils().getLastLocation();
                sLocationSemaphore.release();
                // Logs the location header still on the request from before the rebuild.
                ContraUtils.log(this.getClass().getSimpleName(), "i", String.format("Retry Location Header: %s", request.header("X-Lanravo-Location")));
                // Rebuilding replaces X-Lanravo-Location with the fresh location instead of adding
                // a second copy. After this one retry the loop ends, whatever the outcome.
                request = addLanravoHeaders(request);
                response.close();
                response = chain.proceed(request);
                break;
            } catch (Exception e) {
                ContraUtils.log(this.getClass().getSimpleName(), "e", e, "Request failed; request: " + request.toString());
                if (++serverAttempts <= MAX_SERVER_ATTEMPTS) {
                    try {
                        Thread.sleep(retryDelay);
                        continue;
                    } catch (InterruptedException ex) {
                        ContraUtils.log(this.getClass().getSimpleName(), "e", ex, "Interrupted Exception");
                    }
                }
                throw new IOException(e.getMessage(), e);
            }
        }
        // Tracks using response.request(), the request as actually sent, so the queue date and
        // host it reads belong to the final attempt.
        if (response != null) {
            trackAnalyticsForRequest(response.request(), response);
            return response;
        }

        // If the loop ends with no response, a code-0 response is returned instead of throwing.
        final ResponseBody body = ResponseBody.create(MediaType.parse("application/json"), "Unable to contact server, please try again");
        return new Response.Builder().code(0).protocol(Protocol.HTTP_1_1).body(body).message("LanravoInterceptor Failure").request(request).build();

    }

    /**
     * Logs the call through the SafeDK logger, does nothing when the intent is null, and otherwise
     * starts it for a result from the given activity.
     */
    public static void safedk_Activity_startActivityForResult_206f42f0b65887e835d87ee52d14d221(Activity p0, Intent p1, int p2) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (p1 == null) {
            return;
        }
        p0.startActivityForResult(p1, p2);
    }

    /**
     * Same pattern as above, for a plain startActivity on a context.
     */
    public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context p0, Intent p1) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (p1 == null) {
            return;
        }
        p0.startActivity(p1);
    }

    /**
     * Remembers the ETag of each response by its full URL string and sends it back as
     * if-none-match on the next request for that URL.
     */
    @Singleton
    public static class ETagInterceptor implements Interceptor {
        private static final String E_TAG = "ETag";
        /**
         * HTTP header names are case-insensitive, so this lowercase name works as If-None-Match.
         */
        private static final String IF_NONE_MATCH = "if-none-match";

        @Inject
        PreferencesManager.LanravoManager mLanravoManager;

        @Inject
        LanravoAssetManager mAssetManager;

        @Inject
        ETagInterceptor() {
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            String url = request.url().toString();
            // The key is the whole URL string including the query, so the same path with different
            // parameters keeps its own ETag.
            if (mLanravoManager.hasETag(url)) {
                request = request.newBuilder()
                        .addHeader(IF_NONE_MATCH, mLanravoManager.getETag(url))
                        .build();
            }
            Response response = chain.proceed(request);
            String eTag = response.header(E_TAG);
            // Null and empty ETags are ignored, so a response without one keeps the stored value
            // for its URL.
            if (eTag != null && !eTag.equals("")) {
                mLanravoManager.updateETag(url, eTag);
            }
            return response;
        }
    }

    /**
     * Hands out one LanravoInterceptor, created on the first call and returned on later ones, so
     * all callers share its auth token as well as the static header values.
     */
    public static class Creator implements NetworkInterceptorCreator {
        private static LanravoInterceptor sLanravoInterceptor;

        @Override
        public Interceptor create() {
            if (sLanravoInterceptor == null) {
                sLanravoInterceptor = new LanravoInterceptor();
            }
            return sLanravoInterceptor;
        }
    }
}
