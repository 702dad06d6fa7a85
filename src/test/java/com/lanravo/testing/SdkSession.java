package com.lanravo.testing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.facebook.soloader.SoLoader;
import com.lanravo.Lanravo;
import com.lanravo.activity.LoadingActivity;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.example.ExampleGameActivity;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/**
 * Test helper: a phone with the host game installed, in a new process (the SDK's process-wide
 * singletons forgotten: Robolectric keeps static fields from one test to the next), against a
 * fresh (or an already running) stand-in server; and the SDK started as a game starts it
 * (Lanravo.launch from the example game; the loading screen signs a new anonymous player in), up
 * to the home screen.
 */
public final class SdkSession {
    private static final String[][] SINGLETONS = {
            {"com.lanravo.LanravoApplicationDelegate", "mLanravoApplicationDelegate"},
            {"com.lanravo.storage.LanravoPreferences", "sInstance"},
            {"com.lanravo.storage.LanravoUserPreferences", "sInstance"},
            {"com.lanravo.sso.AccountAuthController", "sInstance"},
            {"com.lanravo.util.LoginUtil", "mInstance"},
            {"com.lanravo.db.LanravoDBHelper", "sInstance"},
            {"com.lanravo.activity.home.HomeActivity", "sHomeActivity"},
            {"com.lanravo.react.modules.LanravoModule", "sInstance"},
            {"com.lanravo.LanravoControlCenter", "mControlCenter"},
            {"com.lanravo.api.ApiCommon", "mApiCommon"},
            {"com.lanravo.util.music.LanravoAudioController", "instance"},
            {"com.lanravo.PreLaunchCoordinator", "instance"},
            {"com.lanravo.PreLaunchManager$LazyHolder", "instance"},
            {"com.lanravo.util.AbortObserver", "mAbortObserver"},
            // no match from an earlier test: the current match and the game's cached match info
            {"com.lanravo.context.LanravoContext", "sCurrentMatch"},
            {"com.lanravo.context.LanravoContext", "sCurrentTournament"},
            {"com.lanravo.Lanravo", "mMatchInfo"},
            {"com.lanravo.Lanravo", "heartbeatPreferences"},
            // no push parked or chat room left open by an earlier home screen
            {"com.lanravo.activity.home.PushNotificationHelper", "sPendingDeepLink"},
            {"com.lanravo.activity.home.PushNotificationHelper", "sChatRoom"},
    };

    public final StandInServer server;
    /** The intent the loading screen asked for the home screen with (launch). */
    public Intent toHome;
    /** The home screen, started and resumed (launchToHome). */
    public ActivityController<HomeActivity> home;

    private SdkSession(StandInServer server) {
        this.server = server;
    }

    /** The host game installed in a new process; nothing of the SDK has run yet. */
    public static SdkSession newProcess() throws Exception {
        return newProcess(new StandInServer().start());
    }

    /** newProcess() against a stand-in server that is already running (the game started again). */
    public static SdkSession newProcess(StandInServer server) throws Exception {
        SoLoader.setInTestMode();
        for (String[] singleton : SINGLETONS) {
            ReflectionHelpers.setStaticField(Class.forName(singleton[0]), singleton[1], null);
        }
        // no activity of the new process has been resumed yet
        ReflectionHelpers.setStaticField(Class.forName("com.lanravo.push.ActivityLifecycleMonitor"), "sActiveCount", 0);
        ReflectionHelpers.setStaticField(Class.forName("com.lanravo.push.ActivityLifecycleMonitor"), "sActiveHome", false);
        ReflectionHelpers.setStaticField(Class.forName("com.lanravo.push.ActivityLifecycleMonitor"), "hasAttemptedFallbackPreloading", false);
        // no app-disabled screen of an earlier test is presented
        ReflectionHelpers.setStaticField(Class.forName("com.lanravo.activity.AppDisabledActivity"), "isPresented", false);
        // no root check of an earlier test has run
        ReflectionHelpers.setStaticField(Class.forName("com.lanravo.security.SecurityUtil"), "sHasCheckedRootedDevice", false);
        ReflectionHelpers.setStaticField(Class.forName("com.lanravo.security.SecurityUtil"), "sIsDeviceRooted", true);
        // no in-app banner showing or queued (their timer went with the previous test's looper)
        ReflectionHelpers.setStaticField(Class.forName("com.lanravo.activity.home.PushNotificationHelper"), "sIsShowing", false);
        ((java.util.Queue<?>) ReflectionHelpers.getStaticField(Class.forName("com.lanravo.activity.home.PushNotificationHelper"), "sPushQueue")).clear();
        SdkTestEnv.installHostGame(server.url(), ExampleGameActivity.class);
        // a host's merged manifest has Picasso's provider, which gives Picasso.get() its context;
        // Robolectric installs no content providers
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS);
        return new SdkSession(server);
    }

    /** Up to the loading screen asking for the home screen (the home screen is not started). */
    public static SdkSession launch() throws Exception {
        return newProcess().startGame();
    }

    /** The game started in this process and Play tapped: launch() for a process already made. */
    public SdkSession startGame() throws Exception {
        ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        Lanravo.launch(game);
        Intent toLoading = shadowOf(game).getNextStartedActivityForResult().intent;
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, toLoading).setup().get();
        toHome = nextActivity(loading);
        if (!HomeActivity.class.getName().equals(toHome.getComponent().getClassName())) {
            throw new AssertionError("the loading screen went to " + toHome.getComponent().getClassName());
        }
        return this;
    }

    /** Up to the home screen, started and resumed. */
    public static SdkSession launchToHome() throws Exception {
        SdkSession session = launch();
        session.home = Robolectric.buildActivity(HomeActivity.class, session.toHome).setup();
        return session;
    }

    /** Lets the loading screen (or a screen built on it) work until it starts the next activity. */
    public Intent nextActivity(LoadingActivity loading) {
        ShadowActivity shadowLoading = shadowOf(loading);
        SdkTestEnv.runUntil(() -> shadowLoading.peekNextStartedActivityForResult() != null, Duration.ofSeconds(60));
        Intent next = shadowLoading.getNextStartedActivityForResult().intent;
        // Robolectric keeps every start in one process-wide list: later waits start from an empty one
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return next;
    }

    public void stop() {
        server.stop();
    }
}
