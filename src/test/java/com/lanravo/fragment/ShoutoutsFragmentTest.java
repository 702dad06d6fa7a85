package com.lanravo.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanravo.R;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.testing.HomeScreens;
import com.lanravo.testing.SdkSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShoutoutsFragmentTest {
    private SdkSession session;
    private HomeActivity home;
    private ShoutoutsFragment screen;

    @Before
    public void setUp() throws Exception {
        session = HomeScreens.open();
        home = HomeScreens.home(session);
        JsonArray shoutouts = new JsonArray();
        shoutouts.add(shoutout("21", "Good game", 0, true, true));
        shoutouts.add(shoutout("22", "Too easy", 50, false, false));
        HomeScreens.player(session).add("shoutouts", shoutouts);

        home.gotoDestination("PurchaseTaunt", null, null);
        screen = HomeScreens.shown(home, ShoutoutsFragment.class);
        // two shoutouts with a divider between them, under the player's profile
        HomeScreens.until(() -> screen.getAdapter() != null && screen.getAdapter().getItemCount() == 3);
        TextView collected = screen.getView().findViewById(R.id.skz_shoutout_collected);
        assertEquals(home.getString(R.string.skz_shoutout_collected, 1, 2), collected.getText().toString());
    }

    @After
    public void tearDown() {
        if (session != null) {
            session.stop();
        }
    }

    private static JsonObject shoutout(String id, String text, int price, boolean owned, boolean active) {
        JsonObject s = new JsonObject();
        s.addProperty("id", id);
        s.addProperty("text", text);
        s.addProperty("price", price);
        s.addProperty("owned", owned);
        s.addProperty("active", active);
        return s;
    }

    private void tapRow(int position) {
        RecyclerView list = screen.getRecyclerView();
        HomeScreens.until(() -> list.findViewHolderForAdapterPosition(position) != null);
        HomeScreens.tap(list.findViewHolderForAdapterPosition(position).itemView);
    }

    /** A shoutout the player cannot pay for (no Z: the store answers unpaid) is not bought. */
    @Test
    public void buyingAShoutoutWithoutEnoughZIsRefused() {
        tapRow(2);

        GeneralAlertDialog alert = HomeScreens.shown(home, GeneralAlertDialog.class);
        TextView title = alert.getDialog().findViewById(R.id.Not_Enough_Z);
        assertEquals(home.getString(R.string.skz_shoutout_not_enough_z), title.getText().toString());
        assertTrue(session.server.requests("PATCH", "/v1/users/" + HomeScreens.userId() + "/shoutouts").isEmpty());
    }

    /** Tapping an owned shoutout makes it the player's active one and closes the screen. */
    @Test
    public void pickingAnOwnedShoutoutActivatesIt() {
        tapRow(0);

        HomeScreens.gone(home, ShoutoutsFragment.class);
        JsonObject picked = HomeScreens.player(session).getAsJsonArray("shoutouts").get(0).getAsJsonObject();
        assertTrue(picked.get("active").getAsBoolean());
    }

    /** Opened without a connection, the screen reports the failure and does not stay behind the progress modal. */
    @Test
    public void withoutAConnectionTheProgressModalIsDismissed() {
        home.getSupportFragmentManager().popBackStack();
        HomeScreens.gone(home, ShoutoutsFragment.class);
        // past the home screen's start-up, whose timer closes any progress modal after 6 s
        long started = SystemClock.uptimeMillis();
        HomeScreens.until(() -> SystemClock.uptimeMillis() - started > 7000);
        session.server.stop();

        home.gotoDestination("PurchaseTaunt", null, null);
        HomeScreens.shown(home, ShoutoutsFragment.class);
        HomeScreens.shown(home, GeneralAlertDialog.class);
        HomeScreens.gone(home, ProgressModalDialog.class);
    }
}
