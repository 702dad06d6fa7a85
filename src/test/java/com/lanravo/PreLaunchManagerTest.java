package com.lanravo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.lanravo.example.ExampleGameActivity;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.testing.HomeScreens;
import com.lanravo.testing.SdkSession;
import com.lanravo.testing.SdkTestEnv;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PreLaunchManagerTest {
    private SdkSession session;

    @After
    public void tearDown() {
        session.stop();
    }

    /**
     * The settings fetched for the player at sign-in are cached for that player; the home screen
     * finds the cache is theirs and does not ask the server for them again.
     */
    @Test
    public void homeScreenUsesTheSettingsCachedForThePlayerAtSignIn() throws Exception {
        session = SdkSession.launchToHome();
        // the home screen has set itself up (its check-in is among the last of its requests)
        SdkTestEnv.runUntil(() -> !session.server.requests("POST", "/v1/users/" + HomeScreens.userId() + "/checkin").isEmpty(),
                Duration.ofSeconds(20));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Thread.sleep(500);

        List<StandInServer.RecordedRequest> requests = session.server.requests();
        int settingsAfterSignIn = 0;
        boolean signedIn = false;
        for (StandInServer.RecordedRequest request : requests) {
            signedIn |= request.path.equals("/oauth/token");
            if (signedIn && request.method.equals("GET") && request.path.equals("/v1/settings")) {
                settingsAfterSignIn++;
            }
        }
        assertEquals(1, settingsAfterSignIn);
    }

    /**
     * A record of an earlier download of the same bundle version does not stop the game's start
     * from fetching the bundle again when the file is no longer on disk.
     */
    @Test
    public void bundleRecordedAsDownloadedButMissingOnDiskIsFetchedAgainAtStart() throws Exception {
        session = SdkSession.newProcess();
        Application app = RuntimeEnvironment.getApplication();
        String bundleUrl = session.server.url() + "/ota/2026.1.0.0";
        JsonObject otaConfig = new JsonObject();
        otaConfig.addProperty("bundle_url", bundleUrl);
        otaConfig.addProperty("required", true);
        session.server.setOtaConfig(otaConfig);
        session.server.settings().put("ota.load.bundle", "true");
        // an earlier run stored these settings and this OTA config and recorded the bundle download
        app.getSharedPreferences(LanravoPreferences.SETTINGS_FILE_NAME, Context.MODE_PRIVATE).edit()
                .putString("settings", "{\"ota.load.bundle\":\"true\"}")
                .putBoolean(LanravoPreferences.OTA_CONFIG_REQUIRED, true)
                .putString(LanravoPreferences.OTA_CONFIG_BUNDLE_URL, bundleUrl)
                .commit();
        app.getSharedPreferences("lanravo_settings", Context.MODE_PRIVATE).edit()
                .putString("last_downloaded_ota_version", "2026.1.0.0")
                .putString("last_downloaded_ota_url", bundleUrl)
                .putBoolean("last_download_success", true)
                .putLong("last_download_timestamp", System.currentTimeMillis())
                .commit();

        // the game starts; the SDK preloads before any loading screen is shown
        Robolectric.buildActivity(ExampleGameActivity.class).setup();
        SdkTestEnv.runUntil(() -> {
            // Android runs the download service the SDK starts
            SdkTestEnv.runStartedDownloadService();
            return !session.server.requests("GET", "/ota/2026.1.0.0/index.android.bundle").isEmpty();
        }, Duration.ofSeconds(20));
    }
}
