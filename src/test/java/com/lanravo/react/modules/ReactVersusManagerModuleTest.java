/*
 * Tests the versus manager module, which hands a joined match to the game, seeds the shared random
 * generator, and asks for location permission. Matches are joined the way JS joins them, through
 * the harness's API client against the test server. Those same match and tournament maps are then
 * passed to the module. Setup launches with default server settings and reads the stored user,
 * whose id goes into the join path.
 */
package com.lanravo.react.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.lanravo.Lanravo;
import com.lanravo.context.LanravoContext;
import com.lanravo.example.ExampleGameActivity;
import com.lanravo.model.User;
import com.lanravo.react.ReactBridgeHarness;
import com.lanravo.react.ReactBridgeHarness.RecordingPromise;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SKZReactVersusManager: handing a joined match to the game, its random seed and location. */
@RunWith(RobolectricTestRunner.class)
public class ReactVersusManagerModuleTest {
    private static final String MODULE = "SKZReactVersusManager";

    private ReactBridgeHarness bridge;
    private User user;

    @Before
    public void setUp() throws Exception {
        bridge = ReactBridgeHarness.launch();
        user = LanravoUserPreferences.instance(bridge.activity).getUser();
    }

    @After
    public void tearDown() {
        bridge.stop();
    }

    /** JS joins a match of the tournament through its API client. */
    private ReadableMap join(String tournamentId) throws Exception {
        // Posts a JSON body naming the tournament and returns the server's match map, including
        // the "id" the tests compare against.
        return bridge.jsApi("POST", "/v1/users/" + user.getId() + "/matches", "{\"tournament\":\"" + tournamentId + "\"}");
    }

    private ReadableMap tournament(String id) throws Exception {
        return bridge.jsApi("GET", "/v1/tournaments/" + id, null);
    }

    @Test
    public void passControlToPublisherForJoinStartsTheGameForTheJoinedMatch() throws Exception {
        ReadableMap match = join("2");

        // The tournament and match go in as the maps JS would hold, fetched from the same server.
        bridge.call(MODULE, "passControlToPublisherForJoin", tournament("2"), match);
        // The game starts asynchronously; peeking does not take the intent, so
        // getNextStartedActivity below still finds it.
        ReactBridgeHarness.runUntil(() -> shadowOf(bridge.activity).peekNextStartedActivity() != null);

        Intent game = shadowOf(bridge.activity).getNextStartedActivity();
        assertEquals(ExampleGameActivity.class.getName(), game.getComponent().getClassName());
        // The module records the match and tournament in LanravoContext's global state and marks a
        // match as in progress.
        assertEquals(match.getString("id"), LanravoContext.getCurrentMatch().getId());
        assertEquals("2", LanravoContext.getCurrentTournament().getId());
        assertTrue(Lanravo.isMatchInProgress());
    }

    /**
     * Five draws from the shared generator, each bounded by 0 and 1000, compared as a list between
     * seedings.
     */
    private List<Integer> draws() {
        List<Integer> numbers = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            numbers.add(Lanravo.getRandom().nextInt(0, 1000));
        }
        return numbers;
    }

    @Test
    public void seedRandomForJoinGivesEveryPlayerOfTheMatchTheSameNumbers() throws Exception {
        ReadableMap first = join("1");
        ReadableMap second = join("1");

        bridge.call(MODULE, "seedRandomForJoin", first);
        List<Integer> firstDraws = draws();
        bridge.call(MODULE, "seedRandomForJoin", second);
        List<Integer> secondDraws = draws();
        // another device seeded with the first match
        bridge.call(MODULE, "seedRandomForJoin", first);

        assertEquals(firstDraws, draws());
        assertNotEquals(firstDraws, secondDraws);
    }

    @Test
    public void startLocationManagerResolvesOnceLocationIsAllowedAndRejectsWhenRefused() {
        RecordingPromise refused = new RecordingPromise();
        // Request code 0 and two denied results stand in for the user refusing both location
        // permissions in the system dialog.
        bridge.call(MODULE, "startLocationManager", new JavaOnlyMap(), refused);
        bridge.activity.onRequestPermissionsResult(0,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        // Fine location is granted before the second call, so that call resolves true without a
        // permission result being delivered.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        RecordingPromise allowed = new RecordingPromise();
        bridge.call(MODULE, "startLocationManager", JavaOnlyMap.of("title", "Where are you?"), allowed);

        assertEquals("Location Permission Denied", refused.rejectMessage);
        // A refusal is also remembered in preferences, per permission, as the coarse entry shows.
        assertTrue(LanravoPreferences.instance(bridge.activity).hasDeniedPermission(Manifest.permission.ACCESS_COARSE_LOCATION));
        assertEquals(true, allowed.value);
    }
}
