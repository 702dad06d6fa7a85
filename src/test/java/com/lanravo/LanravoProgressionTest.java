/*
 * Robolectric tests of LanravoProgression's callback API with a signed-in session and its test
 * server. setUp opens the home screens to get that session and empties the process-wide
 * current-season cache, so each test starts uncached; tearDown stops the session. Results come
 * back through callbacks, so each helper stores success or failure into one AtomicReference and
 * HomeScreens.until waits until it is set. Seasons are placed straight into the server's list, and
 * the count of requests on the seasons path shows whether a lookup reached the server or was
 * served from the cache.
 */
package com.lanravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanravo.progression.CurrentSeasonCallback;
import com.lanravo.progression.MultipleSeasonCallback;
import com.lanravo.progression.ProgressionCallback;
import com.lanravo.progression.ProgressionValue;
import com.lanravo.progression.Season;
import com.lanravo.testing.HomeScreens;
import com.lanravo.testing.SdkSession;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The progression API as a host game calls it once the SDK has signed its player in. */
@RunWith(RobolectricTestRunner.class)
public class LanravoProgressionTest {
    /**
     * Checked for null in tearDown because opening the home screens can throw before it is
     * assigned.
     */
    private SdkSession session;

    @Before
    public void setUp() throws Exception {
        session = HomeScreens.open();
        // the seasons are kept for the process, as in a game's process
        LanravoProgression.clearCurrentSeasonCache();
    }

    @After
    public void tearDown() {
        if (session != null) {
            session.stop();
        }
    }

    /** Player data written by the game is read back from the server. */
    @Test
    public void playerDataIsSavedAndReadBack() {
        AtomicReference<Object> saved = new AtomicReference<>();
        // A save succeeds with null values, which callback() turns into the string saved.
        LanravoProgression.updateUserData("PlayerData", Map.of("level", 3), callback(saved));
        HomeScreens.until(() -> saved.get() != null);
        assertEquals("saved", saved.get());

        AtomicReference<Object> read = new AtomicReference<>();
        // Reads back only the level key.
        LanravoProgression.getUserData("PlayerData", Collections.singletonList("level"), callback(read));
        HomeScreens.until(() -> read.get() != null);
        @SuppressWarnings("unchecked")
        Map<String, ProgressionValue> values = (Map<String, ProgressionValue>) read.get();
        // The integer 3 that was saved comes back as a ProgressionValue whose value is the string
        // 3.
        assertEquals("3", values.get("level").value);
    }

    /**
     * The current season is fetched once and then served from the cache; a cleared cache fetches
     * it again. The next and previous seasons come from the server by their index.
     */
    @Test
    public void seasonsComeFromTheServerAndTheCurrentOneIsCached() {
        // Indexes -1, 0 and 1 around the one active season, index 0; the next and previous queries
        // below are expected to find them by that order.
        session.server.seasons().add(season("s-prev", -1, false));
        session.server.seasons().add(season("s-now", 0, true));
        session.server.seasons().add(season("s-next", 1, false));

        assertEquals("s-now", currentSeason().id);
        assertEquals("s-now", currentSeason().id);
        // Two lookups, one request: the second was served from the cache.
        assertEquals(1, session.server.requests("GET", "/v1/progression-seasons").size());

        // Clearing drops the cached season, so the following lookup costs a second request.
        LanravoProgression.clearCurrentSeasonCache();
        assertEquals("s-now", currentSeason().id);
        assertEquals(2, session.server.requests("GET", "/v1/progression-seasons").size());

        AtomicReference<Object> next = new AtomicReference<>();
        // Asks for one season after the current one; the first entry of the list must be the
        // index-1 season.
        LanravoProgression.getNextSeasons(1, seasonsCallback(next));
        HomeScreens.until(() -> next.get() != null);
        assertEquals("s-next", ((Season) ((List<?>) next.get()).get(0)).id);
        AtomicReference<Object> previous = new AtomicReference<>();
        LanravoProgression.getPreviousSeasons(1, seasonsCallback(previous));
        HomeScreens.until(() -> previous.get() != null);
        assertEquals("s-prev", ((Season) ((List<?>) previous.get()).get(0)).id);
    }

    /** A current season fetched ahead without a callback (to warm the cache) is served from the cache next. */
    @Test
    public void aCurrentSeasonFetchedWithoutACallbackIsCached() {
        session.server.seasons().add(season("s-now", 0, true));

        // A null callback still fetches the current season, with nothing delivered to the caller.
        LanravoProgression.getCurrentSeason(null);
        HomeScreens.until(() -> session.server.requests("GET", "/v1/progression-seasons").size() == 1);
        // The wait above only sees the request recorded; two more seconds give the response time
        // to be stored before the cached lookup is tested.
        long settled = System.currentTimeMillis() + 2000;
        HomeScreens.until(() -> System.currentTimeMillis() > settled);

        assertEquals("s-now", currentSeason().id);
        // Still a single request, so this lookup used what the callback-less fetch stored.
        assertEquals(1, session.server.requests("GET", "/v1/progression-seasons").size());
    }

    /** A current season whose end time the SDK cannot read is asked for again, not crashed on. */
    @Test
    public void aCurrentSeasonWithAnUnreadableEndTimeIsFetchedAgain() {
        JsonObject now = season("s-now", 0, true);
        // Swaps the full timestamp season() writes for a date-only end time.
        now.addProperty("end_time", "2999-01-01");
        session.server.seasons().add(now);

        assertEquals("s-now", currentSeason().id);
        // A second lookup also returns the season instead of failing on the end time it cannot
        // read.
        assertEquals("s-now", currentSeason().id);
    }

    /** A read that cannot reach the server fails with a message that does not speak of a PUT. */
    @Test
    public void aFailedReadIsNotReportedAsAPut() {
        // With the server stopped the read fails, and callback() stores the exception's message.
        session.server.stop();
        AtomicReference<Object> read = new AtomicReference<>();
        LanravoProgression.getUserData("PlayerData", Collections.singletonList("coins"), callback(read));
        HomeScreens.until(() -> read.get() != null);
        // The message doubles as the assertion text, so a failure shows what was reported.
        assertFalse(String.valueOf(read.get()), String.valueOf(read.get()).contains("PUT"));
    }

    /**
     * Makes getCurrentSeason blocking from the test's view: it waits for either callback and
     * throws AssertionError unless a Season arrived.
     */
    private Season currentSeason() {
        AtomicReference<Object> result = new AtomicReference<>();
        LanravoProgression.getCurrentSeason(new CurrentSeasonCallback() {
            @Override public void success(Season season) {
                // A null season is stored as the string none, because a null reference would read
                // as no answer and keep the wait going.
                result.set(season == null ? "none" : season);
            }

            @Override public void failure(String message) {
                result.set(message);
            }
        });
        HomeScreens.until(() -> result.get() != null);
        if (!(result.get() instanceof Season)) {
            // Adds what came back and the recorded requests to show why no season arrived.
            throw new AssertionError("no current season: " + result.get() + " " + session.server.requests("GET", "/v1/progression"));
        }
        return (Season) result.get();
    }

    /**
     * Shared by saves and reads: null values mark a successful save, a map is a read's result, and
     * a failure stores the exception's message.
     */
    private static ProgressionCallback callback(AtomicReference<Object> result) {
        return new ProgressionCallback() {
            @Override public void success(Map<String, ProgressionValue> values) {
                result.set(values == null ? "saved" : values);
            }

            @Override public void failure(Exception exception) {
                result.set(exception.getMessage());
            }
        };
    }

    private static MultipleSeasonCallback seasonsCallback(AtomicReference<Object> result) {
        return new MultipleSeasonCallback() {
            @Override public void success(List<Season> seasons) {
                result.set(seasons);
            }

            @Override public void failure(String message) {
                result.set(message);
            }
        };
    }

    /**
     * Builds a season in the server's JSON form, starting in the past and ending far ahead; only
     * the id, index and active flag vary between calls.
     */
    private static JsonObject season(String id, int index, boolean active) {
        JsonObject s = new JsonObject();
        s.addProperty("id", id);
        s.addProperty("start_time", "2020-01-01T00:00:00.000Z");
        s.addProperty("end_time", "2999-01-01T00:00:00.000Z");
        s.addProperty("season_name", "Season " + id);
        s.addProperty("description", "");
        s.addProperty("is_active", active);
        s.add("season_params", new JsonArray());
        s.addProperty("season_index", index);
        return s;
    }
}
