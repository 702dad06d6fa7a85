/*
 * Logs the user out in two phases. logOut first sends the logout events right away: it clears the
 * progression cache, cancels matchmaking, shows a progress dialog, resets tutorials and
 * disconnects chat. One second later a posted task wipes the database, the Firebase installation
 * and messaging token, the stored user, the preferences and the user cache, then exits or
 * relaunches Lanravo.
 */
package com.lanravo;

import android.app.Activity;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;
import com.lanravo.activity.RelaunchActivity;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.db.LanravoDBHelper;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.progression.internal.ProgressionCache;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.GameUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class LanravoActionManager {
    @Inject
    public LanravoActionManager() {}

    public void logOut(Activity activity) {
        HomeActivity.forceRecreateReactRootView = true;
        handleLogoutEvents(activity);
        handleLogoutPrefsAndDB(activity);
    }

    private void handleLogoutEvents(Activity activity) {
        ProgressionCache.clear();
        LanravoModule.sendUserLogOutCancelSyncMatchmaking();

        if (activity instanceof AppCompatActivity) {
            // The progress dialog needs a support fragment manager, so other activity types get no
            // dialog here.
            ProgressModalDialog.show(((AppCompatActivity)activity).getSupportFragmentManager());
        }

        LanravoModule.sendUserLogOutEvent();
        LanravoModule.sendResetAllTutorialsEvent(true);
        LanravoModule.disconnectChat();
    }

    private void finishLogout(Activity activity) {
        final LanravoPreferences preferences = LanravoPreferences.instance(activity);
        // Either exits Lanravo or relaunches it and finishes the current activity, depending on the
        // stored setting.
        if (preferences.isExitAllowed()) {
            GameUtils.exitLanravo(activity);
        } else {
            RelaunchActivity.relaunch(activity);
            activity.finish();
        }
    }

    private void handleLogoutPrefsAndDB(Activity activity) {
        // The Handler binds to the calling thread's Looper, so logOut must run on a thread that
        // has one; the wipe happens 1000 ms after the events above.
        new Handler().postDelayed(() -> {
            LanravoDBHelper.getInstance(activity).clearDB();
            LanravoUserPreferences userPreferences = LanravoUserPreferences.instance(activity);
            LanravoPreferences preferences = LanravoPreferences.instance(activity);

            try {
                // Anything thrown here is only logged, so the token, user and preference wipe
                // below still runs.
                FirebaseInstallations.getInstance().delete();
            } catch (Exception e) {
                ContraUtils.log(getClass().getSimpleName(), "d", "Cannot delete instance ID");
            }
            FirebaseMessaging.getInstance().deleteToken();
            userPreferences.updateUser(null);
            preferences.clearPrefs();
            PreLaunchManager preLaunchManager = LanravoApplicationDelegate.getPreLaunchManager();
            if (preLaunchManager != null) {
                preLaunchManager.clearUserSpecificCache();
            }

            AppCompatActivity compatActivity = activity instanceof AppCompatActivity ? (AppCompatActivity) activity : null;
            // finishLogout is called only in this branch, so a non-AppCompat activity has its data
            // wiped but is never exited, relaunched or finished.
            if (compatActivity != null) {
                ProgressModalDialog.show(compatActivity.getSupportFragmentManager());
                finishLogout(compatActivity);
            }
        }, 1000);
    }
}
