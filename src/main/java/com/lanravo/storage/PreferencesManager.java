/*
 * Declares the preference-manager contracts and their Dagger wiring. Each of UserManager,
 * LanravoManager and DefaultManager extends LanravoComponentInitializer over the app component.
 * Each nests a module, a subcomponent with its builder, and a scope annotation. The module
 * provides one preferences object (LanravoUserPreferences, LanravoPreferences, or the default
 * SharedPreferences named "Default"), scoped so that one built subcomponent yields a single copy.
 * The builder binds the manager and the module instance, and inject fills fields of the matching
 * PreferencesManagerImpl class.
 */
package com.lanravo.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.model.SettingCell;
import com.lanravo.model.User;
import com.lanravo.util.GameSetting;

import dagger.BindsInstance;
import dagger.Provides;
import dagger.Subcomponent;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Map;

import javax.inject.Named;
import javax.inject.Scope;

public interface PreferencesManager
{
    interface UserManager
            extends LanravoApplicationDelegate.LanravoComponentInitializer<LanravoApplicationDelegate.AppComponent, UserManager>
    {
        @dagger.Module
        class ManagerModule
        {
            /**
             * Under this scope, one built Component calls LanravoUserPreferences.instance at most
             * once and reuses the result.
             */
            @UserPreferencesScope
            @Provides
            LanravoUserPreferences provideUserPreferences(Context context)
            {
                return LanravoUserPreferences.instance(context);
            }
        }

        @UserPreferencesScope
        @Subcomponent(modules = ManagerModule.class)
        interface Component
        {
            @Subcomponent.Builder
            interface Builder
            {
                /**
                 * Makes the UserManager itself injectable inside the subcomponent graph.
                 */
                @BindsInstance Builder userManager(UserManager userManager);

                @BindsInstance Builder managerModule(UserManager.ManagerModule module);

                Component build();
            }

            /**
             * Fills the injectable fields of UserManagerImpl from this graph.
             */
            void inject(PreferencesManagerImpl.UserManagerImpl managerImpl);
        }

        /**
         * A runtime-retained scope that ties provided objects to one Component instance.
         */
        @Scope
        @Documented
        @Retention (RetentionPolicy.RUNTIME)
        @interface UserPreferencesScope {}

        User getUser();
        void setSeenFTUE(boolean hasSeenFTUE);
    }

    interface LanravoManager
            extends LanravoApplicationDelegate.LanravoComponentInitializer<LanravoApplicationDelegate.AppComponent, LanravoManager>
    {
        @dagger.Module
        class ManagerModule
        {
            /**
             * Within one Component, LanravoPreferences.instance is called at most once.
             */
            @LanravoPreferencesScope
            @Provides
            LanravoPreferences provideLanravoPreferences(Context context)
            {
                return LanravoPreferences.instance(context);
            }
        }

        @LanravoPreferencesScope
        @Subcomponent(modules = ManagerModule.class)
        interface Component
        {
            @Subcomponent.Builder
            interface Builder
            {
                /**
                 * Makes the LanravoManager itself injectable inside the subcomponent graph.
                 */
                @BindsInstance Builder lanravoManager(LanravoManager lanravoManager);

                @BindsInstance Builder managerModule(ManagerModule lanravoModule);

                Component build();
            }

            /**
             * Fills the injectable fields of LanravoManagerImpl from this graph.
             */
            void inject(PreferencesManagerImpl.LanravoManagerImpl lanravoManager);
        }

        @Scope
        @Documented
        @Retention (RetentionPolicy.RUNTIME)
        @interface LanravoPreferencesScope {}

        int getGameId();
        String getApplicationVersion();
        String getLanravoGameUrl();
        String getAnalyticsBaseURL();
        String getEnvironmentName();
        String getLocalPackagerIp();

        boolean getIsCloudGaming();
        boolean isVirtualCurrencyOnly();
        boolean isExitAllowed();
        boolean isProductionEnvironment();
        String getOTAVersion();

        boolean useLocalPackager();
        String getLastReportedMatchId();
        String getLastReportedMatchJson();
        void setMatchHasReportedScore(String matchId, String matchScoreExtras);
        String getDefaultHashValue();
        void setDefaultHashValue(String value);

        void setIsCloudGaming(boolean isCloudGaming);
        void setOTAVersion(String value);
        boolean shouldForcePackagedOtaBundle();
        void setOnSaveAccountScreen(boolean onAccountScreen);

        boolean isOtaConfigRequired();
        String getOtaConfigUrl();
        void cleanOtaPrefs();
        boolean isFreshInstall();
        /**
         * Takes the current version code as a String.
         */
        void updateIsFreshInstall(Context context, String currentVersionCode);

        /**
         * ETags are keyed by remote URL; FileUpdateResponseHandler calls removeETag with the
         * request URL, or with "null" when the response has no request.
         */
        String getETag(String mRemoteUrl);
        boolean hasETag(String remoteUrl);
        void removeETag(String remoteUrl);
        void updateETag(String remoteUrl, String etag);
        boolean hasDeniedPermission(String permission);
        void setHasDeniedPermission(String permissionValue, boolean hasDenied);
        boolean hasSeenFTUEPlayTabTutorial();

        boolean hasSeenFTUEMatchStreamTutorial();
        void setHasDeniedContactsPrompt(boolean deniedContactsPrompt);

        void updateSettings(SettingCell[] settings);

        /**
         * Settings can be looked up by plain name or by GameSetting, through two overloads.
         */
        String getSetting(String settingName);
        Map<String, String> getSettings();
        String getSetting(GameSetting setting);

        String getLastLocation();
        void setLastLocation(String value);
    }

    interface DefaultManager
            extends LanravoApplicationDelegate.LanravoComponentInitializer<LanravoApplicationDelegate.AppComponent, DefaultManager>
    {
        @dagger.Module
        class ManagerModule
        {
            @DefaultPreferencesScope
            @Provides
            @Named("Default")
            SharedPreferences provideDefaultPreferences(Context context)
            {
                return PreferenceManager.getDefaultSharedPreferences(context);
            }
        }

        @DefaultPreferencesScope
        @Subcomponent(modules = ManagerModule.class)
        interface Component
        {
            @Subcomponent.Builder
            interface Builder
            {
                /**
                 * Makes the DefaultManager itself injectable inside the subcomponent graph.
                 */
                @BindsInstance Builder defaultManager(DefaultManager defaultManager);

                @BindsInstance Builder managerModule(DefaultManager.ManagerModule managerModule);

                Component build();
            }

            /**
             * Fills the injectable fields of DefaultManagerImpl from this graph.
             */
            void inject(PreferencesManagerImpl.DefaultManagerImpl impl);
        }

        @Scope
        @Documented
        @Retention (RetentionPolicy.RUNTIME)
        @interface DefaultPreferencesScope {}

        /**
         * DefaultManager's only operation besides its component wiring.
         */
        void setDebugHttpHost(String value);
    }
}
