/*
 * Reports to Firebase Crashlytics through reflection, so the class runs whether or not that
 * library is on the classpath. The constructor looks up FirebaseCrashlytics.getInstance,
 * setCustomKey and log. It sets hasCrashlytics only after a test key and a test message go
 * through. Every other method checks that flag and does nothing but perhaps log a debug line when
 * it is false. updateCrashlyticsData reads settings and the current user from the application
 * delegate's preference managers and writes them as custom keys through setCrashlyticsValue.
 */
package com.lanravo.util;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.model.User;
import com.lanravo.storage.PreferencesManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

import javax.inject.Singleton;

@Singleton
public class CrashlyticsUtils {
    private static final String TAG = "CrashlyticsUtils";
    /**
     * Shared object handed out by instance(); the public constructor can still build more.
     */
    private static CrashlyticsUtils crashlyticsUtils;

    /**
     * Stays false if any reflective step in handleSetup throws, which turns every later call into
     * a no-op.
     */
    private boolean hasCrashlytics = false;
    /**
     * Receiver for both cached Methods; getInstance is static, hence the null target on invoke.
     */
    private Object firebaseCrashlyticsObj;
    private Method setStringValue;
    private Method logMethod;

    public CrashlyticsUtils() {
        handleSetup();
    }

    private void handleSetup() {
        try {
            // A missing class throws ClassNotFoundException here, which the catch below turns into
            // the "not found" log.
            Class<?> c = Class.forName("com.google.firebase.crashlytics.FirebaseCrashlytics");
            Method getInstance = c.getMethod("getInstance");

            firebaseCrashlyticsObj = getInstance.invoke(null);
            setStringValue = c.getMethod("setCustomKey", String.class, String.class);
            logMethod = c.getMethod("log", String.class);

            if (setStringValue != null && logMethod != null) {
                // The placeholder Username value is overwritten by updateCrashlyticsData once a
                // user is present.
                setStringValue.invoke(firebaseCrashlyticsObj, "Username", "CrashlyticsAccessible");
                logMethod.invoke(firebaseCrashlyticsObj, "Crashlytics logging enabled");
                // Set only after both test invocations return, so a failure in either leaves
                // reporting off.
                hasCrashlytics = true;
                ContraUtils.log(TAG, "d", "Crashlytics setup concluded. Crashlytics exists: " + hasCrashlytics);
            }
        } catch (Exception exception) {
            ContraUtils.log(TAG, "e", "Crashlytics not found");
            exception.printStackTrace();
        }
    }

    public static CrashlyticsUtils instance() {
        if (crashlyticsUtils == null) {
            crashlyticsUtils = new CrashlyticsUtils();
        }
        return crashlyticsUtils;
    }

    public void log(String msg) {
        // Only InvocationTargetException and IllegalAccessException are caught; the message is
        // dropped when Crashlytics is absent.
        if (hasCrashlytics && null != logMethod) {
            try {
                logMethod.invoke(firebaseCrashlyticsObj, msg);
            } catch (InvocationTargetException exception) {
                ContraUtils.log(TAG, "e", String.format(Locale.getDefault(),"Failed to log message: %s - cause: %s",
                        msg, exception.getCause().toString()));
                exception.printStackTrace();
            } catch (IllegalAccessException exception) {
                exception.printStackTrace();
            }
        }
    }

    public void setCrashlyticsValue(String key, String data) {
        // Gate that every key write goes through, including the ones from updateCrashlyticsData.
        if (hasCrashlytics == false) {
            ContraUtils.log(TAG, "d", "Cannot update key value pair without Crashlytics");
            return;
        }

        try {
            setStringValue.invoke(firebaseCrashlyticsObj, key, data);
        } catch (InvocationTargetException exception) {
            ContraUtils.log(TAG, "e", String.format(Locale.getDefault(), "Failed to set value: %s for key: %s - %s",
                    data, key, exception.getCause()));
            exception.printStackTrace();
        } catch (IllegalAccessException exception) {
            exception.printStackTrace();
        }
    }

    public void updateCrashlyticsData() {
        updateCrashlyticsData(null);
    }

    public void updateCrashlyticsData(String tournamentId) {
        if (hasCrashlytics == false) {
            ContraUtils.log(TAG, "d", "Crashlytics isn't part of project or is not initialized.");
            return;
        }

        // Both managers come from the application delegate, so this must run after the delegate
        // has them ready.
        PreferencesManager.UserManager userManager = LanravoApplicationDelegate.getUserPreferencesManager();
        PreferencesManager.LanravoManager settingsManager = LanravoApplicationDelegate.getLanravoPreferencesManager();

        String otaVersion = settingsManager.getOTAVersion();
        String baseUrl = settingsManager.getSetting(GameSetting.OTA_BASE_PACKAGE_URL);
        String environment = settingsManager.getEnvironmentName();
        String gameId = Integer.toString(settingsManager.getGameId());

        // These four keys are written before the user check, so environment data is recorded even
        // with nobody signed in.
        setCrashlyticsValue("OTA Version", otaVersion);
        setCrashlyticsValue("OTA URL", baseUrl);
        setCrashlyticsValue("Environment", environment);
        setCrashlyticsValue("Game ID", gameId);

        User user = userManager.getUser();
        // With no user, the user and tournament keys are not written and the summary log is
        // skipped.
        if (user == null) {
            return;
        }

        String username = user.getUsername();
        String userId = user.getId();
        setCrashlyticsValue("Username", username);
        setCrashlyticsValue("User ID", userId);

        // A null tournamentId means no tournament: "Tournament In Progress" becomes "false" and
        // the two CurrentTournament keys are not written; for an id such as "t1" it is "true" and
        // both keys are set.
        boolean isTournamentInProgress = (tournamentId != null);
        setCrashlyticsValue("Tournament In Progress",
                Boolean.toString(isTournamentInProgress));

        if (isTournamentInProgress) {
            setCrashlyticsValue("CurrentTournamentPlayerID", userId);
            setCrashlyticsValue("CurrentTournamentID", tournamentId);
        }

        ContraUtils.log(TAG, "d", String.format(Locale.getDefault(), "Updated Crashlytics metadata: " +
                        "OTA Version: %s\nOTA URL: %s\nEnvironment: %s\nGame ID: %s\nUsername: %s\nUser ID: %s\nIsTournamentInProgress: %s\n",
                otaVersion, baseUrl, environment, gameId, username, userId, isTournamentInProgress));
    }
}
