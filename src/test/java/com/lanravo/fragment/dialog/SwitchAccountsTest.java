/*
 * Checks the whole account switch: a second player is created on the session's server, JS's
 * destination call opens the dialog over home, and the test types that player's login and password
 * and taps sign in. It then waits for home to be started again and checks that the stored user and
 * the stored credential now belong to the new player.
 */
package com.lanravo.fragment.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.facebook.react.bridge.ReactApplicationContext;
import com.lanravo.R;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.testing.HomeScreens;
import com.lanravo.testing.SdkTestEnv;
import com.lanravo.testing.StandInAccounts;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** The "switch accounts" dialog JS opens from the account menu (destination SwitchAccounts). */
@RunWith(RobolectricTestRunner.class)
public class SwitchAccountsTest extends HomeScreens {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void switchingSignsTheOtherPlayerInStoresTheAccountAndReopensHome() throws Exception {
        // Keeps the id the server assigns so it can be compared with the stored user once the
        // switch is done.
        String bobId = StandInAccounts.createPlayer(session.server, "bob", "bob@example.com", "secret2");
        // A fresh module bound to the application context is enough for gotoDestination, which
        // opens the dialog on home under the tag "SwitchAccounts".
        new LanravoModule(new ReactApplicationContext(app)).gotoDestination("SwitchAccounts", null, null);
        // Runs the posted work on the main looper, such as the fragment transaction; without it,
        // findFragmentByTag would still return null.
        shadowOf(Looper.getMainLooper()).idle();
        SwitchAccounts dialog = (SwitchAccounts) home.getSupportFragmentManager().findFragmentByTag("SwitchAccounts");
        assertNotNull(dialog);
        View view = dialog.requireView();
        ((EditText) view.findViewById(R.id.user_login)).setText("bob");
        ((EditText) view.findViewById(R.id.Password)).setText("secret2");
        view.findViewById(R.id.login_button).performClick();

        ShadowApplication shadowApp = shadowOf(app);
        // Sign-in goes through the server and does not finish on the main thread, so the test
        // waits up to 20 seconds for home to be started instead of checking right after the click.
        SdkTestEnv.runUntil(() -> shadowApp.peekNextStartedActivity() != null, Duration.ofSeconds(20));
        Intent toHome = shadowApp.getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), toHome.getComponent().getClassName());
        // CLEAR_TOP must be set so that the new home replaces the activities stacked on top of it
        // rather than being pushed over them.
        assertTrue((toHome.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals(bobId, LanravoUserPreferences.instance(app).getUser().getId());
        assertEquals("secret2", AccountAuthController.getInstance(app).getUserCredential("bob"));
    }
}
