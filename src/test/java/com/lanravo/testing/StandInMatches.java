package com.lanravo.testing;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import standin.StandInServer;

/**
 * Test helper: what the home screen's JS does before it hands a match to the native side: joins a
 * tournament on the stand-in server with the signed-in player's token (POST /v1/users/{id}/matches),
 * and passes the JSON on as the bridge does.
 */
public final class StandInMatches {
    private StandInMatches() {
    }

    /** Joins the tournament as the player the server last issued a token to; returns the match. */
    public static JsonObject join(StandInServer server, String tournamentId) throws Exception {
        JsonObject grant = server.grants().get(server.grants().size() - 1);
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + "/v1/users/"
                + grant.get("user_id").getAsString() + "/matches").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Authorization", "Bearer " + grant.get("access_token").getAsString());
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("{\"tournament\":\"" + tournamentId + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** A JSON object as the bridge hands it to a native module (numbers as doubles). */
    @SuppressWarnings("unchecked")
    public static ReadableMap readable(JsonObject json) {
        return Arguments.makeNativeMap(new Gson().fromJson(json, Map.class));
    }
}
