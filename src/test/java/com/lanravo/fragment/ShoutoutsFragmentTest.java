package com.lanravo.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.react.modules.network.CookieJarContainer;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanravo.R;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.fragment.dialog.ShoutoutPurchaseDialog;
import com.lanravo.model.User;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.testing.HomeScreens;
import com.lanravo.testing.SdkSession;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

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

    private static CookieJarContainer reactCookieJar() {
        return (CookieJarContainer) OkHttpClientProvider.createClient().cookieJar();
    }

    @After
    public void tearDown() {
        reactCookieJar().removeCookieJar();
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

    /** The screen opened again with the player holding z Z (on the server and on this device); the unowned shoutout tapped. */
    private AlertDialog purchaseWith(int z) {
        HomeScreens.player(session).addProperty("z_balance", z);
        LanravoUserPreferences prefs = LanravoUserPreferences.instance(RuntimeEnvironment.getApplication());
        User user = prefs.getUser();
        user.setZBalance(z);
        prefs.updateUser(user);
        home.getSupportFragmentManager().popBackStack();
        HomeScreens.gone(home, ShoutoutsFragment.class);
        home.gotoDestination("PurchaseTaunt", null, null);
        screen = HomeScreens.shown(home, ShoutoutsFragment.class);
        tapRow(2);
        return (AlertDialog) HomeScreens.shown(home, ShoutoutPurchaseDialog.class).getDialog();
    }

    /** Buying a shoutout the player can pay for charges its price in Z on the server. */
    @Test
    public void buyingAShoutoutChargesItsPriceInZ() {
        HomeScreens.tap(purchaseWith(60).getButton(AlertDialog.BUTTON_POSITIVE));

        HomeScreens.until(() -> HomeScreens.player(session).get("z_balance").getAsInt() == 10);
        assertTrue(HomeScreens.player(session).getAsJsonArray("shoutouts").get(1).getAsJsonObject().get("owned").getAsBoolean());
    }

    /** A purchase the server finds short of Z (spent meanwhile elsewhere) is refused with the server's error. */
    @Test
    public void aPurchaseTheServerFindsShortOfZIsRefused() {
        AlertDialog purchase = purchaseWith(60);
        HomeScreens.player(session).addProperty("z_balance", 10);
        HomeScreens.tap(purchase.getButton(AlertDialog.BUTTON_POSITIVE));

        GeneralAlertDialog alert = HomeScreens.shown(home, GeneralAlertDialog.class);
        assertEquals("Not enough Z to buy this shoutout", ((TextView) alert.getDialog().findViewById(R.id.skz_error_text)).getText().toString());
        assertFalse(HomeScreens.player(session).getAsJsonArray("shoutouts").get(1).getAsJsonObject().get("owned").getAsBoolean());
    }

    /**
     * Tapping an owned shoutout makes it the player's active one and closes the screen, with no progress
     * overlay left. The list's reload (GET .../shoutouts) is held back until the screen has closed, so it
     * answers a closed screen.
     */
    @Test
    public void pickingAnOwnedShoutoutActivatesIt() {
        CountDownLatch closed = new CountDownLatch(1);
        // the SDK's REST client and React's share this cookie jar, which sees each request's url before it is sent
        reactCookieJar().setCookieJar(new CookieJar() {
            @Override
            public List<Cookie> loadForRequest(HttpUrl url) {
                try {
                    if (url.encodedPath().endsWith("/shoutouts")) {
                        closed.await(20, TimeUnit.SECONDS);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return Collections.emptyList();
            }

            @Override
            public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
            }
        });
        HomeScreens.pastStartUp();
        tapRow(0);

        HomeScreens.gone(home, ShoutoutsFragment.class);
        closed.countDown();
        HomeScreens.until(() -> !ReflectionHelpers.<Boolean>getField(screen, "mRequestingShoutouts"));
        JsonObject picked = HomeScreens.player(session).getAsJsonArray("shoutouts").get(0).getAsJsonObject();
        assertTrue(picked.get("active").getAsBoolean());
        assertNull(HomeScreens.find(home.getSupportFragmentManager(), ProgressModalDialog.class));
    }

    /** Opened without a connection, the screen reports the failure and does not stay behind the progress modal. */
    @Test
    public void withoutAConnectionTheProgressModalIsDismissed() {
        home.getSupportFragmentManager().popBackStack();
        HomeScreens.gone(home, ShoutoutsFragment.class);
        HomeScreens.pastStartUp();
        session.server.stop();

        home.gotoDestination("PurchaseTaunt", null, null);
        HomeScreens.shown(home, ShoutoutsFragment.class);
        HomeScreens.shown(home, GeneralAlertDialog.class);
        HomeScreens.gone(home, ProgressModalDialog.class);
    }
}
