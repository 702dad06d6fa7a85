/*
 * Tests the two account dialogs reached through JS destinations: changing the username and
 * changing the password. Each test fills the dialog's fields, taps its confirm button and waits
 * for the dialog to close. It then checks the player record on the test server. The username test
 * also waits until the stored user in preferences has the new name.
 */
package com.lanravo.fragment.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.EditText;

import com.lanravo.R;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.testing.HomeScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountDialogsTest extends HomeScreens {
    /** Change username (from JS): the new name is saved on the server and in the stored user. */
    @Test
    public void changingTheUsernameUpdatesTheServerAndTheStoredUser() {
        home.gotoDestination("ChangeUsername", null, null);
        UpdateUsernameDialog dialog = HomeScreens.shown(home, UpdateUsernameDialog.class);
        ((EditText) dialog.getView().findViewById(R.id.username)).setText("NewName");
        HomeScreens.tap(dialog.getView().findViewById(R.id.confirm));

        HomeScreens.gone(home, UpdateUsernameDialog.class);
        // The stored user may update after the dialog has closed, so this polls rather than
        // asserting at once.
        HomeScreens.until(() -> "NewName".equals(LanravoUserPreferences.instance(RuntimeEnvironment.getApplication()).getUsername()));
        assertEquals("NewName", HomeScreens.player(session).get("username").getAsString());
    }

    /** Change password (from JS): the server takes the new password for the current one. */
    @Test
    public void changingThePasswordUpdatesTheServer() {
        // The current password is taken from the server record, so the dialog is given a value the
        // server accepts.
        String current = HomeScreens.player(session).get("password").getAsString();
        home.gotoDestination("ChangePassword", null, null);
        UpdatePasswordDialog dialog = HomeScreens.shown(home, UpdatePasswordDialog.class);
        ((EditText) dialog.getView().findViewById(R.id.current_password)).setText(current);
        ((EditText) dialog.getView().findViewById(R.id.updated_password)).setText("n3w-Secret");
        HomeScreens.tap(dialog.getView().findViewById(R.id.Update_Button));

        HomeScreens.gone(home, UpdatePasswordDialog.class);
        // A general alert is expected once the update has gone through.
        assertNotNull(HomeScreens.shown(home, GeneralAlertDialog.class));
        assertEquals("n3w-Secret", HomeScreens.player(session).get("password").getAsString());
    }
}
