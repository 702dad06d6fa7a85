package com.lanravo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.safedk.android.utils.Logger;
import com.lanravo.activity.LoadingActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.UserApi;
import com.lanravo.context.LanravoContext;
import com.lanravo.model.Heartbeat;
import com.lanravo.model.Match;
import com.lanravo.model.MatchInfo;
import com.lanravo.model.Player;
import com.lanravo.model.Tournament;
import com.lanravo.model.User;
import com.lanravo.push.PushRegistrationService;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.security.ReportScoreManager;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.tracking.LanravoTelemetryFanOut;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.DateUtils;
import com.lanravo.util.GameSetting;
import com.lanravo.util.ReplayUtil;
import com.lanravo.util.LanravoNativeBreadcrumbs;
import com.lanravo.util.LanravoNativeErrorMonitor;
import com.lanravo.util.LanravoRandom;
import com.lanravo.util.LanravoRandomUtils;

import io.vokal.soong.Soong;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Static-only entry point for the game. Match state lives in LanravoContext, plus a cached
 * MatchInfo and heartbeat settings that finalizeMatch() clears.
 */
public class Lanravo {
    /**
     * Request code for the LoadingActivity started by launch(). The result comes back to the
     * launching activity's onActivityResult under this code.
     */
    public static final int START_LANRAVO_CODE = 2455;
    public static final String TAG = "LANRAVO";
    public static final String SKZ_PUBLISHER_ANALYTICS_EVENT = "PUBLISHER_METADATA";
    /**
     * Shared Gson that maps camelCase fields to snake_case names, e.g. a field matchId is written
     * as "match_id".
     */
    public static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create();

    public static boolean mIsLanravoActivityInForeground = false;
    /**
     * Kept in memory only, so it resets when the process dies and is never persisted.
     */
    private static boolean sHasPendingDeepLink = false;

    /**
     * Built on first getMatchInfo() call during a match and reused until finalizeMatch() sets it
     * back to null.
     */
    private static MatchInfo mMatchInfo;
    /**
     * Created lazily by updatePlayersCurrentScore and reset by finalizeMatch(), so heartbeat
     * settings are read once per match.
     */
    private static Lanravo.HeartbeatPreferences heartbeatPreferences;

    static {
        // Runs once when the class is loaded, before any static method here can execute.
        Soong.register(Match.class, Player.class);
    }

    /**
     * Throws so the class cannot be instantiated, even from inside the package.
     */
    Lanravo() {
        throw new RuntimeException("Lanravo is intended to be used statically");
    }

    public static String SDKVersionShort() {
        return "2026.0.14";
    }

    public static String currentUserDisplayName(Activity activity) {
        User user = LanravoUserPreferences.instance(activity.getApplicationContext()).getUser();

        // Returns an empty string, not null, when no user is stored.
        return user == null ? "" : user.getUsername();
    }

    /**
     * Launches Lanravo.
     * @param activity - a reference to the game's current activity
     */
    public static void launch(final Activity activity) {
        // Telemetry, native error monitoring and the breadcrumb all happen before the activity
        // starts, so a failure while starting is still recorded.
        LanravoTelemetryFanOut.record("game_lanravo_launched", null, LanravoTelemetryFanOut.Severity.INFO);
        LanravoNativeErrorMonitor.install(activity);
        LanravoNativeBreadcrumbs.addBreadcrumb("Lanravo.launch", Lanravo.class, null);
        final Intent intent = new Intent(activity, LoadingActivity.class);
        safedk_Activity_startActivityForResult_206f42f0b65887e835d87ee52d14d221(activity, intent, START_LANRAVO_CODE);
        // Called right after starting the activity so the fade replaces the default transition for
        // this launch.
        activity.overridePendingTransition(androidx.appcompat.R.anim.abc_fade_in,
                androidx.appcompat.R.anim.abc_fade_out);
    }

    public static void setCrossplatformGameId(Activity activity, String crossplatformGameId) {
        // Called only for its side effect; its return value is discarded, so instance() runs with
        // this activity before the static setter below.
        LanravoPreferences.instance(activity);
        LanravoPreferences.setCrossplatformGameId(crossplatformGameId);
    }

    public static void setCrossplatformGameOrientation(Activity activity, String crossplatformGameOrientation) {
        LanravoPreferences.instance(activity);
        LanravoPreferences.setCrossplatformGameOrientation(crossplatformGameOrientation);
    }

    public static void setCrossplatformGameEnvironment(Activity activity, String crossplatformGameEnvironment) {
        LanravoPreferences.instance(activity);
        LanravoPreferences.setCrossplatformGameEnvironment(crossplatformGameEnvironment);
    }

    public static void setServerUrl(Activity activity, String serverUrl) {
        LanravoPreferences.instance(activity).setServerUrlForTestApp(serverUrl);
    }

    /**
     * Returns if the current Context is in a match.
     * @return true if there is a current match
     */
    public static boolean isMatchInProgress() {
        return LanravoContext.getCurrentMatch() != null;
    }

    /**
     * Records a score for a match from the Game. Will end the match and return the Player back to Lanravo
     * once the scores are reported.
     * @param activity - a reference to the current activity
     * @param score - a BigDecimal score for this match, or null in the case of an abort
     * @param matchId - the id of the current match
     */
    public static void displayTournamentResultsWithScore(final Activity activity, final BigDecimal score, String matchId) {
        // With no current match this returns silently: no telemetry, no callback, no navigation.
        if (LanravoContext.getCurrentMatch() == null) {
            return;
        }
        // A mismatched id ends the current match through handleMatchIdError instead of reporting a
        // score.
        if (matchId != null && !matchId.equals(getMatchInfo(activity).getId())) {
            handleMatchIdError(activity, matchId);
            return;
        }
        // A null score means an abort, so only real scores are recorded as results shown.
        if (score != null) {
            java.util.Map<String, String> props = new java.util.HashMap<>();
            props.put("score", score.toPlainString());
            props.put("matchId", matchId);
            com.lanravo.tracking.LanravoTelemetryFanOut.record(
                    "game_match_results_shown", props,
                    com.lanravo.tracking.LanravoTelemetryFanOut.Severity.INFO);
        }

        final LanravoControlCenter controlCenter = LanravoControlCenter.get();
        controlCenter.registerActivity(activity);
        // Once scores are reported, the player goes back to Lanravo and the game is cleaned up.
        // finalizeMatch runs last and clears the match context, cached MatchInfo and heartbeat
        // settings.
        controlCenter.displayTournamentResultsWithScore(activity, score, new ReportScoreManager.ReportScoreListener() {
            @Override
            public void onScoresReported() {
                controlCenter.returnToLanravo(activity, true, null);
                controlCenter.executeGameCleanup(activity);
                finalizeMatch();
            }
        });
    }

    /**
     * Records a score for a match from the Game. Same as displayTournamentResultsWithScore.
     * @param activity - a reference to the current activity
     * @param score - a BigDecimal score for this match
     * @param matchId - the id of the current match
     */
    @Deprecated
    public static void reportScore(Activity activity, BigDecimal score, String matchId) {
        displayTournamentResultsWithScore(activity, score, matchId);
    }

    /**
     * Returns the rules of the current match as name/value pairs.
     */
    public static Map<String, String> getMatchRules() {
        Map<String, String> rules = new HashMap<>();
        // Needs a current match; each rule name maps to its value, and a repeated name keeps the
        // last value.
        for (Tournament.Rule rule: LanravoContext.getCurrentMatch().getRules()) {
            rules.put(rule.getName(), rule.getValue());
        }
        return rules;
    }

    /**
     * Gets information about the match in progress. Returns null if there is no match.
     * @param activity - a reference to the current activity
     * @return a MatchInfo containing data on the match in progress
     */
    public static MatchInfo getMatchInfo (Activity activity) {
        Match match = LanravoContext.getCurrentMatch();

        //cached until the match is finalized
        if (mMatchInfo == null && match != null) {
            LanravoPreferences preferences = LanravoPreferences.instance(activity);

            Match currentMatch = LanravoContext.getCurrentMatch();
            Tournament currentTournament = LanravoContext.getCurrentTournament();

            mMatchInfo =  new MatchInfo(currentTournament, currentMatch, currentMatch.getConnectionInfo());
        }
        return mMatchInfo;
    }

    private static String getMatchInfoJsonString (Activity activity) {
        return new Gson().toJson(getMatchInfo(activity));
    }

    /**
     * Clears the current match state.
     */
    private static void finalizeMatch () {
        LanravoContext.clearCurrentMatch();
        mMatchInfo = null;
        heartbeatPreferences = null;
    }

    /**
     * Sends an event to SKZ backend log for tracking via custom method/hook in game
     * @param eventName name of event you want to log
     * @param extras event info as a JSON string
     * @param level level of the event (error, info, warn, debug, etc)
     *
     */
    public static void logTelemetry(Activity activity, String eventName, String extras, String level) {
        LanravoTelemetryFanOut.recordJson(eventName, extras, level);
    }

    /**
     * Tell Lanravo that the game has loaded.
     */
    public static void notifyGameLoaded(Activity activity) {
        LanravoTelemetryFanOut.record("game_load_succeeded", null,
                LanravoTelemetryFanOut.Severity.INFO);
    }

    /**
     * Inform Lanravo that game could not be loaded.
     * @param errorMessage native error message
     */
    public static void notifyGameLoadFailed(Activity activity, String errorMessage) {
        java.util.Map<String, String> props = new java.util.HashMap<>();
        // A null or empty message is recorded as "unknown".
        props.put("reason", errorMessage == null || errorMessage.isEmpty() ? "unknown" : errorMessage);
        LanravoTelemetryFanOut.record(
                "game_load_failed", props,
                LanravoTelemetryFanOut.Severity.ERROR);
    }

    public static void registerReceivedEventCallback(Context context, ReceivedEventCallback callback) {
        LanravoPreferences.instance(context).registerReceivedEventCallback(callback);
    }

    public static boolean endReplayRecording(String matchId) {
        final LanravoControlCenter controlCenter = LanravoControlCenter.get();
        // Replay recording stops only if a score was already submitted for this match; the outcome
        // is tracked either way.
        if (controlCenter.hasSubmittedScoreForMatch(matchId)) {
            ReplayUtil.trackReplayEvent(true);
            ReplayUtil.stopReplay();
            return true;
        }
        ReplayUtil.trackReplayEvent(false);
        return false;
    }

    /**
     * Get Player Details - returns user details (does not require Match Context)
     * @param activity - required for local store access
     * @return LanravoPlayer containing the User's information
     */
    public static LanravoPlayer getPlayerDetails(Activity activity) {
        User user = null;
        // A NullPointerException here means Lanravo has not been initialized yet. The returned
        // LanravoPlayer then wraps a null user.
        try {
            user = LanravoUserPreferences.instance(activity).getUser();
        } catch (NullPointerException e) {
            ContraUtils.log("Lanravo", "w", "Attempt to getPlayerDetails before Lanravo has initialized");
        }
        return new LanravoPlayer(user);
    }

    /**
     * Submits a registration token for push notifications to the Lanravo platform.
     * If the registration token changes, call registerPushToken again with the new token.
     * @param token game's registration token
     */
    public static void registerPushToken(Context context, String token) {
        PushRegistrationService.register(context, token);
    }

    /**
     * Returns a random instance for generating random events.
     * @return a Lanravo random instance
     */
    public static LanravoRandom getRandom() {
        return LanravoRandomUtils.getInstance(LanravoContext.getCurrentMatch()).getRandom();
    }

    /**
     * Returns to Lanravo from the game.
     * @param activity - a reference to the GameActivity
     * @param matchId - the id of the current match
     * @return true if returning to Lanravo succeeded
     */
    public static boolean returnToLanravo(final Activity activity, String matchId) {
        final LanravoControlCenter controlCenter = LanravoControlCenter.get();
        // Outside a match, returning always succeeds.
        if (!Lanravo.isMatchInProgress()) {
            controlCenter.returnToLanravoFromNonMatch(activity);
            return true;
        }

        // Inside a match, the player leaves only once a score for matchId has been submitted.
        // Otherwise this returns false and the match stays in progress.
        if (controlCenter.checkSubmittedScoreAndReturnToLanravo(activity, matchId)) {
            controlCenter.executeGameCleanup(activity);
            finalizeMatch();
            return true;
        }
        return false;
    }

    public static Player player(Activity activity) {
        User user = LanravoUserPreferences.instance(activity).getUser();
        // Returns null when no match is in progress.
        if (LanravoContext.getCurrentMatch() != null) {
            return LanravoContext.getCurrentMatch().getPlayerByUser(user);
        } else {
            return null;
        }
    }

    public static boolean isBotMatchInProgress() {
        return LanravoContext.getCurrentMatch() != null && LanravoContext.getCurrentMatch().isSyncBotMatch();
    }
    /**
     * Reports a score for a bot match
     * @param activity - a reference to the GameActivity
     * @param playerScore - a BigDecimal score representing the player's score for this match
     * @param botScore - a BigDecimal score representing the bot's score for this match (may be null)
     * @param matchId - the id of the current match
     */
    public static void reportScoreForBotMatch(final Activity activity, final BigDecimal playerScore,
                                                 final BigDecimal botScore,
                                                 String matchId) {
        if (LanravoContext.getCurrentMatch() == null) {
            return;
        }
        // Same id check as displayTournamentResultsWithScore: a mismatch ends the match without
        // reporting scores.
        if (matchId != null && !matchId.equals(getMatchInfo(activity).getId())) {
            handleMatchIdError(activity, matchId);
            return;
        }
        // playerScore is null when called from abortBotMatch, so aborts skip the results-shown
        // event. A null botScore is recorded as "".
        if (playerScore != null) {
            java.util.Map<String, String> props = new java.util.HashMap<>();
            props.put("playerScore", playerScore.toPlainString());
            props.put("botScore", botScore == null ? "" : botScore.toPlainString());
            props.put("matchId", matchId);
            props.put("kind", "bot");
            com.lanravo.tracking.LanravoTelemetryFanOut.record(
                    "game_match_results_shown", props,
                    com.lanravo.tracking.LanravoTelemetryFanOut.Severity.INFO);
        }

        final LanravoControlCenter controlCenter = LanravoControlCenter.get();
        controlCenter.registerActivity(activity);
        controlCenter.reportScoreWithBot(activity, playerScore, botScore, new ReportScoreManager.ReportScoreListener() {
            @Override
            public void onScoresReported() {
                controlCenter.returnToLanravo(activity, true, null);
                controlCenter.executeGameCleanup(activity);
                finalizeMatch();
            }
        });
    }

    /**
     * Aborts a bot match, reporting no player score
     * @param activity - a reference to the GameActivity
     * @param botScore - the bot's score for this match
     * @param matchId - the id of the current match
     */
    public static void abortBotMatch(Activity activity, BigDecimal botScore, String matchId) {
        // The abort event is recorded before any match checks, so it is sent even when no match is
        // in progress or the id does not match.
        java.util.Map<String, String> props = new java.util.HashMap<>();
        props.put("kind", "bot");
        props.put("botScore", botScore == null ? "" : botScore.toPlainString());
        props.put("matchId", matchId != null ? matchId : "");
        com.lanravo.tracking.LanravoTelemetryFanOut.record(
                "game_match_aborted", props,
                com.lanravo.tracking.LanravoTelemetryFanOut.Severity.WARN);
        reportScoreForBotMatch(activity, null, botScore, matchId);
    }

    /**
     * Call this method when opting out of sending scores to the backend
     * @param activity - a reference to the GameActivity
     */
    @Deprecated
    public static void abortMatch (Activity activity) {
        java.util.Map<String, String> props = new java.util.HashMap<>();
        props.put("kind", "player");
        com.lanravo.tracking.LanravoTelemetryFanOut.record(
                "game_match_aborted", props,
                com.lanravo.tracking.LanravoTelemetryFanOut.Severity.WARN);
        // Goes through the deprecated reportScore, which performs no match id check.
        reportScore(activity, null);
    }

    /**
     * Call this method when opting out of sending scores to the backend
     * @param activity - a reference to the GameActivity
     */
    public static void abortMatch (Activity activity, String matchId) {
        java.util.Map<String, String> props = new java.util.HashMap<>();
        props.put("kind", "player");
        props.put("matchId", matchId == null ? "" : matchId);
        com.lanravo.tracking.LanravoTelemetryFanOut.record(
                "game_match_aborted", props,
                com.lanravo.tracking.LanravoTelemetryFanOut.Severity.WARN);
        // A null score marks this as an abort in displayTournamentResultsWithScore.
        displayTournamentResultsWithScore(activity, null, matchId);
    }

    /**
     * Reports a score for the current match and returns to Lanravo once the scores are reported.
     *
     * @param activity - a reference to the GameActivity
     * @param playerScore - a BigDecimal score representing the player's score for this match
     */
    @Deprecated
    public static void reportScore(final Activity activity, BigDecimal playerScore) {
        // Unlike the overloads that take a matchId, this one does no id check and records no
        // results telemetry.
        if (LanravoContext.getCurrentMatch() == null) {
            return;
        }

        final LanravoControlCenter controlCenter = LanravoControlCenter.get();
        controlCenter.registerActivity(activity);
        controlCenter.displayTournamentResultsWithScore(activity, playerScore, new ReportScoreManager.ReportScoreListener() {
            @Override
            public void onScoresReported() {
                controlCenter.returnToLanravo(activity, true, null);
                controlCenter.executeGameCleanup(activity);
                finalizeMatch();
            }
        });
    }

    /**
     * Sends the player's current score to the server as a heartbeat, no more often than the configured interval.
     * @param activity - a reference to the current activity
     * @param currentScore - the current score to report as the players current score to the server
     */
    @Deprecated
    public static void updatePlayersCurrentScore(Activity activity, BigDecimal currentScore) {
        // Needs a current match, a stored user and that user's player in the match. This overload
        // does no match id check.
        if (heartbeatPreferences == null) {
            heartbeatPreferences = new Lanravo.HeartbeatPreferences(activity);
        }

        if (!heartbeatPreferences.enabled) {
            //the heartbeat functionality has been switched off serverside
            return;
        }

        final long currentTime = new Date().getTime();
        // The first call in a match always sends, because heartbeatTimestamp starts at 0.
        if (heartbeatPreferences.shouldSendHeartbeat(currentTime)) {
            ApiClient apiClient = LanravoApplicationDelegate.getApiClient();

            UserApi.HeartbeatScore score = new UserApi.HeartbeatScore();
            score.score = currentScore;
            score.reportedAt = DateUtils.getPreciseUtcDatetimeAsString();

            LanravoUserPreferences userPreferences = LanravoUserPreferences.instance(activity.getApplicationContext());

            apiClient.user().createHeartbeatScore(userPreferences.getUser().getId(),
                    LanravoContext.getCurrentMatch().getId(),
                    LanravoContext.getCurrentMatch().getPlayerByUser(userPreferences.getUser()).getId(),
                    score,
                    new Callback<Heartbeat>() {
                        @Override
                        public void success(Heartbeat challenge, Response response) {
                            //heartbeat sent successfully!
                        }
                        @Override
                        public void failure(RetrofitError error) {
                            //heartbeat failed
                        }
                    });
            //set the heartbeat timestamp
            heartbeatPreferences.heartbeatTimestamp = currentTime;
        }
    }

    /**
     * allows the game to add metadata to Lanravo analytics; only String keys and values are kept, at most 10 entries
     * @param metadata - a HashMap<String, String> of user metadata.
     * @param persistent - passed through to the analytics event
     */
    public static void addMetadataForMatchInProgress(final Map<?, ?> metadata, boolean persistent) {
        final Map<String, String> metadataStringHashMap = new HashMap<>();
        // Only HashMap instances are used. Null or any other Map type sends no event; an empty
        // HashMap sends an event with no entries.
        if (metadata != null && metadata instanceof HashMap) {
            for (Map.Entry<?, ?> entry : metadata.entrySet()) {
                Object keyObject = entry.getKey();
                Object valueObject = entry.getValue();
                // Non-String keys or values are skipped and do not count toward the limit. Past 10
                // entries the rest are dropped, and which ones survive follows HashMap iteration
                // order.
                if (keyObject instanceof String && valueObject instanceof String && metadataStringHashMap.size() < 10) {
                    metadataStringHashMap.put((String) keyObject, (String) valueObject);
                }
            }
            LanravoApplicationDelegate.getCognitoTrackManager().trackEvent(SKZ_PUBLISHER_ANALYTICS_EVENT, metadataStringHashMap, null, persistent);
        }
    }

    public static void addMetadataForUnityMatchInProgress(String json, boolean persistent) throws JSONException {
        Map<String, String> map = new HashMap<>();
        // Invalid JSON throws JSONException before anything is sent.
        JSONObject jsonObject = new JSONObject(json);
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // getString turns numbers, booleans and nested objects into their text form, so every
            // value arrives as a String.
            String value = jsonObject.getString(key);
            map.put(key, value);
        }
        addMetadataForMatchInProgress(map, persistent);
    }

    /**
     * Submits a score for the current match without returning to Lanravo.
     * @param activity - a reference to the GameActivity
     * @param score - a BigDecimal score representing the player's score for this match
     * @param matchId - current match for validation
     * @param callback - an implementation of a score callback to receive success or failure notifications
     */
    public static void submitScore(final Activity activity, BigDecimal score, String matchId, final LanravoScoreCallback callback) {
        if (LanravoContext.getCurrentMatch() == null) {
            if (callback != null) callback.failure(new Exception("No current match"));
            return;
        }
        String currentMatchId = getMatchInfo(activity).getId();
        // A null matchId skips the id check here, as in displayTournamentResultsWithScore and
        // reportScoreForBotMatch.
        if (matchId != null && !matchId.equals(currentMatchId)) {
            if (callback != null) callback.failure(new Exception("Fatal: wrong match id, moving to results screen"));
            handleMatchIdError(activity, matchId);
            return;
        }
        // Wrap caller's callback with telemetry so submit/fail actions are observable.
        final String scoreStr = score == null ? "" : score.toPlainString();
        final String mid = currentMatchId == null ? "" : currentMatchId;
        final LanravoScoreCallback wrapped = new LanravoScoreCallback() {
            @Override
            public void failure(Exception exception) {
                java.util.Map<String, String> props = new java.util.HashMap<>();
                props.put("score", scoreStr);
                props.put("matchId", mid);
                props.put("error", exception == null ? "" : String.valueOf(exception.getMessage()));
                com.lanravo.tracking.LanravoTelemetryFanOut.record(
                        "game_score_submit_failed", props,
                        com.lanravo.tracking.LanravoTelemetryFanOut.Severity.ERROR);
                if (callback != null) callback.failure(exception);
            }

            @Override
            public void success() {
                java.util.Map<String, String> props = new java.util.HashMap<>();
                props.put("score", scoreStr);
                props.put("matchId", mid);
                com.lanravo.tracking.LanravoTelemetryFanOut.record(
                        "game_score_submitted", props,
                        com.lanravo.tracking.LanravoTelemetryFanOut.Severity.INFO);
                if (callback != null) callback.success();
            }
        };

        final LanravoControlCenter controlCenter = LanravoControlCenter.get();
        controlCenter.registerActivity(activity);
        // The listener is empty: this never returns to Lanravo or finalizes the match, so the match
        // stays in progress.
        controlCenter.submitScoreWithoutPlow(activity, score, new ReportScoreManager.ReportScoreListener() {
            @Override
            public void onScoresReported() {
            }
        }, wrapped);
    }

    public static void updatePlayersCurrentScore(Activity activity, BigDecimal currentScore, String matchId) {
        // With no current match this returns silently: there is no match to send a heartbeat for.
        if (LanravoContext.getCurrentMatch() == null) {
            return;
        }
        // The id is checked before the heartbeat settings are created, so a mismatch ends the
        // match without sending a heartbeat.
        if (!matchId.equals(getMatchInfo(activity).getId())) {
            handleMatchIdError(activity, matchId);
            return;
        }
        if (heartbeatPreferences == null) {
            heartbeatPreferences = new HeartbeatPreferences(activity);
        }

        if (!heartbeatPreferences.enabled) {
            //the heartbeat functionality has been switched off serverside
            return;
        }

        final long currentTime = new Date().getTime();
        // Same throttle as the deprecated overload. With heartbeatSeconds = 5 and a send at 10,000
        // ms, a call at 14,999 ms is skipped and one at 15,000 ms sends.
        if (heartbeatPreferences.shouldSendHeartbeat(currentTime)) {
            ApiClient apiClient = LanravoApplicationDelegate.getApiClient();

            UserApi.HeartbeatScore score = new UserApi.HeartbeatScore();
            score.score = currentScore;
            score.reportedAt = DateUtils.getPreciseUtcDatetimeAsString();

            LanravoUserPreferences userPreferences = LanravoUserPreferences.instance(activity.getApplicationContext());

            apiClient.user().createHeartbeatScore(userPreferences.getUser().getId(),
                    LanravoContext.getCurrentMatch().getId(),
                    LanravoContext.getCurrentMatch().getPlayerByUser(userPreferences.getUser()).getId(),
                    score,
                    new Callback<Heartbeat>() {
                        @Override
                        public void success(Heartbeat challenge, Response response) {
                            //heartbeat sent successfully!
                        }
                        @Override
                        public void failure(RetrofitError error) {
                            //heartbeat failed
                        }
                    });
            //set the heartbeat timestamp
            heartbeatPreferences.heartbeatTimestamp = currentTime;
        }
    }

    /**
     * Same exit order as a normal score report (return, cleanup, finalize), then LanravoModule is
     * told which id was rejected.
     */
    private static void handleMatchIdError(final Activity activity, String matchId) {
        // Reset the home activity state before cleaning up and leaving the match
        LanravoPreferences.instance(activity).setSuspsendHomeActivityState(false);

        final LanravoControlCenter controlCenter = LanravoControlCenter.get();
        controlCenter.registerActivity(activity);
        controlCenter.returnToLanravo(activity, true, null);
        controlCenter.executeGameCleanup(activity);
        finalizeMatch();

        LanravoModule.handleMatchIdError(matchId);
    }

    public static void safedk_Activity_startActivityForResult_206f42f0b65887e835d87ee52d14d221(Activity activity,
            Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
        // A null intent starts nothing.
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Per-match heartbeat settings read from LanravoPreferences, plus the time of the last
     * heartbeat sent.
     */
    private static class HeartbeatPreferences {
        boolean enabled;
        String heartbeatStatus;
        Integer heartbeatSeconds;
        long heartbeatTimestamp;

        HeartbeatPreferences(Activity activity) {
            LanravoPreferences preferences = LanravoPreferences.instance(activity);

            this.heartbeatStatus = preferences.getSetting(GameSetting.HEARTBEAT_STATUS);
            // "CASH" enables heartbeats only for cash tournaments, and "OFF" disables them. Any
            // other status, including null, leaves them on.
            this.enabled = !"CASH".equals(heartbeatStatus) || LanravoContext.getCurrentTournament().isCash();
            this.enabled = this.enabled && !"OFF".equals(heartbeatStatus);
            // A missing or non-numeric HEARTBEAT_SECONDS makes parseInt throw
            // NumberFormatException.
            this.heartbeatSeconds = Integer.parseInt(preferences.getSetting(GameSetting.HEARTBEAT_SECONDS));
            this.heartbeatTimestamp = 0L;
        }

        boolean shouldSendHeartbeat(long currentTime) {
            // True once at least heartbeatSeconds have passed since the last send, e.g. 30 s gives
            // a 30,000 ms gap.
            return currentTime - heartbeatTimestamp >= heartbeatSeconds * 1_000;
        }
    }

    public static boolean hasPendingDeepLink() {
        return sHasPendingDeepLink;
    }
    public static void setHasPendingDeepLink(boolean hasPendingDeepLink) {
        sHasPendingDeepLink = hasPendingDeepLink;
    }
    /**
     * Same effect as setHasPendingDeepLink(false).
     */
    public static void clearPendingDeepLink() {
        sHasPendingDeepLink = false;
    }
}
