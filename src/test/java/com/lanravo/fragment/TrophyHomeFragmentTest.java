/*
 * Tests the trophy screens against a server whose player record setUp seeds with three trophies,
 * one in each state, while preferences report two unclaimed. openTrophies navigates to the
 * player's own trophies and waits until the adapter holds two items. The claim is checked both
 * directly and through the tutorial dialog, by reading the trophy's state on the server record,
 * the PATCH requests received and the unclaimed count in preferences. A third test opens another
 * player's trophies by passing a user id as JS would.
 */
package com.lanravo.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.KeyEvent;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanravo.R;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.fragment.dialog.TrophyClaimedDialog;
import com.lanravo.fragment.dialog.TrophyTutorialDialog;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.testing.HomeScreens;
import com.lanravo.testing.SdkSession;
import com.lanravo.testing.StandInAccounts;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrophyHomeFragmentTest {
    /**
     * Session, home activity and preferences are shared by setUp and the tests; the null check in
     * tearDown covers a setUp that failed before the session was assigned.
     */
    private SdkSession session;
    private HomeActivity home;
    private LanravoUserPreferences prefs;

    @Before
    public void setUp() throws Exception {
        session = HomeScreens.open();
        home = HomeScreens.home(session);
        prefs = LanravoUserPreferences.instance(RuntimeEnvironment.getApplication());
        JsonArray trophies = new JsonArray();
        trophies.add(trophy("11", "AVAILABLE"));
        trophies.add(trophy("12", "AWARDED"));
        trophies.add(trophy("13", "CLAIMED"));
        // Adds the array to the player record on the server, so the screens see exactly these
        // three trophies.
        HomeScreens.player(session).add("trophies", trophies);
        // Starts the unclaimed count at 2, so a single claim can be seen lowering it to 1.
        prefs.setUnclaimedTrophies(2);
    }

    @After
    public void tearDown() {
        if (session != null) {
            session.stop();
        }
    }

    /**
     * Builds one trophy record with an id, name, description, state and prize; only the id and the
     * state vary between calls.
     */
    private static JsonObject trophy(String id, String state) {
        JsonObject t = new JsonObject();
        t.addProperty("id", id);
        t.addProperty("name", "Trophy " + id);
        t.addProperty("description", "Win " + id + " games");
        t.addProperty("state", state);
        JsonObject prize = new JsonObject();
        prize.addProperty("type", "z");
        prize.addProperty("amount", 5);
        t.add("prize", prize);
        return t;
    }

    private TrophyHomeFragment openTrophies() {
        home.gotoDestination("Trophies", null, null);
        TrophyHomeFragment screen = HomeScreens.shown(home, TrophyHomeFragment.class);
        // Upcoming: the awarded trophy first, then the one still to earn
        HomeScreens.until(() -> screen.getAdapter() != null && screen.getAdapter().getItemCount() == 2);
        return screen;
    }

    /** Tapping an awarded trophy claims it on the server; OK on the claimed dialog counts it once. */
    @Test
    public void claimingAnAwardedTrophyClaimsItAndCountsItOnce() {
        // Marks trophies as already seen so the first-visit tutorial stays away; the tutorial test
        // leaves this unset.
        prefs.setSeenTrophies(true);
        TrophyHomeFragment screen = openTrophies();
        RecyclerView list = screen.getRecyclerView();
        HomeScreens.until(() -> list.findViewHolderForAdapterPosition(0) != null);
        // Position 0 is the awarded trophy, id 12.
        HomeScreens.tap(list.findViewHolderForAdapterPosition(0).itemView);

        TrophyClaimedDialog claimed = HomeScreens.shown(home, TrophyClaimedDialog.class);
        // Index 1 of the seeded array is trophy 12, which must now be claimed on the server.
        assertEquals("CLAIMED", HomeScreens.player(session).getAsJsonArray("trophies").get(1).getAsJsonObject().get("state").getAsString());
        // Back reaches the dialog as a key-down and a key-up; it is one press
        claimed.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        claimed.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        HomeScreens.gone(home, TrophyClaimedDialog.class);

        // Two unclaimed minus one claim gives 1; counting the key-up as a second press would give
        // 0.
        assertEquals(1, prefs.getUnclaimedTrophies());
        // The claimed trophy leaves the list, so it goes from two items to one.
        assertEquals(1, screen.getAdapter().getItemCount());
    }

    /** On the first visit with a trophy to claim, the tutorial shows; its tap claims that trophy. */
    @Test
    public void theTutorialClaimsTheFirstAwardedTrophy() {
        openTrophies();
        TrophyTutorialDialog tutorial = HomeScreens.shown(home, TrophyTutorialDialog.class);
        // The tutorial's button claims the first awarded trophy, which should bring up the claimed
        // dialog.
        HomeScreens.tap(tutorial.getView().findViewById(R.id.skz_trophy_tutorial_button));

        assertNotNull(HomeScreens.shown(home, TrophyClaimedDialog.class));
        // Exactly one PATCH for trophy 12, so the tutorial claim is sent only once.
        assertEquals(1, session.server.requests("PATCH", "/v1/users/" + HomeScreens.userId() + "/trophies/12").size());
    }

    /** Another player's trophies (Trophies with a user id from JS): their claimed ones, from the server. */
    @Test
    public void anotherPlayersTrophiesShowTheirClaimedOnes() throws Exception {
        // A second account, whose record gets its own mix of two claimed trophies and one awarded.
        String other = StandInAccounts.createPlayer(session.server, "rival", "rival@example.com", "secret1");
        JsonArray theirs = new JsonArray();
        theirs.add(trophy("11", "CLAIMED"));
        theirs.add(trophy("12", "AWARDED"));
        theirs.add(trophy("13", "CLAIMED"));
        session.server.userRecord(other).add("trophies", theirs);
        // The user_id key makes the screen show that player's trophies, in a different fragment
        // class.
        com.facebook.react.bridge.WritableMap args = com.facebook.react.bridge.Arguments.createMap();
        args.putString("user_id", other);
        home.gotoDestination("Trophies", null, args);
        GeneralTrophiesFragment screen = HomeScreens.shown(home, GeneralTrophiesFragment.class);
        HomeScreens.until(() -> screen.getAdapter() != null);
        // Only the two claimed trophies are listed, and the awarded one is left out.
        assertEquals(2, screen.getAdapter().getItemCount());
    }
}
