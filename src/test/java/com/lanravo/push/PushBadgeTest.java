package com.lanravo.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.lanravo.testing.HomeScreens;
import com.lanravo.testing.SdkSession;
import com.lanravo.testing.SdkTestEnv;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A Lanravo-format push that carries a badge count, delivered as FCM delivers it to the
 * manifest's messaging service: the count becomes the player's badge count on the backend (and
 * the launcher icon's).
 */
@RunWith(RobolectricTestRunner.class)
public class PushBadgeTest {
    private SdkSession sdk;

    @After
    public void tearDown() {
        sdk.stop();
    }

    @Test
    public void badgeCountOfAPushIsStoredForThePlayer() throws Exception {
        sdk = SdkSession.launch();
        JsonObject player = sdk.server.userRecord(HomeScreens.userId());
        assertNull(player.get("notification_count"));

        Bundle data = new Bundle();
        data.putString("title", "Weekly league");
        data.putString("message", "Your league results are in");
        data.putString("badge", "4");
        Robolectric.buildService(PushListenerService.class).create().get().onMessageReceived(new RemoteMessage(data));
        shadowOf(Looper.getMainLooper()).idle();

        SdkTestEnv.runUntil(() -> player.has("notification_count"), Duration.ofSeconds(10));
        assertEquals(4, player.get("notification_count").getAsInt());
    }
}
