/*
 * Checks that an overlay opened from home appears as a showing dialog with its layout, and that
 * Cancel closes it without saving. The username is read from the server record before and after,
 * so a name sent on Cancel would show up as a mismatch.
 */
package com.lanravo.fragment.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.lanravo.R;
import com.lanravo.fragment.dialog.UpdateUsernameDialog;
import com.lanravo.testing.HomeScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OverlayDialogFragmentTest extends HomeScreens {
    /** An overlay shown as a dialog over home (change username) shows its layout; Cancel dismisses it. */
    @Test
    public void anOverlayIsShownAsADialogAndDismissed() {
        home.gotoDestination("ChangeUsername", null, null);
        UpdateUsernameDialog dialog = HomeScreens.shown(home, UpdateUsernameDialog.class);
        assertTrue(dialog.getDialog().isShowing());
        // isShown is true only when the view and all its ancestors are visible, so this confirms
        // the layout is actually on screen.
        assertTrue(dialog.getView().findViewById(R.id.username).isShown());

        String name = HomeScreens.player(session).get("username").getAsString();
        ((EditText) dialog.getView().findViewById(R.id.username)).setText("NotSaved");

        HomeScreens.tap(dialog.getView().findViewById(R.id.CANCEL));

        HomeScreens.gone(home, UpdateUsernameDialog.class);
        assertEquals(name, HomeScreens.player(session).get("username").getAsString());
    }
}
