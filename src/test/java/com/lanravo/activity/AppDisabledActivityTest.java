/*
 * Robolectric tests of AppDisabledActivity opened in one of its modes, with home already open
 * through HomeScreens, whose home field is read here. open builds the activity from an intent
 * carrying the mode's name and keeps the controller in screen, so tests can drive its lifecycle
 * and closeScreen can destroy it afterwards. The tests cover the no-network notice and its OK
 * button, the disabled build's Update button opening the games page, and that returning to the
 * screen twice still leaves one dialog.
 */
package com.lanravo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.fragment.AppDisabledFragment;
import com.lanravo.fragment.dialog.BinaryDisabledDialog;
import com.lanravo.testing.HomeScreens;
import com.lanravo.testing.SdkTestEnv;
import com.lanravo.util.LanravoConstants.AppDisabledMode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The blocking error screen the SDK opens over home (forbidden answers, no network, an outdated build). */
@RunWith(RobolectricTestRunner.class)
public class AppDisabledActivityTest extends HomeScreens {
    private ActivityController<AppDisabledActivity> screen;

    @After
    public void closeScreen() {
        if (screen != null) {
            // the screen counts as presented until destroyed
            screen.pause().stop().destroy();
        }
    }

    private AppDisabledActivity open(AppDisabledMode mode) {
        // The mode travels as the enum constant's name string.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppDisabledActivity.class)
                .putExtra(AppDisabledActivity.EXTRA_MODE, mode.name());
        screen = Robolectric.buildActivity(AppDisabledActivity.class, intent).setup();
        return screen.get();
    }

    /** No network: home closes, the screen says so, and OK leaves it telling the caller it was dismissed. */
    @Test
    public void noNetworkClosesHomeAndOkDismissesTheScreen() {
        AppDisabledActivity disabled = open(AppDisabledMode.NO_NETWORK_MODE);

        // Opening the screen is enough to finish home.
        assertTrue(home.isFinishing());
        AppDisabledFragment notice = HomeScreens.shown(disabled, AppDisabledFragment.class);
        assertEquals(disabled.getString(R.string.skz_connection_problem),
                ((TextView) notice.getView().findViewById(R.id.title_text)).getText().toString());
        HomeScreens.tap(notice.getView().findViewById(R.id.ok_button));
        assertTrue(disabled.isFinishing());
        // OK ends with the same result code as a back press.
        assertEquals(AppDisabledActivity.ON_BACK_PRESSED_RESULT, shadowOf(disabled).getResultCode());
    }

    /** A disabled build: Update opens the game's page on the games site in the browser. */
    @Test
    public void disabledBuildsUpdateOpensTheGamesPage() {
        // The page Update should open: the games URL followed by the game id.
        Intent page = new Intent(Intent.ACTION_VIEW, Uri.parse(BinaryDisabledDialog.LANRAVO_GAMES_URL + SdkTestEnv.GAME_ID));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Browser";
        // Registers a browser for exactly that intent, so it resolves when the dialog starts it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(page, browser);
        AppDisabledActivity disabled = open(AppDisabledMode.BINARY_DISABLED_MODE);

        BinaryDisabledDialog dialog = HomeScreens.shown(disabled, BinaryDisabledDialog.class);
        HomeScreens.tap(((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE));

        // Taken from the application's shadow, which records the activities started from it.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(page.getData(), opened.getData());
    }

    /** A disabled build: each return to the app still shows one dialog, not one more per return. */
    @Test
    public void disabledBuildShowsOneDialogAfterReturningToTheApp() {
        AppDisabledActivity disabled = open(AppDisabledMode.BINARY_DISABLED_MODE);
        HomeScreens.shown(disabled, BinaryDisabledDialog.class);
        for (int i = 0; i < 2; i++) {
            // Takes the screen through stop and back to resumed; idling the main looper lets any
            // fragment work from the return finish before the next round.
            screen.pause().stop().restart().start().resume();
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Counts fragments of the dialog's type; one means neither return added another.
        long dialogs = disabled.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof BinaryDisabledDialog).count();
        assertEquals(1, dialogs);
    }
}
