/*
 * Adds two players to the test server and stores both accounts on the device, then builds
 * WelcomeActivity. It picks bob from the list dialog and waits for the application's next started
 * activity. It checks that the SDK signed that player in and opened home.
 */
package com.lanravo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;

import com.lanravo.Lanravo;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.model.User;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.testing.SdkSession;
import com.lanravo.testing.SdkTestEnv;
import com.lanravo.testing.StandInAccounts;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

/**
 * The welcome screen the loading screen opens when accounts are stored on the device: the player
 * picks one of them and is signed in with its stored password.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    private SdkSession sdk;
    private Application app;

    @Before
    public void setUp() throws Exception {
        sdk = SdkSession.launch();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        sdk.stop();
    }

    @Test
    public void pickingAStoredAccountSignsItInAndOpensHome() throws Exception {
        // Both players exist on the server with the same passwords that are stored locally, so
        // either pick could sign in; only bob's server id is kept for the final check.
        StandInAccounts.createPlayer(sdk.server, "alice", "alice@example.com", "secret1");
        String bobId = StandInAccounts.createPlayer(sdk.server, "bob", "bob@example.com", "secret2");
        AccountAuthController accounts = AccountAuthController.getInstance(app);
        // The stored ids x and y are not the server's ids, so the final check shows the signed-in
        // user comes from the server and not from the stored record.
        accounts.addAccount(Lanravo.GSON.fromJson("{\"id\":\"x\",\"username\":\"alice\"}", User.class), "secret1");
        accounts.addAccount(Lanravo.GSON.fromJson("{\"id\":\"y\",\"username\":\"bob\"}", User.class), "secret2");

        Robolectric.buildActivity(WelcomeActivity.class).setup();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // The picker lists both stored accounts, with bob at index 1.
        assertEquals(2, picker.getListView().getAdapter().getCount());
        assertEquals("bob", picker.getListView().getAdapter().getItem(1));
        shadowOf(picker).clickOnItem(1);

        ShadowApplication shadowApp = shadowOf(app);
        // The application's start queue is polled for up to 20 seconds, and the first activity
        // started must be home.
        SdkTestEnv.runUntil(() -> shadowApp.peekNextStartedActivity() != null, Duration.ofSeconds(20));
        Intent toHome = shadowApp.getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), toHome.getComponent().getClassName());
        // Because the default is false, a home intent without LAUNCH_SSO fails this check.
        assertTrue(toHome.getBooleanExtra("LAUNCH_SSO", false));
        assertEquals(bobId, LanravoUserPreferences.instance(app).getUser().getId());
    }
}
