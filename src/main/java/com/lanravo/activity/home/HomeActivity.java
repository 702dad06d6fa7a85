/*
 * The main screen of the app: it injects its dependencies through a Dagger subcomponent, shows
 * native fragments over a React Native root view, and passes most React, push and billing work to
 * an injected Controller. A static ReactInstanceManager and a static self reference are shared
 * between instances, and the static emit helpers send events to JavaScript through them. On
 * start-up, onCreate injects and then runs continueWithReactNativeSetup either at once or 1000 ms
 * later. onStart then fetches the React instance and sets up the root view. completeOnResume
 * registers the event buses and refreshes settings, and onPause unregisters them. Alongside this
 * the activity builds share intents, reads device contacts for JavaScript, posts local
 * notifications and routes push deep links.
 */
package com.lanravo.activity.home;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.ImageView;

import androidx.appcompat.R;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.braintreepayments.api.VenmoClient;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.cardio.RNCardIOModule;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.DisplayMetricsHolder;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.gson.Gson;
import com.safedk.android.utils.Logger;
import com.lanravo.PreLaunchManager;
import com.lanravo.ReceivedEventCallback;
import com.lanravo.LanravoActionManager;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.activity.RelaunchActivity;
import com.lanravo.activity.LanravoInternalActivity;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.api.SingletonBus;
import com.lanravo.api.LanravoApi;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.context.LanravoContext;
import com.lanravo.fragment.ContactUsFragment;
import com.lanravo.fragment.FAQFragment;
import com.lanravo.fragment.FriendsFragment;
import com.lanravo.fragment.GeneralTrophiesFragment;
import com.lanravo.fragment.HelpFragment;
import com.lanravo.fragment.PickAvatarFragment;
import com.lanravo.fragment.ReactHomeFragment;
import com.lanravo.fragment.ReplayBetaFragment;
import com.lanravo.fragment.ShoutoutsFragment;
import com.lanravo.fragment.SignInFragment;
import com.lanravo.fragment.SupportMessagesFragment;
import com.lanravo.fragment.TrophyHomeFragment;
import com.lanravo.fragment.VerifyEmailDialog;
import com.lanravo.fragment.WatchReplayFragment;
import com.lanravo.fragment.dialog.ForgotLoginDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.InAppNotification;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.fragment.dialog.PromoClaimedDialog;
import com.lanravo.fragment.dialog.SwitchAccounts;
import com.lanravo.fragment.dialog.UpdatePasswordDialog;
import com.lanravo.fragment.dialog.UpdateUsernameDialog;
import com.lanravo.model.AppLovinAdUnits;
import com.lanravo.model.Contact;
import com.lanravo.model.Match;
import com.lanravo.model.Player;
import com.lanravo.model.PromoCode;
import com.lanravo.model.ReplaySettings;
import com.lanravo.model.SettingCell;
import com.lanravo.model.User;
import com.lanravo.model.UserProfile;
import com.lanravo.push.PushMessage;
import com.lanravo.push.PushRegistrationService;
import com.lanravo.push.PushRouter;
import com.lanravo.react.LanravoReactNativeController;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.AppUtils;
import com.lanravo.util.ApplicationBadgeManager;
import com.lanravo.util.BackStackMonitor;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.CrashlyticsUtils;
import com.lanravo.util.DeviceCapabilityManager;
import com.lanravo.util.GameUtils;
import com.lanravo.util.LanravoConstants;
import com.lanravo.util.LocationUtils;
import com.lanravo.util.MemoryGuard;
import com.lanravo.util.MemoryLogger;
import com.lanravo.util.MemoryProfiler;
import com.lanravo.util.PermissionUtils;
import com.lanravo.util.RNPreInitTracker;
import com.lanravo.util.LanravoStyleManager;
import com.lanravo.util.UnityUtils;
import com.lanravo.util.UserUtils;
import com.lanravo.util.deeplink.DeepLinkUtil;
import com.lanravo.util.music.LanravoAudioController;
import com.lanravo.util.milalor.MilalorController;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import dagger.Binds;
import dagger.BindsInstance;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Scope;

import retrofit.RetrofitError;
import retrofit.LanravoError;
import retrofit.client.Response;

/**
 * Besides being the main screen, the activity serves as the reset-password listener for
 * ForgotLoginDialog, the callback for InAppNotification, React Native's default back handler, a
 * shared-preference listener whose callback does nothing, a React instance event listener, and the
 * initializer that builds its own Dagger subcomponent in inject.
 */
public class HomeActivity extends LanravoInternalActivity implements ForgotLoginDialog.ResetPasswordListener,
        InAppNotification.NotificationCallback, DefaultHardwareBackBtnHandler, SharedPreferences.OnSharedPreferenceChangeListener, ReactInstanceManager.ReactInstanceEventListener,
        LanravoApplicationDelegate.LanravoComponentInitializer<LanravoApplicationDelegate.AppComponent, HomeActivity> {

    /**
     * Intent extra key: continueWithReactNativeSetup writes the current forceRecreateReactRootView
     * flag into the launch intent under this key, and onStart removes it again once the root view
     * is set up.
     */
    public static final String FORCE_RECREATE_REACT_VIEW = "forceRecreateReactRootView";
    /**
     * Request code handed to the Google Play services error dialog built in completeOnResume when
     * services are not available.
     */
    private static final int GMS_REQUEST = 12345;
    private static final String TAG = "HomeActivity";

    /**
     * React callback saved by fetchDeviceContacts; it is invoked with either (null, contacts
     * array) or ("SKZContactsNeedPermission", null), and is replaced by the next fetch.
     */
    private Callback mContactsCallback;

    /**
     * Fragments shown through navigateTo or addPushedFragment, which clearFragments later removes;
     * the set is created in continueWithReactNativeSetup, so it is null until that step has run,
     * which can be up to 1000 ms after onCreate.
     */
    private Set<Fragment> mPushedFragments;
    /**
     * True while a contacts fetch is running; fetchDeviceContacts ignores calls while it is set,
     * and both result paths clear it before invoking the callback.
     */
    private boolean mIsFetchingContacts;
    /**
     * Work postponed by showPromoCodeCongrats after onSaveInstanceState; completeOnResume runs it
     * once and clears it, and only one deferred action is held at a time.
     */
    private Runnable deferredTransaction;

    /**
     * Context whose ContentResolver supplies the contacts queries; it is set by each
     * fetchDeviceContacts call.
     */
    private ReactApplicationContext reactContext;

    /**
     * Static so it outlives the instance: onDestroy sets it true, and the end of onStart resets it
     * to false after the root view has been set up.
     */
    public static boolean forceRecreateReactRootView;
    /**
     * Set from the SHOULD_CHECK_WELCOME_BACK key of the bundle passed to
     * continueWithReactNativeSetup, and never reset in the shown code.
     */
    private static boolean sShouldCheckWelcomeBack;
    /**
     * Set true after the first checkForWelcomeBack call whether or not the event was sent, so the
     * welcome-back event goes out at most once per process.
     */
    private static boolean sHasCheckedWelcomeBack;
    /**
     * Latest created instance: assigned in onCreate, and cleared in onDestroy only when it still
     * points to the instance being destroyed, so an older instance's teardown does not erase a
     * newer one.
     */
    private static HomeActivity sHomeActivity;
    /**
     * Shared React instance, assigned in onStart from the Controller; the static emit helpers and
     * several lifecycle methods skip their React work while it is null.
     */
    private static ReactInstanceManager sReactInstanceManager;
    private static boolean hasMatchResult;

    /**
     * Updated by onHomeScreenMountChanged and read through isHomeScreenMounted.
     */
    private boolean mIsHomeScreenMounted;

    /**
     * Static client handed to the Controller in onCreate; it stays null when the VenmoClient
     * constructor throws NullPointerException.
     */
    public static VenmoClient venmoClient;

    /**
     * One-shot guard so setupBackground applies the background image only once per instance.
     */
    private boolean hasSetupBackground = false;
    public static boolean mIsLandscape;
    public static boolean mIsGalaxyS8;

    /**
     * Key copied from the HelpCenterMenu arguments.
     */
    private static final String NAVIGATOR = "navigator";
    /**
     * Bundle key under which the Trophies destination passes the user id to
     * GeneralTrophiesFragment.
     */
    private static final String USER_ID = ".userID";

    /**
     * Tracks whether onSaveInstanceState has fired since the last restore, onStart or
     * completeOnResume; while it is true, showPromoCodeCongrats defers its dialog instead of
     * committing a fragment transaction.
     */
    private boolean savedInstanceState = false;

    /**
     * Written by setUserDidJustSignIn and read through isOverrideWelcomeBack.
     */
    private static boolean isOverrideWelcomeBack;
    /**
     * The same id is used when building the notification and when creating the channel, so the two
     * must stay equal for the notification to land in this channel on API 26 and later.
     */
    private String CHANNEL_ID = "lanravoNotification";// The id of the channel.
    private String CHANNEL_NAME = "syncNotification";// The user-visible name of the channel.
    /**
     * Created lazily by initializeNotificationChannel on API 26 and later, and reused afterwards.
     */
    private NotificationChannel mChannel;

    /**
     * Result for this request code stores the replay permission data only on RESULT_OK, but starts
     * the game in either case.
     */
    public static final int SCREEN_RECORDING_PERMISSION_CODE = 17;

    @Inject
    LanravoActionManager mLanravoActionManager;
    @Inject
    public Controller mController;
    @Inject
    CognitoLifecycleOwner mCognitoLifecycleOwner;
    @Inject
    LanravoApi mLanravoApi;
    @Inject
    UserApi mUserApi;
    @Inject
    PermissionUtils permissionUtils;
    /**
     * Obtained in onCreate; onStart plays background music, onStop stops it and onDestroy tears it
     * down.
     */
    private LanravoAudioController lanravoAudioController;
    /**
     * Subcomponent built in inject; it holds the activity-scoped Controller binding.
     */
    private Component mHomeActivityComponent;
    @Inject
    PreferencesManager.LanravoManager mLanravoPreferences;

    @Inject
    LanravoReactNativeController mReactController;

    @Inject
    CrashlyticsUtils mCrashlyticsUtils;

    @Inject
    LocationUtils mLocationUtils;

    @Inject
    DeepLinkUtil mDeepLinkUtil;

    /**
     * Event name emitted to JavaScript for the FTinvite destination, with the slide-down arguments
     * passed unchanged.
     */
    private static final String PRESENT_DEEPLINK_FRIEND_TOURNAMENT = "PresentDeeplinkFriendTournament";

    /**
     * Static flag: while true, toggleLoadingIndicator ignores requests to show the indicator, but
     * still lets hide requests through.
     */
    private static boolean sSkipProgressModalForPostMatchResult;

    /**
     * Holds strong references to share-image targets while their bitmaps load; an entry is removed
     * once its bitmap has loaded or failed to load.
     */
    private final Set<Target> protectTargetsFromGarbage = new HashSet<>();

    private boolean isRegistered = false;

    /**
     * True between onStart and onStop, except when a destroyed Unity activity makes those methods
     * return early.
     */
    static boolean isActive;

    /**
     * Both setTitle overloads drop their argument, so titles set by fragments or the framework
     * have no effect on this activity.
     */
    @Override
    public void setTitle(int titleId) {
        // intentionally left empty
    }

    @Override
    public void setTitle(CharSequence title) {
        // intentionally left empty
    }

    /**
     * Asks the topmost visible BackStackMonitor fragments to consume the back press; a monitor
     * that returns false lets the loop try fragments lower in the list, and true stops back
     * handling in onBackPressed.
     */
    private boolean checkBackMonitors() {
        FragmentManager manager = getSupportFragmentManager();

        //traverse fragment list in reverse order, so we will hit top fragment first
        List<Fragment> fragments = manager.getFragments();
        for (int i = fragments.size() - 1; i >= 0; --i) {
            Fragment fragment = fragments.get(i);
            if (fragment != null && fragment.isVisible()) {

                if (fragment instanceof BackStackMonitor && ((BackStackMonitor) fragment).onBackPressed()) {
                    return true;
                }

            }
        }
        return false;
    }

    /**
     * Writes the bitmap as JPEG at quality 90; an IOException is only logged, so the file may be
     * left empty or partly written.
     */
    private void compressBitmapToFile(File imageFile, Bitmap bitmap) {


        try (FileOutputStream fos = new FileOutputStream(imageFile)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            ContraUtils.log(TAG, "e", e, "error on compressBitmapToFile");
        }
    }

    /**
     * Second half of onCreate, run either directly or after the 1000 ms pre-launch delay; onCreate
     * passes the launch intent's extras in as savedInstanceState, so every key read below comes
     * from the intent and not from saved state.
     */
    private void continueWithReactNativeSetup(@Nullable Bundle savedInstanceState, LanravoPreferences lanravoPreferences) {
        // RN is now initialized (or already was), continue with rest of onCreate logic
        mLanravoPreferences.setOnSaveAccountScreen(false);

        // Both sides go through String.valueOf so an int, a string or a missing value compare
        // alike (a missing key becomes "null"); landscape is allowed only when plow_type matches
        // SUBMIT_SCORE and the stored orientation is "landscape", otherwise portrait.
        if (savedInstanceState != null && String.valueOf(LanravoConstants.SUBMIT_SCORE).equals(String.valueOf(savedInstanceState.get("plow_type")))) {
            if(lanravoPreferences.getLanravoOrientation().equals("landscape")){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }else{
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // The pushed-fragment set is created here, so navigation helpers that touch it only work
        // after this point.
        mPushedFragments = new HashSet<>();
        // Replay settings are fetched asynchronously; on success the callback stores them and the
        // beta flag in global preferences.
        mLanravoApi.getReplaySettings(replaySettingsCallback());
        PushRegistrationService.register(getApplicationContext());

        // Check-in runs only when a user is stored; both outcomes are just logged.
        if (mLanravoUserPreferences.getUser() != null) {//Call user check-in
            mUserApi.userCheckin(mLanravoUserPreferences.getUser().getId(), new UserApi.DummyRequest(), new LanravoCallback<Response>(this, false) {
                @Override
                public void failure(LanravoError retrofitError) {
                    ContraUtils.log(TAG, "e", retrofitError,
                            "getUserCheckin failure");
                }

                @Override
                public void success(Response response) {
                    ContraUtils.log(TAG, "i",
                            "getUserCheckin success");
                }
            });
        }

        // Both helpers read one-shot flags from the intent extras: a login disables tutorials, and
        // SHOULD_CHECK_WELCOME_BACK arms the welcome-back check.
        toggleFTUETutorialsForSSOUser(savedInstanceState);
        toggleWelcomeBackCheck(savedInstanceState);
        getIntent().putExtra(FORCE_RECREATE_REACT_VIEW, forceRecreateReactRootView);
        //Update Crashlytics
        mCrashlyticsUtils.updateCrashlyticsData();

        // A location refresh with a 60 * 1000 = 60000 ms timeout runs only when fine location
        // permission is held; its callback ignores the location.
        if (mLocationUtils.getLocationPermissionUtils().hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            mLocationUtils.getForceUpdatedLocationWithTimeout(location -> { }, null, 60 * 1000L);
        }

        ContraUtils.log(TAG, "d", "onCreate HOME completed");
        CrashlyticsUtils.instance().log("HomeActivity onCreate() finished");
    }

    /**
     * Returns the most recently created instance, or null once that instance has been destroyed.
     */
    public static HomeActivity getHomeActivity() {
        return sHomeActivity;
    }

    /**
     * All four emitRCTDeviceEvent overloads send their payload through
     * emitWithRCTDeviceEventEmitter.
     */
    public static void emitRCTDeviceEvent(String eventName) {
        emitWithRCTDeviceEventEmitter(eventName, null);
    }

    public static void emitRCTDeviceEvent(String eventName, boolean data) {
        emitWithRCTDeviceEventEmitter(eventName, data);
    }

    public static void emitRCTDeviceEvent(String eventName, String data) {
        emitWithRCTDeviceEventEmitter(eventName, data);
    }

    public static void emitRCTDeviceEvent(String eventName, WritableMap data) {
        emitWithRCTDeviceEventEmitter(eventName, data);
    }

    /**
     * Events are dropped without queueing when there is no React instance or no current React
     * context yet, so callers cannot rely on delivery before onStart has run.
     */
    private static void emitWithRCTDeviceEventEmitter(String eventName, Object data) {
        if (sReactInstanceManager == null) {
            return;
        }
        ReactContext context = sReactInstanceManager.getCurrentReactContext();
        if (context != null) {
            DeviceEventManagerModule.RCTDeviceEventEmitter rctDeviceEventEmitter = context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
            rctDeviceEventEmitter.emit(eventName, data);
        }
    }


    /**
     * After a 300 ms delay, starts the Unity activity, finishes this one and swaps the default
     * transition for a fade; the activity is captured in a local so the delayed lambda still
     * refers to it.
     */
    private void exitLanravoAndRebootUnity() {
        ContraUtils.log(TAG, "d", "Exit lanravo, start Unity");
        HomeActivity homeActivity = this;
        new Handler().postDelayed(() -> {
            ContraUtils.log(TAG, "d", "Exit lanravo runnable, start Unity");
            GameUtils.startUnityActivity(homeActivity);
            homeActivity.finish();

            //override fade in and fade out activity animation
            homeActivity.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);

        }, 300);
    }

    /**
     * Fetches ad unit settings and stores them in global preferences on success; a failure is only
     * logged.
     */
    private void fetchAdUnitsOnly() {
        ContraUtils.log(TAG, "d", "Fetching ad units (HOME)");
        // mLanravoApi is nulled in onDestroy, and callbacks that finish afterwards still reach this
        // method.
        if (mLanravoApi == null) {
            ContraUtils.log(TAG, "w", "Skipping ad units fetch because mLanravoApi is null");
            return;
        }
        // Preferences are resolved before the asynchronous call so the success callback does not
        // need the activity.
        final LanravoPreferences prefGlobal = LanravoPreferences.instance(this);

        mLanravoApi.getAdUnits(new LanravoCallback<AppLovinAdUnits[]>(this, false, false) {
            @Override
            public void failure(LanravoError error) {
                ContraUtils.log(TAG, "e", error, "Error getting AppLovin Settings (HOME)");
            }

            @Override
            public void success(AppLovinAdUnits[] adUnits) {
                ContraUtils.log(TAG, "d", "Ad units fetched successfully (HOME)");
                prefGlobal.updateAdUnits(adUnits);
            }
        });
    }

    private File getImageFile(String uri) {
        String localPath;

        if (uri.substring(0, 4).equals("file"))
            localPath = uri.substring(7);
        else if (uri.substring(0, 4).equals("http"))
            localPath = uri;
        else {
            //This shouldn't happen so long as they go through ImageHelperModule first
            localPath = uri;
            ContraUtils.log(TAG, "w", "file not found; did this url go through ImageHelperModule?");
        }
        return new File(localPath);

    }

    /**
     * Makes sure cache/lanravo_images exists, then creates a new temp file in it; any exception is
     * printed and null is returned.
     */
    private File getLanravoFileDirectory() {
        File f = null;
        try {
            File directory = new File(getApplicationContext().getCacheDir(), "lanravo_images");
            if (!directory.exists()) {
                directory.mkdirs();
            }

            // Creates an empty file named "Lanravo", then random characters, then ".jpg" in
            // cache/lanravo_images. Returns null on failure.
            f = File.createTempFile(
                    "Lanravo",
                    ".jpg",         /* suffix */
                    directory     /* directory */
            );

        } catch (Exception e) {
            e.printStackTrace();
        }

        return f;
    }

    public static boolean getSkipProgressModalForPostMatchResult() {
        return sSkipProgressModalForPostMatchResult;
    }

    /**
     * Copies the known support-ticket keys into a string map: initialFunction is read as an int
     * and stored as its decimal text (3 becomes "3"), the others are copied as strings, missing
     * keys are left out, and a null input gives null.
     */
    private HashMap<String, String> getSupportTicketMappingFromReadableMap(ReadableMap readableMap) {
        if(readableMap == null) {
            return null;
        }

        HashMap<String, String> hashMap = new HashMap<>();

        if(readableMap.hasKey("initialFunction")) {
            hashMap.put("initialFunction", String.valueOf(readableMap.getInt("initialFunction")));
        }
        if(readableMap.hasKey("initialText")) {
            hashMap.put("initialText", readableMap.getString("initialText"));
        }
        if(readableMap.hasKey("reportedPlayerId")) {
            hashMap.put("reportedPlayerId", readableMap.getString("reportedPlayerId"));
        }
        if(readableMap.hasKey("matchId")) {
            hashMap.put("matchId", readableMap.getString("matchId"));
        }
        if(readableMap.hasKey("reportedMessageId")) {
            hashMap.put("reportedMessageId", readableMap.getString("reportedMessageId"));
        }
        if(readableMap.hasKey("messagePlaceholderText")) {
            hashMap.put("messagePlaceholderText", readableMap.getString("messagePlaceholderText"));
        }
        return hashMap;
    }

    /**
     * Looks up the window root views through WindowManagerGlobal by reflection and takes the last
     * name as the topmost window; any failure, including an empty name array where views.length -
     * 1 is -1, falls back to this activity's decor root view.
     */
    private View getTopMostRootView() {
        try {
            // Java reflection is used here because this is the only way to get top-level root views
            // reliably.

            String WindowManagerGlobalClassName = "android.view.WindowManagerGlobal";
            String WindowManagerGlobalGetInstanceMethodName = "getInstance";
            String WindowManagerGlobalGetViewRootNamesMethodName = "getViewRootNames";
            String WindowManagerGlobalGetRootViewMethodName = "getRootView";

            Class<?> windowManagerClass = Class.forName(WindowManagerGlobalClassName);

            Method getInstanceMethod = windowManagerClass.getMethod(WindowManagerGlobalGetInstanceMethodName);
            Object windowManager = getInstanceMethod.invoke(null);

            Method getViewRootNamesMethod = windowManagerClass.getMethod(WindowManagerGlobalGetViewRootNamesMethodName);
            Method getRootViewMethod = windowManagerClass.getMethod(WindowManagerGlobalGetRootViewMethodName, String.class);

            String[] instances = (String[]) getViewRootNamesMethod.invoke(windowManager);
            View[] views = new View[instances.length];
            for (int i = 0; i < instances.length; ++i) {
                views[i] = (View) getRootViewMethod.invoke(windowManager, instances[i]);
                ContraUtils.log(TAG, "d", "Found root view: " + instances[i] + ": " + views[i]);
            }

            View topView = views[views.length - 1];

            return topView;
        } catch (Exception e) {
            e.printStackTrace();
            return getWindow().getDecorView().getRootView();
        }
    }

    /**
     * For a return with a plow_type other than NO_PLOW, the first call only sets the suspend flag
     * and returns, and later calls suspend the home screen state and mark it mounted; every other
     * case sets the flag. Either way the flag is true afterwards.
     */
    private void handleHomeScreenSuspensionForPLOW(@Nullable Bundle savedInstanceState) {
        LanravoPreferences lanravoPreferences = LanravoPreferences.instance(this);
        if (savedInstanceState != null && savedInstanceState.get("plow_type") != null && !String.valueOf(savedInstanceState.get("plow_type")).equals(String.valueOf(LanravoConstants.NO_PLOW))) {

            if (!lanravoPreferences.shouldSuspendHomeActivityState()) {
                lanravoPreferences.setSuspsendHomeActivityState(true);
                return;
            }
            LanravoModule.suspendHomeScreenState(true);
            onHomeScreenMountChanged(true);
        } else {
            lanravoPreferences.setSuspsendHomeActivityState(true);
        }

    }

    /**
     * The push bundle is removed after unwrapping because completeOnResume calls this again with
     * getIntent(), and onNewIntent has already set that intent, so keeping the extra would route
     * the same push twice.
     */
    private void handleLaunchIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (intent.hasExtra("pushMessageBundle")) {
            Bundle bundle = intent.getBundleExtra("pushMessageBundle");
            PushMessage pushMessage = PushMessage.unwrapFrom(bundle);
            intent.removeExtra("pushMessageBundle");
            mController.handlePushMessageDeepLink(pushMessage);
        } else if (intent.hasExtra("SYNC_LOCAL_NOTIFICATION") && intent.getBooleanExtra("SYNC_LOCAL_NOTIFICATION", false)) {
            String PLAY = "PLAY";
            HomeActivity.emitRCTDeviceEvent("switchToTab", PLAY);
        }
    }

    /**
     * Complements handleHomeScreenSuspensionForPLOW: only an explicit NO_PLOW value un-suspends
     * the home screen with refresh options.
     */
    private void handleRefreshForNonPLOW(@Nullable Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.get("plow_type") != null && String.valueOf(savedInstanceState.get("plow_type")).equals(String.valueOf(LanravoConstants.NO_PLOW))) {
            ContraUtils.log(TAG, "d", "handling un-suspending Home Screen for non-PLOW return");

            LanravoModule.suspendHomeScreenState(false, false, true);
        }
    }

    /**
     * Removes the fragment with commitAllowingStateLoss so it also works after
     * onSaveInstanceState; returns false for null or when the transaction throws, and true once
     * the removal is committed.
     */
    private boolean hideFragment(Fragment fragment) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (fragment == null) {
                return false;
            }
            transaction.remove(fragment);
            transaction.commitAllowingStateLoss();
            return true;
        } catch (Exception e) {
            ContraUtils.log(TAG, "w", "Clear fragment failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Channels exist only on API 26 and later; the channel object is created once and then reused
     * by every sendLocalNotification call.
     */
    private void initializeNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (mChannel != null) {
                return;
            }
            mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        }
    }

    /**
     * Builds the contact list in three passes: phone and email rows are grouped by raw contact id,
     * raw contacts map each raw id to its contact id so numbers from linked accounts merge, and
     * the contacts table supplies names. For example, contact 5 with raw 11 (number A) and raw 12
     * (number B) ends up with [A, B]. Everything runs synchronously on the calling thread.
     */
    private void invokeContactsCallbackWithDeviceContacts() {
        ContentResolver contentResolver = reactContext.getContentResolver();

        HashMap<Long, ArrayList<String>> phoneNumbersByRawId = new HashMap<>();
        HashMap<Long, ArrayList<String>> emailAddressesByRawId = new HashMap<>();
        HashMap<Long, ArrayList<String>> phoneNumbersByContactId = new HashMap<>();
        HashMap<Long, ArrayList<String>> emailAddressesByContactId = new HashMap<>();

        String[] phoneProjection = {ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER};
        String[] emailProjection = {ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, ContactsContract.CommonDataKinds.Email.DATA};
        String[] rawContactProjection = {ContactsContract.RawContacts._ID, ContactsContract.RawContacts.CONTACT_ID};

        Cursor phoneNumbersCursor = contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                phoneProjection,
                /* selection: all entries */ null,
                /* selection args */ null,
                /* sort order */ null
        );

        Cursor emailAddressesCursor = contentResolver.query(
                ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                emailProjection,
                /* selection: all entries */ null,
                /* selection args */ null,
                /* sort order */ null
        );

        Cursor rawContactsCursor = contentResolver.query(
                ContactsContract.RawContacts.CONTENT_URI,
                rawContactProjection,
                /* selection: all entries */ null,
                /* selection args */ null,
                /* sort order */ null
        );

        // A null cursor (for example when the provider cannot be queried) just leaves that map
        // empty.
        if (phoneNumbersCursor != null) {
            while (phoneNumbersCursor.moveToNext()) {
                long rawContactId = phoneNumbersCursor.getLong(0);
                String phoneNumber = phoneNumbersCursor.getString(1);

                // Rows without a value are skipped, so a contact with only empty numbers ends up
                // with a null array rather than an empty one.
                if (phoneNumber == null) {
                    continue;
                }

                ArrayList<String> rawContactPhoneNumbers = phoneNumbersByRawId.get(rawContactId);

                if (rawContactPhoneNumbers == null) {
                    rawContactPhoneNumbers = new ArrayList<>();
                }

                rawContactPhoneNumbers.add(phoneNumber);
                phoneNumbersByRawId.put(rawContactId, rawContactPhoneNumbers);
            }

            phoneNumbersCursor.close();
        }

        if (emailAddressesCursor != null) {
            while (emailAddressesCursor.moveToNext()) {
                long rawContactId = emailAddressesCursor.getLong(0);
                String emailAddress = emailAddressesCursor.getString(1);

                if (emailAddress == null) {
                    continue;
                }

                ArrayList<String> rawContactEmailAddresses = emailAddressesByRawId.get(rawContactId);

                if (rawContactEmailAddresses == null) {
                    rawContactEmailAddresses = new ArrayList<>();
                }

                rawContactEmailAddresses.add(emailAddress);
                emailAddressesByRawId.put(rawContactId, rawContactEmailAddresses);
            }

            emailAddressesCursor.close();
        }

        if (rawContactsCursor != null) {
            while (rawContactsCursor.moveToNext()) {
                long rawContactId = rawContactsCursor.getLong(0);
                long contactId = rawContactsCursor.getLong(1);

                ArrayList<String> rawContactPhoneNumbers = phoneNumbersByRawId.get(rawContactId);
                ArrayList<String> rawContactEmailAddresses = emailAddressesByRawId.get(rawContactId);
                ArrayList<String> contactPhoneNumbers = phoneNumbersByContactId.get(contactId);
                ArrayList<String> contactEmailAddresses = emailAddressesByContactId.get(contactId);

                // The first raw contact's list object is stored as the contact's list itself, so
                // later raw contacts of the same contact append to that same list.
                if (rawContactPhoneNumbers != null) {
                    if (contactPhoneNumbers == null) {
                        phoneNumbersByContactId.put(contactId, rawContactPhoneNumbers);
                    } else {
                        contactPhoneNumbers.addAll(rawContactPhoneNumbers);
                        phoneNumbersByContactId.put(contactId, contactPhoneNumbers);
                    }
                }

                if (rawContactEmailAddresses != null) {
                    if (contactEmailAddresses == null) {
                        emailAddressesByContactId.put(contactId, rawContactEmailAddresses);
                    } else {
                        contactEmailAddresses.addAll(rawContactEmailAddresses);
                        emailAddressesByContactId.put(contactId, contactEmailAddresses);
                    }
                }
            }

            rawContactsCursor.close();
        }

        String[] projection = {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME};
        Cursor contactsCursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, projection, /* selection: all entries */ null, /* selection args */ null, /* sort order */ null);

        ArrayList<Contact> contacts = new ArrayList<>();

        if (contactsCursor != null) {
            while (contactsCursor.moveToNext()) {
                String contactId = contactsCursor.getString(0);
                // Contact ids come back as strings here but were stored as longs, so they are
                // converted with Long.valueOf before the map lookup.
                ArrayList<String> contactPhoneNumbers = phoneNumbersByContactId.get(Long.valueOf(contactId));
                ArrayList<String> contactEmailAddresses = emailAddressesByContactId.get(Long.valueOf(contactId));
                String name = contactsCursor.getString(1);
                // Splits the display name on spaces: "Ann Marie Lee" gives given name "Ann" and
                // middle name "Lee" (the last part), a single word gives an empty middle name, and
                // a null name gives an empty given name.
                String[] nameParts = name != null ? name.split(" ") : new String[]{""};
                String givenName = nameParts[0];
                String middleName = nameParts.length > 1 ? nameParts[nameParts.length - 1] : "";

                Contact contact = Contact.createContact(
                        name,
                        givenName,
                        middleName,
                        contactPhoneNumbers == null ? null : contactPhoneNumbers.toArray(new String[contactPhoneNumbers.size()]),
                        contactEmailAddresses == null ? null : contactEmailAddresses.toArray(new String[contactEmailAddresses.size()]),
                        contactId
                );

                contacts.add(contact);
            }

            contactsCursor.close();
        }

        WritableArray contactsAsArray = Contact.asWritableArray(contacts);
        // The flag is cleared before the callback runs, so the callback may start a new fetch.
        mIsFetchingContacts = false;
        if (mContactsCallback != null) {
            mContactsCallback.invoke(null, contactsAsArray);
        }
    }

    /**
     * Reports missing permission to JavaScript with the error code "SKZContactsNeedPermission" and
     * no data.
     */
    private void invokeContactsCallbackWithPermissionDenied() {
        mIsFetchingContacts = false;
        if (mContactsCallback != null) {
            mContactsCallback.invoke("SKZContactsNeedPermission", null);
        }
    }

    public static Boolean isOverrideWelcomeBack() {
        return isOverrideWelcomeBack;
    }

    /**
     * Returns true only for Unity games whose Unity activity is null, finishing or destroyed;
     * non-Unity games always get false. Callers use true to skip their normal lifecycle work.
     */
    private boolean isUnityDestroyed() {
        if (LanravoPreferences.instance(this).isUnity()) {
            Activity act = UnityUtils.getUnityActivity();
            ContraUtils.log(TAG, "d", String.format("Unity Activity %s", act));
            if (act != null && !act.isFinishing() && !act.isDestroyed()) {
                ContraUtils.log(TAG, "d", "Unity Activity was fetched, continue");
                return false;
            } else {
                if (act != null) {
                    ContraUtils.log(TAG, "d", String.format("Activity %s", act.toString()));
                    ContraUtils.log(TAG, "d", String.format("act.isFinishing() %b", act.isFinishing()));
                    ContraUtils.log(TAG, "d", String.format("act.isDestroyed() %b", act.isDestroyed()));
                } else {
                    ContraUtils.log(TAG, "d", "Activity was null, reboot Unity");
                }
                ContraUtils.log(TAG, "d", "Unity activity broken, return true");
                return true;
            }
        } else {
            ContraUtils.log(TAG, "d", "Not A Unity Game");
            return false;
        }
    }

    private void makeSettingsApiCallInHome() {
        ContraUtils.log(TAG, "d", "Making settings API call from HomeActivity (this should be rare after preloading)");
        // onDestroy nulls mLanravoApi, so a delayed settings retry that fires after teardown stops
        // here.
        if (mLanravoApi == null) {
            ContraUtils.log(TAG, "w", "Skipping settings call because mLanravoApi is null");
            return;
        }
        final LanravoPreferences prefGlobal = LanravoPreferences.instance(this);

        // Access PreLaunchManager if available
        final PreLaunchManager preLaunchManager = LanravoApplicationDelegate.getPreLaunchManager();
        final HomeActivity homeActivityRef = this;

        // Ad units are fetched after both success and failure, so they do not wait on settings.
        // Milalor initialization and the pre-launch cache update happen only on success.
        mLanravoApi.getSettings(new retrofit.Callback<SettingCell[]>() {
            @Override
            public void failure(RetrofitError error) {
                ContraUtils.log(TAG, "e", error,
                        "Error getting Game Settings (HOME)");
                fetchAdUnitsOnly();
            }

            @Override
            public void success(SettingCell[] settings, Response response) {
                ContraUtils.log(TAG, "d", "Settings API call successful (HOME)");
                prefGlobal.updateSettings(settings);
                MilalorController.initializeMilalor(homeActivityRef);

                // Update PreLaunchManager cache too for future use
                if (preLaunchManager != null) {
                    preLaunchManager.updateSettingsCache(settings);
                    ContraUtils.log(TAG, "d", "COORDINATION: Updated PreLaunchManager with fresh settings (HOME)");
                }

                fetchAdUnitsOnly();
            }
        });
    }

    /**
     * The pop is posted to the main looper, so it happens after the calling method returns; flags
     * 0 pops everything above the entry named "home" but keeps that entry, and nothing is popped
     * when no such entry exists.
     */
    private void popBackStackHome() {
        try {
            Handler handler = new Handler(Looper.getMainLooper());

            handler.post(() -> {
                   getSupportFragmentManager().popBackStackImmediate("home", 0);

            });
        }catch (IllegalStateException ex) {
            ContraUtils.log(TAG, "e", "Error on checking state");
        }
    }

    /**
     * Downloads the image with Picasso on the UI thread; on success the bitmap is inserted into
     * MediaStore and its content URI is shared, and on failure the share falls back to
     * presentShareView with no image, which sends text only.
     */
    private void presentShareViewForRemoteImage(String subject, String text, String link, String imageURL){
        runOnUiThread(() -> {
            Target target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    Uri bmUri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "SomeText", null));
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("image/*");

                    // The link, when given, is appended on a new line, so text "Hi" and link "L"
                    // give "Hi\nL".
                    String http = "";
                    String body = text;

                    if (link != null && !link.isEmpty()) {
                        http = link;
                        body = text + "\n" + http;
                    }

                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, body);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, bmUri);
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(HomeActivity.this, Intent.createChooser(shareIntent, "Share image using"));

                    //Remove reference from set now that we're done with it
                    protectTargetsFromGarbage.remove(this);
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    ContraUtils.log(TAG, "e", e, "error loading remote share image");
                    protectTargetsFromGarbage.remove(this);
                    presentShareView(subject, text, link, null, false);
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            };

            //Stash into set to protect from GC until it is fetched or fails
            protectTargetsFromGarbage.add(target);
            Picasso.get().load(imageURL).into(target);
        });
    }

    /**
     * On success the callback stores the replay settings and their beta flag in global
     * preferences; a failure only logs.
     */
    private retrofit.Callback<ReplaySettings> replaySettingsCallback() {
        final LanravoPreferences prefGlobal = LanravoPreferences.instance(this);

        return new retrofit.Callback<ReplaySettings>() {
            @Override
            public void failure(RetrofitError error) {
                ContraUtils.log(TAG, "d", "No response for replay settings");
            }

            @Override
            public void success(ReplaySettings replaySettings, Response response) {
                ContraUtils.log(TAG, "d", "Got replay settings: " + replaySettings.toString());
                prefGlobal.updateReplaySettings(replaySettings);
                prefGlobal.setReplayBetaEnabled(replaySettings.getBetaEnabled());
            }
        };
    }

    /**
     * The sent flag is set before any check, so the install event is tried once per install even
     * when it is then skipped for missing opt-in, user id or callback.
     */
    private void sendDeveloperInstallEvent() {
        LanravoPreferences lanravoPreferences = LanravoPreferences.instance(this);
        lanravoPreferences.setHasSentDeveloperInstallEvent(true);

        String userId = UserUtils.getShareableUserId(this);
        if (!lanravoPreferences.getShouldSendDeveloperEvents() || userId == null || userId.length() == 0) {
            return;
        }

        ReceivedEventCallback receivedEventCallback = lanravoPreferences.getReceivedEventCallback();
        if (receivedEventCallback == null) {
            return;
        }

        // Package lookup and JSON building run on a new single-thread executor, so didReceiveEvent
        // is called off the main thread.
        Executor executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            String firstInstallDate = "";
            try {
                PackageManager packageManager = getApplicationContext().getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
                long firstInstallMilliseconds = packageInfo.firstInstallTime;
                // The first install time is formatted in UTC, so 0 ms becomes
                // "1970-01-01T00:00:00Z"; if the package cannot be found the timestamp stays "".
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                firstInstallDate = dateFormat.format(new Date(firstInstallMilliseconds));
            } catch (PackageManager.NameNotFoundException e) {
                ContraUtils.log(this.getClass().getSimpleName(), "e", e,
                        "Could not determine first install time, sending blank to developer");
            }

            Map<String, String> eventData = new HashMap<>();
            eventData.put("timestamp", firstInstallDate);
            eventData.put("gameID", lanravoPreferences.getGameId());

            eventData.put("deviceID", LanravoApplicationDelegate.getDeviceUtils().getDeviceId(this));
            eventData.put("userID", userId);

            receivedEventCallback.didReceiveEvent("INSTALL", new Gson().toJson(eventData));
        });
    }

    /**
     * Passes the chat room name through to HomeActivityControllerImpl's static setter.
     */
    public static void setCurrentChatRoomName(String chatRoomName) {
        HomeActivityControllerImpl.setChatRoom(chatRoomName);
    }

    /**
     * Replaces the static instance returned by getHomeActivity.
     */
    public static void setMockHomeActivityForTesting(HomeActivity homeActivity) {
        sHomeActivity = homeActivity;
    }

    /**
     * Overwrites the resources' DisplayMetrics with the default display size and the configuration
     * density, then hands them to React Native as the screen metrics.
     */
    private void setScreenMetrics() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        Configuration configuration = getResources().getConfiguration();

        WindowManager windowManager = getWindowManager();
        Point point = new Point();
        Display display = windowManager.getDefaultDisplay();
        display.getSize(point);
        displayMetrics.widthPixels = point.x;
        displayMetrics.heightPixels = point.y;

        if (configuration != null) {
            displayMetrics.densityDpi = configuration.densityDpi;
        }

        DisplayMetricsHolder.setScreenDisplayMetrics(displayMetrics);
    }

    public static void setSkipProgressModalForPostMatchResult(boolean skipProgressModalForPostMatchResult) {
        HomeActivity.sSkipProgressModalForPostMatchResult = skipProgressModalForPostMatchResult;
    }

    public static void setUserDidJustSignIn(Boolean didSignIn) {
        isOverrideWelcomeBack = didSignIn;
    }

    /**
     * Same computation as setScreenMetrics, but stored as React Native's window metrics.
     */
    private void setWindowMetrics() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        Configuration configuration = getResources().getConfiguration();

        WindowManager windowManager = getWindowManager();
        Point point = new Point();
        Display display = windowManager.getDefaultDisplay();
        display.getSize(point);
        displayMetrics.widthPixels = point.x;
        displayMetrics.heightPixels = point.y;

        if (configuration != null) {
            displayMetrics.densityDpi = configuration.densityDpi;
        }

        DisplayMetricsHolder.setWindowDisplayMetrics(displayMetrics);
    }

    /**
     * Both metrics are pushed only on API 30 (R) and above; this runs in onCreate and again on
     * every completeOnResume.
     */
    private void setWindowMetricsIfNecessary() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            setScreenMetrics();
            setWindowMetrics();
        }
    }

    /**
     * Runs at most once per instance and only once the React context has an active catalyst
     * instance; onStart and onReactContextInitialized both call it, so whichever call first sees a
     * ready context sets the background.
     */
    private void setupBackground() {
        if (sReactInstanceManager != null && sReactInstanceManager.getCurrentReactContext() != null && sReactInstanceManager.getCurrentReactContext().hasActiveCatalystInstance() && !hasSetupBackground) {
            hasSetupBackground = true;
            ImageView backgroundContainer = (ImageView) byId(com.lanravo.R.id.background_container);
            Object background = LanravoStyleManager.getBackground(this);
            // A Drawable is set directly, a Uri is loaded with Glide (center-cropped, all cache
            // strategies on disk), and any other value leaves the background unchanged.
            if (background instanceof Drawable) {
                backgroundContainer.setBackground((Drawable) background);
            } else if (background instanceof android.net.Uri) {
                Glide.with(backgroundContainer.getContext().getApplicationContext())
                        .load(((android.net.Uri) background))
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .centerCrop()
                        .into(backgroundContainer);
            }

        }
    }

    private void setupPermanentNavMenu() {
        this.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LOW_PROFILE);

    }


    /**
     * Captures the topmost root view into a new JPEG temp file; any Throwable, including
     * OutOfMemoryError, is printed, and the result may be null or a file that compression left
     * empty.
     */
    private File takeScreenshot() {
        File imageFile = null;
        try {
            View rootView = getTopMostRootView();
            rootView.setDrawingCacheEnabled(true);
            Bitmap bitmap = Bitmap.createBitmap(rootView.getDrawingCache());
            rootView.setDrawingCacheEnabled(false);

            imageFile = getLanravoFileDirectory();
            compressBitmapToFile(imageFile, bitmap);
        } catch (Throwable e) {
            // Several error may come out with file handling or OOM
            e.printStackTrace();
        }
        return imageFile;
    }

    /**
     * A USER_DID_LOGIN extra disables tutorials for the signed-in user.
     */
    private void toggleFTUETutorialsForSSOUser(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.getBoolean("USER_DID_LOGIN", false)) {
            LanravoModule.disableTutorialsForLogin(getApplicationContext());
        }
    }

    /**
     * Arms the welcome-back check only when the extra is true; a false or missing value leaves an
     * earlier true unchanged.
     */
    private void toggleWelcomeBackCheck(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        if (savedInstanceState.getBoolean("SHOULD_CHECK_WELCOME_BACK", false)) {
            sShouldCheckWelcomeBack = true;
        }
    }

    /**
     * The badge adds unread support messages, unclaimed trophies and 1 when the LTO flag is on, so
     * 2 + 3 + 1 gives 6; without a stored user the support count is 0.
     */
    private void updateAppBadgeCount() {
        int supportMessagesCount = 0;
        if (mLanravoUserPreferences.getUser() != null) {
            supportMessagesCount = mLanravoUserPreferences.getUser().getUnreadSupportMessageCount();
        }
        int trophyCount = mLanravoUserPreferences.getUnclaimedTrophies();
        int purchaseTauntCount = mLanravoUserPreferences.getShouldShowLTO() ? 1 : 0;
        int badgeCount = supportMessagesCount + trophyCount + purchaseTauntCount;
        ApplicationBadgeManager.setAppBadgeCount(getApplicationContext(), badgeCount);
    }

    //OPTIMIZED: USE PRELAUNCHMANAGER CACHE FOR ALL USERS
    private void updateGameSettings() {

        // Chooses the settings source: a cached result for the same user is reused and only ad
        // units are fetched; a cache hit with no current user or a different user clears the user
        // cache and calls the API; a miss while preloading waits 500 ms and retries once; any
        // other case calls the API.
        ContraUtils.log(TAG, "d", "=== HOME ACTIVITY SETTINGS UPDATE ===");
        final LanravoPreferences lanravoPreferences = LanravoPreferences.instance(HomeActivity.this);

        PreLaunchManager preLaunchManager = LanravoApplicationDelegate.getPreLaunchManager();
        ContraUtils.log(TAG, "d", "PreLaunchManager available: " + (preLaunchManager != null));

        if (preLaunchManager != null) {
            ContraUtils.log(TAG, "d", "=== CHECKING PRELAUNCH CACHE (HOME) ===");
            SettingCell[] cachedSettings = preLaunchManager.getCachedSettings();
            ContraUtils.log(TAG, "d", "Home cache result: " + (cachedSettings != null ? "HIT" : "MISS"));

            if (cachedSettings != null) {
                String currentUserId = lanravoPreferences.getCurrentUserId();
                String cachedUserId = preLaunchManager.getCachedUserId();

                // Validate login state and user ID consistency
                if (currentUserId == null || currentUserId.isEmpty()) {
                    // NEW USER: currentUserId is null/empty, clear cache and make fresh API call
                    ContraUtils.log(TAG, "d", "NEW USER DETECTED in HomeActivity: currentUserId is null/empty, clearing cache and making fresh API call");
                    preLaunchManager.clearUserSpecificCache();
                    // Fall through to API call
                } else if (currentUserId.equals(cachedUserId)) {
                    // VALID USER: Same user, cached settings are valid
                    ContraUtils.log(TAG, "i", "\ud83d\ude80 OPTIMIZATION: Using cached settings for same user (" + currentUserId + ") in HomeActivity, skipping redundant API call");
                    ContraUtils.log(TAG, "d", "Cached settings count: " + cachedSettings.length);

                    lanravoPreferences.updateSettings(cachedSettings);
                    MilalorController.initializeMilalor(HomeActivity.this);

                    // Update PreLaunchManager cache to ensure it's warm
                    preLaunchManager.updateSettingsCache(cachedSettings);

                    // Ad units are still fetched; only the settings call is skipped
                    fetchAdUnitsOnly();
                    return; // Exit early - we've handled everything with cached data
                } else {
                    // USER CHANGED: Different user, cache is invalid
                    ContraUtils.log(TAG, "d", "User changed (" + cachedUserId + " -> " + currentUserId + ") in HomeActivity, cache invalid, making fresh API call");
                    preLaunchManager.clearUserSpecificCache();
                    // Fall through to API call
                }
            } else {
                // If PreLaunchManager is still preloading, wait briefly to use its cache
                if (preLaunchManager.isPreLoadingInProgress()) {
                    ContraUtils.log(TAG, "d", "COORDINATION: PreLaunchManager is preloading (HOME), waiting briefly...");
                    final HomeActivity homeActivityRef = this;
                    // The retry reads the cache once more after 500 ms and, if it is still empty,
                    // makes the settings API call.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        SettingCell[] retrySettings = preLaunchManager.getCachedSettings();
                        if (retrySettings != null) {
                            ContraUtils.log(TAG, "d", "COORDINATION SUCCESS: Got cached settings after brief wait (HOME)");
                            lanravoPreferences.updateSettings(retrySettings);
                            MilalorController.initializeMilalor(homeActivityRef);
                            preLaunchManager.updateSettingsCache(retrySettings);
                            fetchAdUnitsOnly();
                        } else {
                            ContraUtils.log(TAG, "d", "COORDINATION: Cache still empty after wait (HOME), proceeding with API call");
                            makeSettingsApiCallInHome();
                        }
                    }, 500); // Wait 500ms for preloading to complete
                    return; // Exit and let the delayed callback handle it
                } else {
                    ContraUtils.log(TAG, "d", "PreLaunchManager available but no cached settings (HOME), proceeding with API call");
                }
            }
        } else {
            ContraUtils.log(TAG, "d", "PreLaunchManager not available (HOME), proceeding with API call");
        }

        // FALLBACK: Make regular API call if no cache available
        makeSettingsApiCallInHome();
    }

    /**
     * Records a fragment shown elsewhere so clearFragments removes it too; needs mPushedFragments
     * to exist.
     */
    public void addPushedFragment(Fragment frag) {
        mPushedFragments.add(frag);
    }

    /**
     * Emits DisplayWelcomeBack only once per process, only after sShouldCheckWelcomeBack was
     * armed, only when preferences do not skip it, only while the React context is active and only
     * when the intent has no plow_type extra; later calls do nothing even if the first one emitted
     * nothing.
     */
    public void checkForWelcomeBack() {
        final boolean shouldCheckWelcomeBack = !sHasCheckedWelcomeBack && sShouldCheckWelcomeBack && !prefs().getSkipWelcomeBack();
        // Skipped while in PLOW
        if (shouldCheckWelcomeBack && sReactInstanceManager != null && sReactInstanceManager.getCurrentReactContext() != null && sReactInstanceManager.getCurrentReactContext().hasActiveCatalystInstance()
                && !getIntent().hasExtra("plow_type")) {
            WritableMap params = new WritableNativeMap();
            params.putString("userId", LanravoPreferences.instance(this).getCurrentUserId());

            ContraUtils.log(TAG, "d", "Emit Event Welcome back");
            emitRCTDeviceEvent("DisplayWelcomeBack", params);
        }
        sHasCheckedWelcomeBack = true;

    }

    public void clearFragments() {

        // Iterates over a copy because the posted runnables remove entries from mPushedFragments
        // while the loop is still running.
        final Set<Fragment> unmodifiedFragments = new HashSet<>(mPushedFragments);
        for (final Fragment fragment : unmodifiedFragments) {
            runOnUiThread(() -> {
                if (hideFragment(fragment)) {
                    //Make sure fragment is in member set, and remove it
                    if (mPushedFragments.contains(fragment))
                        mPushedFragments.remove(fragment);
                }

            });
        }
    }

    /**
     * Body of onResume. Its order matters: a destroyed Unity activity exits before any React or
     * bus work, the buses registered here are unregistered in onPause, and deferredTransaction
     * runs only after savedInstanceState has been reset so the deferred dialog can commit.
     */
    public void completeOnResume(HomeActivity homeActivity) {
        setWindowMetricsIfNecessary();
        savedInstanceState = false;
        AppUtils.warnIfSandbox(homeActivity);
        ContraUtils.log(TAG, "d", "onResume");
        CrashlyticsUtils.instance().log("HomeActivity onResume() called");

        // When Unity is gone, the activity hands control back to Unity and skips the rest of
        // resume.
        if (isUnityDestroyed()) {
            ContraUtils.log(TAG, "d", "onResume skip for Unity");
            exitLanravoAndRebootUnity();
            return;
        }

        if (sReactInstanceManager != null) {
            sReactInstanceManager.onHostResume(homeActivity, homeActivity);
        }

        mCognitoLifecycleOwner.onResumeSession();

        updateGameSettings();

        ContraUtils.log(TAG, "d", "RESUME HOME SCREEN");
        HomeActivity.hasMatchResult = false;
        int googlePlayServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(homeActivity);
        if (googlePlayServicesAvailable == ConnectionResult.SUCCESS) {
            ContraUtils.log(TAG, "d", getResources().getString(com.lanravo.R.string.skz_sign_in_google_services_available));
        } else {
            GooglePlayServicesUtil.getErrorDialog(googlePlayServicesAvailable, homeActivity, GMS_REQUEST);
        }
        // Registration here is paired with unregister in onPause, so @Subscribe methods such as
        // onPushAvailable only receive events while resumed.
        SingletonBus.INSTANCE.register(homeActivity);
        SingletonBus.INSTANCE.setPaused(false);
        PushRouter.PUSH_MESSAGE_BUS.register(homeActivity);
        mController.handleStoredNotifications();

        handleLaunchIntent(getIntent());


        if (deferredTransaction != null) {
            deferredTransaction.run();
            deferredTransaction = null;
        }
        // Launch extras pick a tab: isLaunchStore or a tag_balance of "cash" or "z"
        // (case-insensitive) opens the store, and "ticketz" pushes the Ticketz screen.
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().getBoolean("isLaunchStore", false)) {
                ReactHomeFragment.switchToTab(ReactHomeFragment.Tab.STORE, true);
            }else if (getIntent().getExtras().getString("tag_balance", "").equalsIgnoreCase("cash")) {
                ReactHomeFragment.switchToTab(ReactHomeFragment.Tab.STORE, true);
            }else if (getIntent().getExtras().getString("tag_balance", "").equalsIgnoreCase("z")) {
                ReactHomeFragment.switchToTab(ReactHomeFragment.Tab.STORE, true);
            }else if (getIntent().getExtras().getString("tag_balance", "").equalsIgnoreCase("ticketz")) {
                LanravoModule.pushTicketzOTA();
            }
        }
        homeActivity.mController.handleBraintreeDuringOnResume(homeActivity, Activity.RESULT_OK, null);
        homeActivity.handleSaveAccountFlow();

        // A pending deep link host is processed before any pending deep link intent; true is
        // passed here, while onStart passes false.
        if (mDeepLinkUtil.hasPendingDeepLinkHost()) {
            mDeepLinkUtil.processPendingDeepLinkHost(true);
        } else {
            mDeepLinkUtil.processPendingDeepLinkIntent(true);
        }

    }

    /**
     * Saves the callback and context, then answers synchronously on the calling thread with either
     * the contacts or a permission error; calls made while a fetch is running are dropped without
     * invoking their callback.
     */
    public void fetchDeviceContacts(
            Callback callback,
            ReactApplicationContext reactContext
    ) {
        if (mIsFetchingContacts) {
            return;
        }

        this.reactContext = reactContext;
        mContactsCallback = callback;
        mIsFetchingContacts = true;
        if (LanravoApplicationDelegate.getPermissionUtils().hasPermission(Manifest.permission.READ_CONTACTS)) {
            invokeContactsCallbackWithDeviceContacts();
        } else {
            invokeContactsCallbackWithPermissionDenied();
        }
    }

    public FragmentManager getHomeFragmentManager() {
        return getSupportFragmentManager();
    }

    /**
     * Maps a destination name to a native screen, a tab switch, a dialog or a JavaScript event;
     * native screens go through navigateTo, and the tab destinations first clear pushed fragments.
     */
    public void gotoDestination(final String destination, ReadableMap readArgs, ReadableMap readSlideDownArgs) {
        Fragment frag = null;
        switch (destination) {

            case "BeginTournamentJoinFlow":
                LanravoModule.beginTournamentJoinFlow(readSlideDownArgs);

                break;

            case "SwitchAccounts":
                SwitchAccounts fragment = new SwitchAccounts();
                fragment.show(getSupportFragmentManager(), "SwitchAccounts");
                break;

            case "Friends":
                frag = new FriendsFragment();
                navigateTo(frag);
                break;

            case "EmailVerification":
                frag = new VerifyEmailDialog();
                navigateTo(frag);
                break;

            case "Stream":
                clearFragments();
                break;

            case "Logout":
                mLanravoActionManager.logOut(this);
                break;

            case "SideMenu":
                ContraUtils.log(TAG, "i", "Side Menu is no longer Native. Please use the OTA version.");
                break;

            case "Home":
                clearFragments();
                ReactHomeFragment.switchToTab(ReactHomeFragment.Tab.HOME);
                break;

            case "Leagues":
                clearFragments();
                ReactHomeFragment.switchToTab(ReactHomeFragment.Tab.LEAGUES);
                break;

            case "Play":
                clearFragments();
                ReactHomeFragment.goToMatchSelect();
                break;

            case "Store":
                clearFragments();
                ReactHomeFragment.gotoStore(1);
                break;

            case "Trophies":
                // Without slide-down arguments the user's own trophy screen opens; with arguments
                // a user_id typed String or Number is stored as text under ".userID" (42 becomes
                // "42"), and any other type returns without navigating.
                if (readSlideDownArgs == null) {
                    frag = new TrophyHomeFragment();
                    navigateTo(frag);
                } else {
                    frag = new GeneralTrophiesFragment();
                    ReadableType argType = readSlideDownArgs.getType("user_id");

                    //Use of ReadableType/switch statement versus referencing the map directly is a guard against an ill-defined type causing RTE
                    Bundle args = new Bundle();
                    switch (argType) {
                        case String:
                            args.putString(USER_ID, String.valueOf(readSlideDownArgs.getString("user_id")));
                            break;
                        case Number:
                            args.putString(USER_ID, String.valueOf(readSlideDownArgs.getInt("user_id")));
                            break;
                        default:
                            return;
                    }


                    frag.setArguments(args);
                    navigateTo(frag);
                }
                break;

            // Reads matchId and userId from the slide-down arguments, so this case needs them to
            // be non-null.
            case "FTjoin":
                clearFragments();
                WritableMap params = new WritableNativeMap();
                params.putString("matchId", readSlideDownArgs.getString("matchId"));
                params.putString("userId", readSlideDownArgs.getString("userId"));
                mReactController.emit("DisplayMatchResultsFromDeepLink", params);
                break;

            case "FTinvite":
                clearFragments();
                mReactController.emit(PRESENT_DEEPLINK_FRIEND_TOURNAMENT, readSlideDownArgs);
                break;

            case "FTUESlideshow":
                // Restarts onboarding: WelcomeActivity is started with the slideshow flag and this
                // activity finishes.
                Intent intent = new Intent(HomeActivityHelper.getActivity(), WelcomeActivity.class);
                intent.putExtra("lanravo.show_ftue_slideshow", true);
                safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(HomeActivityHelper.getActivity(), intent);
                finish();
                break;

            case "SupportMessages":
                frag = new SupportMessagesFragment();
                navigateTo(frag);
                break;

            case "HelpCenterMenu":
                frag = new HelpFragment();

                // Every slide-down argument is copied into the fragment's arguments by
                // setArguments.
                if(readSlideDownArgs != null) {
                    Bundle args = new Bundle();
                    args.putString(NAVIGATOR, String.valueOf(readSlideDownArgs.getString(NAVIGATOR)));
                    setArguments(frag, readSlideDownArgs);
                }

                navigateTo(frag);
                break;
            case "ContactUs":
                HashMap<String, String> map = getSupportTicketMappingFromReadableMap(readSlideDownArgs);
                frag = ContactUsFragment.newSupportTicketInstance(map);

                navigateTo(frag);
                break;
            case "ReplayBeta":
                frag = new ReplayBetaFragment();
                navigateTo(frag);
                break;
            case "FAQ":

                frag = new FAQFragment();

                // The title passed on is the destination name itself, "FAQ".
                String faqTitle = destination;
                ((FAQFragment)frag).setInitialPageTitle(faqTitle);
                navigateTo(frag);
                break;
            case "PurchaseTaunt":
                frag = ShoutoutsFragment.newInstance();
                navigateTo(frag);
                break;
            case "EditProfile":
                frag = PickAvatarFragment.newInstance(com.lanravo.R.layout.fragment_edit_profile, com.lanravo.R.drawable.bg_unlocked, true);
                navigateTo(frag);
                break;
            case "ChangePassword":
                UpdatePasswordDialog updatePasswordDialog = new UpdatePasswordDialog();
                updatePasswordDialog.show(getSupportFragmentManager(), "ChangePassword");
                break;
            case "ChangeUsername":
                UpdateUsernameDialog changeUsernameDialog = new UpdateUsernameDialog();
                changeUsernameDialog.setUpdateListener(new DefaultUsernameUpdateListener(this));
                changeUsernameDialog.show(getSupportFragmentManager(), "ChangeUsername");
                break;
            case "PersonalInfo":
                LanravoModule.pushPersonalInfoOTA();
                break;
            case "Ticketz":
                LanravoModule.pushTicketzOTA(readSlideDownArgs);
                break;

            case "SignIn":
                runOnUiThread(() -> SignInFragment.show(getSupportFragmentManager()));
                break;
            // Any other destination that names a class under com.lanravo. is built reflectively.
            // The class needs a public no-argument constructor and must be a Fragment; otherwise
            // the exception is logged and nothing is shown. Other names are ignored.
            default:
                // Any other destination that names a class under com.lanravo. is built
                // reflectively. The class needs a public no-argument constructor and must be a
                // Fragment; otherwise the exception is logged and nothing is shown. Other names
                // are ignored.
                if (destination.startsWith("com.lanravo.")) {
                    Class fragClass = null;
                    try {
                        fragClass = Class.forName(destination);
                        frag = (Fragment) fragClass.getConstructor().newInstance();

                        if (readSlideDownArgs != null) {
                            setArguments(frag, readSlideDownArgs);
                        }

                        navigateTo(frag);
                    } catch (Exception e) {
                        ContraUtils.log(TAG, "e", e, "exception thrown instantiating fragment");
                        return;
                    }

                }
        }
    }


    /**
     * Going home from native code only removes the pushed fragments; no tab switch is made here.
     */
    public void gotoHome() {

        clearFragments();
    }

    /**
     * Shows the progress modal, then after 300 ms dismisses it and opens the replay; with both
     * player maps the list is [winner, loser], otherwise only the match is passed. The false flag
     * is what sets this apart from gotoReplayFromPLOW.
     */
    public void gotoReplay(Match match, ReadableMap winnerMap, ReadableMap loserMap, String type) {

        ProgressModalDialog.show(getSupportFragmentManager());

        Handler timerFuckingHandler = new Handler();
        timerFuckingHandler.postDelayed(() -> runOnUiThread(() -> {

                ProgressModalDialog.dismiss(getSupportFragmentManager());

                if (winnerMap == null || loserMap == null) {
                    navigateTo(WatchReplayFragment.newInstance(match, false, type));
                } else {

                    ArrayList<Player> player_list = new ArrayList<>();
                    Player winnerObject = Player.createFromReadableMap(winnerMap);
                    Player loserObject = Player.createFromReadableMap(loserMap);
                    player_list.add(winnerObject);
                    player_list.add(loserObject);
                    navigateTo(WatchReplayFragment.newInstance(player_list, match, false, type));
                }
            }), 300);
    }

    /**
     * Same flow as gotoReplay, but passes true to WatchReplayFragment.
     */
    public void gotoReplayFromPLOW(Match match, ReadableMap winnerMap, ReadableMap loserMap, String type) {

        ProgressModalDialog.show(getSupportFragmentManager());

        Handler timerFuckingHandler = new Handler();
        timerFuckingHandler.postDelayed(() -> runOnUiThread(() -> {

                ProgressModalDialog.dismiss(getSupportFragmentManager());

                if (winnerMap == null || loserMap == null) {
                    navigateTo(WatchReplayFragment.newInstance(match, true, type));
                } else {

                    ArrayList<Player> player_list = new ArrayList<>();
                    Player winnerObject = Player.createFromReadableMap(winnerMap);
                    Player loserObject = Player.createFromReadableMap(loserMap);
                    player_list.add(winnerObject);
                    player_list.add(loserObject);
                    navigateTo(WatchReplayFragment.newInstance(player_list, match, true, type));
                }
            }), 300);
    }

    /**
     * Shows the save-account flow only when preferences force it and it is not already on screen;
     * it uses a fixed minimum age of 18, navigation hidden, email check on, and passes 3000 as the
     * last argument.
     */
    public void handleSaveAccountFlow() {
        LanravoPreferences pref = LanravoPreferences.instance(this);
        if (pref.shouldForceSaveAccount() && !pref.onSaveAccountScreen()) {
            WritableMap saveAccountModel = Arguments.createMap();
            saveAccountModel.putInt("minimumAge", 18);
            saveAccountModel.putString("titleText", "Enter Your Date of Birth");
            WritableMap saveAccountConfig = Arguments.createMap();
            saveAccountConfig.putBoolean("shouldShowNavigation", false);
            saveAccountConfig.putBoolean("shouldShowOTANavBar", true);
            saveAccountConfig.putBoolean("shouldCheckEmail", true);
            saveAccountConfig.putBoolean("userDeposit", false);
            saveAccountConfig.putBoolean("inPurchaseVCFlow", false);
            WritableMap navTo = Arguments.createMap();
            navTo.putBoolean("shouldCheckEmailVerify", false);
            navTo.putBoolean("shouldShowOTANavBar", false);

            LanravoModule.displaySaveAccountFlow(saveAccountModel,
                    saveAccountConfig, navTo, null, 3000);
        }

    }

    /**
     * Notifies JavaScript that the home screen appeared and requests the profile with both
     * callbacks empty; a user must be stored, since getId is called on it.
     */
    public void homeActivityIsAppearing() {
        LanravoModule.sendHomeScreenDidAppear();

        final User user = LanravoUserPreferences.instance(this).getUser();
        mUserApi.getUserProfile(user.getId(), new retrofit.Callback<UserProfile>() {
            @Override
            public void failure(RetrofitError error) {
            }

            @Override
            public void success(UserProfile userProfile, Response response) {
            }
        });
    }

    /**
     * Called when JavaScript does not handle back: with an empty native back stack it disconnects
     * chat and exits after 300 ms, otherwise it pops one fragment.
     */
    @Override
    public void invokeDefaultOnBackPressed() {
        final FragmentManager fragmentManager = getSupportFragmentManager();

        if (fragmentManager.getBackStackEntryCount() == 0) {
            LanravoModule.disconnectChat();
            GameUtils.exitLanravoWithDelay(this, 300);
        } else {
            fragmentManager.popBackStack();
        }
    }

    public boolean isHomeScreenMounted() {
        return mIsHomeScreenMounted;
    }

    /**
     * Reads the stored settings map, so it needs settings to have been stored by
     * updateGameSettings or an earlier run.
     */
    public boolean isTutorialExists() {

        LanravoPreferences pref = LanravoPreferences.instance(this);
        return pref.getSettings().containsKey("tutorial_image_url");
    }

    public void navigateHome() {
        navigateHomeToTab(ReactHomeFragment.Tab.HOME);
    }

    /**
     * The native pop is posted, so the root reset event and tab switch are sent first and the
     * fragments disappear afterwards.
     */
    public void navigateHomeToTab(ReactHomeFragment.Tab tab) {
        popBackStackHome();

        emitRCTDeviceEvent("PopMainNavigatorToRoot");
        ReactHomeFragment.switchToTab(tab, false);
    }

    /**
     * Resets to the home screen state and routes on pushMessage.navigation; a null message, a null
     * navigation or an empty deep link falls back to the Home tab and dismisses the progress
     * modal, which only happens in that fallback. Unknown navigation values do nothing.
     */
    public void navigatePushMessage(final PushMessage pushMessage) {
        popBackStackHome();

        LanravoModule.suspendHomeScreenState(false);
        if (pushMessage == null || pushMessage.navigation == null || pushMessage.deepLinkUrl.equals("")) {
            navigateHomeToTab(ReactHomeFragment.Tab.HOME);
            ProgressModalDialog.dismiss(getSupportFragmentManager());
            return;
        }

        switch (pushMessage.navigation) {
            case "trophies":
                LanravoModule.sendShowTrophies(null);
                break;

            case "fastMatch":
               HomeActivity.emitRCTDeviceEvent("ShowFastMatch");
                break;

            // The tournament template id comes from the deep link query, so "...?templateId=7"
            // starts the join flow with templateId "7"; a missing parameter is passed as null.
            case "joinTournament":
                final Uri openTournamentDeeplink = Uri.parse(pushMessage.deepLinkUrl);
                String templateId = openTournamentDeeplink.getQueryParameter("templateId");
                WritableNativeMap openTournamentParams = new WritableNativeMap();
                openTournamentParams.putString("templateId", templateId);
                LanravoModule.beginTournamentJoinFlow(openTournamentParams);
                break;

            case "tournament":
                navigateHomeToTab(ReactHomeFragment.Tab.PLAY);
                break;

            case "leaderboard":
                navigateHomeToTab(ReactHomeFragment.Tab.LEAGUES);
                break;

            case "store":
                navigateHomeToTab(ReactHomeFragment.Tab.STORE);
                break;

            case "news":
                HomeActivity.emitRCTDeviceEvent("LaunchLanravoNews");
                break;

            case "chat":
                WritableNativeMap params = new WritableNativeMap();
                String platfrmRoom = mController.getChatRoom(pushMessage);
                params.putString("chatRoomName", platfrmRoom);
                params.putBoolean("isNotification", true);
                HomeActivity.emitRCTDeviceEvent("ShowChatMenu", params);
                break;

            case "ticketz":
                Uri ticketzDeeplink = Uri.parse(pushMessage.deepLinkUrl);
                String prizeId = ticketzDeeplink.getQueryParameter("prizeId");
                WritableNativeMap ticketzParams = new WritableNativeMap();
                ticketzParams.putString("prizeId", prizeId);
                LanravoModule.pushTicketzOTA(ticketzParams);
                break;
            case "invite":
                FriendsFragment frag = new FriendsFragment();
                navigateTo(frag);
                break;

            case "promo":
                Uri promoDeeplink = Uri.parse(pushMessage.deepLinkUrl);
                String promoCode = promoDeeplink.getQueryParameter("code");
                HomeActivity.emitRCTDeviceEvent("redeemPromoCode", promoCode);
                break;

            default:
                break;
        }
    }


    /**
     * Adds an unnamed back stack entry and replaces contents_container with enter, exit, pop-enter
     * and pop-exit animations; commitAllowingStateLoss lets it run after onSaveInstanceState.
     */
    public void navigateTo(Fragment frag) {
        mPushedFragments.add(frag);
        getSupportFragmentManager()
                .beginTransaction()
                .addToBackStack(null)
                .setCustomAnimations(com.lanravo.R.anim.slide_in_right,  com.lanravo.R.anim.slide_out_qtr_left, com.lanravo.R.anim.slide_in_qtr_left, com.lanravo.R.anim.slide_out_right)
                .replace(com.lanravo.R.id.contents_container, frag)
                .commitAllowingStateLoss();
    }

    /**
     * Hands any remaining pushes back to the Controller once an in-app notification is dismissed
     * early.
     */
    public void notificationDismissedEarly() {
        mController.handlePushNotifications();
    }

    /**
     * Dispatch is by request code first, so results of 1 or 2 only trigger exit or relaunch for
     * codes not matched above; request 13003 needs sReactInstanceManager to be set, and unmatched
     * results go to super and then to the Braintree handler.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 32459) {
            mController.onBillingPackageActivityResult(requestCode, resultCode, data);
        } else if (requestCode == SCREEN_RECORDING_PERMISSION_CODE) {
            if (resultCode == RESULT_OK) {
                LanravoContext.setReplayPermissions(resultCode, data);
            }
            GameUtils.startGame(this, false);
        } else if (requestCode == 13003) {
            sReactInstanceManager.onActivityResult(this, requestCode, resultCode, data);
        } else if (requestCode == 551) {
            RNCardIOModule.handleActivityResult(requestCode, data);
        } else if (resultCode == 1 || resultCode == 2 || requestCode == 4876) {

            // Either exits the app or relaunches it through RelaunchActivity, depending on the
            // preference.
            if (mLanravoPreferences.isExitAllowed()) {
                GameUtils.exitLanravo(this);
            } else {
                RelaunchActivity.relaunch(this);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
            mController.handleBraintreeDuringOnResume(this, resultCode, data);

        }


    }

    /**
     * Back priority: a consuming BackStackMonitor, then the native back stack, then React Native,
     * then the default; popping the last entry reports the home screen as appearing before the
     * pop.
     */
    @Override
    public void onBackPressed() {
        if (checkBackMonitors()) return;

        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            if (getSupportFragmentManager().getBackStackEntryCount() == 1) //Ended on the Home Screen
                homeActivityIsAppearing();

            getSupportFragmentManager().popBackStack();
        } else if (sReactInstanceManager != null) {
            sReactInstanceManager.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }


    /**
     * A connection change may unblock a deep link that was waiting for chat, so pending push links
     * are retried right after.
     */
    public void onChatClientConnectionChanged(boolean isConnected) {
        mController.onChatClientConnectionChanged(isConnected);
        mController.handlePendingPushMessageDeepLink();
    }

    /**
     * Injection must come before any use of mController; SoLoader is initialised before any React
     * Native call; a destroyed Unity activity ends onCreate early, skipping
     * continueWithReactNativeSetup; and while preloading runs, the rest is delayed by 1000 ms.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(null); //should never provide a saved state for home activity

        // ==================== MEMORY PROFILING START ====================
        MemoryProfiler.logMemoryWithContext(this, "HomeActivity", "onCreate_START");
        // ================================================================

        setContentView(com.lanravo.R.layout.activity_home);
        CrashlyticsUtils.instance().log("HomeActivity onCreate() started");

        // Initialize SoLoader before any React Native operations
        MemoryProfiler.logMemory("HomeActivity", "before_SoLoader");
        // SoLoader loads React Native's native libraries, so this has to run before any React
        // Native code does.
        com.facebook.soloader.SoLoader.init(getApplicationContext(), false);
        MemoryProfiler.logMemory("HomeActivity", "after_SoLoader");

        // Published before injection so static callers can reach this instance during the rest of
        // onCreate.
        sHomeActivity = this;
        LanravoApplicationDelegate.initDagger(this);


        inject(LanravoApplicationDelegate.getComponent(), this);

        try {
            venmoClient = new VenmoClient(this, null);
        } catch (NullPointerException e) {
            // the served Braintree (4.26) refuses a null BraintreeClient: no Venmo client then
            ContraUtils.log(TAG, "w", "VenmoClient not created: " + e.getMessage());
        }
        // Called even when venmoClient is null, so the Controller may receive a null client.
        mController.updateVenmoClient(this, venmoClient);
        setWindowMetricsIfNecessary();
        final Bundle extras = getIntent().getExtras();
        mController.setActivity(this);
        LanravoUserPreferences.instance(this).registerOnSharedPreferenceChangeListener(this);
        lanravoAudioController = LanravoAudioController.getInstance(this);

        LanravoAudioController.setSFXSound(com.lanravo.R.raw.sound_win_skz);

        final LanravoPreferences lanravoPreferences = LanravoPreferences.instance(this);

        // The install event is sent only once, since sendDeveloperInstallEvent sets the flag
        // checked here.
        if (!lanravoPreferences.hasSentDeveloperInstallEvent()) {
            sendDeveloperInstallEvent();
        }

        ContraUtils.log(TAG, "d", "onCreate HOME");

        if (isUnityDestroyed()) {
            ContraUtils.log(TAG, "d", "onCreate skip for Unity");
            return;
        }

        // ==================== MEMORY GUARD: CAPTURE UNITY BASELINE ====================
        // Do this early in onCreate after Unity is settled
        try {
            MemoryGuard memoryGuard = MemoryGuard.getInstance(this);
            memoryGuard.captureUnityBaseline();
        } catch (Exception e) {
            ContraUtils.log(TAG, "w", "Failed to capture Unity baseline: " + e.getMessage());
        }

        MemoryProfiler.snapshot(this, "HOME_AFTER_UNITY");

        // Defer React Native init while PreLaunchManager is still downloading

        if (LanravoApplicationDelegate.getPreLaunchManager() != null && LanravoApplicationDelegate.getPreLaunchManager().isPreLoadingInProgress()) {
            ContraUtils.log(TAG, "i", "\u23f3 COORDINATION: PreLaunchManager downloading, deferring RN init to avoid memory collision");
            new Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                ContraUtils.log(TAG, "i", "\u2713 COORDINATION: Proceeding with RN init after PreLaunch grace period");
                continueWithReactNativeSetup(extras, lanravoPreferences);
            }, 1000);
            return;
        }

        // Continue with onCreate if PreLaunchManager is already complete
        continueWithReactNativeSetup(extras, lanravoPreferences);
    }

    /**
     * Marks the React root view for recreation and tears down listeners and music; for a dead
     * Unity activity it only clears the static reference. Otherwise it nulls mLanravoApi so late
     * callbacks such as fetchAdUnitsOnly see null and stop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        CrashlyticsUtils.instance().log("HomeActivity onDestroy() started");
        forceRecreateReactRootView = true;

        LanravoUserPreferences.instance(this).unregisterOnSharedPreferenceChangeListener(this);
        lanravoAudioController.destroyLanravoBackgroundMusic();



        ContraUtils.log(TAG, "d", "onDestroy");

        if (isUnityDestroyed()) {
            ContraUtils.log(TAG, "d", "onDestroy skip for dead Unity");
            if (this == sHomeActivity) {
                sHomeActivity = null;
            }
            return;
        }

        mLanravoApi = null;
        synchronized (this) {
            mController.clearPushNotifications();
        }

        if (this == sHomeActivity) {
            sHomeActivity = null;
        }
        CrashlyticsUtils.instance().log("HomeActivity onDestroy() finished");
    }

    /**
     * Stores the mount state and, when the Controller is injected, retries pending push deep links
     * and sets the initial UI visibility on the UI thread.
     */
    public void onHomeScreenMountChanged(boolean isMounted) {
        mIsHomeScreenMounted = isMounted;
        if (mController != null) {
            mController.handlePendingPushMessageDeepLink();

            this.runOnUiThread(() ->
                mController.setInitialUiVisibility(Build.MODEL)
            );
        }
    }

    // Shows the React Native dev options on the menu key when dev support is enabled
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The dev options dialog only opens when a React instance exists, dev support is on and
        // the key is MENU; other keys go to super.
        if (sReactInstanceManager != null && sReactInstanceManager.getDevSupportManager().getDevSupportEnabled() && keyCode == KeyEvent.KEYCODE_MENU) {
            sReactInstanceManager.showDevOptionsDialog();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * setIntent makes the new intent what completeOnResume reads later; handleLaunchIntent routes
     * it right away and removes the push extra so it is not handled twice.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        CrashlyticsUtils.instance().log("HomeActivity onNewIntent() called");
        super.onNewIntent(intent);

        setIntent(intent);

        if (intent != null) {
            ContraUtils.log(TAG, "d", String.format("onNewIntent %s", intent.toString()));
        }

        handleLaunchIntent(intent);

    }

    /**
     * React host pause is skipped while sync matchmaking runs, and its AssertionError is only
     * printed; the bus unregister calls are wrapped so their failures are only printed, and
     * cookies are flushed to storage.
     */
    @Override
    protected void onPause() {
        super.onPause();
        ContraUtils.log(TAG, "d", "onPause");

        if (isUnityDestroyed()) {
            ContraUtils.log(TAG, "d", "onPause skip for dead Unity");
            return;
        }

        if (sReactInstanceManager != null && !mLanravoUserPreferences.isCurrentlySyncMatchmaking()) {
            try {
                sReactInstanceManager.onHostPause(this);
            } catch (AssertionError error) {
                error.printStackTrace();
            }
        }

        mCognitoLifecycleOwner.onPauseSession();

        try {
            SingletonBus.INSTANCE.unregister(this);
            SingletonBus.INSTANCE.setPaused(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            PushRouter.PUSH_MESSAGE_BUS.unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        updateAppBadgeCount();
        try {
            CookieManager.getInstance().flush();
        } catch (Exception e) {
            ContraUtils.log(getClass().getSimpleName(), "e", "Error storing cookies " + e.getMessage());
        }
    }

    /**
     * Delivered by PUSH_MESSAGE_BUS only between completeOnResume and onPause, while this activity
     * is registered.
     */
    @Subscribe
    public void onPushAvailable(PushMessage pushMessage) {
        ContraUtils.log(TAG, "d", String.format("onPushAvailable: %s", pushMessage));
        mController.onPushAvailable(pushMessage);
    }

    /**
     * One-shot: once the React context exists, the welcome-back check runs, this listener is
     * removed and the background is set up.
     */
    @Override
    public void onReactContextInitialized(ReactContext reactContext) {
        checkForWelcomeBack();
        sReactInstanceManager.removeReactInstanceEventListener(this);
        setupBackground();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Only resets the saved-state flag.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        this.savedInstanceState = false;
        ContraUtils.log(TAG, "d", "onRestoreInstanceState");
        CrashlyticsUtils.instance().log("HomeActivity onRestoreInstanceState() called");
    }

    /**
     * With developer support on, the resume work runs 200 ms later on a Handler; otherwise it runs
     * at once.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (mReactController.useDeveloperSupport()) {
            HomeActivity homeActivity = this;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    homeActivity.completeOnResume(homeActivity);
                }
            }, 200);
        } else {
            completeOnResume(this);
        }


    }

    /**
     * From here until the next restore, onStart or completeOnResume, fragment dialogs are deferred
     * by showPromoCodeCongrats.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        this.savedInstanceState = true;
        ContraUtils.log(TAG, "d", "onSaveInstanceState");
        CrashlyticsUtils.instance().log("HomeActivity onSaveInstanceState() called");
    }

    /**
     * Gets the React instance, with memory checks around it, and sets up the root view. The
     * loading indicator is shown only when no root view exists yet, and it is hidden in the
     * finally block even if setup throws. The one-shot launch extras are handled and removed
     * afterwards.
     */
    @Override
    protected void onStart() {
        super.onStart();
        CrashlyticsUtils.instance().log("HomeActivity onStart() started");
        final Bundle extras = getIntent().getExtras();

        // Initialize/Load React Native
        MemoryProfiler.logMemoryWithContext(this, "HomeActivity", "onStart_START");
        // ================== BASELINE: Check if preloaded RN available ==================
        boolean instanceReady = RNPreInitTracker.isInstanceManagerReady();
        ContraUtils.log(TAG, "i", "\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557");
        if (instanceReady) {
            ContraUtils.log(TAG, "i", "\u2551  RN INIT (PRE-BUILT PATH \u2014 lightweight)                  \u2551");
        } else {
            ContraUtils.log(TAG, "i", "\u2551  RN INIT (FALLBACK PATH \u2014 full init with MemoryGuard)    \u2551");
        }
        ContraUtils.log(TAG, "i", "\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d");
        RNPreInitTracker.logStatus(this, "HomeActivity onStart");
        MemoryProfiler.snapshot(this, "HOME_BEFORE_RN_INIT");

        // The loading indicator is needed only when no React root view exists yet.
        boolean needsToggle = !mController.hasExistingReactRootView();
        if (needsToggle) {
            toggleLoadingIndicator(true);
        }

        try {
            final MemoryGuard memoryGuard = MemoryGuard.getInstance(this);
            DeviceCapabilityManager deviceMgr = DeviceCapabilityManager.getInstance(this);
            ContraUtils.log(TAG, "i", String.format("Device: %s  MaxHeap: %dMB  Status: %s",
                    deviceMgr.getDeviceCapability(),
                    deviceMgr.getMaxHeapMB(),
                    memoryGuard.getStatusString()));

            MemoryGuard.MemoryCheckResult preCheck = memoryGuard.preFlightCheck();
            // For WAIT_FOR_MEMORY, REQUEST_UNITY_RELEASE or ABORT, Unity is asked to release
            // memory if active, GC runs, and the code waits up to 5000 ms for ABORT or 3000 ms
            // otherwise before going on.
            if (preCheck.decision == MemoryGuard.InitDecision.WAIT_FOR_MEMORY
                    || preCheck.decision == MemoryGuard.InitDecision.REQUEST_UNITY_RELEASE
                    || preCheck.decision == MemoryGuard.InitDecision.ABORT) {
                ContraUtils.log(TAG, "w", "Memory not optimal \u2014 performing pre-init cleanup");
                if (UnityUtils.isUnityActive()) {
                    UnityUtils.requestMemoryRelease(this);
                }
                memoryGuard.performAggressiveGC();
                memoryGuard.waitForSafeMemory(
                    preCheck.decision == MemoryGuard.InitDecision.ABORT ? 5000L : 3000L
                );
                MemoryProfiler.logMemory("HomeActivity", "after_pre_init_cleanup");
            } else if (preCheck.decision == MemoryGuard.InitDecision.PROCEED_MONITORED) {
                ContraUtils.log(TAG, "i", "Memory adequate \u2014 proceeding with monitoring (no cleanup)");
            }
            memoryGuard.startAsyncMonitoring();

            // ================== BASELINE or OPTIMIZED PATH ==================
            if (instanceReady) {
                // Pre-built path: get the preloaded instance
                ContraUtils.log(TAG, "i", "Pre-built path: getReactInstanceManager (cached)");
                MemoryProfiler.logMemory("HomeActivity", "prebuilt_getReactInstanceManager");

                sReactInstanceManager = mController.getReactInstanceManager();

            } else {
                // FALLBACK PATH: the instance is built here
                ContraUtils.log(TAG, "i", "Fallback path: getReactInstanceManager (building)");
                MemoryProfiler.logMemory("HomeActivity", "fallback_getReactInstanceManager");

                sReactInstanceManager = mController.getReactInstanceManager();
            }

            mController.updateOtaAndThemeOnBackground();

            // Developer support raises the logging level for com.amazonaws to ALL.
            if (mController.useDeveloperSupport()) {
                java.util.logging.Logger.getLogger("com.amazonaws").setLevel(Level.ALL);
            }

            MemoryProfiler.logMemory("HomeActivity", "before_setupReactRootView");
            mController.setupReactRootView(extras);
            MemoryProfiler.logMemory("HomeActivity", "after_setupReactRootView");

            memoryGuard.stopAsyncMonitoring();
            memoryGuard.logStatus(instanceReady ? "RN_INIT_COMPLETE_PREBUILT" : "RN_INIT_COMPLETE_FALLBACK");

            MemoryProfiler.snapshot(this, "HOME_AFTER_RN_INIT");

            // BASELINE: Log path-specific comparisons for tracking improvement impact
            MemoryLogger.logSnapshotComparison(
                "HomeActivity RN Init Impact (path=" + (instanceReady ? "prebuilt" : "fallback") + ")",
                "HOME_BEFORE_RN_INIT", "HOME_AFTER_RN_INIT"
            );

            if (instanceReady) {
                // If pre-built path, show full impact including staged baseline
                MemoryLogger.logSnapshotComparison(
                    "Total RN Impact (LoadingActivity baseline \u2192 HomeActivity end)",
                    "RN_STAGED_BASELINE", "HOME_AFTER_RN_INIT"
                );
            }

            MemoryProfiler.logDelta("HOME_AFTER_UNITY", "HOME_AFTER_RN_INIT");
            MemoryLogger.logMemoryState(this, "HomeActivity RN Init Done (path=" + (instanceReady ? "prebuilt" : "fallback") + ")");
            RNPreInitTracker.logStatus(this, "HomeActivity RN Init Complete");
        } finally {
            if (needsToggle) {
                toggleLoadingIndicator(false);
            }
        }
        // Reset only after the root view is set up, so a recreation requested by onDestroy is
        // honoured by this onStart.
        forceRecreateReactRootView = false;
        this.handleHomeScreenSuspensionForPLOW(extras);
        this.handleRefreshForNonPLOW(extras);
        // One-shot launch extras are removed so later onStart or resume calls on the same intent
        // do not replay them.
        getIntent().removeExtra("USER_DID_LOGIN");
        getIntent().removeExtra("LAUNCH_SSO");
        getIntent().removeExtra("BEGIN_FTUE_MATCH");
        getIntent().removeExtra("FTUE_TOURNAMENT");
        getIntent().removeExtra(FORCE_RECREATE_REACT_VIEW);
        setupPermanentNavMenu();
        setupBackground();
        mController.setupSystemUiVisibility(Build.MODEL);

        // Check if we have to push a specific deep link
        if (mDeepLinkUtil.hasPendingDeepLinkHost()) {
            mDeepLinkUtil.processPendingDeepLinkHost(false);
        } else {
            mDeepLinkUtil.processPendingDeepLinkIntent(false);
        }
        ContraUtils.log(TAG, "d", "OnStart");
        savedInstanceState = false;

        // A dead Unity activity skips the music, the active flag and the badge update, but only
        // after React setup has already run.
        if (isUnityDestroyed()) {
            ContraUtils.log(TAG, "d", "onStart skip for Unity");
            return;
        }

        lanravoAudioController.playLanravoBackgroundMusic(this);
        isActive = true;
        if(!isRegistered) {
            isRegistered = true;
        }
        updateAppBadgeCount();
        CrashlyticsUtils.instance().log("HomeActivity onStart() finished");
    }

    @Override
    protected void onStop() {
        super.onStop();
        CrashlyticsUtils.instance().log("HomeActivity onStop() started");
        ContraUtils.log(TAG, "d", "OnStop");

        // Music and the active flag are left alone when Unity is dead; otherwise music stops and
        // the Controller updates OTA and theme.
        if (isUnityDestroyed()) {
            ContraUtils.log(TAG, "d", "onStop skip for dead Unity");
            return;
        }

        lanravoAudioController.stopLanravoBackgroundMusic();
        isActive = false;
        mController.updateOtaAndThemeOnBackground();
        CrashlyticsUtils.instance().log("HomeActivity onStop() finished");
    }

    @Override
    public void inject(LanravoApplicationDelegate.AppComponent appComponent, HomeActivity activity) {
        mHomeActivityComponent = appComponent.homeActivityBuilder()
                .homeActivity(activity)
                .activityModule(new ActivityModule())
                .build();

        mHomeActivityComponent.inject(this);
    }

    /**
     * Registered in onCreate and unregistered in onDestroy, but changes are ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
    }



    public void presentShareView(String subject, String text, String link, String imageURL, boolean screenShot) {

        File imageFile = null;
        boolean isImageNull = imageURL == null || imageURL.equals("");
        boolean isFilePath = true;

        // Decide logic to tackle image sharing.

        if (screenShot) {
            imageFile = takeScreenshot();
            isFilePath = true;
        } else {

            if (!isImageNull)
                isFilePath = !imageURL.substring(0, 4).equals("http"); // if true then imageURL would be file path
            else
                isFilePath = true; // proceed with blank no image

            if (isFilePath && !isImageNull)
                imageFile = getImageFile(imageURL); // it is image path
        }

        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            String http = "";
            String body = text;
            if (link != null && !link.isEmpty()) {
                http = link;
                body = http == null ? text : text + "\n" + http;
            }

            if (imageFile != null || (!isImageNull && !isFilePath)) {
                shareIntent.setType("image/*");
            } else {
                shareIntent.setType("text/plain");
            }

            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            shareIntent.putExtra(Intent.EXTRA_TEXT, body);

            // Remote images are downloaded before sharing
            if (!isImageNull && imageFile == null && !isFilePath) {
                presentShareViewForRemoteImage(subject, text, link, imageURL);
                return;
            }

            // Local files are shared through the FileProvider authority package name +
            // ".com.lanravo.fileprovider", so the file must be under a path that provider exposes.
            if (imageFile != null)
                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".com.lanravo.fileprovider", imageFile));
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(this, Intent.createChooser(shareIntent, "Share image using"));
            if (imageFile != null)
                imageFile.deleteOnExit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void resetPasswordRequestSent() {
        GeneralAlertDialog.newInstance(com.lanravo.R.string.skz_password_reset_sent, false, true, false)
                .show(getSupportFragmentManager());
    }

    /**
     * Tapping the notification relaunches this activity with SYNC_LOCAL_NOTIFICATION, which
     * handleLaunchIntent turns into a switch to the PLAY tab. Notification id 0 makes each new
     * notification replace the previous one.
     */
    public void sendLocalNotification(String title, String text) {
        Intent intent = new Intent(this, HomeActivity.class);
        intent.putExtra("SYNC_LOCAL_NOTIFICATION", true);
        // Masking with 0xfffffff keeps the request code in 28 bits, so it is a non-negative int
        // that changes with the clock; FLAG_IMMUTABLE is required on newer platform levels.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int)(System.currentTimeMillis() & 0xfffffff), intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Drawable drawable = this.getPackageManager().getApplicationIcon(this.getApplicationInfo());
        Bitmap bm = AppUtils.getBitmapFromDrawable(drawable);
        Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setChannelId(CHANNEL_ID)
                .setSmallIcon(com.lanravo.R.drawable.search_icon)
                .setLargeIcon(bm)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle()
                .bigText(text))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_SOUND).build();

        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created before notify on API 26 and later; creating an existing channel
        // again has no effect.
        initializeNotificationChannel();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(mChannel);
        }
        // Issue the notification.
        notificationManager.notify(0 , notification);
    }

    /**
     * Replaces the fragment's arguments with a copy of the map: strings as strings, numbers as
     * float (3 gives 3.0f, and 16777217 rounds to 16777216.0f), booleans as booleans; null, map
     * and array values are skipped.
     */
    void setArguments(Fragment frag, ReadableMap readableMap) {
        frag.setArguments(new Bundle());
        final ReadableMapKeySetIterator keySetIterator = readableMap.keySetIterator();
        String key;

        while (keySetIterator.hasNextKey()) {
            key = keySetIterator.nextKey();
            switch (readableMap.getType(key)) {
                case String:
                    frag.getArguments().putString(key, readableMap.getString(key));
                    break;
                case Number:
                    frag.getArguments().putFloat(key, (float) readableMap.getDouble(key));
                    break;
                case Boolean:
                    frag.getArguments().putBoolean(key, readableMap.getBoolean(key));
                    break;
            }
        }
    }

    /**
     * Shows the reset dialog; once the reset is sent, resetPasswordRequestSent shows the
     * confirmation alert.
     */
    public void showForgotLoginDialog() {
        ForgotLoginDialog.newInstance().show(getSupportFragmentManager(), "forgot_login_dialog");
    }

    /**
     * Shows the notification inside frame_parent_layout, and logs it first.
     */
    public void showInAppNotification(InAppNotification notification) {
        ContraUtils.log(TAG, "d", String.format("InAppNotification: %s", notification));
        InAppNotification.show(notification, getSupportFragmentManager(), com.lanravo.R.id.frame_parent_layout);
    }

    /**
     * After onSaveInstanceState the dialog and user refresh are stored in deferredTransaction and
     * run on the next completeOnResume; a second deferral before then overwrites the first.
     */
    public void showPromoCodeCongrats(ReadableMap promoCodeAsMap) {
        final PromoClaimedDialog promoClaimedDialog = PromoClaimedDialog.newInstance(PromoCode.createFromReadableMap(promoCodeAsMap));
        if (!savedInstanceState) {
            promoClaimedDialog.show(getSupportFragmentManager(), "claimed");
            UserUtils.updateUser(this);
        } else {
            ContraUtils.log(TAG, "d", "deferring promo code congrats, onSaveInstanceState has fired");
            deferredTransaction = () -> {
                promoClaimedDialog.show(getSupportFragmentManager(), "claimed");
                UserUtils.updateUser(HomeActivity.this);
            };
        }
    }

    /**
     * Show requests are ignored while the post-match flag is set, but hide requests always reach
     * super, so a hide is never lost.
     */
    @Override
    public void toggleLoadingIndicator(boolean show) {

        if (show && HomeActivity.getSkipProgressModalForPostMatchResult()) {
            return;
        }

        super.toggleLoadingIndicator(show);
    }

    private void registerLocationPermissionResultListener() {
    }

    /**
     * Logs a fixed marker through the imported Logger, then starts the activity from the given
     * context; a null intent is ignored.
     */
    public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context p0, Intent p1) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (p1 == null) {
            return;
        }
        p0.startActivity(p1);
    }



    /**
     * completeOnResume calls onResumeSession and onPause calls onPauseSession, so the two stay
     * paired with the activity's resumed state.
     */
    public interface CognitoLifecycleOwner {
        void onResumeSession();

        void onPauseSession();
    }

    /**
     * Scope for the activity subcomponent: a binding marked with it is created once per Component.
     */
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @Scope
    @interface HomeActivityScope {
    }

    /**
     * Empty module that the Component builder needs as an instance.
     */
    @dagger.Module
    public class ActivityModule {
    }

    /**
     * Binds Controller to HomeActivityControllerImpl within HomeActivityScope, so the injected
     * mController is one instance per subcomponent.
     */
    @dagger.Module
    abstract static class AbstractModule {
        @HomeActivityScope
        @Binds
        public abstract Controller bindController(HomeActivityControllerImpl controller);
    }

    /**
     * Operations the activity hands to its injected controller: React root view and instance
     * handling, push routing, billing and Braintree results, chat state and system UI visibility.
     */
    public interface Controller {
        boolean hasExistingReactRootView();

        ReactInstanceManager getReactInstanceManager();

        void setupReactRootView(@Nullable Bundle extras);

        void setInitialUiVisibility(@SuppressWarnings("SameParameterValue") String model);

        void setupSystemUiVisibility(@SuppressWarnings("SameParameterValue") String model);

        void handleBraintreeDuringOnResume(HomeActivity activity, int resultCode, Intent data);

        void updateVenmoClient(HomeActivity activity, VenmoClient venmoClient);

        void handlePendingPushMessageDeepLink();

        void handlePushMessageDeepLink(PushMessage pushMessage);

        void setActivity(HomeActivity activity);

        boolean useDeveloperSupport();

        void updateOtaAndThemeOnBackground();

        void clearPushNotifications();

        void handleStoredNotifications();

        void onBillingPackageActivityResult(@SuppressWarnings("SameParameterValue") int requestCode, int resultCode, Intent data);

        void onChatClientConnectionChanged(boolean isConnected);

        void handlePushNotifications();

        String getChatRoom(PushMessage pushMessage);

        void onPushAvailable(PushMessage pushMessage);
    }

    @HomeActivityScope
    @Subcomponent(modules = {ActivityModule.class, AbstractModule.class})
    public interface Component extends AndroidInjector<HomeActivity> {
        @Override
        void inject(HomeActivity instance);

        // Builder that binds the HomeActivity instance and takes the ActivityModule before build.
        @Subcomponent.Builder
        interface Builder {
            @BindsInstance
            Builder homeActivity(HomeActivity homeActivity);

            Builder activityModule(ActivityModule activityModule);

            Component build();
        }
    }

}
