package com.lanravo;

import static org.junit.Assert.assertTrue;

import com.lanravo.example.ExampleGameActivity;
import com.lanravo.testing.SdkSession;

import java.math.BigDecimal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The game's calls into the Lanravo API. */
@RunWith(RobolectricTestRunner.class)
public class LanravoTest {
    private SdkSession sdk;

    @After
    public void tearDown() {
        sdk.stop();
    }

    @Test
    public void currentScoreOutsideAMatchIsIgnored() throws Exception {
        sdk = SdkSession.newProcess();
        ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();

        // the game keeps reporting its score after the match is over (or before one started)
        Lanravo.updatePlayersCurrentScore(game, BigDecimal.valueOf(7), "42");

        assertTrue(sdk.server.heartbeats().isEmpty());
    }
}
