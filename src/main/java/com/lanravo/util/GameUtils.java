/*
 * Hands the player from the SDK's screens to the host game and back, by one of two routes. The
 * Unity route relaunches the Unity activity and sends it messages. The plain activity route
 * launches a configured activity in the game package and passes match data as intent extras.
 * Stored activity names are turned into full class names by modifyPackage before a launch.
 * startGame drains a shared semaphore before the handoff, gameIsReady releases it, and waitForGame
 * blocks until that release. Each handoff stage reports a numbered event through
 * trackHandoffEvent, and each startActivity call here goes through
 * safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533.
 */
package com.lanravo.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;

import androidx.appcompat.R;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.safedk.android.utils.Logger;
import com.lanravo.Lanravo;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.context.LanravoContext;
import com.lanravo.model.Match;
import com.lanravo.model.Tournament;
import com.lanravo.progression.internal.Progression;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.util.milalor.MilalorController;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class GameUtils {
    /**
     * Fallback class name that modifyPackage returns for a null or empty source, in Unity and
     * non-Unity mode alike.
     */
    private static final String defaultUnityPlayerActivity = "com.unity3d.player.UnityPlayerActivity";
    /**
     * Starts with zero permits, so waitForGame blocks until gameIsReady releases one; startGame
     * drains any leftover permits so a release from before the current launch cannot satisfy the
     * next wait.
     */
    private static Semaphore sSemaphore = new Semaphore(0);

    /**
     * Class.forName with one argument loads and initializes the named class through this class's
     * loader, so true means the class is present in this process, not merely that the name is well
     * formed.
     */
    private static boolean classExists(final String className) {
        if (null == className) {
            return false;
        }

        try {
            Class.forName(className);
        } catch (ClassNotFoundException e) {
            return false;
        }

        return true;
    }

    /**
     * Call this from the game to exit a match or the player profile
     *
     * @param activity the calling activity
     */
    public static void exitLanravo(final Activity activity) {
        ContraUtils.log("GameUtils", "i", "Exiting game in ExitLanravo");
        // Cleared first, before any notification or activity change, so the flag already reads
        // false while the exit steps below run.
        Lanravo.mIsLanravoActivityInForeground = false;

        Tournament tournament = LanravoContext.getCurrentTournament();
        Match match = LanravoContext.getCurrentMatch();

        // Step indexes 1 and 2 number the return path; startGame uses 8 to 12 for the outbound
        // handoff.
        trackHandoffEvent("SDK_MATCH_RETURN_NATIVE_ENTRY", tournament, match, 1);

        LanravoPreferences lanravoPreferences = LanravoPreferences.instance(activity);

        // Unity hears about the exit before the activity is finished or moved back, so both
        // messages are sent while the calling activity is still alive.
        if (lanravoPreferences.isUnity()) {
            notifyUnityForExit(activity);
            trackHandoffEvent("SDK_MATCH_RETURN_UNITY_EXIT_NOTIFIED", tournament, match, 2);
        }

        if (null != activity) {
            // An exit activity is launched only when a non-empty class name is stored; it is
            // resolved in the game package and carries EXIT_MATCH set to true.
            if(null != lanravoPreferences.getExitActivityClassName() && !"".equals(lanravoPreferences.getExitActivityClassName())) {
                Intent intent = new Intent();
                intent.putExtra("com.lanravo.sdk.EXIT_MATCH", true);
                intent.setComponent(new ComponentName(lanravoPreferences
                            .getGameActivityPackageName(), modifyPackage(lanravoPreferences
                            .getGameActivityPackageName(), lanravoPreferences.getExitActivityClassName())));
                safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(activity, intent);
            }
            // Non-Unity games always finish here; a Unity game finishes only when exit is allowed,
            // otherwise moveTaskToBack(true) sends the whole task to the background without
            // destroying it.
            if (!lanravoPreferences.isUnity() || lanravoPreferences.isExitAllowed()) {
                // finish main activity
                activity.finish();
            } else {
                // move to background instead of finish
                activity.moveTaskToBack(true);
            }
        }
    }

    /**
     * Call this from the game to exit a match or the player profile with a delay
     *
     * @param activity the calling activity
     * @param delay    delay in ms
     */
    public static void exitLanravoWithDelay(final Activity activity, final int delay) {
        // The no-argument Handler binds to the calling thread's Looper, so this must be called
        // from a thread that has one, normally the main thread, and exitLanravo later runs on that
        // same thread after delay milliseconds.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                exitLanravo(activity);
            }
        }, delay);
    }

    /**
     * Call this from the game when it is ready to be shown
     */
    public static void gameIsReady() {
        // Each call adds one permit, which wakes at most one thread blocked in waitForGame; a
        // permit added before startGame's drain is discarded by it.
        sSemaphore.release();
    }

    public static String getGameActivityClassName(final Context context) {
        return getGameActivityComponent(context).getClassName();
    }

    /**
     * In Unity mode an empty stored class falls back to UnityUtils.getUnityActivityName; otherwise
     * the stored name goes straight to modifyPackage, where null or empty becomes
     * defaultUnityPlayerActivity.
     */
    public static ComponentName getGameActivityComponent(final Context context) {
        LanravoPreferences lanravoPreferences = LanravoPreferences.instance(context);

        if (lanravoPreferences.isUnity()) {
            return new ComponentName(lanravoPreferences.getGameActivityPackageName(), modifyPackage(lanravoPreferences
                    .getGameActivityPackageName(), (null == lanravoPreferences.getGameActivityClassName() || "".equals(lanravoPreferences.getGameActivityClassName()) ?
                    UnityUtils.getUnityActivityName(context) : lanravoPreferences.getGameActivityClassName())));
        } else {
            return new ComponentName(lanravoPreferences.getGameActivityPackageName(), modifyPackage(lanravoPreferences
                    .getGameActivityPackageName(), lanravoPreferences.getGameActivityClassName()));
        }
    }

    /**
     * Modifies the package for reflection, 4 cases:
     * 1) "MainActivity" -> "com.foo.bar.MainActivity"
     * 2) ".MainActivity" -> "com.foo.bar.MainActivity"
     * 3) "com.lanravo.things.MainActivity" -> "com.lanravo.things.MainActivity"
     * 4) "" or null -> UnityPlayerActivity
     */
    public static String modifyPackage(String packageName, String source) {
        // Use default path if empty or null
        if (null == source || source.isEmpty()) {
            return defaultUnityPlayerActivity;
        }

        // Check for case 3: Has package = class exists
        if (classExists(source)) {
            return source;
        } else {
            // Just the class name, concatenate it to the gamePackage with . if necessary (Cases 1-2)
            if (source.length() > 0 && (source.charAt(0) == '.') && classExists(packageName + source)) {
                return packageName + source;
            } else {
                return packageName + "." + source;
            }
        }
    }

    /**
     * Sends the two exit messages in a fixed order, will-exit first and exited second, both to the
     * LanravoDelegate object with an empty payload.
     */
    private static void notifyUnityForExit(final Activity activity) {
        UnityUtils.sendUnityMessage(activity, "LanravoDelegate", "OnLanravoWillExit", "");
        UnityUtils.sendUnityMessage(activity, "LanravoDelegate", "LanravoExited", "");
    }

    public static void showProgressionRoom(Activity activity) {
        LanravoPreferences lanravoPreferences = LanravoPreferences.instance(activity);

        // Set before either launch path, so the flag already reads true when the progression
        // screen is started.
        Progression.setViewingProgressionRoom(true);

        if (lanravoPreferences.isUnity()) {
            ContraUtils.log("GameUtils", "d", "onProgressionRoomEnter, is Unity, finish activity");
            // In Unity mode this activity is finished before the Unity activity is relaunched;
            // overridePendingTransition follows finish directly because Android applies it only
            // right after finish or startActivity.
            activity.finish();
            activity.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);

            startUnityActivity(activity);

            // Sent only after startUnityActivity has requested the launch.
            UnityUtils.sendUnityMessage(activity, "LanravoDelegate", "OnProgressionRoomEnter", "");
        } else {
            // The non-Unity path opens the configured progression activity in the game package and
            // passes the landscape orientation setting; this activity is finished only after the
            // launch and the transition.
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(lanravoPreferences.getGameActivityPackageName(),
                    GameUtils.modifyPackage(lanravoPreferences.getGameActivityPackageName(),
                    lanravoPreferences.getProgressionActivityClassName())));
            intent.putExtra("com.lanravo.sdk.LANDSCAPE_GAME_ORIENTATION", lanravoPreferences
                    .hasLandscapeGamePresentationOrientation());

            safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(activity, intent);
            activity.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            activity.finish();
        }
    }

    /**
     * Starts the game. Launches the game activity or the equivalent for Unity.
     *
     * @param activity The activity used to start the game.
     */
    public static void startGame(Activity activity) {
        startGame(activity, true);
    }

    /**
     * A match that records its replay first asks the player for the screen-capture consent from the
     * home screen (the activity here); its onActivityResult keeps the answer and starts the game
     * without asking again, so a player who refuses still gets the match.
     */
    public static void startGame(Activity activity, boolean askReplayConsent) {

        // Read once here and used for every handoff event below, including the events after
        // MilalorController.startMatch runs.
        Match match = LanravoContext.getCurrentMatch();
        Tournament tournament = LanravoContext.getCurrentTournament();
        if (askReplayConsent && ReplayUtil.isReplayRecordingEnabled(activity, match, tournament)) {
            // a consent is used for one replay only: this match's replay gets this match's answer
            LanravoContext.setReplayPermissions(Activity.RESULT_CANCELED, null);
            // The screen-capture request returns before any handoff event, semaphore drain or
            // service start, so nothing below runs on this call.
            activity.startActivityForResult(((MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE))
                    .createScreenCaptureIntent(), HomeActivity.SCREEN_RECORDING_PERMISSION_CODE);
            return;
        }

        // Steps 8 and 9 bracket MilalorController.startMatch; both branches then report 10 for
        // their launch, and the Unity branch adds 11, only for a new paying user conversion, and
        // 12.
        trackHandoffEvent("SDK_MATCH_HANDOFF_START_GAME", tournament, match, 8);

        MilalorController.startMatch(activity);

        trackHandoffEvent("SDK_MATCH_HANDOFF_MILALOR_STARTED", tournament, match, 9);


        LanravoPreferences lanravoPreferences = LanravoPreferences.instance(activity);

        // Drained before the game is launched, so only a gameIsReady call made after this point
        // can release waitForGame.
        sSemaphore.drainPermits();

        startLanravoAbortSentinelService(activity);

        // Read again after MilalorController.startMatch, so the conversion flag reflects the
        // context as it stands after that call, while the events keep the match read at the top.
        Match startedMatch = LanravoContext.getCurrentMatch();
        if (lanravoPreferences.isUnity()) {
            ContraUtils.log("GameUtils", "i", "startGame, is Unity, finish activity");
            activity.finish();
            activity.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);

            ContraUtils.log("GameUtils", "d", "startGame, call startMatch to start replay");

            ContraUtils.log("GameUtils", "d", "startGame, startActivity with Intent");
            startUnityActivity(activity);

            trackHandoffEvent("SDK_MATCH_HANDOFF_UNITY_ACTIVITY_LAUNCHED", tournament, match, 10);

            // The match info is serialized to JSON with Gson and becomes the payload of
            // OnMatchWillBegin.
            Gson gson = new Gson();
            String matchInfo = gson.toJson(Lanravo.getMatchInfo(activity));

            // When sent, the conversion message comes before OnMatchWillBegin and
            // LanravoMatchStarted, so Unity receives it ahead of the match start messages.
            if (startedMatch.isNewPayingUserConversionEvent()) {
                trackHandoffEvent("SDK_MATCH_HANDOFF_NPU_CONVERSION", tournament, match, 11);
                UnityUtils.sendUnityMessage(activity, "LanravoDelegate", "OnNPUConversion", "");
            }

            trackHandoffEvent("SDK_MATCH_HANDOFF_UNITY_HANDOFF", tournament, match, 12);
            UnityUtils.sendUnityMessage(activity, "LanravoDelegate", "OnMatchWillBegin", matchInfo);
            UnityUtils.sendUnityMessage(activity, "LanravoDelegate", "LanravoMatchStarted", "");
        } else {
            // With no message channel on this path, the game activity gets everything as extras:
            // the match itself as MATCH_DATA plus the start, transient-activity, orientation and
            // conversion flags.
            Intent gameIntent = new Intent();
            gameIntent.setComponent(new ComponentName(lanravoPreferences.getGameActivityPackageName(),
                    GameUtils.modifyPackage(lanravoPreferences.getGameActivityPackageName(),
                            lanravoPreferences.getGameActivityClassName())));
            gameIntent.putExtra("com.lanravo.sdk.START_MATCH", true);
            gameIntent.putExtra("com.lanravo.sdk.TRANSIENT_ACTIVITY_FLAG", true);
            gameIntent.putExtra("com.lanravo.sdk.MATCH_DATA", LanravoContext.getCurrentMatch());
            gameIntent.putExtra("com.lanravo.sdk.LANDSCAPE_GAME_ORIENTATION", lanravoPreferences
                .hasLandscapeGamePresentationOrientation());
            gameIntent.putExtra("com.lanravo.sdk.NPU_CONVERSION_EVENT_INTENT_EXTRA", startedMatch.isNewPayingUserConversionEvent());

            // Replay is started from this activity before the game activity is launched; on the
            // Unity path it starts inside startUnityActivity after the launch.
            ReplayUtil.startReplay(activity, LanravoContext.getCurrentMatch(),
                    LanravoContext.getCurrentTournament());

            trackHandoffEvent("SDK_MATCH_HANDOFF_GAME_ACTIVITY_LAUNCHED", tournament, match, 10);

            safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(activity, gameIntent);
            activity.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);

            activity.finish();
        }
    }

    /**
     * From API 26, background starts must use startForegroundService, and the service then has to
     * call startForeground within a few seconds or the system raises an error; earlier versions
     * use a plain startService.
     */
    private static void startLanravoAbortSentinelService(final Context context) {
        Intent intent = new Intent(context, LanravoTerminateService.class);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(context, intent);
        } else {
            context.startService(intent);
        }
    }

    public static void startUnityActivity(Activity activity) {
        LanravoPreferences lanravoPreferences = LanravoPreferences.instance(activity);

        String gamePackage = lanravoPreferences.getGameActivityPackageName();
        // Resolved the same way as in the Unity branch of getGameActivityComponent: an empty
        // stored class falls back to UnityUtils.getUnityActivityName.
        String activityPackage = GameUtils.modifyPackage(lanravoPreferences.getGameActivityPackageName(), (null == lanravoPreferences
                .getGameActivityClassName() || "".equals(lanravoPreferences.getGameActivityClassName())  ? UnityUtils
                .getUnityActivityName(activity) : lanravoPreferences.getGameActivityClassName()));
        ComponentName componentName = new ComponentName(gamePackage, activityPackage);
        ContraUtils.log("GameUtils", "d",
                String.format("startGame for Unity, setComponent on intent %s", componentName.toString()));

        Intent gameIntent = new Intent();
        // Computed once, so the RECORD_REPLAY extra and the startReplay call below always agree.
        boolean shouldRecordReplay = ReplayUtil.isReplayRecordingEnabled(activity, LanravoContext.getCurrentMatch(), LanravoContext.getCurrentTournament());
        gameIntent.putExtra("com.lanravo.sdk.RECORD_REPLAY", shouldRecordReplay);
        gameIntent.setComponent(componentName);
        gameIntent.putExtra("com.lanravo.sdk.START_MATCH", true);
        gameIntent.putExtra("com.lanravo.sdk.MATCH_DATA", LanravoContext.getCurrentMatch());
        // The deep link extra is added only when a link is pending; otherwise the extra is absent
        // rather than false.
        if (Lanravo.hasPendingDeepLink()) {
            gameIntent.putExtra("com.lanravo.sdk.PENDING_DEEPLINK_INTENT_EXTRA", true);
        }

        // CLEAR_TOP with SINGLE_TOP reuses a running game activity: activities above it in the
        // task are removed, and the existing instance gets the intent through onNewIntent instead
        // of being recreated.
        gameIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(activity, gameIntent);
        if (shouldRecordReplay) {
            // Replay is started against UnityUtils.getUnityActivity() rather than the calling
            // activity, which startGame and showProgressionRoom finish before calling this.
            ReplayUtil.startReplay(UnityUtils.getUnityActivity(), LanravoContext.getCurrentMatch(), LanravoContext.getCurrentTournament());
        }
    }

    /**
     * Tournament fields are added only for a non-null tournament and match_id only for a non-null
     * match, while platform and step_index are always present. For example, step 8 with both null
     * sends just platform=android and step_index=8. Booleans are sent as YES or NO.
     */
    public static void trackHandoffEvent(String name, Tournament tournament, Match match, int step) {

        Map<String, String> attributes = new HashMap<>();

        if (null != tournament) {
            attributes.put("tournament_id", String.valueOf(tournament.getId()));
            attributes.put("is_synchronous", tournament.isSynchronous() ? "YES" : "NO");
            attributes.put("is_cash", tournament.isCash() ? "YES" : "NO");
        }

        if (null != match) {
            attributes.put("match_id", String.valueOf(match.getId()));
        }

        attributes.put("platform", "android");
        attributes.put("step_index", String.valueOf(step));

        LanravoApplicationDelegate.getCognitoTrackManager().trackEvent(name, attributes, null);
    }

    public static void waitForGame() {
        // Blocks the calling thread, ignoring interrupts, until gameIsReady has made a permit
        // available, then consumes it, so one release lets exactly one waiter through.
        sSemaphore.acquireUninterruptibly();
    }

    /**
     * Logs a fixed message, then silently skips a null intent instead of starting it.
     */
    public static void safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
