package com.lanravo.react.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.testing.HomeScreens;
import com.lanravo.testing.StandInAccounts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What JS tells the SDK about the signed-in player's account, as the bridge calls it. */
@RunWith(RobolectricTestRunner.class)
public class LanravoModuleAccountsTest extends HomeScreens {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void renamedPlayerKeepsTheStoredAccountUnderTheNewName() throws Exception {
        // alice is signed in on this device and her account is stored, as a sign-in leaves them
        String aliceId = StandInAccounts.createSignedInPlayer(session.server, "alice", "alice@example.com", "secret1");
        AccountAuthController accounts = AccountAuthController.getInstance(app);

        // JS renamed her on the server and reloads the player
        new LanravoModule(new ReactApplicationContext(app))
                .reloadUsernameLanravo("alice2", "secret1", JavaOnlyMap.of("id", aliceId, "username", "alice2"));

        assertEquals("secret1", accounts.getUserCredential("alice2"));
        assertFalse(accounts.isAccountValid("alice"));
        assertFalse(accounts.isAccountValid("secret1"));
        assertEquals(1, accounts.getAccountCount());
    }
}
