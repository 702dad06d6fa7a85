package com.lanravo.testing;

import android.app.Application;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanravo.Lanravo;
import com.lanravo.model.User;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.storage.LanravoUserPreferences;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * Test helper: a player account that already exists on the server (made elsewhere, e.g. on another
 * device), created through the stand-in's POST /v1/users with the game's Basic auth; or one signed
 * in and stored on this device.
 */
public final class StandInAccounts {
    private StandInAccounts() {
    }

    /** Creates the account and returns its user id. */
    public static String createPlayer(StandInServer server, String username, String email, String password) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("username", username);
        body.addProperty("email", email);
        body.addProperty("password", password);
        HttpURLConnection connection = postAsTheGame(server, "/v1/users", "application/json", body.toString());
        if (connection.getResponseCode() != 201) {
            throw new AssertionError("the stand-in refused the account: " + connection.getResponseCode());
        }
        try (InputStream in = connection.getInputStream()) {
            String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return JsonParser.parseString(json).getAsJsonObject().get("id").getAsString();
        }
    }

    /** The grant the server issues the player on a password sign-in (as another device or the cloud launcher got one). */
    public static JsonObject grant(StandInServer server, String username, String password) throws Exception {
        HttpURLConnection connection = postAsTheGame(server, "/oauth/token", "application/x-www-form-urlencoded",
                "grant_type=password&scope=sdk&username=" + username + "&password=" + password);
        try (InputStream in = connection.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** A POST with the game's Basic auth, as another device's or the launcher's client sends it. */
    private static HttpURLConnection postAsTheGame(StandInServer server, String path, String contentType, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", contentType);
        connection.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString((SdkTestEnv.GAME_ID + ":").getBytes(StandardCharsets.UTF_8)));
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return connection;
    }

    /**
     * Creates the account and leaves it as a sign-in on this device leaves it: the player is the
     * stored user and the account is stored with its password. Returns the user id.
     */
    public static String createSignedInPlayer(StandInServer server, String username, String email, String password) throws Exception {
        String id = createPlayer(server, username, email, password);
        Application app = RuntimeEnvironment.getApplication();
        User user = Lanravo.GSON.fromJson("{\"id\":\"" + id + "\",\"username\":\"" + username + "\"}", User.class);
        LanravoUserPreferences.instance(app).updateUser(user);
        AccountAuthController.getInstance(app).addAccount(user, password);
        return id;
    }
}
