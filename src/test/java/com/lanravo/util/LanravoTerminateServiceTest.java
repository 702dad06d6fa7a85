/*
 * Follows a match from its hand-off to its report after the app is swept from the recent tasks.
 * Handing a joined match to the game also starts LanravoTerminateService. The test builds that
 * service from the recorded start intent and calls onTaskRemoved as Android would. It then clears
 * the AbortObserver singleton, as a new process would have it, and relaunches Lanravo from the
 * game. Last, it waits for the server to receive an ABORTED score with TERMINATED_ABORT for the
 * same match id.
 */
package com.lanravo.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.lanravo.Lanravo;
import com.lanravo.activity.LoadingActivity;
import com.lanravo.example.ExampleGameActivity;
import com.lanravo.react.ReactBridgeHarness;
import com.lanravo.testing.StandInMatches;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The sentinel service the SDK starts with a match's game: when the player swipes the app away
 * from the recent tasks mid-match, the match is recorded as terminated and reported so at the
 * next start.
 */
@RunWith(RobolectricTestRunner.class)
public class LanravoTerminateServiceTest {
    private ReactBridgeHarness bridge;

    @After
    public void tearDown() {
        bridge.stop();
    }

    @Test
    public void matchOfAnAppSweptAwayIsReportedTerminatedAtTheNextStart() throws Exception {
        bridge = ReactBridgeHarness.launch();
        Application app = RuntimeEnvironment.getApplication();
        JsonObject match = StandInMatches.join(bridge.server, "1");
        bridge.call("SKZReactVersusManager", "passControlToPublisherForJoin",
                StandInMatches.readable(bridge.server.tournaments().get("1")), StandInMatches.readable(match));
        ReactBridgeHarness.runUntil(() -> shadowOf(bridge.activity).peekNextStartedActivity() != null);
        // Robolectric only records a started service's intent; the service itself has to be built
        // and driven by hand below.
        Intent sentinel = shadowOf(app).getNextStartedService();
        assertEquals(LanravoTerminateService.class.getName(), sentinel.getComponent().getClassName());
        // startCommand(0, 1) passes flags 0 and start id 1, as for a first start.
        LanravoTerminateService service = Robolectric.buildService(LanravoTerminateService.class, sentinel)
                .create().startCommand(0, 1).get();

        // onTaskRemoved is what Android calls on the service when its task is swiped away; an
        // empty intent is enough here.
        service.onTaskRemoved(new Intent());

        // the process is gone; the player opens the game again, and Lanravo from it
        ReflectionHelpers.setStaticField(AbortObserver.class, "mAbortObserver", null);
        ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        Lanravo.launch(game);
        Robolectric.buildActivity(LoadingActivity.class, shadowOf(game).getNextStartedActivityForResult().intent).setup();
        // The report is sent while the loading screen starts, so the test waits for it; the first
        // recorded score must be this match's.
        ReactBridgeHarness.runUntil(() -> !bridge.server.scores().isEmpty());
        JsonObject report = bridge.server.scores().get(0);
        assertEquals(match.get("id").getAsString(), report.get("match_id").getAsString());
        assertEquals("ABORTED", report.get("state").getAsString());
        assertEquals("TERMINATED_ABORT", report.get("abort_state").getAsString());
    }
}
