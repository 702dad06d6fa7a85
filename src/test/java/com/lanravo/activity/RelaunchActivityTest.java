/*
 * Checks that backing out of the sign-in form restarts the SDK through RelaunchActivity, which in
 * turn starts LoadingActivity for a result. The test stores two accounts, walks the welcome
 * screen's account picker into the sign-in form and presses back. It then replays each started
 * intent into a real activity until loading reaches home.
 */
package com.lanravo.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;

import com.lanravo.Lanravo;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.fragment.SignInFragment;
import com.lanravo.model.User;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.testing.HomeScreens;
import com.lanravo.testing.SdkSession;
import com.lanravo.testing.StandInAccounts;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** RelaunchActivity: the SDK started afresh when the player backs out of signing in. */
@RunWith(RobolectricTestRunner.class)
public class RelaunchActivityTest {
    private SdkSession sdk;

    @After
    public void tearDown() {
        sdk.stop();
    }

    /** A stored account whose password the server refuses leads to the sign-in form; back starts the SDK again up to home. */
    @Test
    public void backFromTheSignInFormStartsTheSdkAgain() throws Exception {
        sdk = SdkSession.launch();
        Application app = RuntimeEnvironment.getApplication();
        // On the server alice has only secret1, so the password stored for her below is refused
        // when she is picked.
        StandInAccounts.createPlayer(sdk.server, "alice", "alice@example.com", "secret1");
        AccountAuthController.getInstance(app).addAccount(
                Lanravo.GSON.fromJson("{\"id\":\"x\",\"username\":\"alice\"}", User.class), "changed");
        // bob is stored as a second account so the picker has more than one entry; bob is never
        // created on the server.
        AccountAuthController.getInstance(app).addAccount(
                Lanravo.GSON.fromJson("{\"id\":\"y\",\"username\":\"bob\"}", User.class), "secret2");
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 is alice, the account whose stored password fails.
        shadowOf(picker).clickOnItem(0);
        // A new dialog must replace the picker before its positive button is tapped; after that
        // tap the sign-in form has to be showing.
        HomeScreens.until(() -> ShadowAlertDialog.getLatestAlertDialog() != picker);
        HomeScreens.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        HomeScreens.shown(welcome.get(), SignInFragment.class);
        // Clearing the queue leaves only what back starts from here on.
        shadowOf(app).clearNextStartedActivities();

        welcome.get().onBackPressed();

        // Back on the welcome screen must start RelaunchActivity, read from that activity's own
        // shadow.
        Intent relaunch = shadowOf(welcome.get()).getNextStartedActivity();
        assertEquals(RelaunchActivity.class.getName(), relaunch.getComponent().getClassName());
        RelaunchActivity relaunched = Robolectric.buildActivity(RelaunchActivity.class, relaunch).setup().get();
        // RelaunchActivity goes straight to LoadingActivity, started for a result.
        Intent toLoading = shadowOf(relaunched).getNextStartedActivityForResult().intent;
        assertEquals(LoadingActivity.class.getName(), toLoading.getComponent().getClassName());
        // Cleared again so the final check reads loading's own start and not an earlier one.
        shadowOf(app).clearNextStartedActivities();
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, toLoading).setup().get();
        // From a restarted loading screen the player must reach home.
        assertEquals(HomeActivity.class.getName(), sdk.nextActivity(loading).getComponent().getClassName());
    }
}
