/*
 * Checks the replay streamer's start and stop cycle. startReplay needs replay settings saved in
 * LanravoPreferences, a signed-in user whose id matches a match player, and screen-capture consent
 * in LanravoContext; it then logs the stream target under the RtspClient tag.
 * isReplayRecordingEnabled is false while a stream runs and true again after stopReplay, and it
 * must also be true again after a start that fails. Starts complete later, so tests poll with a
 * ten-second limit, and tearDown stops any stream left running.
 */
package com.lanravo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.lanravo.Lanravo;
import com.lanravo.context.LanravoContext;
import com.lanravo.model.Match;
import com.lanravo.model.ReplaySettings;
import com.lanravo.model.Tournament;
import com.lanravo.model.User;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.testing.SdkTestEnv;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ReplayUtilTest {

    /**
     * One player, p-9, with user_id 77; the stream path ends in this player id, and the signed-in
     * user id 77 is what links the user to it.
     */
    private final Match match = Match.createFromReadableMap(JavaOnlyMap.of("id", "1234", "record_replay", true,
            "players", JavaOnlyArray.of(JavaOnlyMap.of("id", "p-9", "user_id", "77"))));
    /**
     * The id is a double, as numbers arrive in bridge maps.
     */
    private final Tournament tournament = Tournament.createFromReadableMap(JavaOnlyMap.of("id", 2.0));

    @After
    public void tearDown() {
        ReplayUtil.stopReplay();
    }

    @Test
    public void replayStreamsThePlayersMatchUntilStopped() {
        // A plain Activity is enough as the context for preferences and the replay start.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        // the replay settings the home screen fetched, the signed-in player and the screen-capture consent
        LanravoPreferences.instance(home).updateReplaySettings(Lanravo.GSON.fromJson("{\"bit_rate\":2000000,"
                + "\"frame_rate\":30,\"host\":\"replays.test\",\"port\":\"1935\",\"application_name\":\"live\"}",
                ReplaySettings.class));
        signedInWithConsent(home);

        // as GameUtils.startGame starts it for the match
        ReplayUtil.startReplay(home, match, tournament);
        // The first RtspClient log appears only once the stream start has run.
        SdkTestEnv.runUntil(() -> !streams().isEmpty(), Duration.ofSeconds(10));
        // The target is built from the settings and the match: host replays.test, port 1935,
        // application live, then player p-9.
        assertEquals("stand-in: stream to replays.test:1935/live/p-9 requested, nothing is sent", streams().get(0).msg);
        // one stream at a time
        assertFalse(ReplayUtil.isReplayRecordingEnabled(home, match, tournament));

        ReplayUtil.stopReplay();
        // After stopReplay, the same match may record again.
        assertTrue(ReplayUtil.isReplayRecordingEnabled(home, match, tournament));
    }

    /** Replay settings without a port cannot stream; that failed start leaves the next replay free. */
    @Test
    public void replayThatCannotStartDoesNotBlockTheNextOne() {
        // A fresh activity with preferences built the same way, but the settings below lack the
        // port.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        LanravoPreferences.instance(home).updateReplaySettings(Lanravo.GSON.fromJson(
                "{\"host\":\"replays.test\",\"application_name\":\"live\"}", ReplaySettings.class));
        signedInWithConsent(home);

        ReplayUtil.startReplay(home, match, tournament);
        // Becoming true again shows that the failed start gave the slot back.
        SdkTestEnv.runUntil(() -> ReplayUtil.isReplayRecordingEnabled(home, match, tournament), Duration.ofSeconds(10));

        LanravoPreferences.instance(home).updateReplaySettings(Lanravo.GSON.fromJson(
                "{\"host\":\"replays.test\",\"port\":\"1935\",\"application_name\":\"live\"}", ReplaySettings.class));
        // Same match, now with a port; the start must not be blocked by the earlier failure.
        ReplayUtil.startReplay(home, match, tournament);
        SdkTestEnv.runUntil(() -> !streams().isEmpty(), Duration.ofSeconds(10));
    }

    /** The signed-in player of the match, and the screen-capture consent. */
    private static void signedInWithConsent(Activity home) {
        // Id 77 equals the match player's user_id.
        LanravoUserPreferences.instance(home).updateUser(Lanravo.GSON.fromJson("{\"id\":\"77\"}", User.class));
        // RESULT_OK with an empty intent counts as the capture consent.
        LanravoContext.setReplayPermissions(Activity.RESULT_OK, new Intent());
    }

    private static List<ShadowLog.LogItem> streams() {
        // Each RtspClient log entry is one requested stream.
        return ShadowLog.getLogsForTag("RtspClient");
    }
}
