/*
 * Provides three preference managers (user, SDK and default) that hold no stored data of their own
 * and forward each call to an injected preferences object. Each manager fills its injected field
 * in inject(appComponent, manager) by building a child component from the app component, binding
 * the given manager and a new ManagerModule, then injecting itself. That inject call must come
 * before any other method, because every forwarding method dereferences a field that is null until
 * then. The SDK manager also keeps one piece of in-memory state, the fresh-install flag, which
 * only updateIsFreshInstall changes.
 */
package com.lanravo.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.model.SettingCell;
import com.lanravo.model.User;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.GameSetting;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * The outer class only groups the nested implementations and declares no fields or methods of its
 * own.
 */
public class PreferencesManagerImpl implements PreferencesManager
{
    /**
     * Forwards user state to LanravoUserPreferences. Calls made before inject throw
     * NullPointerException because mUserPreferences is still null.
     */
    public static class UserManagerImpl implements UserManager
    {
        /**
         * Assigned only through mUserComponent.inject(this), so it stays null until inject has
         * run.
         */
        @Inject LanravoUserPreferences mUserPreferences;

        /**
         * Holds the child component built in inject; calling inject again builds a new component
         * and replaces this reference.
         */
        Component mUserComponent;

        public UserManagerImpl()
        {

        }

        @Override public void setSeenFTUE(boolean seenFTUE)
        {
            mUserPreferences.setSeenFTUE(seenFTUE);
        }

        @Override public User getUser()
        {
            return mUserPreferences.getUser();
        }

        /**
         * The manager argument, not this, is the one bound into the child graph, while the fields
         * filled are always this object's.
         */
        @Override public void inject(LanravoApplicationDelegate.AppComponent appComponent, UserManager manager)
        {
            //inject the user preferences instance created
            mUserComponent = appComponent.userPreferencesManagerBuilder()
                    .userManager(manager)
                    .managerModule(new ManagerModule())
                    .build();

            // Must follow build(); this is the step that assigns mUserPreferences.
            mUserComponent.inject(this);
        }
    }

    /**
     * Forwards SDK settings to LanravoPreferences. The fresh-install flag lives only in memory, so
     * a new instance starts at false.
     */
    public static class LanravoManagerImpl implements LanravoManager
    {
        /**
         * Filled by mLanravoComponent.inject(this); every method below except isFreshInstall fails
         * with NullPointerException before that.
         */
        @Inject LanravoPreferences mLanravoPreferences;

        Component mLanravoComponent;
        /**
         * Stays false until updateIsFreshInstall succeeds, and is never persisted.
         */
        private boolean isFreshInstall = false;

        @Override public boolean shouldForcePackagedOtaBundle()
        {
            return mLanravoPreferences.shouldForcePackagedOtaBundle();
        }

        @Override public String getOTAVersion()
        {
            return mLanravoPreferences.getOTAVersion();
        }

        @Override public void setOTAVersion(String otaVersion)
        {
            mLanravoPreferences.setOTAVersion(otaVersion);
        }

        @Override public boolean isVirtualCurrencyOnly()
        {
            return mLanravoPreferences.isVirtualCurrencyOnly();
        }

        @Override public void cleanOtaPrefs()
        {
            // Clearing the OTA state works by passing null to setOtaConfig rather than through a
            // separate remove call.
            mLanravoPreferences.setOtaConfig(null);
        }

        @Override public boolean isProductionEnvironment()
        {
            return mLanravoPreferences.isProductionEnvironment();
        }

        @Override public int getGameId()
        {
            int gameId;
            // The game id is stored as a string, so it is parsed here; for example "42" returns
            // 42.
            try
            {
                gameId = Integer.parseInt(mLanravoPreferences.getGameId());
            }
            catch (NumberFormatException e)
            {
                e.printStackTrace();
                // Text such as "abc", an empty string, null or an out-of-range value like
                // "3000000000" makes Integer.parseInt throw, and the method then returns -1
                // instead.
                gameId = -1;
            }

            return gameId;
        }

        @Override public String getLastReportedMatchJson()
        {
            return mLanravoPreferences.getLastReportedMatchJson();
        }

        @Override public String getLastReportedMatchId()
        {
            return mLanravoPreferences.getLastReportedMatchId();
        }

        @Override public void setMatchHasReportedScore(String matchId, String json)
        {
            mLanravoPreferences.setMatchHasReportedScore(matchId, json);
        }

        @Override public String getSetting(GameSetting setting)
        {
            return mLanravoPreferences.getSetting(setting);
        }

        @Override public String getSetting(String setting)
        {
            return mLanravoPreferences.getSetting(setting);
        }

        @Override public void updateSettings(SettingCell[] settings)
        {
            mLanravoPreferences.updateSettings(settings);
        }

        @Override public String getLanravoGameUrl()
        {
            return mLanravoPreferences.getLanravoGameUrl();
        }

        @Override public String getAnalyticsBaseURL()
        {
            return mLanravoPreferences.getAnalyticsBaseURL();
        }

        @Override public void setLastLocation(String lastLocation)
        {
            mLanravoPreferences.setLastLocation(lastLocation);
        }

        @Override public boolean isOtaConfigRequired()
        {
            return mLanravoPreferences.isOtaConfigRequired();
        }

        @Override public boolean useLocalPackager()
        {
            return mLanravoPreferences.useLocalPackager();
        }

        @Override public String getLocalPackagerIp()
        {
            return mLanravoPreferences.getLocalPackagerIp();
        }

        @Override public String getLastLocation()
        {
            return mLanravoPreferences.getLastLocation();
        }

        @Override public boolean isExitAllowed()
        {
            return mLanravoPreferences.isExitAllowed();
        }

        @Override public String getEnvironmentName()
        {
            return mLanravoPreferences.getEnvironmentName();
        }

        @Override public void setIsCloudGaming(boolean isCloudGaming)
        {
            mLanravoPreferences.setIsCloudGaming(isCloudGaming);
        }

        @Override public boolean getIsCloudGaming()
        {
            return mLanravoPreferences.getIsCloudGaming();
        }

        @Override public String getApplicationVersion()
        {
            return mLanravoPreferences.getApplicationVersion();
        }

        @Override public String getOtaConfigUrl()
        {
            // The value comes from getOtaConfigBundleUrl, so the name here and in the preferences
            // differ.
            return mLanravoPreferences.getOtaConfigBundleUrl();
        }

        @Override public void updateIsFreshInstall(Context context, String packageName)
        {
            try {
                final long lastInstallTime = mLanravoPreferences.getFirstInstallTime();
                final PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName, 0);
                final long installTime = pInfo.firstInstallTime;
                // The install counts as fresh only when the package's install time is later than
                // the stored one; for example, stored 1000 and reported 2000 gives true.
                isFreshInstall = lastInstallTime < installTime;
                // The time is stored after the comparison, so a second call in the same install
                // sees 2000 against 2000 and sets the flag back to false.
                mLanravoPreferences.setFirstInstallTime(installTime);
            } catch (PackageManager.NameNotFoundException e) {
                // If the package is not found, both the flag and the stored time are left as they
                // were.
                ContraUtils.log(getClass().getSimpleName(), "e", e, "Could not determine first install time");
            }
        }

        @Override public boolean isFreshInstall()
        {
            return isFreshInstall;
        }

        @Override public String getDefaultHashValue()
        {
            return mLanravoPreferences.getDefaultHashValue();
        }

        @Override public void setDefaultHashValue(String defaultHashValue)
        {
            mLanravoPreferences.setDefaultHashValue(defaultHashValue);
        }

        @Override public boolean hasDeniedPermission(String permission)
        {
            return mLanravoPreferences.hasDeniedPermission(permission);
        }

        @Override public void setHasDeniedPermission(String permission, boolean hasDenied)
        {
            mLanravoPreferences.setHasDeniedPermission(permission, hasDenied);
        }

        @Override public boolean hasSeenFTUEPlayTabTutorial()
        {
            return mLanravoPreferences.hasSeenFTUEPlayTabTutorial();
        }

        @Override public boolean hasSeenFTUEMatchStreamTutorial()
        {
            return mLanravoPreferences.hasSeenFTUEMatchStreamTutorial();
        }

        @Override public void setHasDeniedContactsPrompt(boolean hasTriedToReadContacts)
        {
            mLanravoPreferences.setHasDeniedContactsPrompt(hasTriedToReadContacts);
        }

        @Override public void setOnSaveAccountScreen(boolean isOnSaveAccountScreen)
        {
            mLanravoPreferences.setOnSaveAccountScreen(isOnSaveAccountScreen);
        }

        @Override public boolean hasETag(String path)
        {
            // Checks only whether the path is a key in the ETag map, so a path mapped to a null
            // value still counts as present.
            return mLanravoPreferences.getETags().containsKey(path);
        }

        @Override public String getETag(String path)
        {
            // Returns null when the path has no entry, following Map.get.
            return mLanravoPreferences.getETags().get(path);
        }

        @Override public void removeETag(String path)
        {
            mLanravoPreferences.removeETag(path);
        }

        @Override public void updateETag(String path, String eTag)
        {
            mLanravoPreferences.updateETag(path, eTag);
        }

        @Override public Map<String, String> getSettings()
        {
            return mLanravoPreferences.getSettings();
        }

        /**
         * Same pattern as the user manager: fills mLanravoPreferences from a child component built
         * around this manager.
         */
        @Override public void inject(LanravoApplicationDelegate.AppComponent appComponent, LanravoManager manager)
        {
            //inject the lanravo preferences instance created
            mLanravoComponent = appComponent.lanravoPreferencesManagerBuilder()
                    .lanravoManager(manager)
                    .managerModule(new ManagerModule())
                    .build();

            mLanravoComponent.inject(this);
        }

    }

    public static class DefaultManagerImpl implements DefaultManager
    {
        /**
         * Child component built in inject; it is kept but not otherwise used in this class.
         */
        Component mDefaultComponent;
        /**
         * Qualified as "Default" so that it matches the SharedPreferences binding with that name.
         */
        @Inject @Named("Default") SharedPreferences mDefaultPreferences;
        private static final String DEBUG_HTTP_HOST = "debug_http_host";

        @Override public void setDebugHttpHost(String ip)
        {
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background; passing a null ip removes the key.
            mDefaultPreferences.edit().putString(DEBUG_HTTP_HOST, ip).apply();
        }

        @Override public void inject(LanravoApplicationDelegate.AppComponent appComponent, DefaultManager manager)
        {
            mDefaultComponent = appComponent.defaultPreferencesManagerBuilder()
                    .defaultManager(manager)
                    .managerModule(new ManagerModule())
                    .build();

            // Assigns mDefaultPreferences, which setDebugHttpHost needs, so it must run first.
            mDefaultComponent.inject(this);
        }
    }

}
