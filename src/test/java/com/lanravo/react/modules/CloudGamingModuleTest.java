/*
 * Checks the cloud-gaming bridge module, which talks to the agent through MessageBroker
 * broadcasts. Outgoing messages leave as intents whose payload is JSON with a topic and data, and
 * incoming intents are routed to JS subscribers by topic. Each test installs and registers a fresh
 * process-wide broker, so sends and subscriptions can't cross between tests; one test swaps in an
 * unregistered broker to reach the error path. The module's callbacks take an error first and a
 * success flag second, and the assertions read them by position. Constants come from
 * LanravoPreferences.
 */
package com.lanravo.react.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.bridge.JavaOnlyMap;
import com.lanravo.cloudgaming.MessageBroker;
import com.lanravo.react.ReactBridgeHarness;
import com.lanravo.react.ReactBridgeHarness.RecordingCallback;
import com.lanravo.storage.LanravoPreferences;

import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SKZCloudGaming: messages between JS and the cloud-gaming agent through MessageBroker broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class CloudGamingModuleTest {
    private static final String MODULE = "SKZCloudGaming";

    private ReactBridgeHarness bridge;
    private Application app;

    @Before
    public void setUp() throws Exception {
        bridge = ReactBridgeHarness.signIn();
        app = RuntimeEnvironment.getApplication();
        // a cloud-gaming launch registers the process-wide broker (DeepLinkProcessor.Process)
        MessageBroker.DefaultInstance = new MessageBroker();
        // Registering with the application lets the broker receive incoming intents and lets sends
        // succeed.
        MessageBroker.DefaultInstance.register(app);
    }

    @After
    public void tearDown() {
        bridge.stop();
    }

    private void agentSends(String topic, String data) {
        // The payload is built by joining strings: the topic is quoted and the data is inserted as
        // is, so callers must pass valid JSON text as data.
        app.sendBroadcast(new Intent(MessageBroker.INCOMING_ACTION_NAME)
                .putExtra("payload", "{\"topic\":\"" + topic + "\",\"data\":" + data + "}"));
        // Idling the main looper delivers the broadcast to the broker's receiver before this
        // method returns, so the assertions see its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sendMessageCloudBroadcastsTopicAndDataToTheAgent() throws Exception {
        RecordingCallback callback = new RecordingCallback();
        // JS numbers arrive as doubles, so the amount is 5.0 and is read back with getDouble.
        bridge.call(MODULE, "sendMessageCloud", "deposit", JavaOnlyMap.of("amount", 5.0, "open", true), callback);

        assertNull(callback.arg(0));
        assertEquals(true, callback.arg(1));
        Intent out = null;
        // The loop keeps only the last intent with the outgoing action, skipping any other
        // broadcasts sent since launch.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (MessageBroker.OUTGOING_ACTION_NAME.equals(intent.getAction())) {
                out = intent;
            }
        }
        JSONObject payload = new JSONObject(out.getStringExtra("payload"));
        assertEquals("deposit", payload.getString("topic"));
        assertEquals(5.0, payload.getJSONObject("data").getDouble("amount"), 0);
        assertTrue(payload.getJSONObject("data").getBoolean("open"));
    }

    @Test
    public void sendMessageCloudAnswersTheErrorWhenNoCloudSessionRegisteredTheBroker() {
        // Replacing the registered broker with one that was never registered makes the send fail
        // with this message and false instead of broadcasting.
        MessageBroker.DefaultInstance = new MessageBroker();
        RecordingCallback callback = new RecordingCallback();
        bridge.call(MODULE, "sendMessageCloud", "deposit", new JavaOnlyMap(), callback);

        assertEquals("Need to register the MessageBroker first through Cloud Gaming initialization", callback.arg(0));
        assertEquals(false, callback.arg(1));
    }

    @Test
    public void eachSubscriberGetsTheNextMessageOnTheTopicOnce() throws Exception {
        RecordingCallback first = new RecordingCallback();
        RecordingCallback second = new RecordingCallback();
        // Both subscribers listen on the same topic under different ids, and each subscription is
        // one-shot.
        bridge.call(MODULE, "subscribeMessaging", "location", "map", first);
        bridge.call(MODULE, "subscribeMessaging", "location", "lobby", second);

        agentSends("location", "{\"lat\":1.5}");
        // This second message must reach neither subscriber, because both were removed after the
        // first delivery.
        agentSends("location", "{\"lat\":2.5}");

        // Each callback received the first message's data, handed over as a JSON string.
        assertEquals(1.5, new JSONObject((String) first.arg(0)).getDouble("lat"), 0);
        assertEquals(1.5, new JSONObject((String) second.arg(0)).getDouble("lat"), 0);
        // both one-shot subscriptions are gone
        RecordingCallback unsubscribe = new RecordingCallback();
        bridge.call(MODULE, "unsubscribeMessaging", "location", "map", unsubscribe);
        // Unsubscribing now answers false, because the first delivery already removed the
        // subscription.
        assertEquals(false, unsubscribe.arg(1));
    }

    @Test
    public void unsubscribeMessagingRemovesTheSubscriptionOrSaysThereIsNone() {
        RecordingCallback never = new RecordingCallback();
        bridge.call(MODULE, "subscribeMessaging", "location", "map", never);
        RecordingCallback removed = new RecordingCallback();
        // Removing a live subscription answers (null, true). Removing it again finds no listener
        // and answers the error text with false.
        bridge.call(MODULE, "unsubscribeMessaging", "location", "map", removed);
        RecordingCallback none = new RecordingCallback();
        bridge.call(MODULE, "unsubscribeMessaging", "location", "map", none);

        // This message is sent after the removal and has no subscriber, so the never callback must
        // stay uninvoked.
        agentSends("location", "{\"lat\":1.5}");

        assertFalse(never.invoked());
        assertNull(removed.arg(0));
        assertEquals(true, removed.arg(1));
        assertEquals("Attempted to unsubscribe to a topic that has no listeners", none.arg(0));
        assertEquals(false, none.arg(1));
    }

    @Test
    public void constantsTellJsTheCloudSessionSettings() {
        LanravoPreferences prefs = LanravoPreferences.instance(app);
        // Both flags are stored before the constants are asked for, so the values read include
        // them.
        prefs.setIsCloudGaming(true);
        prefs.setCGSettingsWebDeposit(true);

        Map<String, Object> constants = bridge.constants(MODULE);

        assertEquals(true, constants.get("isCloudGaming"));
        assertEquals(true, constants.get("webDepositEnabled"));
        // The save-account flag is never set in this test, so it reads false.
        assertEquals(false, constants.get("webSaveAccountEnabled"));
    }
}
