/*
 * Applies cloud gaming launch settings from a deep link intent. Process checks the intent, marks
 * the app as cloud gaming and parses the settings. When the settings carry a login, updateAuth
 * writes the user id, a minimal User and a new OAuth grant, then asks ApiCommon for a token
 * refresh. Process then stores the web flags, registers the default MessageBroker and, once the
 * app delegate is initialized, installs a CloudGamingLocationProvider.
 */
package com.lanravo.cloudgaming;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.api.ApiCommon;
import com.lanravo.api.OAuthApi;
import com.lanravo.model.User;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.deeplink.DeepLinkUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DeepLinkProcessor {
    private final ApiCommon apiCommon;
    public static String TAG = "Cg.DeepLinkProcessor";

    @Inject
    public DeepLinkProcessor() {
        // The injected constructor uses the shared ApiCommon; the other constructor takes any
        // instance.
        apiCommon = ApiCommon.getInstance();
    }

    public DeepLinkProcessor(ApiCommon api) {
        apiCommon = api;
    }

    /**
     * Processes the cloud gaming launch settings carried by the intent, if there are any.
     */
    public void Process(Context context, Intent intent, LanravoUserPreferences userPreferences, LanravoPreferences lanravoPreferences) {
        // Returns before any preference changes when the intent is null, lacks settings or fails
        // the handshake.
        if (intent == null || !CloudLaunchSettings.intentHasCloudGamingSettings(intent)) {
            Log.i(TAG, "No cloud gaming launch settings detected with deep link");
            return;
        }

        Log.i(TAG, "Cloud Gaming session. Processing cloud gaming deep link params");
        lanravoPreferences.setIsCloudGaming(true);
        CloudLaunchSettings cgSettings = CloudLaunchSettings.fromIntent(intent);

        if (cgSettings.updateLogin) {
            updateAuth(userPreferences, lanravoPreferences, cgSettings);
            // Mark the first time experience as already seen
            userPreferences.setSeenFTUE(true);

            Pattern joinTournament = DeepLinkUtil.JOIN_TOURNAMENT_PATTERN;
            // If the data string matches the join-tournament pattern, the welcome-back screen is
            // also skipped.
            Matcher matcher = joinTournament.matcher(intent.getDataString());
            if (matcher.find()) {
                userPreferences.setSkipWelcomeBack(true);
            }
        }

        Log.i(TAG, "Setting cloud gaming settings web_deposit_enabled=" + cgSettings.webDepositEnabled);
        // The web flags are stored whether or not the login was updated.
        lanravoPreferences.setCGSettingsWebDeposit(cgSettings.webDepositEnabled);
        Log.i(TAG, "Setting cloud gaming settings web_save_account_enabled =" + cgSettings.webSaveAccountEnabled);
        lanravoPreferences.setCGSettingsWebSaveAccount(cgSettings.webSaveAccountEnabled);

        Log.d(TAG, "CloudGaming: Enabling MessageBroker");
        // Registered before the location provider is created; that provider's one-argument
        // constructor talks through this same default broker.
        MessageBroker.DefaultInstance.register(context);

        // The class check stops a repeated Process call from creating and subscribing another
        // provider; nothing is swapped while the delegate is not initialized.
        if (LanravoApplicationDelegate.isInitialized() &&
            LanravoApplicationDelegate.getLocationUtils().getLocationProvider().getClass() != CloudGamingLocationProvider.class) {
            ContraUtils.log(TAG, "d", "CloudGaming: activating location provider");
            CloudGamingLocationProvider cgLocationProvider = new CloudGamingLocationProvider(LanravoApplicationDelegate.getLocationUtils());
            // init subscribes to location updates before the provider is installed, so its first
            // request can be answered.
            cgLocationProvider.init();
            LanravoApplicationDelegate.getLocationUtils().setLocationProvider(cgLocationProvider);
        }
    }

    private void updateAuth(LanravoUserPreferences userPreferences, LanravoPreferences lanravoPreferences,
                            CloudLaunchSettings cgSettings) {
        Log.i(TAG, "CloudGaming: updating login");
        lanravoPreferences.setCurrentUserId(cgSettings.userId);

        // The User carries only the id and username from the launch settings.
        User user = new User();
        user.setId(cgSettings.userId);
        user.setUsername(cgSettings.username);
        userPreferences.updateUser(user);

        OAuthApi.Grant grant = new OAuthApi.Grant();
        grant.refreshToken = cgSettings.refreshToken;
        // Sets expiration to 15 minutes
        grant.expiresIn = 60L * 15;
        // The access token is left empty; the grant, with expiresIn 900 seconds (60 × 15), is
        // saved with the current time as its start.
        grant.accessToken = "";
        grant.tokenType = "bearer";
        grant.scope = "sdk";
        lanravoPreferences.updateGrant(grant, System.currentTimeMillis());

        Log.d(TAG, "Attempting token refresh");
        // The refresh runs last, after the grant holding the new refresh token has been stored.
        apiCommon.refreshToken();
    }
}
