/*
 * Starts the SDK as a game would, in a fresh process through SdkSession.newProcess. The game calls
 * Lanravo.launch, LoadingActivity is built from the intent the game started for result, and
 * sdk.nextActivity runs loading until it starts the next screen. The first test puts a
 * StandInFront before the server so the settings call gets a 403. The second turns on success
 * analytics and reads the event batches the server collected.
 */
package com.lanravo.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanravo.Lanravo;
import com.lanravo.activity.AppDisabledActivity;
import com.lanravo.activity.LoadingActivity;
import com.lanravo.example.ExampleGameActivity;
import com.lanravo.testing.SdkSession;
import com.lanravo.testing.SdkTestEnv;
import com.lanravo.tracking.EventIngestionService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

/**
 * The SDK's requests through its interceptor, the SDK started by the game: against a backend (the
 * stand-in, behind StandInFront) that refuses the settings because the device's clock is wrong, and
 * against the stand-in reporting each API call to analytics.
 */
@RunWith(RobolectricTestRunner.class)
public class LanravoInterceptorTest {
    private SdkSession sdk;
    private StandInFront front;

    @After
    public void tearDown() {
        // Only the wrong-clock test creates a front.
        if (front != null) {
            front.stop();
        }
        sdk.stop();
    }

    @Test
    public void wrongDeviceTimeScreenShowsTheServersMessage() throws Exception {
        sdk = SdkSession.newProcess();
        front = new StandInFront(sdk.server.url()).start();
        // The host game is set up with the front's URL, so the SDK's calls pass through the front.
        SdkTestEnv.installHostGame(front.url(), ExampleGameActivity.class);
        front.answer("GET /v1/settings", 403,
                "[{\"name\":\"INVALID_DEVICE_TIME\",\"message\":\"Your clock is 2 hours off\",\"param\":null}]");

        ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        Lanravo.launch(game);
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class,
                shadowOf(game).getNextStartedActivityForResult().intent).setup().get();
        // With the settings refused, loading moves on to the app-disabled screen.
        Intent screen = sdk.nextActivity(loading);
        assertEquals(AppDisabledActivity.class.getName(), screen.getComponent().getClassName());
        Robolectric.buildActivity(AppDisabledActivity.class, screen).setup();

        // The screen shows the message from the error body in a dialog.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your clock is 2 hours off", shadowOf(prompt).getMessage().toString());
    }

    @Test
    public void apiSuccessEventCarriesTheResponsesStatusCode() throws Exception {
        sdk = SdkSession.newProcess();
        // This server setting turns on REST_API_SUCCESS events.
        sdk.server.settings().put("analytics.event.api.success.enabled", "true");
        ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        Lanravo.launch(game);
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class,
                shadowOf(game).getNextStartedActivityForResult().intent).setup().get();
        sdk.nextActivity(loading);
        // Set after loading has moved on, so event batches sent from then on reach the server's
        // events() list.
        EventIngestionService.setIngestionEndpointURL(sdk.server.url() + "/v1/events/ingest");

        SdkTestEnv.runUntil(() -> !apiSuccessEvents().isEmpty(), Duration.ofSeconds(60));
        // the status the server answered that request with
        JsonObject attributes = apiSuccessEvents().get(0).getAsJsonObject("attributes");
        // One path may have been requested more than once, so every status the server gave it is
        // collected. The event's statusCode only has to match one of them.
        List<String> answered = new ArrayList<>();
        for (StandInServer.RecordedRequest request : sdk.server.requests()) {
            if (request.path.equals(attributes.get("path").getAsString())) {
                answered.add(String.valueOf(request.status()));
            }
        }
        assertTrue(attributes + " / " + answered, attributes.has("statusCode") && !attributes.get("statusCode").isJsonNull()
                && answered.contains(attributes.get("statusCode").getAsString()));
    }

    /**
     * Flattens the events map of every batch and keeps those of type REST_API_SUCCESS, in batch
     * order.
     */
    private List<JsonObject> apiSuccessEvents() {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement batch : sdk.server.events()) {
            for (Map.Entry<String, JsonElement> e : batch.getAsJsonObject().getAsJsonObject("events").entrySet()) {
                JsonObject event = e.getValue().getAsJsonObject();
                if ("REST_API_SUCCESS".equals(event.get("event_type").getAsString())) {
                    found.add(event);
                }
            }
        }
        return found;
    }
}
