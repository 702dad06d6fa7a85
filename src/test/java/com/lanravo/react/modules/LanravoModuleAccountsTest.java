package com.lanravo.react.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.lanravo.Lanravo;
import com.lanravo.model.User;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.testing.SdkSession;
import com.lanravo.testing.StandInAccounts;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What JS tells the SDK about the signed-in player's account, as the bridge calls it. */
@RunWith(RobolectricTestRunner.class)
public class LanravoModuleAccountsTest {
    private SdkSession sdk;
    private Application app;

    @Before
    public void setUp() throws Exception {
        sdk = SdkSession.launchToHome();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        sdk.stop();
    }

    @Test
    public void renamedPlayerKeepsTheStoredAccountUnderTheNewName() throws Exception {
        // alice is signed in on this device and her account is stored, as a sign-in leaves them
        String aliceId = StandInAccounts.createPlayer(sdk.server, "alice", "alice@example.com", "secret1");
        User alice = Lanravo.GSON.fromJson("{\"id\":\"" + aliceId + "\",\"username\":\"alice\"}", User.class);
        LanravoUserPreferences.instance(app).updateUser(alice);
        AccountAuthController accounts = AccountAuthController.getInstance(app);
        accounts.addAccount(alice, "secret1");

        // JS renamed her on the server and reloads the player
        new LanravoModule(new ReactApplicationContext(app))
                .reloadUsernameLanravo("alice2", "secret1", JavaOnlyMap.of("id", aliceId, "username", "alice2"));

        assertEquals("secret1", accounts.getUserCredential("alice2"));
        assertFalse(accounts.isAccountValid("alice"));
        assertFalse(accounts.isAccountValid("secret1"));
        assertEquals(1, accounts.getAccountCount());
    }
}
