package com.lanravo.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import okio.BufferedSource;
import okio.Okio;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A small file, one per abort type, that outlives the process. While a match is observed the
 * AbortObserver installs the file matching the state the match is in; a file still present at the
 * next start tells which match ended abnormally and how, so the abort can be reported then.
 *
 * The file holds the match id, tournament-player id and user id as JSON. It lives in the no-backup
 * files directory, so a restored backup cannot bring back a stale abort.
 */
public class AbortSentinelFile {

    private static final String TAG = "AbortSentinelFile";
    private static final String FILE_PREFIX = "lanravo_abort_";

    private static final String MATCH_ID = "match_id";
    private static final String TOURNAMENT_PLAYER_ID = "tournament_player_id";
    private static final String USER_ID = "user_id";

    /**
     * Why a match ended abnormally. The constant names are sent to the server as the abort_state
     * of the score report, so they must not be renamed.
     */
    public enum MatchAbortType {
        INTENTIONAL_ABORT,
        UNINTENTIONAL_ABORT,
        BACKGROUND_ABORT,
        TERMINATED_ABORT,
        SYNC_CONNECT_FAILED_ABORT,
        TIMEOUT_ABORT
    }

    String mMatchId;
    String mTournamentPlayerId;
    String mUserId;
    private final MatchAbortType mType;

    public AbortSentinelFile(String matchId, String tournamentPlayerId, String userId, MatchAbortType type) {
        mMatchId = matchId;
        mTournamentPlayerId = tournamentPlayerId;
        mUserId = userId;
        mType = type;
    }

    private static File getFile(Context context, MatchAbortType type) {
        return new File(context.getNoBackupFilesDir(), FILE_PREFIX + type.name());
    }

    /**
     * Writes (or rewrites) the file for this type. Does nothing without a context.
     */
    public void install(Context context) {
        if (context == null) {
            return;
        }

        try (OutputStream outputStream = new FileOutputStream(getFile(context, mType))) {
            JSONObject json = new JSONObject();
            json.put(MATCH_ID, mMatchId);
            json.put(TOURNAMENT_PLAYER_ID, mTournamentPlayerId);
            json.put(USER_ID, mUserId);
            outputStream.write(json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            ContraUtils.log(TAG, "e", e, "Unable to install " + mType);
        }
    }

    /**
     * Deletes the file for this type. Does nothing without a context.
     */
    public void uninstall(Context context) {
        if (context == null) {
            return;
        }

        File file = getFile(context, mType);
        if (file.exists() && !file.delete()) {
            ContraUtils.log(TAG, "e", "Unable to uninstall " + mType);
        }
    }

    public static boolean exists(Context context, MatchAbortType type) {
        return context != null && getFile(context, type).exists();
    }

    /**
     * Reads back the file for the type; null when there is none or it cannot be read.
     */
    public static AbortSentinelFile getSentinelFileForType(Context context, MatchAbortType type) {
        if (!exists(context, type)) {
            return null;
        }

        try (BufferedSource source = Okio.buffer(Okio.source(getFile(context, type)))) {
            JSONObject json = new JSONObject(source.readUtf8());
            return new AbortSentinelFile(
                    json.optString(MATCH_ID, null),
                    json.optString(TOURNAMENT_PLAYER_ID, null),
                    json.optString(USER_ID, null),
                    type);
        } catch (IOException | JSONException e) {
            ContraUtils.log(TAG, "e", e, "Unable to read " + type);
            return null;
        }
    }
}
