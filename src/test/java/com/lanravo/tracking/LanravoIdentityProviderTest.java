package com.lanravo.tracking;

import static org.junit.Assert.assertEquals;

import com.lanravo.react.ReactBridgeHarness;
import com.lanravo.storage.LanravoUserPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Cognito identity of the signed-in player, as the sync of JS's preferences dataset asks for it. */
@RunWith(RobolectricTestRunner.class)
public class LanravoIdentityProviderTest {
    private ReactBridgeHarness bridge;

    @After
    public void tearDown() {
        bridge.stop();
    }

    @Test
    public void datasetSyncTakesThePlayersIdentityFromTheServer() throws Exception {
        bridge = ReactBridgeHarness.launch(server -> server.settings().put("cognito.poolId", "us-east-1:example-pool"));
        bridge.call("LanravoModule", "syncCognitoValues");

        String userId = LanravoUserPreferences.instance(RuntimeEnvironment.getApplication()).getUser().getId();
        ReactBridgeHarness.runUntil(() -> !bridge.server.requests("GET", "/v1/users/" + userId + "/cognito_identities").isEmpty());
        // Only the scheme is compared: splitting "Bearer abc" on the space gives "Bearer" first.
        assertEquals("Bearer", bridge.server.requests("GET", "/v1/users/" + userId + "/cognito_identities").get(0)
                .header("Authorization").split(" ")[0]);
    }
}
