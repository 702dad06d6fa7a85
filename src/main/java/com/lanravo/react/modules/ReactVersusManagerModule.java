/*
 * Hands a joined match from React Native to the native game flow, and asks for location access on
 * behalf of JavaScript. The constructor builds a Dagger subcomponent and injects the preference,
 * permission, location, context and score-report fields, so these are set before any bridge method
 * runs. passControlToPublisherForJoin validates the tournament, match and cached user, stores the
 * match in LanravoContext, and marks it pending. It then starts abort observation, may request
 * attestation, and finally either connects the sync bridge or goes through the tutorial. The
 * static game-start runnable reads the match back from LanravoContext, so setCurrentMatch must
 * come first. executeGameStartRunnable is public and static, so other code can start the game
 * later.
 */
package com.lanravo.react.modules;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;

import android.content.Context;
import android.content.res.Resources;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.lanravo.R;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.cloudgaming.CloudGamingLocationProvider;
import com.lanravo.context.LanravoContext;
import com.lanravo.fragment.GameTutorialFragment;
import com.lanravo.model.Match;
import com.lanravo.model.Tournament;
import com.lanravo.model.User;
import com.lanravo.security.ReportScoreManager;
import com.lanravo.security.SecurityUtil;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.sync.YojimboSyncBridge;
import com.lanravo.util.AbortObserver;
import com.lanravo.util.AppUtils;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.GameUtils;
import com.lanravo.util.LocationUtils;
import com.lanravo.util.PermissionUtils;
import com.lanravo.util.LanravoRandomUtils;

import dagger.BindsInstance;
import dagger.Subcomponent;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;

import javax.inject.Inject;
import javax.inject.Scope;

/**
 * Module that facilitates starting the game from react-native.
 */
@ReactModule(name = ReactVersusManagerModule.REACT_CLASS)
public class ReactVersusManagerModule extends ReactContextBaseJavaModule
        implements LanravoApplicationDelegate.LanravoComponentInitializer<LanravoApplicationDelegate.AppComponent, ReactVersusManagerModule> {

    @Inject
    PreferencesManager.LanravoManager mLanravoPreferences;

    @Inject
    PermissionUtils mPermissionUtils;

    @Inject
    LocationUtils mLocationUtils;

    @Inject
    Context mContext;

    @Inject
    ReportScoreManager mReportScoreManager;

    private static final String TITLE_KEY = "title";
    private static final String MESSAGE_KEY = "message";
    private static final String SETTINGS_MESSAGE_KEY = "settings_message";

    public static final String REACT_CLASS = "SKZReactVersusManager";
    private static final String TAG = "ReactVersusManagerModule";

    public ReactVersusManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Injection runs in the constructor, so that the fields are filled before React Native can
        // call any @ReactMethod on this instance.
        inject(LanravoApplicationDelegate.getComponent(), this);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @ReactMethod
    public void setEnableNavBarGesture(boolean getEnable, final Callback callback) {
    }

    @ReactMethod
    public void disableBackButton(Callback callback) {
    }

    @ReactMethod
    public void passControlToPublisherForJoin(ReadableMap tournamentReadableMap, ReadableMap matchReadableMap) {
        // The preferences are bound to the home activity rather than to the React context, so this
        // method expects HomeActivity.getHomeActivity() to be non-null.
        LanravoUserPreferences lanravoUserPreferences = LanravoUserPreferences.instance(HomeActivity.getHomeActivity());

        final Tournament tournament = Tournament.createFromReadableMap(tournamentReadableMap);
        final Match match = Match.createFromReadableMap(matchReadableMap);

        // A null tournament or match, or no cached user, throws before any tracking, chat
        // disconnect or context change happens, so a failed join leaves no partial state behind.
        if (tournament == null) {
            throw new IllegalArgumentException("ReactVersusManagerModule: setCurrentMatch failed: Received null tournament object");
        }
        if (match == null) {
            throw new IllegalArgumentException("ReactVersusManagerModule: setCurrentMatch failed: Received null match object");
        }
        final User currentUser = lanravoUserPreferences.getUser();
        if (currentUser == null) {
            throw new IllegalStateException("ReactVersusManagerModule: setCurrentMatch failed: No cached user");
        }

        GameUtils.trackHandoffEvent("SDK_MATCH_HANDOFF_NATIVE_ENTRY",tournament, match,3);

        // Disconnect from match chat
        LanravoModule.disconnectChat();
        GameUtils.trackHandoffEvent("SDK_MATCH_HANDOFF_CHAT_DISCONNECT",tournament, match,4);
        if (match.isNewPayingUserConversionEvent()) {
            // The user is read again here, and only the new-paying flag is written back when the
            // match reports a new paying-user conversion.
            final User user = lanravoUserPreferences.getUser();
            if (user != null) {
                user.setIsNewPayingUser(true);
                lanravoUserPreferences.updateUser(user);
            }
        }

        // Must come before displayGameTutorial and mGameStartRunnable, which read the match and
        // tournament back from LanravoContext.
        LanravoContext.setCurrentMatch(tournament, match);

        // Mark that there is a pending match
        mReportScoreManager.setPendingMatch(HomeActivity.getHomeActivity());

        // Start observing if app goes to the background (abort game)
        final AbortObserver abortObserver = AbortObserver.getInstance();
        // The observer is given the user, match and tournament ids before it is registered, so it
        // already knows which match to abort when the app leaves the foreground.
        abortObserver.startObservingMatch(
                currentUser.getId(),
                match.getId(),
                tournament.getId());
        // The observer is registered on the UI thread because the process lifecycle's registry
        // accepts observers only on the main thread. The post is asynchronous, so registration may
        // finish after this method has returned.
        HomeActivity.getHomeActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProcessLifecycleOwner.get().getLifecycle().addObserver(abortObserver);
            }
        });
        GameUtils.trackHandoffEvent("SDK_MATCH_HANDOFF_ABORT_OBSERVER_STARTED", tournament, match,5);

        // Attestation is requested only on a real device, for a cash tournament, outside the
        // sandbox, and when it has not been checked before. The handoff event for this step is
        // sent only in that case.
        if(!AppUtils.isEmulator()
                && tournament.isCash()
                && !LanravoPreferences.instance().isSandboxEnvironment()
                && !SecurityUtil.sHasCheckedAttestation) {
            SecurityUtil.getAttestation(mContext);
            GameUtils.trackHandoffEvent("SDK_MATCH_HANDOFF_SECURITY_ATTESTATION", tournament, match,6);


        }
        // Lanravo-server-synced matches connect through YojimboSyncBridge and skip the tutorial.
        // Every other match, including publisher-synced ones, goes through displayGameTutorial.
        if (match.isLanravoServerSync()) {
            // Lanravo server synced games
            YojimboSyncBridge.connectClient(match, tournament);
        }
        else {
            // A publisher-synced match first reports the connection, and then falls through to the
            // same tutorial path as a turn-based match.
            if (match.isCustomServerSync()) {
                // Publisher server synced games
                LanravoModule.didConnectToMatch();
            }
            // Turn based games
            displayGameTutorial(tournament);
        }
    }

    @ReactMethod
    public void seedRandomForJoin(ReadableMap matchReadableMap) {
        // Builds the LanravoRandomUtils instance from the joined match's data.
        final Match match = Match.createFromReadableMap(matchReadableMap);
        // The returned instance is not kept here. Only getInstance's own handling of the match
        // takes effect.
        LanravoRandomUtils.getInstance(match);
    }

    @ReactMethod
    public void startLocationManager(ReadableMap options, final Promise promise) {
        // The title and message default to string resources, and JavaScript may override either
        // through the "title" and "message" keys. The options map must not be null, because hasKey
        // is called on it directly.
        Resources res = mContext.getResources();
        String title = res.getString(R.string.needs_permission_title);
        String message = res.getString(R.string.location_permission_explanation);

        if (options.hasKey(TITLE_KEY)) {
            title = options.getString(TITLE_KEY);
        }

        if (options.hasKey(MESSAGE_KEY)) {
            message = options.getString(MESSAGE_KEY);
        }

        final String finalTitle = title;
        final String finalMessage = message;
        String settingsMessage = getReactApplicationContext().getResources().getString(R.string.go_to_location_permission_settings);
        // This text map is used only on the cloud-gaming branch, where the location provider
        // receives the prompt text itself instead of a permission request.
        final HashMap<String, Object> textMap = new HashMap<>();
        textMap.put(TITLE_KEY,finalTitle);
        textMap.put(MESSAGE_KEY,finalMessage);
        textMap.put(SETTINGS_MESSAGE_KEY,settingsMessage);

        // The test compares exact classes, so only a CloudGamingLocationProvider itself skips the
        // permission prompt. A subclass of it would take the permission branch.
        if(mLocationUtils.getLocationProvider().getClass() != CloudGamingLocationProvider.class){
        mPermissionUtils.requestLocationPermission(finalTitle, finalMessage,
                getReactApplicationContext().getResources().getString(R.string.go_to_location_permission_settings),
                (permission, isGranted) -> {
                    if (!isGranted) {
                        // The stored denial flag is the negation of a fresh permission check. It
                        // is true when coarse location is still not held after the prompt.
                        mLanravoPreferences.setHasDeniedPermission(ACCESS_COARSE_LOCATION, !mPermissionUtils.hasPermission(ACCESS_COARSE_LOCATION));
                        promise.reject(new Exception("Location Permission Denied"));
                    } else {
                        // The promise resolves as soon as permission is granted. The forced
                        // location update that follows has an empty callback, so its result never
                        // affects what JavaScript receives.
                        promise.resolve(true);
                        mLocationUtils.getForceUpdatedLocation(location -> {
                        });
                    }
                    });
        } else{

            try {
                // On this branch the promise depends on the location itself: it resolves for a
                // non-null location and rejects otherwise. An exception thrown synchronously by
                // the call is also turned into a rejection.
                mLocationUtils.getForceUpdatedLocation(location -> {
                    if (location != null) {
                        promise.resolve(true);
                    } else {
                        promise.reject(new Exception("Location Not found"));
                    }
                }, textMap );
            } catch (Exception e) {
                promise.reject(e);
            }
        }
    }

    /**
     * Static, so any caller of executeGameStartRunnable shares it. It reads only LanravoContext,
     * so it uses whatever match was stored last.
     */
    private static final Runnable mGameStartRunnable = new Runnable() {
        @Override
        public void run() {
            final Tournament tournament = LanravoContext.getCurrentTournament();
            final Match match = LanravoContext.getCurrentMatch();
            if(tournament == null) {
                ContraUtils.log(TAG, "e", "mGameStartRunnable failed to executed: Tournament Not Found!");
                return;
            }
            if(match == null) {
                ContraUtils.log(TAG, "e", "mGameStartRunnable failed to executed: Match Not Found!");
                return;
            }

            // The game starts only for a non-synchronous tournament or a custom-server-synced
            // match. For example, a synchronous tournament whose match is not custom-synced
            // reaches this point and starts nothing.
            if (!tournament.isSynchronous() || match.isCustomServerSync()) {
                GameUtils.startGame(HomeActivity.getHomeActivity());
            }
        }
    };

    /**
     * The tutorial is chosen in order: first the app-wide tutorial, if one exists and has not been
     * viewed, then the tournament's own image if its URL is non-empty and that tournament id has
     * not been viewed. On either tutorial path this method does not start the game. Only the final
     * branch runs the game-start runnable directly.
     */
    private void displayGameTutorial(Tournament tournament) {
        LanravoPreferences lanravoPreferences = LanravoPreferences.instance(getCurrentActivity());
        Match match = LanravoContext.getCurrentMatch();

        // Check for tutorial images in SDK and Resources
        if (HomeActivity.getHomeActivity().isTutorialExists() && !lanravoPreferences.isGameTutorialViewed()) {
            GameUtils.trackHandoffEvent("SDK_MATCH_HANDOFF_TUTORIAL_SHOWN", tournament, match,7);
            final GameTutorialFragment tutorialFragment = GameTutorialFragment.newInstance(true);
            // The app-wide flag is set as soon as the tutorial is shown, so this tutorial appears
            // at most once across all tournaments. The per-tournament flag further down is stored
            // by tournament id.
            lanravoPreferences.setGameTutorialViewed(true);
            launchTutorialFragment(tutorialFragment);
        }
        // Check for tutorial image in tournament metadata
        else if (tournament.getTutorialImageUrl() != null && !tournament.getTutorialImageUrl().equals("") && !lanravoPreferences.isTournamentTutorialViewed(tournament.getId())) {
            GameUtils.trackHandoffEvent("SDK_MATCH_HANDOFF_TUTORIAL_SHOWN", tournament, match,7);
            final GameTutorialFragment tutorialFragment = GameTutorialFragment.newInstance(true, tournament.getTutorialImageUrl());
            launchTutorialFragment(tutorialFragment);
            lanravoPreferences.setTournamentTutorialViewed(tournament.getId(), true);
        } else {
            executeGameStartRunnable();
        }
    }

    private void launchTutorialFragment(Fragment tutorialFragment){
        // The fragment is added by tag with no container view. commitAllowingStateLoss lets the
        // commit go through even after the activity has saved its state, but the fragment is then
        // not restored with that state.
        HomeActivity.getHomeActivity().getHomeFragmentManager().beginTransaction().add(tutorialFragment, "TUTORIAL_FRAGMENT").commitAllowingStateLoss();
    }

    /**
     * Runs synchronously on the caller's thread. It relies on LanravoContext already holding the
     * current tournament and match.
     */
    public static void executeGameStartRunnable() {
        if(mGameStartRunnable == null) {
            ContraUtils.log(TAG, "e", "executeGameStartRunnable failed: Runnable Not Found!");
            return;
        }
        mGameStartRunnable.run();
    }

    /**
     * Runtime-retained scope that ties bindings to one module's subcomponent instance.
     */
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @Scope
    @interface ReactVersusModuleScope {
    }

    // region Component

    Component mReactVersusModuleComponent;

    @Override
    public void inject(LanravoApplicationDelegate.AppComponent component, ReactVersusManagerModule target) {
        // A new subcomponent is built for each module instance, with the module itself bound as an
        // instance. The same subcomponent then fills the @Inject fields of the target.
        mReactVersusModuleComponent = component.reactVersusModuleBuilder()
                .ReactVersusModule(target)
                .providerModule(new ProviderModule())
                .build();
        mReactVersusModuleComponent.inject(target);
    }

    /**
     * Subcomponent built from the app component. Its builder requires the module instance and a
     * ProviderModule before build.
     */
    @ReactVersusModuleScope
    @dagger.Subcomponent(modules = {ProviderModule.class})
    public interface Component {

        @Subcomponent.Builder
        public interface Builder {

            public Builder providerModule(ProviderModule module);

            @BindsInstance
            public Builder ReactVersusModule(ReactVersusManagerModule target);

            public Component build();
        }

        public void inject(ReactVersusManagerModule target);
    }

    @dagger.Module
    public class ProviderModule {
    }

    // endregion Component
}
