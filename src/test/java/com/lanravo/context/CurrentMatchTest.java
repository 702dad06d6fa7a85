/*
 * Checks that a match joined through the React Native bridge becomes the match info the game
 * reads. The test builds tournament and match maps the way the bridge delivers them, turns them
 * into models and sets them as the current match. It then reads the result back through Lanravo's
 * static accessors and through Gson. Match state is static, so setUp resets it before each test.
 */
package com.lanravo.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.google.gson.Gson;
import com.lanravo.Lanravo;
import com.lanravo.model.Match;
import com.lanravo.model.MatchInfo;
import com.lanravo.model.Tournament;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CurrentMatchTest {
    private Activity activity;

    @Before
    public void setUp() {
        // static match state outlives earlier tests in this JVM
        LanravoContext.clearCurrentMatch();
        // Clears Lanravo's static mMatchInfo by reflection, so the assertNull below starts from no
        // match whatever ran before.
        ReflectionHelpers.setStaticField(Lanravo.class, "mMatchInfo", null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void joinedMatchIsTheGamesMatchInfo() {
        assertNull(Lanravo.getMatchInfo(activity));
        assertFalse(Lanravo.isMatchInProgress());

        // the RN join hands over the tournament and match maps as the bridge delivers them
        WritableMap tournament = Arguments.createMap();
        // The ids go in as doubles, as JS numbers arrive over the bridge; the 2.0 here must come
        // out as "2" in the JSON checked below.
        tournament.putDouble("id", 2);
        tournament.putString("name", "Head to Head");
        // The fee of 50 is expected back from getEntryPoints().
        tournament.putInt("z_fee", 50);
        WritableMap rule = Arguments.createMap();
        rule.putString("name", "time_limit");
        // The rule is a name/value map inside an array; it is expected in the JSON as the pair
        // "time_limit":"90", not as 90.0.
        rule.putDouble("value", 90);
        WritableArray rules = Arguments.createArray();
        rules.pushMap(rule);
        WritableMap match = Arguments.createMap();
        match.putString("id", "1234");
        match.putString("name", "Round 1");
        match.putDouble("tournament_id", 2);
        match.putArray("rules", rules);
        LanravoContext.setCurrentMatch(Tournament.createFromReadableMap(tournament), Match.createFromReadableMap(match));

        MatchInfo info = Lanravo.getMatchInfo(activity);
        assertTrue(Lanravo.isMatchInProgress());
        assertEquals("1234", info.getId());
        assertEquals(50, info.getEntryPoints());
        // the game reads the rest as this JSON
        String json = new Gson().toJson(info);
        // The JSON is passed as the failure message, so a failed check shows the whole serialized
        // match info.
        assertTrue(json, json.contains("\"tournamentId\":\"2\""));
        assertTrue(json, json.contains("\"time_limit\":\"90\""));
    }
}
