/*
 * Sends a match's end state to the server, either a FINISHED patch with a score or an ABORTED
 * patch with an abort reason, and tracks whether the current match still owes a report. Each
 * public submit and abort overload builds a UserApi.MatchPatch and tells MilalorController the
 * match ended. It then hands off to the inner MatchManager, which signs and posts the request and
 * handles the reply on the main thread. On success MatchManager clears the stored pending match;
 * on failure it stores that match again and may show a retry dialog. setPendingMatch marks scores
 * as unreported, and fetchSyncScores later asks the server for the match and sets the static
 * areScoresReported flag from whether it is completed.
 */
package com.lanravo.security;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.core.util.Pair;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.gson.GsonBuilder;
import com.lanravo.R;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.LanravoScoreCallback;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.api.UserApi;
import com.lanravo.context.LanravoContext;
import com.lanravo.model.Match;
import com.lanravo.model.Player;
import com.lanravo.model.User;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.AbortObserver;
import com.lanravo.util.AbortSentinelFile;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.DeviceUtils;
import com.lanravo.util.LanravoTerminateService;
import com.lanravo.util.milalor.MilalorController;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import javax.inject.Inject;
import javax.inject.Singleton;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@Singleton
public class ReportScoreManager {
    private static final String TAG = "REPORT_SCORE_UTILS";
    /**
     * State value written to patch.state by every submit path.
     */
    private static final String FINISHED = "FINISHED";
    /**
     * State value written to patch.state by every abort path.
     */
    private static final String ABORTED = "ABORTED";
    /**
     * Static, so it is shared by all instances. It is set while a getMatch fetch is outstanding so
     * fetchSyncScores does not start a second one, and both callbacks clear it.
     */
    private static boolean isFetchPending = false;
    /**
     * Static and initially true, so nothing is fetched until setPendingMatch sets it false. It
     * becomes true again through clearPendingMatch, through a fetch that finds no match or player,
     * or when the server returns a complete match marked completed.
     */
    private static boolean areScoresReported = true;

    /**
     * True while a score or abort post is in flight or its retry dialog is up. It is cleared on
     * success, on a failure that shows no dialog, or when the dialog goes away.
     */
    private boolean mIsPostingMatchScore;

    @Inject
    public DeviceUtils mDeviceUtils;
    @Inject
    public UserApi mUserApi;

    @Inject
    PreferencesManager.LanravoManager mLanravoPreferences;

    /**
     * Inner-class instance, so it reads the injected fields and writes mIsPostingMatchScore of
     * this manager.
     */
    private MatchManager mMatchManager;

    @Inject
    ReportScoreManager() {
        // The constructor runs before field injection, so mUserApi and mLanravoPreferences are
        // still null here. MatchManager reads them only later, during submission.
        mMatchManager = new MatchManager();
    }

    /**
     * Checks a match returned from fetchScores and adjusts the state of the manager based on it's state
     *
     * @param match The match to check
     */
    private void checkMatchScores(Match match) {
        List<Player> players = match.getPlayers();

        // The flag changes only when the server returns a non-empty player list whose size equals
        // getNumPlayers. For example, 1 listed player out of 2 leaves areScoresReported false, so
        // the next fetchSyncScores asks again.
        if (players != null && players.size() != 0 && players.size() == match.getNumPlayers()) {
            areScoresReported = match.isCompleted();
        }
    }

    /**
     * Makes a network call to the Lanravo servers for the current match and updates the state of the
     * manager based on the return object
     */
    private void fetchScores(Context context) {
        User user = LanravoUserPreferences.instance(context).getUser();
        Match cachedMatch = LanravoContext.getCurrentMatch();

        // With no cached match, or a match that does not contain the stored user, there is nothing
        // to sync. Scores then count as reported, so fetchSyncScores stops asking.
        if (cachedMatch == null || (cachedMatch.getPlayerByUser(user) == null)) {
            ContraUtils.log(TAG, "d", String.format(Locale.getDefault(), "fetchScores: Unable to fulfill request: %s",
                    cachedMatch == null ? "Match Not Found" : "Player Not Found In Match"));
            areScoresReported = true;

            return;
        }

        isFetchPending = true;
        // A failure only clears the pending flag and leaves areScoresReported false, so the next
        // fetchSyncScores call retries.
        mUserApi.getMatch(user.getId(), cachedMatch.getId(), new Callback<Match>() {
            @Override
            public void failure(RetrofitError error) {
                isFetchPending = false;
            }

            @Override
            public void success(Match serverStateMatch, Response response) {
                isFetchPending = false;

                checkMatchScores(serverStateMatch);
            }
        });
    }

    /**
     * Abort with no listener and a delay of 0, so a failed post shows the retry dialog.
     */
    public void abort(User user, Match match, boolean isFromAutoAbort){
        abort(user, match, null, isFromAutoAbort);
    }

    /**
     * Aborts the stored pending match only when both its user id and match id equal the given
     * ones; otherwise it logs and returns.
     */
    public void abortMatchWithState(Context context, String userId, String matchId, AbortSentinelFile.MatchAbortType abortType, boolean isFromAutoAbort) {
        ContraUtils.log(TAG, "d", "abortMatchWithState: "+abortType.toString());
        LanravoPreferences pref = LanravoPreferences.instance();
        // Falls back to the context-taking instance when the no-argument instance() yields null.
        if(null == pref) {
            pref = LanravoPreferences.instance(context);
        }
        Pair<User, Match> userMatchPair = pref.getPendingMatch();

        if (null == userMatchPair) {
            ContraUtils.log(TAG, "d", "abortMatchWithState: MatchNotFound: No Match aborted");
            return;
        }

        User user = userMatchPair.first;
        Match match = userMatchPair.second;
        if (!user.getId().equals(userId) || !match.getId().equals(matchId)) {
            ContraUtils.log(TAG, "d", "abortMatchWithState: userId and/or matchId do not match data stored from pending match " + user.getId() + " vs " + userId + " AND " + match.getId() + " vs " + matchId);
            return;
        }
        // A delay of -1 makes a failed abort skip the retry dialog: onFailure just clears
        // mIsPostingMatchScore and stores the pending match again.
        abort(user, match, null, -1, abortType, isFromAutoAbort);
    }

    public boolean areScoresReported() {
        return areScoresReported;
    }

    public void clearPendingMatch() {
        // The flag is reset even when preferences are missing, in which case the stored pending
        // match stays as it is.
        areScoresReported = true;
        if(null == LanravoPreferences.instance()) {
            ContraUtils.log(TAG, "e", "clearPendingMatch failed: LanravoPreferences not found");
            return;
        }
        LanravoPreferences.instance().setPendingMatch(null, null);
    }

    public void fetchSyncScores(Context context) {
        // Fetches only while a report is still owed and no fetch is running.
        if (!areScoresReported && !isFetchPending) {
            fetchScores(context);
        }
    }

    public boolean isPostingMatchScore() {
        return mIsPostingMatchScore;
    }

    /**
     * Finds the currently active match in LanravoContext and stores it and the user as the current
     * pending match
     */
    public void setPendingMatch(Context context) {
        // Set before the user and match are read, so the flag stays false until clearPendingMatch
        // or a later fetch sets it back to true. Null user or match values are logged and stored
        // as they are.
        areScoresReported = false;
        User user = LanravoUserPreferences.instance(context).getUser();
        Match match = LanravoContext.getCurrentMatch();

        ContraUtils.log(TAG, "d", String.format(Locale.getDefault(), "setPendingMatch called: User: %s | Match: %s", (user == null ? "null" : user.toString()), (match == null ? "null" : match.toString())));

        LanravoPreferences.instance().setPendingMatch(user, match);
    }

    public void submit(User user, Match match, BigDecimal score, boolean isFromAutoAbort){
        // Plain score submission with no listener, no callback, no bot score and a delay of 0.
        submit(user, match, score, null, null, isFromAutoAbort);
    }

    public void abort(User user, Match match, ReportScoreListener reportScoreListener, boolean isFromAutoAbort) {
        abort(user, match, reportScoreListener, 0, isFromAutoAbort);
    }

    public void submit(User user, Match match, BigDecimal score, ReportScoreListener reportScoreListener, LanravoScoreCallback lanravoCallback, boolean isFromAutoAbort) {
        submit(user, match, score, reportScoreListener, lanravoCallback, 0, isFromAutoAbort);
    }

    /**
     * Marks the match as an intentional abort and reports it to the server.
     *
     * @param user                 The user in use here
     * @param match                The match being updated
     * @param reportScoreListener
     * @param loadingIndicatorDelay
     */
    public void abort(User user, Match match, ReportScoreListener reportScoreListener, int loadingIndicatorDelay, boolean isFromAutoAbort) {
        // Default abort reason for the overloads that do not take one.
        abort(user, match, reportScoreListener, loadingIndicatorDelay, AbortSentinelFile.MatchAbortType.INTENTIONAL_ABORT, isFromAutoAbort);
    }

    /**
     * Reports a score for a given match/user.
     *
     * @param user                 The user in use here
     * @param match                The match being updated
     * @param score
     * @param reportScoreListener
     * @param onReportScoreCallback
     * @param loadingIndicatorDelay
     */
    public void submit(User user, Match match, BigDecimal score, ReportScoreListener reportScoreListener, LanravoScoreCallback onReportScoreCallback, int loadingIndicatorDelay, boolean isFromAutoAbort) {
        // FINISHED patch with the score and matchmaker id. This overload never sets bot_score.
        UserApi.MatchPatch patch = new UserApi.MatchPatch();
        patch.state = FINISHED;
        patch.score = score;
        patch.matchmakerMatchId = match.getMatchmakerMatchId();
        // Runs before the post, so MilalorController is told the match ended whatever the server
        // later answers.
        MilalorController.endMatch(score, "SUBMIT");
        mMatchManager.submit(user, match, patch, score, reportScoreListener, onReportScoreCallback, loadingIndicatorDelay, isFromAutoAbort);
    }

    /**
     * Marks the match as aborted and reports it to the server.
     *
     * @param user                 The user in use here
     * @param match                The match being updated
     * @param reportScoreListener
     * @param loadingIndicatorDelay
     * @param abortType            The reason for the abort
     */
    public void abort(User user, Match match, ReportScoreListener reportScoreListener, int loadingIndicatorDelay, AbortSentinelFile.MatchAbortType abortType, boolean isFromAutoAbort) {
        abort(user, match, null, reportScoreListener, loadingIndicatorDelay, abortType, isFromAutoAbort);
    }

    /**
     * Marks the match as aborted and reports it to the server.
     *
     * @param user                 The user in use here
     * @param match                The match being updated
     * @param botScore             Optional bot score to send along with the abort
     * @param reportScoreListener
     * @param loadingIndicatorDelay
     * @param abortType            The reason for the abort; INTENTIONAL_ABORT when null
     * @param isFromAutoAbort      Passed through to the listener's result callback
     */
    public void abort(User user, Match match, BigDecimal botScore, ReportScoreListener reportScoreListener, int loadingIndicatorDelay, AbortSentinelFile.MatchAbortType abortType, boolean isFromAutoAbort) {
        // A null reason falls back to INTENTIONAL_ABORT, so toString below never sees null.
        abortType = null == abortType ? AbortSentinelFile.MatchAbortType.INTENTIONAL_ABORT : abortType;
        UserApi.MatchPatch patch = new UserApi.MatchPatch();
        patch.state = ABORTED;
        patch.abort_state = abortType.toString();
        if (botScore != null) patch.bot_score = botScore;
        // Aborts always end the Milalor match with a score of zero.
        MilalorController.endMatch(BigDecimal.valueOf(0), "ABORT");

        // Score is null here, so the request id carries ABORT in place of a score, no analytics
        // event is sent on success, and no LanravoScoreCallback is ever given for aborts.
        mMatchManager.submit(user, match, patch, null, reportScoreListener, null, loadingIndicatorDelay, isFromAutoAbort);
        // Logged right after the post is started, not after the server answers.
        ContraUtils.log(TAG, "d", "abort: patch.abort_state: "+patch.abort_state);
    }

    /**
     * Reports a score for a given match/user.
     *
     * @param user                  The user in use here
     * @param match                 The match being updated
     * @param score
     * @param reportScoreListener
     * @param onReportScoreCallback
     * @param loadingIndicatorDelay
     */
    public void submit(User user, Match match, BigDecimal score, BigDecimal botScore, ReportScoreListener reportScoreListener, LanravoScoreCallback onReportScoreCallback, int loadingIndicatorDelay, boolean isFromAutoAbort) {
        UserApi.MatchPatch patch = new UserApi.MatchPatch();
        patch.state = FINISHED;
        patch.score = score;
        // A bot score changes the Milalor tag to SUBMIT_BOT and is sent in the patch.
        if(botScore != null){
            patch.bot_score = botScore;
            MilalorController.endMatch(score, "SUBMIT_BOT");
        } else {
            MilalorController.endMatch(score, "SUBMIT");
        }
        patch.matchmakerMatchId = match.getMatchmakerMatchId();
        mMatchManager.submit(user, match, patch, score, reportScoreListener, onReportScoreCallback, loadingIndicatorDelay, isFromAutoAbort);
    }

    /**
     * Every method has an empty default body, so subclasses override only what they need.
     */
    public static abstract class ReportScoreListener {
        /**
         * Called with the server's match map on success, or with null on failure.
         */
        public void onReportResult(HashMap matchMap, boolean isFromAutoAbort) {
        }

        public void onScoresReported() {
        }

        public void onUserCancel() {
        }
    }

    /**
     * Carries out the post and its outcome handling; every submit and abort in the outer class
     * ends in submit here.
     */
    private class MatchManager {
        private static final String ABORT = "ABORT";
        private static final String LAST_SCORE_STRING = "lastScoreString";
        private static final String SUBMIT = "SUBMIT";

        /**
         * Reset at the start of each submit and set to true once the server answers, whether the
         * post succeeded or failed.
         */
        private boolean mHasReported;

        /**
         * Builds three parts: a general error line, a time-to-submit line (empty when the match is
         * server-synced), and, after a blank line, the retry hint.
         */
        private String getTimeoutMessage(Match match, Context context) {
            return String.format("%s %s\n\n%s", context.getString(R.string.skz_uh_oh_general_error_message),
                    (match.isLanravoServerSync() ? "" : context.getString(R.string.skz_time_to_submit_message)),
                    context.getString(R.string.skz_retry_when_connected_message));
        }

        /**
         * Reached on the main thread after a network failure, and directly on the caller's thread
         * from submit when the user is not a player in the match.
         */
        private void onFailure(final User user, final Match match, final UserApi.MatchPatch patch, final BigDecimal score, final ReportScoreListener reportScoreListener, final LanravoScoreCallback onReportScoreCallback, final int loadingIndicatorDelay, boolean isFromAutoAbort) {
            // Only the sign of the delay is read. At 0 or more a retry dialog keeps
            // mIsPostingMatchScore true until it is dismissed; a negative delay clears the flag at
            // once.
            if (loadingIndicatorDelay >= 0) {
                showRetryDialog(user, match, patch, score, reportScoreListener, loadingIndicatorDelay);
            } else {
                mIsPostingMatchScore = false;
            }

            if (reportScoreListener != null) {
                reportScoreListener.onReportResult(null, isFromAutoAbort);
            }

            if (onReportScoreCallback != null) {
                onReportScoreCallback.failure(new Exception("Report score failed"));
            }

            // Stores the match again as pending so it can be found later, for example by
            // abortMatchWithState.
            LanravoPreferences.instance().setPendingMatch(user, match);
        }

        /**
         * Ends abort tracking by detaching AbortObserver from the process lifecycle, notifies the
         * listener and the callback, then stops LanravoTerminateService when an application
         * context exists.
         */
        private void onSuccess(final HashMap matchMap, final ReportScoreListener reportScoreListener, final LanravoScoreCallback onReportScoreCallback, boolean isFromAutoAbort) {
            AbortObserver.getInstance().matchDidComplete();
            ProcessLifecycleOwner.get().getLifecycle().removeObserver(AbortObserver.getInstance());
            if (reportScoreListener != null) {
                reportScoreListener.onReportResult(matchMap, isFromAutoAbort);
            }

            if (onReportScoreCallback != null) {
                onReportScoreCallback.success();
            }

            Context context = LanravoApplicationDelegate.getContext();
            if (context != null) {
                context.stopService(new Intent(context, LanravoTerminateService.class));
            }
        }

        /**
         * Needs the home activity. If none exists yet, it tries again every 200 ms on the main
         * looper with no limit until one appears.
         */
        private void showRetryDialog(final User user, final Match match, final UserApi.MatchPatch patch, final BigDecimal score, final ReportScoreListener reportScoreListener, final int loadingIndicatorDelay) {
            final Activity activity = HomeActivity.getHomeActivity();

            if (activity != null) {
                AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setMessage(mMatchManager.getTimeoutMessage(match, activity))
                        .setPositiveButton(R.string.skz_general_error_retry, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((AlertDialog) dialog).setOnDismissListener(null);
                                dialog.dismiss();

                                // The retry passes no LanravoScoreCallback and sets
                                // isFromAutoAbort to true, whatever the first call used.
                                mMatchManager.submit(user, match, patch, score, reportScoreListener, null,
                                        loadingIndicatorDelay, true);
                            }
                        })
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Retry detaches this listener first, so its retried post keeps the flag.
                                mIsPostingMatchScore = false;
                            }
                        })
                        .create();
                // Back presses and outside taps do not close it, so Retry is the only button that
                // leaves it.
                dialog.setCancelable(false);

                // The dialog may be built off the UI thread, but it is shown on it.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        dialog.show();
                    }
                });
            } else {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showRetryDialog(user, match, patch, score, reportScoreListener, loadingIndicatorDelay);
                    }
                }, 200);
            }
        }

        /**
         * Marks a post as in flight before any early return, so a missing player still goes
         * through onFailure's flag handling.
         */
        private void submit(final User user, final Match match, final UserApi.MatchPatch patch, final BigDecimal score, final ReportScoreListener reportScoreListener, final LanravoScoreCallback onReportScoreCallback, final int loadingIndicatorDelay, final boolean isFromAutoAbort) {
            mHasReported = false;
            mIsPostingMatchScore = true;

            final Player player = match.getPlayerByUser(user);
            // A user who is not in the match fails at once, without a network call.
            if(player == null){
                onFailure(user, match, patch, score, reportScoreListener, onReportScoreCallback, loadingIndicatorDelay, isFromAutoAbort);
                return;
            }
            // Unique identifier for the score post request
            String scoreSubmitRequestId = String.format(Locale.getDefault(), "%s-%s-%s-%s-%s", SUBMIT, match.getId(), player.getId(),
                    (patch.score == null ? ABORT: patch.score), patch.state);

            updateScore(user, match, patch, score, reportScoreListener, onReportScoreCallback, loadingIndicatorDelay, scoreSubmitRequestId, player, isFromAutoAbort);
        }

        private void updateScore(final User user, final Match match, final UserApi.MatchPatch patch, final BigDecimal score, final ReportScoreListener reportScoreListener, final LanravoScoreCallback onReportScoreCallback, final int loadingIndicatorDelay, String scoreSubmitRequestId, final Player player, final boolean isFromAutoAbort) {
            String passthrough;
            // For a scored patch the passthrough joins, with colons, the match id, tournament id,
            // user id, the score rounded half-up to two places (12.345 becomes 12.35) and the
            // stored default hash value. SecurityUtil.hashSignature hashes it and the hash goes
            // with the request.
            if (patch.score != null) {
                passthrough = String.format("%s:%s:%s:%s:%s", match.getId(), match.getTournamentId(), user.getId(), patch.score.setScale(2, RoundingMode.HALF_UP), mLanravoPreferences.getDefaultHashValue());
            } else {
                passthrough = Integer.toString(new Random().nextInt(74));
            }

            mUserApi.updateScore(user.getId(), match.getId(), player.getId(), scoreSubmitRequestId,
                    SecurityUtil.hashSignature(passthrough), patch, new Callback<HashMap>() {
                @Override
                public void failure(RetrofitError error) {
                    mHasReported = true;

                    //Make sure the failure is called on the main thread to ensure we call the appropriate alert
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            onFailure(user, match, patch, score, reportScoreListener, onReportScoreCallback, loadingIndicatorDelay, isFromAutoAbort);
                        }
                    });
                }

                @Override
                public void success(final HashMap matchMap, Response response) {
                    // Analytics event only for scored submissions; aborts send none.
                    if (score != null) {
                        Map<String, String> customEventAttributes = new HashMap<>();
                        customEventAttributes.put("score", score.toString());
                        LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("REPORT_SCORE", customEventAttributes, null);
                    }
                    mHasReported = true;
                    mIsPostingMatchScore = false;
                    // The server map is saved as JSON with nulls kept, before lastScoreString is
                    // added to it below.
                    mLanravoPreferences.setMatchHasReportedScore(match.getId(), new GsonBuilder().serializeNulls().create().toJson(matchMap));
                    //Put the last score in the returned map
                    matchMap.put(LAST_SCORE_STRING, patch.score);

                    // Clears the stored pending match; the static areScoresReported flag is not
                    // changed here.
                    LanravoPreferences.instance().setPendingMatch(null, null);
                    // Reset the abort observer - the match did not abort early.
                    AbortObserver.getInstance().hardResetObserver();

                    // Listener and callback run on the main thread, after the stored state above
                    // is already updated.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            onSuccess(matchMap, reportScoreListener, onReportScoreCallback, isFromAutoAbort);
                        }
                    });
                }
            });
        }
    }
}
