package com.lanravo.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.EditText;

import com.lanravo.R;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.testing.HomeScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VerifyEmailDialogTest extends HomeScreens {
    /** Email verification (from JS): the address typed is saved on the server and the screen says it was sent. */
    @Test
    public void anEnteredEmailIsSavedForVerification() {
        home.gotoDestination("EmailVerification", null, null);
        VerifyEmailDialog screen = HomeScreens.shown(home, VerifyEmailDialog.class);
        ((EditText) screen.getView().findViewById(R.id.skz_verify_email_input)).setText("player@example.com");
        HomeScreens.tap(screen.getView().findViewById(R.id.skz_verify_email_send));

        View ok = screen.getView().findViewById(R.id.skz_verify_email_ok);
        HomeScreens.until(() -> ok.getVisibility() == View.VISIBLE);
        assertEquals("player@example.com", HomeScreens.player(session).get("email").getAsString());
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
