package com.lanravo.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanravo.R;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.testing.HomeScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class VerifyEmailDialogTest extends HomeScreens {
    /**
     * Email verification (from JS, in the save-account flow Help's Contact Us starts for a player without an
     * email): the address typed is saved on the server and the screen says it was sent; OK closes it back to
     * the screen under it, leaving no back-stack entry behind.
     */
    @Test
    public void anEnteredEmailIsSavedForVerification() {
        home.gotoDestination("HelpCenterMenu", null, null);
        HelpFragment help = HomeScreens.shown(home, HelpFragment.class);
        RecyclerView menu = help.getView().findViewById(R.id.help_menu_recycler);
        HomeScreens.until(() -> menu.getAdapter() != null);
        // reset tutorials, FAQ, contact us
        HomeScreens.touch(menu, 2);
        HomeScreens.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        // Next closes Help (on purpose: the flow's completion opens Contact Us from home)
        HomeScreens.gone(home, HelpFragment.class);
        FragmentManager manager = home.getSupportFragmentManager();
        int entriesUnder = manager.getBackStackEntryCount();

        home.gotoDestination("EmailVerification", null, null);
        VerifyEmailDialog screen = HomeScreens.shown(home, VerifyEmailDialog.class);
        ((EditText) screen.getView().findViewById(R.id.skz_verify_email_input)).setText("player@example.com");
        HomeScreens.tap(screen.getView().findViewById(R.id.skz_verify_email_send));

        View ok = screen.getView().findViewById(R.id.skz_verify_email_ok);
        HomeScreens.until(() -> ok.getVisibility() == View.VISIBLE);
        assertEquals("player@example.com", HomeScreens.player(session).get("email").getAsString());

        HomeScreens.tap(ok);
        HomeScreens.gone(home, VerifyEmailDialog.class);
        assertEquals(entriesUnder, manager.getBackStackEntryCount());
    }

    /** An address that cannot be saved (no connection, so no error from the server) is answered with an alert. */
    @Test
    public void anEmailThatCannotBeSavedShowsAnAlert() {
        home.gotoDestination("EmailVerification", null, null);
        VerifyEmailDialog screen = HomeScreens.shown(home, VerifyEmailDialog.class);
        session.server.stop();
        ((EditText) screen.getView().findViewById(R.id.skz_verify_email_input)).setText("player@example.com");
        HomeScreens.tap(screen.getView().findViewById(R.id.skz_verify_email_send));

        assertNotNull(HomeScreens.shown(home, GeneralAlertDialog.class));
    }
}
