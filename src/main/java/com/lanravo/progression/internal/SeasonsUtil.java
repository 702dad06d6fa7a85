/*
 * Fetches progression seasons from the API's getSeasons call, turns the JSON reply into Season
 * objects and hands them to the caller's callback, keeping the current season in memory between
 * calls. Each public request first records a tracking event, then either answers from the cache or
 * sends an asynchronous request whose Retrofit callback routes to a success or error handler. The
 * cache is the pair currentSeasonCache plus lastCurrentSeasonFetchTimestamp: a non-null timestamp
 * means a recent current-season reply exists, even if that reply held no season. Previous and next
 * seasons are never cached.
 */
package com.lanravo.progression.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.api.ProgressionApi;
import com.lanravo.progression.CurrentSeasonCallback;
import com.lanravo.progression.MultipleSeasonCallback;
import com.lanravo.progression.Season;
import com.lanravo.util.ContraUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.LanravoError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public class SeasonsUtil {

    private static final String TAG = "Season";
    /**
     * Event names sent to the tracker, one per public request type.
     */
    private final String SEASONSETTINGS_GETCURRENT_API_REQUEST = "SEASONSETTINGS_GETCURRENT_API_REQUEST";
    private final String SEASONSETTINGS_GETPREVIOUS_API_REQUEST = "SEASONSETTINGS_GETPREVIOUS_API_REQUEST";
    private final String SEASONSETTINGS_GETNEXT_API_REQUEST = "SEASONSETTINGS_GETNEXT_API_REQUEST";


    // Cache the current season response.  Cache will either be cleared manually
    // or after cache expiration, as defined below.
    private final int CACHE_EXPIRATION_MINUTES = 15;
    /**
     * Only ever set from the first item of a current-season reply; null while the timestamp is set
     * means the server's last reply held no seasons.
     */
    private Season currentSeasonCache = null;
    /**
     * Set on each successful current-season reply, including an empty one, and cleared once the
     * cache is judged stale; getCurrentSeasonInternal decides between cache and network by whether
     * this is null.
     */
    private Date lastCurrentSeasonFetchTimestamp = null;


    /**
     * Leaves currentSeasonCache as is, so a cached season with no timestamp is simply ignored
     * until the next fetch overwrites it.
     */
    private void clearFetchTimestamp() {
        lastCurrentSeasonFetchTimestamp = null;
    }

    /**
     * Wraps the external callback in a Retrofit callback for the current season request
     */
    private Callback<Response> createCurrentSeasonCallback(final CurrentSeasonCallback externalCallback) {
        // The second Response argument is ignored; both outcomes go to the current-season
        // handlers, which own all parsing and error reporting.
        return new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                currentSeasonHandleApiSuccess(response, externalCallback);
            }

            @Override
            public void failure(RetrofitError error) {
                currentSeasonHandleApiError(error, externalCallback);
            }
        };
    }

    /**
     * Wraps the external callback in a Retrofit callback for the multiple seasons request
     */
    private Callback<Response> createMultipleSeasonsCallback(final MultipleSeasonCallback externalCallback) {
        // Same shape as the current-season wrapper, but replies are delivered as a full list and
        // nothing is cached.
        return new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                multipleSeasonsHandleApiSuccess(response, externalCallback);
            }

            @Override
            public void failure(RetrofitError error) {
                multipleSeasonsHandleApiError(error, externalCallback);
            }
        };
    }

    private void currentSeasonHandleApiError(RetrofitError error, CurrentSeasonCallback externalCallback) {
        if (externalCallback != null) {
            // The message comes from getMessageForError and is passed as the Exception's toString,
            // so the caller sees the exception class name before it.
            externalCallback.failure(new Exception(getMessageForError(error)).toString());
        } else {
            ContraUtils.log(TAG, "w", "currentSeasonsHandleApiError callback not provided");
        }
    }

    /**
     * The body is read as raw bytes from a TypedByteArray; parsing and field errors thrown here or
     * in deserializeJSONIntoAPIResponse end in the catch and reach the caller as a failure string.
     */
    private void currentSeasonHandleApiSuccess(Response response, CurrentSeasonCallback externalCallback) {
        try {
            // Response data from the server
            String responseData = new String(((TypedByteArray) response.getBody()).getBytes());
            List<Season> seasons = deserializeJSONIntoAPIResponse(responseData);

            // set the cache time
            lastCurrentSeasonFetchTimestamp = new Date();

            // return a callback with the season data unless there was no data found
            if (seasons.size() == 0) {
                // An empty reply still starts the 15-minute window, so later calls within it
                // answer null without asking the server.
                externalCallback.success(null);
            } else {
                // Only the first item is kept, so the server's ordering decides which season
                // counts as current.
                Season currentSeason = seasons.get(0);
                currentSeasonCache = currentSeason;
                externalCallback.success(currentSeason);
            }
        } catch (Exception e) {
            ContraUtils.log(TAG, "e", e, "error on currentSeasonHandleApiSuccess");
            if (externalCallback != null) {
                externalCallback.failure(e.toString());
            }
        }
    }

    /**
     * Expects an object with an "items" array whose every entry carries all the fields read below;
     * a missing field throws and fails the whole reply rather than skipping that entry.
     */
    private List<Season> deserializeJSONIntoAPIResponse(String json) {
        JsonElement element = JsonParser.parseString(json);
        JsonObject obj = element.getAsJsonObject();
        JsonArray array = obj.get("items").getAsJsonArray();
        List<Season> data = new ArrayList<>();
        // Dates must match millisecond precision with a literal Z and are read as UTC; a new
        // formatter per call avoids sharing SimpleDateFormat, which is not thread-safe.
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (JsonElement el : array) {
            JsonObject seasonJson = (JsonObject) el;
            String id = seasonJson.get("id").getAsString();
            String startTime = seasonJson.get("start_time").getAsString();
            String endTime = seasonJson.get("end_time").getAsString();
            String seasonName = seasonJson.get("season_name").getAsString();
            String description = seasonJson.get("description").getAsString();
            boolean isActive = seasonJson.get("is_active").getAsBoolean();
            JsonArray seasonParamsJson = seasonJson.get("season_params").getAsJsonArray();
            int seasonIndex = seasonJson.get("season_index").getAsInt();
            HashMap<String, String> seasonParams = new HashMap<>();
            // Each param becomes a name-to-value entry; if two share a name, the later value wins.
            for (JsonElement element1 : seasonParamsJson) {
                JsonObject paramsJson = (JsonObject) element1;
                seasonParams.put(paramsJson.get("name").getAsString(), paramsJson.get("value").getAsString());
            }
            Date startTimeAsDate = null;
            Date endTimeAsDate = null;
            // If start_time fails, end_time is never parsed, so both stay null; a null endTime
            // later makes a cached season count as not current.
            try {
                startTimeAsDate = sdf.parse(startTime);
                endTimeAsDate = sdf.parse(endTime);
            } catch (ParseException e) {
                ContraUtils.log(TAG, "d", "Error parsing user data JSON: " + e.getLocalizedMessage());
            }
            Season season = new Season();
            season.id = id;
            season.startTime = startTimeAsDate;
            season.endTime = endTimeAsDate;
            season.seasonName = seasonName;
            season.description = description;
            season.isActive = isActive;
            season.seasonParams = seasonParams;
            season.seasonIndex = seasonIndex;
            // Keeps the raw JSON of this item alongside the parsed fields.
            season.jsonString = el.toString();
            data.add(season);
        }
        return data;
    }

    /**
     * Returns the cached season only while it is both fresh and not yet ended; otherwise returns
     * null and may clear state so the caller will go to the network.
     */
    private Season getCurrentSeasonFromCache() {
        if (lastCurrentSeasonFetchTimestamp != null) {
            // attempt to retrieve current season from the cache instead

            // calculate the cache time to determine expiration
            final Date now = new Date();
            // Math.abs makes a clock moved backwards count as elapsed time too.
            long difference = Math.abs(now.getTime() - lastCurrentSeasonFetchTimestamp.getTime());
            // Conversion truncates, so 15 minutes 59 seconds gives 15, which is not over the
            // limit; the cache stays live until 16 whole minutes have passed.
            final long differenceInMinutes = TimeUnit.MINUTES.convert(difference, TimeUnit.MILLISECONDS);

            if (currentSeasonCache != null) {
                // determine whether cache is live or expired
                final boolean isSeasonCurrent = currentSeasonCache.endTime != null
                        && currentSeasonCache.endTime.compareTo(now) > 0;
                // Example: fetched 16 minutes ago gives differenceInMinutes 16, which is over 15,
                // so the cache is cleared even though the season has not ended.
                final boolean isCacheExpired = differenceInMinutes > CACHE_EXPIRATION_MINUTES;

                if (!isCacheExpired && isSeasonCurrent) {
                    // return the currentSeasonCache response
                    ContraUtils.log(TAG, "d", "retrieving season from cache");

                    return currentSeasonCache;
                } else {
                    // we will need to make an api call because cache is either expired or
                    // season is not current
                    clearCurrentSeasonCache();
                    clearFetchTimestamp();
                }
            } else {
                // only need to clear timestamp and see if cache is expired, there is no data
                if (differenceInMinutes > CACHE_EXPIRATION_MINUTES) {
                    // An empty reply is remembered for the same window as a real season, then
                    // forgotten.
                    clearFetchTimestamp();
                }
            }
        }

        return null;
    }

    /**
     * Fetch the current season
     */
    private void getCurrentSeasonInternal(CurrentSeasonCallback externalCallback) {
        // Must run before the timestamp test below, since it clears the timestamp when the cache
        // is stale and so turns this call into a network request.
        Season season = getCurrentSeasonFromCache();
        if (lastCurrentSeasonFetchTimestamp != null) {
            // pass callback with the current season cached data
            if (externalCallback != null) {
                // season can be null here when the remembered reply was empty; that null is passed
                // on as the answer.
                externalCallback.success(season);
            } else {
                ContraUtils.log(TAG, "w", "currentSeasonsHandleApiError callback not provided");
            }
        } else {
            // make async call for season data from the api
            LanravoApplicationDelegate.getApiClient().progression().getSeasons(
                    0,
                    0,
                    createCurrentSeasonCallback(externalCallback));
        }
    }

    /**
     * Uses the first server error, formatted as "message: param"; with no parsed errors the
     * generic message is kept.
     */
    private String getMessageForError(RetrofitError error) {
        LanravoError lanravoError = new LanravoError(error);
        com.lanravo.model.Error[] errors = lanravoError.getErrors();
        String errorMessage = "The progression request failed";
        if (errors != null && errors.length != 0) {
            com.lanravo.model.Error err = errors[0];
            errorMessage = String.format("%s: %s", err.message, err.param);
        }
        return errorMessage;
    }

    /**
     * Fetch the previous or next seasons
     *
     * @param amount positive to retrieve future seasons, negative for previous seasons
     */
    private void getMultipleSeasonsInternal(long amount, MultipleSeasonCallback externalCallback) {
        ProgressionApi api = LanravoApplicationDelegate.getApiClient().progression();
        // Example: getPreviousSeasons(3) arrives as -3 and sends (-3, -1), while getNextSeasons(3)
        // sends (1, 3); the current season uses (0, 0).
        if (amount < 0) {
            api.getSeasons(
                    amount,
                    -1,
                    createMultipleSeasonsCallback(externalCallback));
        } else {
            api.getSeasons(
                    1,
                    amount,
                    createMultipleSeasonsCallback(externalCallback));
        }
    }

    private void multipleSeasonsHandleApiError(RetrofitError error, MultipleSeasonCallback externalCallback) {
        if (externalCallback != null) {
            externalCallback.failure(new Exception(getMessageForError(error)).toString());
        } else {
            ContraUtils.log(TAG, "w", "multipleSeasonsHandleApiError callback not provided");
        }

    }

    /**
     * Unlike the current-season handler, this sets no cache or timestamp, and passes every parsed
     * season through in reply order.
     */
    private void multipleSeasonsHandleApiSuccess(Response response, MultipleSeasonCallback externalCallback) {
        try {
            // Response data from the server
            String responseData = new String(((TypedByteArray) response.getBody()).getBytes());

            List<Season> seasons = deserializeJSONIntoAPIResponse(responseData);
            // return a callback with the season data
            externalCallback.success(seasons);
        } catch (Exception e) {
            ContraUtils.log(TAG, "e", e, "error on multipleSeasonsHandleApiSuccess");
            externalCallback.failure(e.toString());
        }
    }

    private void trackGetRequestForSeason(String requestId, long amount) {
        Map<String, String> eventProperties = new HashMap<String, String>();
        // The requested amount is sent as the "result" property, and it is recorded even when the
        // request is then rejected as invalid.
        eventProperties.put("result", Long.toString(amount));
        LanravoApplicationDelegate.getCognitoTrackManager().trackEvent(requestId, eventProperties, null);
    }

    /**
     * Clear the current season cache
     */
    public void clearCurrentSeasonCache() {
        currentSeasonCache = null;
        // Without a fetch time the next request asks the server, instead of answering "no season".
        clearFetchTimestamp();
    }

    /**
     * Fetch the current season
     */
    public void getCurrentSeason(CurrentSeasonCallback externalCallback) {
        // Always reported with amount 1, whether the answer comes from the cache or the network.
        trackGetRequestForSeason(SEASONSETTINGS_GETCURRENT_API_REQUEST, 1);
        getCurrentSeasonInternal(externalCallback);
    }

    /**
     * Fetch the next seasons
     */
    public void getNextSeasons(long amount, MultipleSeasonCallback externalCallback) {
        trackGetRequestForSeason(SEASONSETTINGS_GETNEXT_API_REQUEST, amount);
        // Zero or negative counts fail through the callback at once and send no request.
        if (amount <= 0) {
            externalCallback.failure("Invalid count for seasons request. Count must be >= 1.");
            return;
        }
        getMultipleSeasonsInternal(amount, externalCallback);
    }

    /**
     * Fetch the previous seasons
     */
    public void getPreviousSeasons(long amount, MultipleSeasonCallback externalCallback) {
        trackGetRequestForSeason(SEASONSETTINGS_GETPREVIOUS_API_REQUEST, amount);
        if (amount <= 0) {
            externalCallback.failure("Invalid count for seasons request. Count must be >= 1.");
            return;
        }
        // Negated so getMultipleSeasonsInternal takes the previous-seasons branch.
        getMultipleSeasonsInternal(-1L * amount, externalCallback);
    }

}
