/*
 * Reads cloud gaming launch settings from an Intent into an immutable object. The settings arrive
 * either as JSON in the "cg_launch_settings" extra or, in the legacy form, as Base64 JSON at the
 * end of the intent's data string. fromIntent prefers the extra when it is non-empty.
 * intentHasCloudGamingSettings checks for either form and also requires the "HS" PendingIntent
 * handshake, which fromIntent does not check itself. Malformed JSON surfaces as a
 * RuntimeException.
 */
package com.lanravo.cloudgaming;

import android.app.PendingIntent;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the settings passed with the intent that launches a cloud gaming session.
 */
public class CloudLaunchSettings {
    private static final String TAG = "Cg.CloudLaunchSettings";

    public final String userId;
    public final String username;
    public final String refreshToken;
    public final Boolean updateLogin;
    public final Boolean webDepositEnabled;
    public final Boolean webSaveAccountEnabled;

    /**
     * Legacy form: both web flags default to false.
     */
    public CloudLaunchSettings(String userId, String username, String refreshToken, Boolean updateLogin) {
        this(userId, username, refreshToken, updateLogin, false, false);
    }

    public CloudLaunchSettings(String userId, String username, String refreshToken, Boolean updateLogin,
                               Boolean webDepositEnabled, Boolean webSaveAccountEnabled) {
        // The refresh token is logged only as "***", or as null when absent; the other values are
        // logged as they are.
        Log.i(TAG, String.format("Cloud Settings %s / %s / %s / %s / %s / %s",
            userId, username, refreshToken == null ? null : "***", updateLogin, webDepositEnabled, webSaveAccountEnabled));

        this.userId = userId;
        this.username = username;
        this.refreshToken = refreshToken;
        this.updateLogin = updateLogin;
        this.webDepositEnabled = webDepositEnabled;
        this.webSaveAccountEnabled = webSaveAccountEnabled;
    }

    public static CloudLaunchSettings fromIntent(Intent intent) {
        Log.i(TAG, "Getting settings from intent");
        String userSettings = intent.getStringExtra("cg_launch_settings");

        // A missing or empty extra sends parsing to the legacy data string.
        if (userSettings == null || userSettings.isEmpty()) {
            return parseLegacyIntent(intent.getDataString());
        } else {
            return parseIntent(userSettings);
        }
    }

    private static Boolean hasIntentData(Intent intent) {
        String userSettings = intent.getStringExtra("cg_launch_settings");
        // Requires both the handshake and a non-empty extra.
        return hasSecurityHandshake(intent) && (userSettings != null && !userSettings.isEmpty());
    }

    private static Boolean hasLegacyIntentData(Intent intent) {
        String dataString = intent.getDataString();
        // The legacy form is recognized by "cgLogin" anywhere in the data string, plus the
        // handshake.
        return hasSecurityHandshake(intent) && (dataString != null && dataString.contains("cgLogin"));
    }

    /**
     * Accepts the intent only if the "HS" extra is a PendingIntent whose creator package, as the
     * system reports it, is com.lanravo.launcher.
     */
    private static Boolean hasSecurityHandshake(Intent intent) {
        String pkg = "com.lanravo.launcher";
        if (intent.hasExtra("HS")) {
            PendingIntent pi = intent.getParcelableExtra("HS");
            if (pi != null && pi.getCreatorPackage() != null) {
                return pi.getCreatorPackage().equals(pkg);
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns a boolean which indicates if the received intent has the cloud gaming parameters required to
     * continue signing in the user in a cloud gaming environment.
     *
     * @param intent The received intent.
     * @return Whether to enable the features required for cloud gaming
     */
    public static Boolean intentHasCloudGamingSettings(Intent intent) {
        return hasIntentData(intent) || hasLegacyIntentData(intent);
    }

    private static CloudLaunchSettings parseIntent(String userSettings) {
        Log.d(TAG, "Parsing intent from cg_launch_settings extra");

        try {
            JSONObject settings = new JSONObject(userSettings);
            Boolean updateLogin = settings.optBoolean("update_login", false);
            String userId = null, username = null, refreshToken = null;
            // The user fields are read only when update_login is true; then all three keys must be
            // present, or getString throws and the whole parse fails. Otherwise they stay null.
            if (updateLogin) {
                userId = settings.getString("user_id");
                username = settings.getString("username");
                refreshToken = settings.getString("refresh_token");
            }
            // Web flags default to false when absent, whatever update_login says.
            Boolean webDepositEnabled = settings.optBoolean("web_deposit_enabled", false);
            Boolean webSaveAccountEnabled = settings.optBoolean("web_save_account_enabled", false);

            return new CloudLaunchSettings(userId, username, refreshToken, updateLogin, webDepositEnabled,
                webSaveAccountEnabled);
        } catch (JSONException e) {
            e.printStackTrace();
            // The checked JSONException is rethrown unchecked, so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    private static CloudLaunchSettings parseLegacyIntent(String dataString) {
        Log.d(TAG, "Parsing legacy intent");
        // Takes the text starting six characters after the last "?", skipping the "?" and five
        // more; e.g. "...?abcd=QQ" yields "QQ". With no "?", lastIndexOf gives -1 and the text
        // starts at index 5.
        String cgLoginUserEncoded = dataString.substring(dataString.lastIndexOf("?") + 6);
        // The payload is decoded as URL-safe Base64 without padding, then read as UTF-8 JSON.
        byte[] bytes = Base64.decode(cgLoginUserEncoded, Base64.URL_SAFE | Base64.NO_PADDING);
        String userSettings = new String(bytes, StandardCharsets.UTF_8);

        try {
            JSONObject settings = new JSONObject(userSettings);
            // Legacy JSON uses the "userid" key without an underscore, unlike "user_id" in the
            // extra, and updateLogin is always true.
            String userId = settings.getString("userid");
            String username = settings.getString("username");
            String refreshToken = settings.getString("refresh_token");
            return new CloudLaunchSettings(userId, username, refreshToken, true);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
}
