/*
 * Checks that a Match survives being written to a Parcel and read back, as happens when it crosses
 * between activities. roundTrip writes the match, copies the parcel's bytes into a second parcel
 * and reads from that, so the copy can only use what was written. One test builds the match from a
 * JS map and the other from a sparse JSON object.
 */
package com.lanravo.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A match handed to another screen in an intent (plow_match, WatchReplayFragment) is parcelled. */
@RunWith(RobolectricTestRunner.class)
public class MatchParcelTest {

    /** Writes the match to bytes and reads it back, as when it crosses to another activity. */
    private static Match roundTrip(Match match) {
        Parcel out = Parcel.obtain();
        match.writeToParcel(out, 0);
        // Copying the raw bytes into a separate parcel means that nothing left in the first parcel
        // can help the read succeed.
        byte[] bytes = out.marshall();
        out.recycle();
        Parcel in = Parcel.obtain();
        in.unmarshall(bytes, 0, bytes.length);
        // After unmarshall the read position is at the end of the data, so it must go back to 0
        // before CREATOR reads.
        in.setDataPosition(0);
        Match copy = Match.CREATOR.createFromParcel(in);
        in.recycle();
        return copy;
    }

    @Test
    public void matchFromJsKeepsItsPlayersAndRulesThroughAParcel() {
        // JS numbers reach Java as doubles, so the ids arrive as 4711.0, 11.0 and 1002.0, and the
        // rule value arrives as 3.0.
        JavaOnlyMap map = JavaOnlyMap.of(
                "id", 4711.0, "name", "Head to Head", "tournament_id", 2.0, "category", "PENDING",
                "type", "VERSUS", "num_players", 2, "random_number_seed", 99.0,
                "random_number_strategy", "MERSENNE", "matchmaker_match_id", "mm-1", "tie_breaker", true,
                "players", JavaOnlyArray.of(
                        JavaOnlyMap.of("id", 11.0, "user_id", 1001.0, "name", "ann", "avatar_url", "http://a/1.png"),
                        JavaOnlyMap.of("id", 12.0, "user_id", 1002.0, "name", "bob")),
                "rules", JavaOnlyArray.of(
                        JavaOnlyMap.of("name", "rounds", "value", 3.0),
                        JavaOnlyMap.of("name", "board", "value", "small")));
        Match match = Match.createFromReadableMap(map);
        // setSeen() is called before parcelling so the test can check that the seen flag is
        // written and read back too.
        match.setSeen();

        Match copy = roundTrip(match);

        // The double 4711.0 comes back as the string "4711", with no ".0" left on it.
        assertEquals("4711", copy.getId());
        assertEquals(2L, copy.getTournamentId());
        assertEquals("mm-1", copy.getMatchmakerMatchId());
        assertEquals(99L, copy.getRandomNumberSeed());
        assertTrue(copy.isPending() && copy.isTieBreaker() && copy.hasBeenSeen());
        assertEquals(2, copy.getPlayers().size());
        Player second = copy.getPlayers().get(1);
        assertEquals("12", second.getId());
        assertEquals("1002", second.getUserId());
        assertEquals("bob", second.getName());
        assertEquals("http://a/1.png", copy.getPlayers().get(0).getAvatarUrl());
        assertEquals(2, copy.getRules().size());
        assertEquals("rounds", copy.getRules().get(0).getName());
        // The rule value 3.0 comes back as "3", and the string value "small" is kept as it is.
        assertEquals("3", copy.getRules().get(0).getValue());
        assertEquals("small", copy.getRules().get(1).getValue());
    }

    @Test
    public void missingPlayersAndRulesStayMissingThroughAParcel() {
        // as a stored pending match is read back (LanravoPreferences.getPendingMatch)
        Match match = new Gson().fromJson("{\"id\":\"7\",\"name\":\"Solo\"}", Match.class);

        Match copy = roundTrip(match);

        assertEquals("7", copy.getId());
        assertNull(copy.getPlayers());
        // After the round trip, players is still null but rules reads back as an empty list, so
        // callers must check players for null.
        assertTrue(copy.getRules().isEmpty());
    }
}
