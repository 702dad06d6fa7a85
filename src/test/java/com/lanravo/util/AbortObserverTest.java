package com.lanravo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.gson.JsonObject;
import com.lanravo.Lanravo;
import com.lanravo.activity.LoadingActivity;
import com.lanravo.example.ExampleGameActivity;
import com.lanravo.react.ReactBridgeHarness;
import com.lanravo.testing.RequestSignature;
import com.lanravo.testing.StandInMatches;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Abort sentinels: a match handed to the game and then lost (here: the process crashes; the task
 * kill is LanravoTerminateServiceTest's) leaves a sentinel file; the next start of the SDK reports
 * the match aborted, with the reason, for the player who played it. The game's own abort is
 * reported at once.
 */
@RunWith(RobolectricTestRunner.class)
public class AbortObserverTest {
    private ReactBridgeHarness bridge;
    private JsonObject match;
    private Intent toGame;

    @Before
    public void setUp() throws Exception {
        bridge = ReactBridgeHarness.launch();
        // the home screen's JS joins a tournament and hands the match to the game
        match = StandInMatches.join(bridge.server, "1");
        bridge.call("SKZReactVersusManager", "passControlToPublisherForJoin",
                StandInMatches.readable(bridge.server.tournaments().get("1")), StandInMatches.readable(match));
        ReactBridgeHarness.runUntil(() -> shadowOf(bridge.activity).peekNextStartedActivity() != null);
        toGame = shadowOf(bridge.activity).getNextStartedActivity();
        // the game is in the foreground: the process lifecycle reaches RESUMED
        processLifecycle(Lifecycle.Event.ON_START, Lifecycle.Event.ON_RESUME);
    }

    @After
    public void tearDown() {
        // the process lifecycle is process-wide: leave it as a new process has it
        LifecycleRegistry registry = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        if (registry.getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            processLifecycle(Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP);
        }
        AbortObserver.getInstance().hardResetObserver();
        bridge.stop();
    }

    /** What ProcessLifecycleOwner dispatches when the app's activities come and go. */
    private static void processLifecycle(Lifecycle.Event... events) {
        LifecycleRegistry registry = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        shadowOf(Looper.getMainLooper()).idle();
        for (Lifecycle.Event event : events) {
            if (event == Lifecycle.Event.ON_START && registry.getCurrentState() == Lifecycle.State.INITIALIZED) {
                registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
            }
            registry.handleLifecycleEvent(event);
        }
    }

    /** The game starts the SDK again; its loading screen looks for lost matches. */
    private void nextStart() {
        ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        Lanravo.launch(game);
        Robolectric.buildActivity(LoadingActivity.class, shadowOf(game).getNextStartedActivityForResult().intent).setup();
    }

    private JsonObject awaitReport() {
        ReactBridgeHarness.runUntil(() -> !bridge.server.scores().isEmpty());
        JsonObject report = bridge.server.scores().get(0);
        assertEquals(match.get("id").getAsString(), report.get("match_id").getAsString());
        assertEquals("ABORTED", report.get("state").getAsString());
        return report;
    }

    @Test
    public void matchLostToACrashIsReportedAsUnintentionalAtTheNextStart() {
        // the process dies with the game in the foreground; nothing else runs
        nextStart();
        assertEquals("UNINTENTIONAL_ABORT", awaitReport().get("abort_state").getAsString());
    }

    /** A match that ended normally (its score reported) leaves nothing for the next start. */
    @Test
    public void matchThatEndedNormallyIsNotReportedAgain() throws Exception {
        Activity game = Robolectric.buildActivity(ExampleGameActivity.class, toGame).setup().get();
        Lanravo.displayTournamentResultsWithScore(game, BigDecimal.valueOf(5), match.get("id").getAsString());
        ReactBridgeHarness.runUntil(() -> !bridge.server.scores().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();

        nextStart();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Thread.sleep(500);
        assertEquals(1, bridge.server.scores().size());
        assertEquals("FINISHED", bridge.server.scores().get(0).get("state").getAsString());
    }

    /**
     * The game aborts: the control center reports it at once as intentional, signed with the
     * hash of a number from 0 to 73 (an abort has no score to sign).
     */
    @Test
    public void gamesOwnAbortIsReportedAsIntentional() throws Exception {
        Activity game = Robolectric.buildActivity(ExampleGameActivity.class, toGame).setup().get();
        Lanravo.abortMatch(game, match.get("id").getAsString());

        JsonObject report = awaitReport();
        assertEquals("INTENTIONAL_ABORT", report.get("abort_state").getAsString());
        List<String> abortSignatures = new ArrayList<>();
        for (int i = 0; i < 74; i++) {
            abortSignatures.add(RequestSignature.of(Integer.toString(i)));
        }
        assertTrue(abortSignatures.contains(report.get("app_token").getAsString()));
    }
}
