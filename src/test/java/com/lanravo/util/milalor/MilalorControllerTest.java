/*
 * Runs one match through MilalorController and decodes its upload. The test serves HTTPS with a
 * loopback certificate, points the host game's milalor_upload_url at the server, enables bot
 * detection through settings and sets a current match. It then calls initializeMilalor,
 * startMatch, one touch and endMatch in that order. The upload is JSON whose payload is base64 of
 * gzipped JSON; unpacked, it is a MATCH segment of key-value pairs plus a motion array. tearDown
 * untrusts the certificate, clears the current match and the static mMatchInfo, and stops the
 * server.
 */
package com.lanravo.util.milalor;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanravo.Lanravo;
import com.lanravo.context.LanravoContext;
import com.lanravo.model.Match;
import com.lanravo.model.SettingCell;
import com.lanravo.model.Tournament;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.testing.LoopbackTls;
import com.lanravo.testing.SdkTestEnv;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MilalorControllerTest {
    private StandInServer server;

    @After
    public void tearDown() {
        // Untrusting first keeps the loopback certificate from being accepted in later tests.
        LoopbackTls.untrust();
        LanravoContext.clearCurrentMatch();
        // mMatchInfo is static, so it is cleared by reflection to keep this match out of the next
        // test.
        ReflectionHelpers.setStaticField(Lanravo.class, "mMatchInfo", null);
        server.stop();
    }

    @Test
    public void matchSegmentIsUploadedToTheServer() throws Exception {
        // the recorder only speaks https: the stand-in serves it with a loopback certificate the test trusts
        server = new StandInServer().start(LoopbackTls.context());
        // Trust is added after start so the client accepts the server's certificate.
        LoopbackTls.trust();
        // Uploads go to /v1/record on this server; the same path is polled below.
        SdkTestEnv.installHostGame(server.url(), Activity.class).putString("milalor_upload_url", server.url() + "/v1/record");
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        // Recording needs this setting to be the string "true".
        LanravoPreferences.instance(home).updateSettings(Lanravo.GSON.fromJson(
                "[{\"key\":\"milalor.bot.detection.enabled\",\"value\":\"true\"}]", SettingCell[].class));
        WritableMap tournament = Arguments.createMap();
        // Stored as the double 2 yet reported as template_id "2", so no decimal part reaches the
        // segment.
        tournament.putDouble("id", 2);
        WritableMap match = Arguments.createMap();
        match.putString("id", "1234");
        // tournament_id matches the tournament's id above.
        match.putDouble("tournament_id", 2);
        LanravoContext.setCurrentMatch(Tournament.createFromReadableMap(tournament), Match.createFromReadableMap(match));

        // as HomeActivity, GameUtils.startGame and ReportScoreManager call it
        MilalorController.initializeMilalor(home);
        MilalorController.startMatch(home);
        // a touch as the window hands it to its callback
        long now = SystemClock.uptimeMillis();
        // Dispatched through the window callback, the path real touches take, so the recorder sees
        // it; one ACTION_DOWN at x 10, y 20 gives a motion array of size 1.
        home.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0));
        // Score 42 and reason SUBMIT come back as key_values "42" and "SUBMIT".
        MilalorController.endMatch(new BigDecimal(42), "SUBMIT");

        // The upload happens later, so the test polls for up to twenty seconds.
        SdkTestEnv.runUntil(() -> !server.requests("POST", "/v1/record").isEmpty(), Duration.ofSeconds(20));
        JsonObject upload = JsonParser.parseString(server.requests("POST", "/v1/record").get(0).body).getAsJsonObject();
        // The token is "lanravo_" followed by the host game's id.
        assertEquals("lanravo_" + SdkTestEnv.GAME_ID, upload.get("app_token").getAsString());
        assertEquals("stage", upload.get("env").getAsString());
        // The MIME decoder also accepts a base64 payload wrapped with line breaks.
        byte[] gzipped = Base64.getMimeDecoder().decode(upload.get("payload").getAsString());
        // The decoded bytes are gunzipped and read as UTF-8 JSON.
        JsonObject segment = JsonParser.parseString(new String(
                new GZIPInputStream(new ByteArrayInputStream(gzipped)).readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        assertEquals("MATCH", segment.get("seg_name").getAsString());
        Map<String, String> keyValues = new HashMap<>();
        // key_values holds [key, value] pairs; they are flattened into a map, and a later
        // duplicate key would replace the earlier value.
        for (JsonElement pair : segment.getAsJsonArray("key_values")) {
            JsonArray kv = pair.getAsJsonArray();
            keyValues.put(kv.get(0).getAsString(), kv.get(1).getAsString());
        }
        assertEquals("1234", keyValues.get("match_id"));
        assertEquals("2", keyValues.get("template_id"));
        assertEquals("42", keyValues.get("score"));
        assertEquals("SUBMIT", keyValues.get("reason"));
        assertEquals(1, segment.getAsJsonArray("motion").size());
    }
}
