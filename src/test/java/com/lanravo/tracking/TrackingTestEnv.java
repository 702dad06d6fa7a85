package com.lanravo.tracking;

import com.facebook.soloader.SoLoader;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.example.ExampleGameActivity;
import com.lanravo.model.SettingCell;
import com.lanravo.push.ActivityLifecycleMonitor;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.testing.SdkTestEnv;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

/**
 * Test helper for the tracking tests: starts the SDK the way a game's activity does
 * (LanravoApplicationDelegate.initDagger, which builds the EventIngestionService) with the server
 * settings the SDK would have fetched, points the event ingestion at a stand-in, forgets the SDK's
 * process-wide singletons between starts (as a new process does), and reads what was sent or kept.
 * The tracking tests extend it for a new process against a fresh stand-in in each test.
 */
abstract class TrackingTestEnv {
    /** The stand-in the SDK is pointed at, started before each test of a subclass and stopped after. */
    protected StandInServer server;

    protected TrackingTestEnv() {
    }

    /** A new process with the host game installed (its manifest naming the stand-in), nothing of the SDK started. */
    @Before
    public void startServer() throws Exception {
        SoLoader.setInTestMode();
        forgetSdk();
        server = new StandInServer().start();
        SdkTestEnv.hostManifest(server.url(), ExampleGameActivity.class);
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        forgetSdk();
    }

    /** Drops the process-wide SDK singletons, as a restart of the app does. */
    static void forgetSdk() throws Exception {
        setStatic(LanravoApplicationDelegate.class, "mLanravoApplicationDelegate", null);
        LanravoPreferences.clearInstance();
        setStatic(LanravoUserPreferences.class, "sInstance", null);
        ActivityLifecycleMonitor.resetFallbackPreloadingFlag();
        setStatic(TrackManager.class, "isInited", false);
        setStatic(SingularManager.class, "isInitiated", false);
        setStatic(AppsFlyerManager.class, "isInitiated", false);
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Stores the server settings (GET /v1/settings) as the SDK stores them. */
    static void serverSettings(Map<String, String> settings) {
        List<Map<String, String>> cells = new ArrayList<>();
        for (Map.Entry<String, String> e : settings.entrySet()) {
            cells.add(Map.of("key", e.getKey(), "value", e.getValue()));
        }
        Gson gson = new Gson();
        LanravoPreferences.instance(RuntimeEnvironment.getApplication())
                .updateSettings(gson.fromJson(gson.toJson(cells), SettingCell[].class));
    }

    /**
     * A game activity, started, which starts the SDK as a LanravoActivity does (the lifecycle
     * monitor's initDagger; called again here in case it did not); ingestion goes to serverUrl's
     * /v1/events/ingest.
     */
    static ActivityController<ExampleGameActivity> startSdk(String serverUrl) {
        ActivityController<ExampleGameActivity> game = Robolectric.buildActivity(ExampleGameActivity.class).setup();
        LanravoApplicationDelegate.initDagger(game.get());
        EventIngestionService.setIngestionEndpointURL(serverUrl + "/v1/events/ingest");
        return game;
    }

    /** The first event of that type the server received, over all batches, or null. */
    static JsonObject received(StandInServer server, String eventType) {
        for (JsonElement batch : server.events()) {
            for (Map.Entry<String, JsonElement> e : batch.getAsJsonObject().getAsJsonObject("events").entrySet()) {
                JsonObject event = e.getValue().getAsJsonObject();
                if (eventType.equals(event.get("event_type").getAsString())) {
                    return event;
                }
            }
        }
        return null;
    }

    /** The ids of every event the server received. */
    static List<String> receivedIds(StandInServer server) {
        List<String> ids = new ArrayList<>();
        for (JsonElement batch : server.events()) {
            ids.addAll(batch.getAsJsonObject().getAsJsonObject("events").keySet());
        }
        return ids;
    }

    static File pendingFile() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "event_ingestion_pending_events.json");
    }

    /** The id under which an event of that type is kept on disk, or null. */
    static String pendingId(String eventType) {
        try {
            JSONObject pending = new JSONObject(new String(Files.readAllBytes(pendingFile().toPath()), StandardCharsets.UTF_8));
            for (Iterator<String> ids = pending.keys(); ids.hasNext(); ) {
                String id = ids.next();
                if (eventType.equals(pending.getJSONObject(id).getString("event_type"))) {
                    return id;
                }
            }
        } catch (Exception e) {
            // not written (yet), or being rewritten
        }
        return null;
    }

    /** Waits (real time, the clock standing still) until done says so; fails after 30 s. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }
}
