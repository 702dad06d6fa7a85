/*
 * Fetches and updates per-user key/value progression data through the REST API. Each call is first
 * validated (rate limit, login, key count) and tracked as an analytics event, and reads go through
 * the shared ProgressionCache. getUserData serves fresh keys from the cache, requests only the
 * remaining ones, then merges server and cached values before calling the caller's callback.
 * updateUserData sends every value as a string and, on a 2xx reply, evicts the updated keys from
 * the cache. Per-request state (namespace, cached values, updated keys) is staged in instance
 * fields before the Retrofit callback factory captures it, so those fields must be set before the
 * callback is created.
 */
package com.lanravo.progression.internal;

import android.net.Uri;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanravo.Lanravo;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.api.ProgressionApi;
import com.lanravo.model.ProgressionApiResponse;
import com.lanravo.progression.ProgressionCallback;
import com.lanravo.progression.ProgressionMetadata;
import com.lanravo.progression.ProgressionNamespace;
import com.lanravo.progression.ProgressionRequestException;
import com.lanravo.progression.ProgressionValue;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.ContraUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.LanravoError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public class Progression {

    private static final String TAG = "Progression";
    private LanravoUserPreferences prefsUser;
    private LanravoPreferences prefsGlobal;

    /**
     * Fixed-window rate-limit state, guarded by lock and static, so every instance shares one
     * window and one counter.
     */
    private static long lastCheckedMillis;
    private static int currentCallCount;
    private static final Object lock = new Object();
    /**
     * Substituted when the server sends an empty date_updated, so the parsed date becomes the
     * epoch instead of failing to parse.
     */
    private final String EPOCH_DATE = "1970-01-01T00:00:00.000Z";
    private final String PLAYERDATA_GET_API_REQUEST = "PLAYERDATA_GET_API_REQUEST";
    private final String PLAYERDATA_UPDATE_API_REQUEST = "PLAYERDATA_UPDATE_API_REQUEST";
    private final String VIRTUALGOOD_GET_API_REQUEST = "VIRTUALGOOD_GET_API_REQUEST";
    private final String VIRTUALGOOD_UPDATE_API_REQUEST = "VIRTUALGOOD_UPDATE_API_REQUEST";
    private final String PLAYERDATADEFAULT_GET_API_REQUEST = "PLAYERDATADEFAULT_GET_API_REQUEST";

    /**
     * These hold the state of the most recent request on this instance. The API callbacks capture
     * them when the request is made and put them back when it completes.
     */
    private Map<String, ProgressionValue> lastCachedValues;
    private List<String> lastUpdatedKeys;
    private String lastNamespace;

    /**
     * Static, so the flag is shared by every instance and is touched only through the two
     * accessors below.
     */
    private static boolean isShowingProgressionRoom;

    public static boolean getViewingProgressionRoom() {
        return isShowingProgressionRoom;
    }

    public static void setViewingProgressionRoom(boolean isViewingProgressionRoom) {
        isShowingProgressionRoom = isViewingProgressionRoom;
    }

    public Progression() {
        lastCachedValues = new HashMap<>();
        lastUpdatedKeys = new ArrayList<>();
        lastNamespace = null;
        prefsGlobal =
                LanravoPreferences.instance(LanravoApplicationDelegate.getContext());
        // Each new instance copies the TTL from preferences into the static cache field, so
        // constructing any instance resets the freshness window for all cached entries.
        ProgressionCache.cacheTimeMinutes = prefsGlobal.getProgressionCacheTimeMinutes();
    }

    /**
     * The limit is inclusive: 25 keys pass and 26 fail. An empty request is rejected separately in
     * validateRequest.
     */
    private boolean checkKeyLimit(int keyCount) {
        return keyCount <= 25;
    }

    /**
     * The counter is incremented before the check, and rejected calls count too. With a 10 s
     * interval and max 5: the call that finds the window expired resets the counter to 0 and
     * passes; the next calls count 1 to 5 and pass; the following one counts 6 and is rejected.
     * lastCheckedMillis starts at 0, so the first call in the process opens a window, and an
     * interval of 0 lets every call through.
     */
    private boolean checkRateLimit() {
        synchronized (lock) {
            currentCallCount++;
            // Lazily reloaded, so the check does not depend on the constructor having stored
            // prefsGlobal.
            if (prefsGlobal == null) {
                prefsGlobal = LanravoPreferences
                        .instance(LanravoApplicationDelegate.getContext());
            }
            int rateLimitMillis =
                    prefsGlobal.getProgressionRateLimitIntervalSeconds() * 1000;
            if (System.currentTimeMillis() - lastCheckedMillis >= rateLimitMillis) {
                currentCallCount = 0;
                lastCheckedMillis = System.currentTimeMillis();
                return true;
            } else {
                return currentCallCount <= prefsGlobal
                        .getProgressionRateLimitMaxRequests();
            }
        }
    }

    private boolean checkUserLoggedIn() {
        if (prefsGlobal == null) {
            prefsGlobal =
                    LanravoPreferences.instance(LanravoApplicationDelegate.getContext());
        }
        if (prefsUser == null) {
            prefsUser = LanravoUserPreferences
                    .instance(LanravoApplicationDelegate.getContext());
        }
        // Both a global user id and a per-user username are required; either one missing counts as
        // logged out.
        return prefsGlobal.getCurrentUserId() != null
                && prefsUser.getUsername() != null;
    }

    /**
     * Must be called after getUserDataInternal has filled lastNamespace and lastCachedValues. The
     * callback keeps its own copies, and clearing the field lets the next request on this instance
     * start with an empty set of cached values.
     */
    private Callback<Response> createGetUserDataApiCallback(
            final ProgressionCallback externalCallback) {
        final String namespace = lastNamespace;
        final HashMap<String, ProgressionValue> cachedValues =
                new HashMap<>(lastCachedValues);
        lastCachedValues.clear();
        return new Callback<Response>() {
            @Override
            public void failure(RetrofitError retrofitError) {
                handleApiError(retrofitError, externalCallback);
            }

            @Override
            public void success(Response receivedResponse, Response response2) {
                // Retrofit may deliver the response in either argument. The cache-only path passes
                // null for both, which reaches the else branch and hands back only the cached
                // values with no network data.
                if (receivedResponse == null) {
                    receivedResponse = response2;
                }

                if (receivedResponse != null) {
                    // Restores the namespace captured at request time, because a later request on
                    // this instance may have changed it, and handleApiSuccess uses lastNamespace
                    // to key the cache write.
                    lastNamespace = namespace;
                    handleApiSuccess(receivedResponse, true, cachedValues, externalCallback);
                } else {
                    externalCallback.success(cachedValues);
                }
            }

        };
    }

    /**
     * The keys are copied but the field is not cleared here; updateUserData clears and refills it
     * before each request.
     */
    private Callback<Response> createUpdateUserDataApiCallback(
            final ProgressionCallback externalCallback) {
        final String namespace = lastNamespace;
        final List<String> keys = new ArrayList<>(lastUpdatedKeys);
        return new Callback<Response>() {
            @Override
            public void failure(RetrofitError retrofitError) {
                handleApiError(retrofitError, externalCallback);
            }

            @Override
            public void success(Response receivedResponse, Response response2) {
                if (receivedResponse == null) {
                    receivedResponse = response2;
                }
                // The captured namespace and keys are put back before handleApiSuccess reads them
                // to evict exactly the keys this update sent.
                lastNamespace = namespace;
                lastUpdatedKeys.clear();
                lastUpdatedKeys.addAll(keys);
                handleApiSuccess(receivedResponse, false, null, externalCallback);
            }

        };
    }

    /**
     * Expects {"key_namespace", "payload": {key: {developer_value, developer_value_type,
     * date_updated, display_name, meta}}}. A missing field or a non-object entry throws, and
     * handleApiSuccess catches that and reports it as a failure.
     */
    private ProgressionApiResponse deserializeJSONIntoAPIResponse(String jsonResponseBody) {

        JsonObject jsonObject = JsonParser.parseString(jsonResponseBody).getAsJsonObject();

        String keyNamespace = jsonObject.get("key_namespace").getAsString();
        JsonObject jsonPayload = jsonObject.get("payload").getAsJsonObject();
        Map<String, ProgressionValue> keyValues = new HashMap<>();
        // Uses a literal 'Z' with the zone forced to UTC, so "2020-05-01T12:00:00.000Z" is read as
        // 12:00 UTC.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));

        Set<Map.Entry<String, JsonElement>> set = jsonPayload.entrySet();
        Iterator<Map.Entry<String, JsonElement>> iterator = set.iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, JsonElement> entry = iterator.next();
            JsonElement jsonElement = entry.getValue();
            JsonObject _jsonElement = jsonElement.getAsJsonObject();
            String key = entry.getKey();
            String developerValue = _jsonElement.get("developer_value").getAsString();
            String developerValueType =
                    _jsonElement.get("developer_value_type").getAsString();
            String dateUpdatedStr = _jsonElement.get("date_updated").getAsString();
            String displayName = _jsonElement.get("display_name").getAsString();
            // meta is turned back into a JSON string and bound to ProgressionMetadata through the
            // shared Gson instance.
            String metaJsonString = _jsonElement.get("meta").toString();
            ProgressionMetadata metadata =
                    Lanravo.GSON.fromJson(metaJsonString, ProgressionMetadata.class);

            if (dateUpdatedStr.length() == 0) {
                dateUpdatedStr = EPOCH_DATE;
            }

            Date dateUpdated = null;
            // A parse failure is only logged, and the value is kept with a null dateUpdated.
            try {
                dateUpdated = df.parse(dateUpdatedStr);
            } catch (ParseException e) {
                ContraUtils.log(TAG, "d",
                        "Error parsing user data JSON: " + e.getLocalizedMessage());
            }
            ProgressionValue value = new ProgressionValue();
            value.value = developerValue;
            value.valueType = developerValueType;
            value.dateUpdated = dateUpdated;
            value.displayName = displayName;
            value.meta = metadata;
            keyValues.put(key, value);
        }

        ProgressionApiResponse response = new ProgressionApiResponse();
        response.keyNamespace = keyNamespace;
        response.developerKeys = keyValues;
        return response;
    }

    /**
     * Only the first server error is used, formatted as "message: param". If the error body has no
     * errors, a generic message is returned.
     */
    private String getMessageForError(RetrofitError retrofitError) {
        String s;
        LanravoError lanravoError = new LanravoError(retrofitError);
        com.lanravo.model.Error[] errors = lanravoError.getErrors();
        if (errors == null || errors.length == 0) {
            // Show Generic Error
            s = "The progression request failed";
        } else {
            s = String.format("%s: %s", errors[0].message, errors[0].param);
        }
        return s;
    }

    /**
     * skipKeyCountCheck is passed as true, so reads are not held to the 25-key limit; only an
     * empty key list is rejected. Any exception, including one from a null key list, is reported
     * through the callback.
     */
    private void getUserDataInternal(String namespace, List<String> keys,
            boolean skipRateLimitCheck, final ProgressionCallback externalCallback) {

        try {

            if (!validateRequest(keys.size(), true, skipRateLimitCheck, externalCallback)) {
                ContraUtils.log(TAG, "e", "getUserData aborted");
                return;
            }

            // Must be set before createGetUserDataApiCallback captures it.
            lastNamespace = namespace;
            ProgressionApi api = LanravoApplicationDelegate.getApiClient().progression();

            // determine uncached api keys
            StringBuilder keysString = new StringBuilder();
            boolean hasUncachedkeys = false;

            // The cache is not used for the DefaultPlayerData namespace
            if (namespace.equals(ProgressionNamespace.DefaultPlayerData.name())) {
                for (String key : keys) {
                    keysString.append(Uri.encode(key));
                    keysString.append(",");
                }
                hasUncachedkeys = true;
            } else {
                for (String key : keys) {
                    ProgressionValue value = ProgressionCache
                            .getValueForKey(namespace, key);
                    // Fresh cache hits are staged here and merged into the response later; a miss
                    // or a stale entry is requested from the server.
                    if (value != null) {
                        lastCachedValues.put(key, value);
                    } else {
                        // Keys are URL-encoded and comma-joined, e.g. ["a b", "c"] builds
                        // "a%20b,c,".
                        keysString.append(Uri.encode(key));
                        keysString.append(",");
                        hasUncachedkeys = true;
                    }
                }
            }

            // remove last comma
            if (keysString.length() > 1) {
                // Strips the trailing comma: "a%20b,c," becomes "a%20b,c".
                keysString.deleteCharAt(keysString.length() - 1);
            }

            // When every key was a fresh cache hit, no request is made and the callback is invoked
            // synchronously on the calling thread.
            if (hasUncachedkeys) {
                api.getProgressionUserData(namespace, keysString.toString(),
                        createGetUserDataApiCallback(externalCallback));
            } else {
                // if we have cached values for all keys, add those to the callback and return without a
                // backend call
                createGetUserDataApiCallback(externalCallback).success(null, null);
            }
        } catch (Exception e) {
            ContraUtils.log(TAG, "e", e, "Error fetching user progression data");
            externalCallback.failure(e);
        }
    }

    /**
     * A null callback makes the error a no-op.
     */
    private void handleApiError(RetrofitError retrofitError,
            ProgressionCallback externalCallback) {
        if (externalCallback != null) {
            externalCallback.failure(new Exception(getMessageForError(retrofitError)));
        }
    }

    /**
     * With a null callback nothing is processed, so the cache is neither updated nor evicted.
     */
    private void handleApiSuccess(Response receivedResponse, boolean deserializeJson,
            HashMap<String, ProgressionValue> cachedValues,
            final ProgressionCallback externalCallback) {
        if (externalCallback != null) {
            try {
                if (receivedResponse.getStatus() >= 200
                        && receivedResponse.getStatus() < 300) {
                    if (!deserializeJson) {
                        // After a successful update, the sent keys are evicted so the next read
                        // fetches the new values from the server.
                        ProgressionCache.clearKeys(lastNamespace, lastUpdatedKeys);
                        externalCallback.success(null);
                    } else {
                        // Assumes the body is a TypedByteArray and decodes it with the platform
                        // default charset; a different body type throws and becomes a failure.
                        String responseJsonString = new String(
                                ((TypedByteArray) receivedResponse.getBody()).getBytes());

                        ProgressionApiResponse response =
                                deserializeJSONIntoAPIResponse(responseJsonString);

                        // Writes only the server values, so entries served from cache keep their
                        // dateCached.
                        ProgressionCache.updateItems(lastNamespace, response.developerKeys);
                        // Runs after the cache write so cached entries are not re-stamped. A
                        // cached value replaces a server value for the same key, though such keys
                        // were not requested.
                        if (cachedValues != null) {
                            for (String key : cachedValues.keySet()) {
                                response.developerKeys
                                        .put(key, cachedValues.get(key));
                            }
                        }
                        externalCallback.success(response.developerKeys);
                    }
                } else {
                    // HTTP error occurred
                    if (receivedResponse.getStatus() == 422) {
                        externalCallback.failure(
                                ProgressionRequestException.status422());
                    } else {
                        externalCallback.failure(
                                ProgressionRequestException.httpError(receivedResponse));
                    }
                }
            } catch (Exception ex) {
                externalCallback.failure(ex);
            }
        } else {
            ContraUtils.log(TAG, "e", "externalCallback is null");
        }
    }

    /**
     * Only these three namespaces are tracked, and tracking happens before validation, so rejected
     * requests are still counted.
     */
    private void trackGetEvent(String namespace, Map<String, String> params) {
        if (namespace.equals(ProgressionNamespace.PlayerData.name())) {
            LanravoApplicationDelegate.getCognitoTrackManager()
                    .trackEvent(PLAYERDATA_GET_API_REQUEST, params, null);
        } else if (namespace.equals(ProgressionNamespace.InGameItems.name())) {
            LanravoApplicationDelegate.getCognitoTrackManager()
                    .trackEvent(VIRTUALGOOD_GET_API_REQUEST, params, null);
        } else if (namespace.equals(ProgressionNamespace.DefaultPlayerData.name())) {
            LanravoApplicationDelegate.getCognitoTrackManager()
                    .trackEvent(PLAYERDATADEFAULT_GET_API_REQUEST, params, null);
        }
    }

    /**
     * Updates are tracked only for PlayerData and InGameItems.
     */
    private void trackUpdateEvent(String namespace, Map<String, String> params) {
        if (namespace.equals(ProgressionNamespace.PlayerData.name())) {
            LanravoApplicationDelegate.getCognitoTrackManager()
                    .trackEvent(PLAYERDATA_UPDATE_API_REQUEST, params, null);
        } else if (namespace.equals(ProgressionNamespace.InGameItems.name())) {
            LanravoApplicationDelegate.getCognitoTrackManager()
                    .trackEvent(VIRTUALGOOD_UPDATE_API_REQUEST, params, null);
        }
    }

    /**
     * Checks run in order: rate limit, login, key limit, non-empty. The first failure reports one
     * specific exception and returns false. Skipping the rate check short-circuits, so the shared
     * counter is not incremented.
     */
    private boolean validateRequest(int keyCount, boolean skipKeyCountCheck,
            boolean skipRateLimitCheck, final ProgressionCallback externalCallback) {
        if (skipRateLimitCheck || checkRateLimit()) {
            if (checkUserLoggedIn()) {
                if (skipKeyCountCheck || checkKeyLimit(keyCount)) {
                    if (keyCount > 0) {
                        return true;
                    } else {
                        ContraUtils.log(TAG, "e",
                                "validateRequest failed: No keys provided");
                        externalCallback
                                .failure(ProgressionRequestException.noKeysProvided());
                    }
                } else {
                    ContraUtils.log(TAG, "e",
                            "validateRequest failed: more than 25 keys");
                    externalCallback.failure(ProgressionRequestException.tooManyKeys());
                }
            } else {
                ContraUtils.log(TAG, "e", "validateRequest failed: User not logged in");
                externalCallback.failure(ProgressionRequestException.notLoggedIn());
            }
        } else {
            ContraUtils.log(TAG, "e", "validateRequest failed: Rate limited");
            externalCallback.failure(ProgressionRequestException.rateLimited());
        }
        return false;
    }

    private boolean validateRequestWithNamespace(String namespace, int keyCount,
            boolean skipKeyCountCheck, boolean skipRateLimitCheck,
            final ProgressionCallback externalCallback) {
        // Only the literal namespace "Default" is rejected here; the remaining checks are those of
        // validateRequest.
        if (namespace.equals("Default")) {
            ContraUtils.log(TAG, "e",
                    "validateRequest failed: Incorrect namespace.");
            externalCallback.failure(ProgressionRequestException.defaultNamespace());
            return false;
        }
        return validateRequest(keyCount, skipKeyCountCheck, skipRateLimitCheck,
                externalCallback);
    }

    public void getUserData(String namespace, List<String> keys,
            ProgressionCallback callback) {
        Map<String, String> params = new HashMap<>();
        // "result" carries the number of requested keys as a string, e.g. "3".
        params.put("result", String.valueOf(keys.size()));
        trackGetEvent(namespace, params);
        getUserDataInternal(namespace, keys, false, callback);
    }

    /**
     * Resets the call counter and empties the shared cache, but leaves lastCheckedMillis and the
     * current window unchanged.
     */
    public void testSetup() {
        currentCallCount = 0;
        ProgressionCache.clear();
    }

    public void updateUserData(String namespace, Map<String, Object> data,
            ProgressionCallback callback) {
        try {

            Map<String, String> params = new HashMap<>();
            params.put("result", String.valueOf(data.size()));
            trackUpdateEvent(namespace, params);

            // Unlike reads, updates are held to the 25-key limit and also go through the namespace
            // check.
            if (!validateRequestWithNamespace(namespace, data.size(), false, false, callback)) {
                ContraUtils.log(TAG, "e", "updateUserData aborted");
                return;
            }

            ProgressionApi api = LanravoApplicationDelegate.getApiClient().progression();

            // Staged before createUpdateUserDataApiCallback, which copies them.
            lastUpdatedKeys.clear();
            lastUpdatedKeys.addAll(data.keySet());
            lastNamespace = namespace;

            // convert values to strings
            Map<String, String> requestMap = new HashMap<>();
            for (String key : data.keySet()) {
                if (data.containsKey(key)) {
                    Object obj = data.get(key);
                    // Values are sent as their toString() form, e.g. Integer 5 becomes "5"; a null
                    // value throws and is reported to the callback.
                    requestMap.put(key, obj.toString());
                }
            }

            api.updateProgressionUserData(namespace, requestMap,
                    createUpdateUserDataApiCallback(callback));
        } catch (Exception e) {
            ContraUtils.log(TAG, "e", e, "Error updating user progression data");
            callback.failure(e);
        }
    }
}
