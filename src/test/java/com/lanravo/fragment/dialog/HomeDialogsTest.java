package com.lanravo.fragment.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.react.bridge.JavaOnlyMap;
import com.lanravo.R;
import com.lanravo.react.ReactBridgeHarness;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.testing.HomeScreens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Dialogs JS opens on the home screen through LanravoModule. */
@RunWith(RobolectricTestRunner.class)
public class HomeDialogsTest extends HomeScreens {
    private ReactBridgeHarness bridge;

    @Before
    public void overHome() {
        bridge = ReactBridgeHarness.over(session.server, home);
    }

    /** A redeemed promo code: the congratulations show the amount; Done tells JS to refresh the balance. */
    @Test
    public void promoCodeCongratulationsShowTheCashGranted() {
        JavaOnlyMap promo = JavaOnlyMap.of("type", "cash", "deposit_required", false, "code", "WELCOME25",
                "cash_amount", 25.0, "z_amount", 0, "valid", true);

        bridge.call("LanravoModule", "showPromoCodeGrantedCongrats", promo);

        PromoClaimedDialog congrats = HomeScreens.shown(home, PromoClaimedDialog.class);
        TextView amount = congrats.getView().findViewById(R.id.skz_claimed_promo_amount);
        assertEquals("$25", amount.getText().toString());
        HomeScreens.tap(congrats.getView().findViewById(R.id.skz_btn_claimed_promo_done));
        HomeScreens.gone(home, PromoClaimedDialog.class);
        assertEquals(1, bridge.events("UpdateUserSummary").size());
    }

    /** Forgot password from JS: the name entered goes to the server, which mails the player; home confirms. */
    @Test
    public void forgotPasswordAsksTheServerToMailThePlayer() {
        String username = LanravoUserPreferences.instance(home).getUser().getUsername();

        bridge.call("LanravoModule", "showForgotPasswordModal");

        ForgotLoginDialog forgot = HomeScreens.shown(home, ForgotLoginDialog.class);
        AlertDialog dialog = (AlertDialog) forgot.getDialog();
        ((EditText) dialog.findViewById(R.id.username)).setText(username);
        HomeScreens.tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        HomeScreens.shown(home, GeneralAlertDialog.class);
        assertEquals(HomeScreens.userId(), session.server.messagesSent().get(0).get("user_id").getAsString());
    }

    /** A sign-in with a provider's token the server refuses: JS hears false and the player sees the error. */
    @Test
    public void refusedProviderSignInShowsTheSignInError() {
        ReactBridgeHarness.RecordingCallback callback = new ReactBridgeHarness.RecordingCallback();

        bridge.call("LanravoModule", "loginUserWithThirdParty", "google", "", "", false, callback);

        ReactBridgeHarness.runUntil(callback::invoked);
        assertEquals(false, callback.arg(0));
        assertTrue(HomeScreens.shown(home, FedAuthSignInErrorDialog.class).getDialog().isShowing());
    }
}
