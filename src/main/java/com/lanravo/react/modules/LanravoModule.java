/*
 * Connects the React Native JavaScript layer to the native Android host. JS calls the @ReactMethod
 * methods, which forward to HomeActivity, LoginUtil, AccountAuthController, the preference stores,
 * audio, permissions, Picasso and Cognito Sync, and answer through a Callback or Promise. Native
 * code talks back through static helpers; most of them fetch the newest instance from sInstance
 * and emit a named device event, dropping it when there is no instance or no active catalyst
 * instance. Several entry points poll with a Handler until HomeActivity.getHomeActivity() is
 * non-null. The sign-in paths share one reset sequence: user-changed, chat and matchmaking events,
 * a cleared progression cache, a home relaunch after 300 ms and an ad-unit fetch.
 */
package com.lanravo.react.modules;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.amazonaws.mobileconnectors.cognito.SyncConflict;
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;
import com.amazonaws.regions.Regions;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.UIBlock;
import com.facebook.react.uimanager.UIManagerModule;
import com.google.gson.Gson;
import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;
import com.safedk.android.utils.Logger;
import com.lanravo.R;
import com.lanravo.ReceivedEventCallback;
import com.lanravo.Lanravo;
import com.lanravo.LanravoActionManager;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.LanravoControlCenter;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.api.ApiCommon;
import com.lanravo.api.SingletonBus;
import com.lanravo.api.LanravoApi;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.db.LanravoDBHelper;
import com.lanravo.fragment.DebugMenuFragment;
import com.lanravo.fragment.FAQFragment;
import com.lanravo.fragment.ReactHomeFragment;
import com.lanravo.fragment.SignInFragment;
import com.lanravo.fragment.dialog.FedAuthSignInErrorDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.fragment.dialog.SignInErrorDialog;
import com.lanravo.model.AppLovinAdUnits;
import com.lanravo.model.Device;
import com.lanravo.model.Match;
import com.lanravo.model.User;
import com.lanravo.model.events.MatchSummaryEvent;
import com.lanravo.progression.internal.ProgressionCache;
import com.lanravo.push.ActivityLifecycleMonitor;
import com.lanravo.push.PushRouter;
import com.lanravo.push.local.LocalNotificationService;
import com.lanravo.react.LanravoReactNativeController;
import com.lanravo.react.views.SpotlightMaskedViewManager;
import com.lanravo.security.ReportScoreManager;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.sso.LanravoAccount.LanravoAccount;
import com.lanravo.sso.LanravoAccount.LanravoAccountPicker;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.sync.NetworkConnectivityManager;
import com.lanravo.tracking.LanravoIdentityProvider;
import com.lanravo.util.ApplicationBackgroundMonitor;
import com.lanravo.util.ConcurrencyUtil;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.CrashlyticsUtils;
import com.lanravo.util.DeviceDirector;
import com.lanravo.util.DeviceUtils;
import com.lanravo.util.GameSetting;
import com.lanravo.util.GameUtils;
import com.lanravo.util.LocationUtils;
import com.lanravo.util.LoginUtil;
import com.lanravo.util.PermissionUtils;
import com.lanravo.util.LanravoNativeBreadcrumbs;
import com.lanravo.util.LanravoStyleManager;
import com.lanravo.util.UserUtils;
import com.lanravo.util.ViewShot;
import com.lanravo.util.ViewUtils;
import com.lanravo.util.deeplink.DeepLinkUtil;
import com.lanravo.util.music.LanravoAudioController;
import com.lanravo.util.themeStyleManager.ThemeStyleManager;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import dagger.BindsInstance;
import dagger.Provides;
import dagger.Subcomponent;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Scope;

import retrofit.RetrofitError;
import retrofit.LanravoError;
import retrofit.client.Response;

/**
 * React Native bridge module exposed to JS as "LanravoModule". The most recently constructed
 * instance is kept in sInstance so that static code elsewhere can emit device events to JS through
 * it. Injected fields are filled in by the constructor, so they are usable once construction
 * returns.
 */
@SuppressWarnings({"unused", "SameReturnValue"})
@ReactModule(name = LanravoModule.REACT_CLASS)
public class LanravoModule extends ReactContextBaseJavaModule implements LanravoApplicationDelegate.LanravoComponentInitializer<LanravoApplicationDelegate.AppComponent, LanravoModule> {
    // Name returned by getName and registered through @ReactModule, so JS reaches the module under
    // this string. Several methods also use it as their log tag.
    public static final String REACT_CLASS = "LanravoModule";
    public static final String TAG = "LANRAVO_MODULE";
    // constants that are accessed from the React side
    public static final String COUNTRY_LIST = "SKZCountryList";
    public static final String COUNTRIES = "countries";
    public static final String LIST_SORTED = "listSortedByName";
    // Keys of the nested "App" map that getConstants builds. Only the entries getConstants
    // actually puts reach JS, so a constant declared here has no effect until it is put there.
    private static final String SDK_VERSION = "SDKVersion";
    private static final String PACKAGE_ID = "PackageId";
    private static final String APP_VERSION = "AppVersion";
    private static final String APP_VERSION_STRING = "AppVersionString";
    private static final String LOCALE = "Locale";
    private static final String ORIENTATION = "Orientation";
    private static final String IS_LANDSCAPE = "IsLandscape";
    private static final String APP_KEY = "App";
    private static final String APP_NAME = "Name";
    private static final String ICON_PATH = "IconPath";
    // Upper-case strings handed to callbacks by gamePresentationOrientation and
    // currentPresentationOrientation. setOrientation and the enter/exit promise methods resolve
    // with lower-case "landscape" or "portrait" instead, so JS sees two spellings depending on the
    // call.
    private static final String LANDSCAPE = "LANDSCAPE";
    private static final String PORTRAIT = "PORTRAIT";
    private static final String GAME_ID = "GameId";
    // Top-level keys of the constants map; ICON_PATH, GAME_ID and the other App keys go inside the
    // nested map instead.
    private static final String SERVER_URL = "SERVER_URL";
    private static final String OTA_BASE_PACKAGE_URL = "OTA_BASE_PACKAGE_URL";
    private static final String CUSTOM_THEME_URL = "CUSTOM_THEME_URL";
    // Key in the App map that carries the gameHasSyncBot preference.
    private static final String LANRAVO_HAS_SYNC_BOT = "GameHasSyncBot";
    // Event name emitted by disconnectChat. It goes through HomeActivity.emitRCTDeviceEvent rather
    // than through sInstance.
    private static final String DISCONNECT_CHAT = "DisconnectChat";
    // Keys read from shower params. iconURL is read only by showShowerForImage. isCoin picks the
    // icon in showShower and the gradient and size rules in loadImage and executeShowerAnimation.
    private static final String SHOWER_ICON_URL = "iconURL";
    private static final String SHOWER_IS_COIN = "isCoin";
    // Icon names that showShower passes to loadImage: the practice-currency key when isCoin is
    // true, the cash icon otherwise.
    static final String PRACTICE_CURRENCY_ICON_KEY = "practiceCurrencyFullIconLargeURI";
    static final String CASH_ICON_KEY = "ic_cash_skz.png";
    // Static, so it is shared by every module instance. It is set only by syncCognitoValues and
    // read by getCognitoValueForKey, setCognitoKeyToValue and syncCognito. syncCognito
    // dereferences it directly, so it must run only after syncCognitoValues has opened the
    // dataset.
    private static Dataset mDataset;
    // Replaced by every constructor, so static emitters target the most recently built module.
    // onCatalystInstanceDestroy clears it only while it still points at the instance being
    // destroyed.
    private static LanravoModule sInstance;
    /**
     * Start time in milliseconds that the session length is measured from
     */
    protected static long sessionLengthMillis = System.currentTimeMillis();
    /**
     * Whether the user did a deep link
     */
    private static boolean userDidDeepLink = false;
    // imageUri holds the URI of the last Picasso load started by loadImage.
    private LanravoPicassoTarget mTarget;
    private Uri imageUri;
    // Account store taken from the React context in the constructor. reloadUsernameLanravo renames
    // an account through it, and updateUserPassword updates a password through it.
    private AccountAuthController authController;
    // The @Inject fields are package-private because Dagger writes them directly. They stay null
    // until inject has run the subcomponent, which the constructor does last.
    @Inject
    DeviceUtils mDeviceUtils;
    @Inject
    LocationUtils mLocationUtils;
    @Inject
    DeepLinkUtil mDeepLinkUtil;
    @Inject
    ConcurrencyUtil mConcurrencyUtil;
    @Inject
    NetworkConnectivityManager mNetworkConnectivityManager;
    @Inject
    UserApi mUserApi;
    @Inject
    LanravoReactNativeController mReactController;
    @Inject
    ReportScoreManager mReportScoreManager;
    @Inject
    PreferencesManager.LanravoManager mLanravoPreferences;
    @Inject
    LanravoActionManager mLanravoActionManager;
    @Inject
    CrashlyticsUtils mCrashlyticsUtils;
    // Subcomponent built in inject; it is kept so the ConnectivityManager scoped to it lives as
    // long as the module.
    Component mLanravoModuleComponent;
    // Listener stored by displaySaveAccountFlow for JS to run later. It is run and cleared by
    // executeStoredSaveAccountFlowCompletion and cleared by clearStoredSaveAccountFlowCompletion.
    // Those methods reach it through getInstance(), so it lives on the newest module, and a new
    // flow overwrites a listener that was never run.
    private SaveAccountFlowListener saveAccountFlowCompletion;

    // The constructor takes the account controller first, publishes this as sInstance, then runs
    // field injection from the application-wide Dagger component.
    public LanravoModule(ReactApplicationContext reactContext) {
        super(reactContext);
        authController = AccountAuthController.getInstance(reactContext);

        sInstance = this;

        // Builds the per-module subcomponent and fills the @Inject fields; see inject.
        inject(LanravoApplicationDelegate.getComponent(), this);
    }

    /**
     * Sign in Federated User
     *
     * @param provider             Federated identity provider name
     * @param token                Federated identity token after signing in the user successfully
     * @param shouldArchiveUser    Flag to signal whether the federated user is being signed in when the OTA header is showing.
     * @param onLoginComplete      Post Login Success Callback
     * @param originalPromiseValue Resolve promise with value once completed
     */
    private void authenticateThirdPartyUser(String provider, String token, boolean shouldArchiveUser, final OnLoginComplete onLoginComplete, final Callback originalPromiseValue) {
        // HomeActivity comes from a static accessor and is passed both as context and as host to
        // loginWithIDP. That call takes a success runnable and a failure runnable. onLoginComplete
        // may be null, as it is from authenticateThirdPartyUserReact, while originalPromiseValue
        // is invoked on both paths.
        HomeActivity homeActivity = HomeActivity.getHomeActivity();
        LoginUtil.getInstance(homeActivity).loginWithIDP(provider, token, shouldArchiveUser, homeActivity, new Runnable() {
            @Override
            public void run() {
                // On success, onLoginComplete runs before the JS callback, so work such as
                // succesfulLogin has already started when JS receives true.
                if (onLoginComplete != null) {
                    onLoginComplete.success();
                }
                originalPromiseValue.invoke(Boolean.TRUE);
            }
        }, new Runnable() {
            @Override
            public void run() {
                // On failure, onLoginComplete runs before the JS callback, so failedLogin's dialog
                // is already requested when JS receives false.
                if (onLoginComplete != null) {
                    onLoginComplete.fail();
                }
                originalPromiseValue.invoke(Boolean.FALSE);
            }
        }, true, false);
    }

    // Emits BeginTournamentJoinFlow with the caller's map. The event is dropped, not queued, when
    // no module exists or the catalyst instance is not active.
    public static void beginTournamentJoinFlow(ReadableMap params) {
        LanravoModule esb = LanravoModule.getInstance();
        if (esb != null && esb.getReactApplicationContext().hasActiveCatalystInstance()) {
            esb.getReactApplicationContext()
               .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
               .emit("BeginTournamentJoinFlow", params);
        }
    }

    // Emits DidConnectToMatch with a null payload under the same drop rule.
    public static void didConnectToMatch() {
        LanravoModule esb = LanravoModule.getInstance();
        if (esb != null && esb.getReactApplicationContext().hasActiveCatalystInstance()) {
            esb.getReactApplicationContext()
               .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
               .emit("DidConnectToMatch", null);
        }
    }

    // Sets three tutorial-viewed flags to true in the private "lanravo" SharedPreferences file.
    // Existing values are overwritten and other keys are left as they are.
    public static void disableTutorialsForLogin(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("lanravo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Match stream tutorial
        editor.putBoolean("SKZFTUEMatchStreamTutorialViewed", true);
        // Showing Tabs
        editor.putBoolean("SKZFTUETabTutorialViewed", true);
        // Store Tutorial
        editor.putBoolean("@@@FTUE@@@hasSeenStoreTutorialSKZ", true);
        // commit writes synchronously to the "lanravo" preferences file, so the flags are on disk
        // before this returns.
        editor.commit();
    }

    // Emits with an empty string payload.
    public static void disconnectChat() {
        HomeActivity.emitRCTDeviceEvent(DISCONNECT_CHAT, "");
    }

    // When the module or its catalyst instance is not ready, retries every 500 ms and lowers
    // timeout by 500 each time, giving up once timeout is 0 or less. With timeout 1200 the
    // attempts carry 1200, 700, 200 and -300; the last one fails and stops after about 1.5 s.
    // Giving up stores no listener and emits nothing, so the listener is never called. new
    // Handler() binds to the calling thread's Looper, so the caller must be on a Looper thread.
    public static void displaySaveAccountFlow(final WritableMap ageVerifyProps, final WritableMap saveAccountProps, final WritableMap emailVerifyProps, final SaveAccountFlowListener saveAccountFlowCompletion, final int timeout) {
        LanravoModule esb = LanravoModule.getInstance();
        if (esb == null || esb.getReactApplicationContext() == null || !esb.getReactApplicationContext().hasActiveCatalystInstance()) {
            if (timeout > 0) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ContraUtils.log(REACT_CLASS, "d", "React Context not initialized fully. Waiting and retrying in 500ms...");
                        displaySaveAccountFlow(ageVerifyProps, saveAccountProps, emailVerifyProps, saveAccountFlowCompletion, timeout - 500);
                    }
                }, 500);
            }
        } else {
            // Ready path. The listener is stored before the event is emitted, so JS already finds
            // it when it reacts to DisplaySaveAccountFlow.
            ContraUtils.log(REACT_CLASS, "d", "React Context not initialized. Displayed save account");
            esb.saveAccountFlowCompletion = saveAccountFlowCompletion;
            // The payload carries the three prop maps under fixed keys. The maps are put into
            // args, so callers should not reuse them afterwards.
            WritableMap args = Arguments.createMap();
            args.putMap("emailVerifyProps", emailVerifyProps);
            args.putMap("saveAccountProps", saveAccountProps);
            args.putMap("ageVerifyProps", ageVerifyProps);
            esb.getReactApplicationContext()
               .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
               .emit("DisplaySaveAccountFlow", args);
        }
    }

    // Adds 5 to 10 ImageViews to the frame_parent_layout FrameLayout, or as many as currencyCount
    // gives, capped at 10. Each view flies along a quadratic curve from a jittered start point
    // toward the end point, pops in, shrinks and fades, and is removed when its movement ends.
    // Coordinates and sizes arrive in dp and are turned into pixels with the screen density. The
    // whole body is in one try block, so a missing key or view stops the coins not yet created
    // while those already added keep animating.
    private static void executeShowerAnimation(ReadableMap params, Bitmap mBitMap, final HomeActivity activity) {
        // isCoin is true only when the key is present and true. A missing key counts as cash here,
        // but the size branch below tests for the key's presence separately.
        boolean isCoin = params.hasKey(SHOWER_IS_COIN) && params.getBoolean(SHOWER_IS_COIN);
        try {
            Configuration configuration = activity.getResources().getConfiguration();
            Random rand = new Random();
            ReadableMap endSize = params.getMap("endSize");
            // densityDpi / 160 gives the pixel scale. With an endSize width of 24 at density 2.75,
            // currencySize is 66 px; it is the target size the coins shrink toward and the margin
            // taken off the end point.
            float density = (float) configuration.densityDpi / DisplayMetrics.DENSITY_DEFAULT; // e.g. 2.75
            double currencySize = density * endSize.getDouble("width");

            // Attempt to hook up cash/coin to the main layout
            final FrameLayout animationParentView = ((FrameLayout) HomeActivity.getHomeActivity().findViewById(R.id.frame_parent_layout));
            // The start point is scaled from dp to px and truncated to int, so (10.5, 20) at
            // density 2.75 becomes (28, 55).
            final ReadableMap startPointMap = params.getMap("startPoint");
            Point startPoint = new Point((int) (startPointMap.getDouble("x") * density), (int) (startPointMap.getDouble("y") * density));

            // Offset the end point by the status bar height
            ReadableMap endPointMap = params.getMap("endPoint");
            // The status-bar height comes from the ExtraDimensionsModule constants of the current
            // React context. If the constant is absent or not a Float, unboxing or the cast throws
            // and the catch below ends the animation.
            ExtraDimensionsModule extraDimensions = LanravoApplicationDelegate.getReactController().getReactInstanceManager().getCurrentReactContext().getNativeModule(ExtraDimensionsModule.class);
            Map<String, Object> exts = extraDimensions.getConstants();
            float realHeight = (Float) exts.get("STATUS_BAR_HEIGHT");
            // The end point is moved up and left by currencySize, and up again by the status bar.
            // With end (100, 50), density 2.75, currencySize 66 and a 63 px status bar: x = 275 -
            // 66 = 209 and y = 137.5 - 63 - 66 = 8.5, truncated to 8.
            Point endPoint = new Point((int) (endPointMap.getDouble("x") * density - (currencySize)), (int) (endPointMap.getDouble("y") * density - realHeight - (currencySize)));
            // Determine the number of coins we are animating
            int currencyCount = 0;
            // The count is read only when the value is a Number, and min caps it at 10. A missing
            // or non-numeric value leaves 0.
            if (params.hasKey("currencyCount") && params.getType("currencyCount").equals(ReadableType.Number)) {
                currencyCount = Math.min(params.getInt("currencyCount"), 10);
            }

            // An explicit 0 is treated like a missing count: nextInt(6) yields 0 to 5, so 5 to 10
            // coins are drawn. A negative count is not replaced and the loop below runs zero
            // times.
            if (currencyCount == 0) {
                // If we are not passed the currency explicitly
                currencyCount = (5 + rand.nextInt(6));
            }

            // Every pass creates its own view, path and animators, so the coins share nothing but
            // the bitmap and the parent view.
            for (int coin = 0; coin < currencyCount; coin++) {
                // Add image view to move it around
                final ImageView currencyImageView = new ImageView(activity);

                // All coins draw the same Bitmap instance; the views only reference it.
                currencyImageView.setImageBitmap(mBitMap);
                currencyImageView.setAlpha(1f);
                // Add some perturbation to the starting point
                Point perturbedStartPoint = new Point(startPoint.x + (rand.nextInt(30) - 10),
                                                      startPoint.y + (rand.nextInt(30) - 10));

                // Create a midpoint where the coin should elevate toward
                Point midPoint;
                // The start is first jittered by nextInt(30) - 10, that is -10 to 19 px on each
                // axis. The midpoint is the curve's control point: in landscape it sits 80 to 159
                // px left and 120 to 199 px above the start; in portrait it sits 20 to 79 px right
                // and 180 to 239 px above.
                if (LanravoApplicationDelegate.getDeviceUtils().isLandscapeOrientation()) {
                    midPoint = new Point(perturbedStartPoint.x - (80 + rand.nextInt(80)),
                                         perturbedStartPoint.y - (120 + rand.nextInt(80)));
                } else {
                    midPoint = new Point(perturbedStartPoint.x + (20 + rand.nextInt(60)),
                                         perturbedStartPoint.y - (180 + rand.nextInt(60)));
                }

                // Show the view
                animationParentView.addView(currencyImageView);
                // The view is added to the parent before its layout params are set;
                // setLayoutParams below replaces the parent's defaults.
                currencyImageView.setVisibility(View.VISIBLE);

                // Determine the size of the coin to be animated
                FrameLayout.LayoutParams imageViewParams;
                // imageSize is the base size that later sets the shrink target, so it is computed
                // in both branches.
                int imageSize;
                // The startSize branch runs only when the isCoin key is absent, not merely false,
                // and startSize is present. With startSize 20 x 30, base 66 and plusSize 2, the
                // view is 88 x 98 px and imageSize = (86 + 96) / 2 + 2 + 66 = 159.
                if (!params.hasKey(SHOWER_IS_COIN) && params.hasKey("startSize")) {
                    int plusSize = rand.nextInt(5);
                    int baseSize = (int) currencySize;
                    int initialWidth = params.getMap("startSize").getInt("width") + baseSize;
                    int initialHeight = params.getMap("startSize").getInt("height") + baseSize;
                    imageSize = (initialWidth + initialHeight) / 2 + plusSize + baseSize;
                    imageViewParams = new FrameLayout.LayoutParams(initialWidth + plusSize, initialHeight + plusSize, Gravity.CENTER);
                } else {
                    // Otherwise the view is square: currencySize plus 0 to 39 px for a coin, or
                    // plus 0 to 59 px for cash. With a base of 66 a cash coin is 66 to 125 px
                    // wide.
                    imageSize = (int) ((isCoin ? rand.nextInt(40) : rand.nextInt(60)) + currencySize);
                    imageViewParams = new FrameLayout.LayoutParams(imageSize, imageSize, Gravity.CENTER);
                }
                // Add currency to container
                currencyImageView.setLayoutParams(imageViewParams);
                // setX/setY place the view's top-left corner at the jittered start, in the
                // parent's pixel space.
                currencyImageView.setX(perturbedStartPoint.x);
                currencyImageView.setY(perturbedStartPoint.y);
                currencyImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                // Actual animation
                final Path animationPath = new Path();
                // The path runs from the start to the end point, bending toward midPoint as a
                // quadratic Bézier; getPosTan later samples positions along it.
                animationPath.moveTo(perturbedStartPoint.x, perturbedStartPoint.y);
                animationPath.quadTo(midPoint.x, midPoint.y, endPoint.x, endPoint.y);
                animationPath.setLastPoint(endPoint.x, endPoint.y);

                // The divisor spreads the coins' durations. Each coin adds divisor / count × its
                // index, so the last of 8 coins with divisor 0.6 runs about 0.525 s longer than
                // the first.
                double pointsDivisor;
                if (currencyCount < 5) {
                    pointsDivisor = .4f;
                } else if (currencyCount < 100) {
                    pointsDivisor = .6f;
                } else if (currencyCount < 500) {
                    pointsDivisor = 1f;
                } else if (currencyCount < 1000) {
                    pointsDivisor = 1.2f;
                } else {
                    pointsDivisor = 1.5f;
                }
                // pointsDivisor staggers each coin's duration based on how many coins are shown
                float animationDuration = (float) (0.9f + ((rand.nextInt(10) / 20f)) + (pointsDivisor / currencyCount) * coin);

                // The duration is 0.9 s, plus nextInt(10) / 20 (0 to 0.45 s), plus the stagger.
                // For 8 coins, coin index 4 and a random 3: 0.9 + 0.15 + 0.075 × 4 = 1.35 s.
                ValueAnimator progressionAnimator = ValueAnimator.ofFloat(0f, 1f);
                // Moves the view along the path. The AnimatorSet below is given its own duration,
                // which it applies to this child, so the movement lasts the full
                // animationDuration.
                progressionAnimator.setDuration((long) ((animationDuration - 0.2) * 1000));
                progressionAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    // One buffer per coin that getPosTan writes the x, y position into on every
                    // frame.
                    private float[] point = new float[2];

                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        Float progress = (Float) animation.getAnimatedValue();
                        // The path length times progress gives the distance travelled along the
                        // curve. Progress comes through the set's AccelerateDecelerate
                        // interpolator, so the coin starts slow, speeds up and eases into the end.
                        PathMeasure pathMeasure = new PathMeasure(animationPath, false);
                        pathMeasure.getPosTan(pathMeasure.getLength() * progress, point, null);
                        currencyImageView.setX(point[0]);
                        currencyImageView.setY(point[1]);
                    }
                });

                // The fade starts at duration - 0.4 s and lasts 0.4 s, so it ends together with
                // the movement: 0.95 s to 1.35 s in the example. It is started on its own, outside
                // the set.
                ValueAnimator progressionAlphaAnimator = ValueAnimator.ofFloat(1, 0);
                progressionAlphaAnimator.setStartDelay((long) ((animationDuration - 0.4f) * 1000));
                progressionAlphaAnimator.setDuration(400);
                progressionAlphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        Float progress = (Float) animation.getAnimatedValue();
                        currencyImageView.setAlpha(progress);
                    }
                });

                // Pop-in from 10% to full size over the first 200 ms. The shrink starts at least
                // 0.3 s in, since the duration is at least 0.9 s, so the two scale animators do
                // not overlap.
                ValueAnimator startUpScale = ValueAnimator.ofFloat(0.1f, 1f);
                startUpScale.setDuration(200);
                startUpScale.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        Float progress = (Float) animation.getAnimatedValue();
                        currencyImageView.setScaleX(progress);
                        currencyImageView.setScaleY(progress);
                    }
                });

                // The end scale factor defaults to 1 for coins and 3 for cash; an endScale param
                // overrides both.
                float maxScale = isCoin ? 1.0f : 3.0f;
                if (params.hasKey("endScale")) {
                    maxScale = new Double(params.getDouble("endScale")).floatValue();
                }
                // The final scale brings the view back toward currencySize. Cash with currencySize
                // 66 and imageSize 100 ends at 0.66 × 3 = 1.98; a coin with imageSize 90 ends at
                // about 0.73.
                float endScale = (float) (currencySize / imageSize) * maxScale;
                ValueAnimator shrinkAnimator = ValueAnimator.ofFloat(1f, endScale);
                // The shrink starts at duration - 0.6 s and lasts 0.4 s, ending 0.2 s before the
                // movement: 0.75 s to 1.15 s in the example.
                shrinkAnimator.setStartDelay((long) ((animationDuration - 0.6) * 1000));
                shrinkAnimator.setDuration(400);
                shrinkAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        Float progress = (Float) animation.getAnimatedValue();
                        currencyImageView.setScaleX(progress);
                        currencyImageView.setScaleY(progress);
                    }
                });
                // The complete animation
                AnimatorSet set = new AnimatorSet();
                // The listener is attached to the movement set only, so cleanup follows the end of
                // the movement. The fade and shrink are timed to finish by then.
                set.addListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The view is hidden and removed from the parent, so repeated showers do
                        // not pile up finished coin views.
                        currencyImageView.setVisibility(View.GONE);
                        animationParentView.removeView(currencyImageView);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                });
                // AnimatorSet.setDuration applies to every child it plays, which sets the length
                // of the movement. The interpolator likewise shapes the movement's progress.
                set.setDuration((long) (animationDuration * 1000));
                set.setInterpolator(new AccelerateDecelerateInterpolator());
                set.play(progressionAnimator);
                // Four animations start together. The set moves the view, and the three standalone
                // animators fade it, pop it in and shrink it using their own start delays.
                set.start();
                progressionAlphaAnimator.start();
                startUpScale.start();
                shrinkAnimator.start();
            }
        } catch (Exception e) {
            // Any exception ends up here, such as a missing map key, a null parent view or a
            // missing status-bar constant. It is printed, and the coins created so far keep
            // running.
            e.printStackTrace();
        }
    }

    private void failedLogin() {
        // Shows FedAuthSignInErrorDialog on HomeActivity's support fragment manager under the
        // "sign_in_error_dialog" tag. It is reached from the fail branch of
        // loginUserWithThirdParty.
        AppCompatActivity mActivity = HomeActivity.getHomeActivity();
        ContraUtils.log("Sign In", "d", "Failed to validate credentials, displaying error modal.");
        FedAuthSignInErrorDialog apiErrorDialog = FedAuthSignInErrorDialog.newInstance();
        apiErrorDialog.show(mActivity.getSupportFragmentManager(), "sign_in_error_dialog");
    }

    public static String getAppLabel(Context context) {
        // Returns the application label from PackageManager, or "Unknown" when the package lookup
        // throws.
        PackageManager pm = context.getPackageManager();
        ApplicationInfo appInfo = null;
        try {
            appInfo = pm.getApplicationInfo(context.getApplicationInfo().packageName, 0);
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        return (String) (appInfo != null ? pm.getApplicationLabel(appInfo) : "Unknown");
    }

    public static int getAppVersion(Context context) {
        // Returns versionCode, or 0 when the package info cannot be read.
        int version = 0;
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            ContraUtils.log("LanravoModule", "e", "Unable to get package info for name");
        }
        if (packageInfo != null) {
            version = packageInfo.versionCode;
        }
        return version;
    }

    public static String getAppVersionString(Context context) {
        // Returns versionName, or "unknown" when the package info cannot be read or has no version
        // name.
        String version = "unknown";
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            ContraUtils.log("LanravoModule", "e", "Unable to get package info for name");
        }
        if (packageInfo != null) {
            if (packageInfo.versionName != null) {
                version = packageInfo.versionName;
            }
        }
        return version;
    }

    private WritableMap getCountriesMap() {
        // Builds every ISO 3166 country name in the default locale. regions maps each code to its
        // name, for example "FR" to "France" on an English device. LIST_SORTED holds the same
        // names in sorted order.
        List<String> countries = new ArrayList<>();
        String[] isoCountries = Locale.getISOCountries();
        Collections.addAll(countries, isoCountries);
        // US is moved to the front of the code list, which only changes the order entries are put
        // into regions. LIST_SORTED is sorted afterwards, so US does not stay first there.
        countries.remove("US");
        countries.add(0, "US");
        WritableMap countryMap = Arguments.createMap();
        WritableMap regions = Arguments.createMap();
        ArrayList<String> sorted = new ArrayList<>();

        for (int i = 0; i < countries.size(); i++) {
            // A Locale with only a country code. getDisplayCountry uses the device's default
            // locale, so names and their sort order change with the device language.
            Locale loc = new Locale("", countries.get(i));
            sorted.add(loc.getDisplayCountry());
            regions.putString(loc.getCountry(), loc.getDisplayCountry());
        }
        // sortCountriesByName sorts the sorted list in place before copying it into a
        // WritableArray.
        countryMap.putArray(LIST_SORTED, sortCountriesByName(sorted));
        countryMap.putMap(COUNTRIES, regions);
        return countryMap;
    }

    public static LanravoModule getInstance() {
        // Returns null before any module is built and after the current one is destroyed, so every
        // caller has to check.
        return LanravoModule.sInstance;
    }

    public static void handleMatchIdError(String matchId) {
        // Emits MatchIdError with {matchId} only when a module and an active catalyst instance
        // exist; otherwise the id is dropped.
        LanravoModule sm = LanravoModule.getInstance();
        if (sm != null) {
            if (sm.getReactApplicationContext() != null && sm.getReactApplicationContext().hasActiveCatalystInstance()) {
                WritableMap args = Arguments.createMap();
                args.putString("matchId", matchId);
                sm.getReactApplicationContext()
                  .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                  .emit("MatchIdError", args);
            }
        }
    }

    private static void throwTestNativeCrash() {
        throw new RuntimeException("Datadog test crash from Lanravo SDK (triggerTestNativeCrash)");
    }

    private void loadImage(String iconURL, final HomeActivity activity, final ReadableMap params) {
        // Loads the icon and runs the shower animation, either at once from a gradient-tinted
        // bitmap or later from a Picasso callback. It must run on the UI thread because the
        // synchronous path adds views; showShower calls it through runOnUiThread.
        if (activity == null) {
            return;
        }
        boolean isCoin = params.hasKey(SHOWER_IS_COIN) && params.getBoolean(SHOWER_IS_COIN);
        // The tinted path is taken only for cash while the theme defines a text cash gradient.
        // Coins always go to Picasso.
        if (ThemeStyleManager.getTextCashGradient() != null && !isCoin) {
            // The image URL is the theme source URL plus "/assets/source_images/" plus the icon
            // name. The "textCashGradient" gradient is blended into it by ImageHelperUtil.
            Bitmap bit = new ImageHelperUtil(activity).convertImageToGradientWithBlendHelper(true, LanravoStyleManager.getSourceImageUrl(activity) + "/assets/source_images/" + iconURL, ReactStyleManagerModule.getGradientsByKey("textCashGradient"), 22);
            if (bit != null) {
                executeShowerAnimation(params, bit, activity);
            } else {
                ContraUtils.log(TAG, "e", "ImageHelper unable to apply theme gradient.");
                imageUri = LanravoStyleManager.getImageUri(false, iconURL, activity, false);
                // Picasso delivers to the shared static target. The target is rebuilt when the
                // activity or the URI changes; see LanravoPicassoTarget.instance.
                Picasso.get().load(imageUri).into(LanravoPicassoTarget.instance(activity, params, imageUri));
            }
        } else {
            // Untinted path. getImageUri receives the isCoin flag, so coins and cash resolve
            // different image URIs.
            imageUri = LanravoStyleManager.getImageUri(isCoin, iconURL, activity, false);
            Picasso.get().load(imageUri).into(LanravoPicassoTarget.instance(activity, params, imageUri));
        }
    }

    public static void pushPersonalInfoOTA() {
        // Emits ShowPersonalInfo with an empty string payload, under the same drop rule as the
        // other emitters.
        LanravoModule esb = LanravoModule.getInstance();
        if (esb != null && esb.getReactApplicationContext().hasActiveCatalystInstance()) {
            esb.getReactApplicationContext()
               .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
               .emit("ShowPersonalInfo", "");
        }
    }

    public static void pushPlayerProfileOTA() {
        // Emits ProfileWasUpdated with an empty string payload.
        LanravoModule esb = LanravoModule.getInstance();
        if (esb != null && esb.getReactApplicationContext().hasActiveCatalystInstance()) {
            esb.getReactApplicationContext()
               .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
               .emit("ProfileWasUpdated", "");
        }
    }

    public static void pushTicketzOTA() {
        // The no-argument form emits DisplayTicketz with a null payload.
        pushTicketzOTA(null);
    }

    public static void sendAppInForeground() {
        // Emits AppInForeground with no payload. The React context is null-checked here, unlike
        // the shorter emitters above.
        LanravoModule esb = LanravoModule.getInstance();
        if (esb != null) {
            if (esb.getReactApplicationContext() != null && esb.getReactApplicationContext().hasActiveCatalystInstance()) {
                esb.getReactApplicationContext()
                   .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                   .emit("AppInForeground", null);
            }
        }
    }

    public static void sendHomeScreenDidAppear() {
        // Emits HomeScreenDidAppear with no payload.
        LanravoModule esb = LanravoModule.getInstance();
        if (esb != null) {
            if (esb.getReactApplicationContext() != null && esb.getReactApplicationContext().hasActiveCatalystInstance()) {
                esb.getReactApplicationContext()
                   .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                   .emit("HomeScreenDidAppear", null);
            }
        }
    }

    public static void sendResetAllTutorialsEvent(boolean didResetAllTutorials) {
        // Emits ResetAllTutorials with the boolean as the payload itself, not wrapped in a map.
        LanravoModule esb = LanravoModule.getInstance();
        if (esb != null) {
            if (esb.getReactApplicationContext() != null && esb.getReactApplicationContext().hasActiveCatalystInstance()) {
                esb.getReactApplicationContext()
                   .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                   .emit("ResetAllTutorials", didResetAllTutorials);
            }
        }
    }

    public static void sendShowTrophies(ReadableMap params) {
        // Emits showTrophies (lower-case s) with the caller's map.
        LanravoModule esb = LanravoModule.getInstance();
        if (esb != null) {
            if (esb.getReactApplicationContext() != null && esb.getReactApplicationContext().hasActiveCatalystInstance()) {
                esb.getReactApplicationContext()
                   .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                   .emit("showTrophies", params);
            }
        }
    }

    public static void sendUserLogOutCancelSyncMatchmaking() {
        // The notification title and body are reset to null before the catalyst check, so they are
        // cleared even when JS is not running. setLocalNotificationListener also sends the local
        // notification when the activity is stopped.
        LanravoModule sm = LanravoModule.getInstance();
        if (sm == null) {
            return;
        }
        sm.setLocalNotificationListener(null, null);

        // CancelMatchmaking is emitted only when JS can receive it.
        if (sm.getReactApplicationContext() == null || !sm.getReactApplicationContext().hasActiveCatalystInstance()) {
            return;
        }
        sm.getReactApplicationContext()
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
          .emit("CancelMatchmaking", null);
    }

    public static void sendUserLogOutEvent() {
        // Emits UserHasChanged; the sign-in paths use it as their first reset step.
        LanravoModule esb = LanravoModule.getInstance();
        if (esb != null) {
            if (esb.getReactApplicationContext() != null && esb.getReactApplicationContext().hasActiveCatalystInstance()) {
                esb.getReactApplicationContext()
                   .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                   .emit("UserHasChanged", null);
            }
        }
    }

    // Stores the room name in HomeActivity's static state.
    @ReactMethod
    public static void setCurrentChatRoomName(String roomName) {
        HomeActivity.setCurrentChatRoomName(roomName);
    }

    /**
     * Requests the given screen orientation and resolves the promise with "landscape" or "portrait"
     * once the layout has changed, or at once when the screen already has that orientation
     */
    private void setOrientation(final int orientation, final Promise promise) {
        // wait until the HomeActivity is available before calling setRequestedOrientation
        if (HomeActivity.getHomeActivity() == null) {
            // Retries every 150 ms with no limit until HomeActivity exists. new Handler() needs a
            // Looper on the calling thread.
            new Handler().postDelayed(() -> setOrientation(orientation, promise), 150);

            return;
        }
        // The rest runs on the UI thread because it reads the configuration, requests an
        // orientation and adds a layout listener.
        UiThreadUtil.runOnUiThread(() -> {
            final View view = HomeActivity.getHomeActivity().findViewById(android.R.id.content);
            // The lower-case name that the promise resolves with: "landscape" for a landscape
            // request, "portrait" otherwise.
            final String lanravoOrientation = DeviceUtils.isLandscapeOrientation(orientation) ? "landscape" : "portrait";
            final LanravoPreferences lanravoPreferences = LanravoPreferences.instance();
            // When the current configuration already matches the requested side, no relayout will
            // follow. The request is still made so the lock is applied, and the promise resolves
            // at once; for example, SENSOR_LANDSCAPE on a screen already in landscape resolves
            // "landscape" immediately.
            if ((HomeActivity.getHomeActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) == DeviceUtils.isLandscapeOrientation(orientation)) {
                HomeActivity.getHomeActivity().setRequestedOrientation(orientation);
                // The preference stores "landscape" for a landscape request and null for portrait.
                lanravoPreferences.setCurrentPresentationOrientation(DeviceUtils.isLandscapeOrientation(orientation) ? lanravoOrientation : null);
                promise.resolve(lanravoOrientation);
                return;
            }
            // The listener is added before the orientation is requested, so the relayout caused by
            // the request is observed. It removes itself on the first change. When a change is
            // expected, the promise resolves only when it happens.
            view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Removed on its first call so the listener fires once per request and does
                    // not resolve again on later layouts.
                    view.removeOnLayoutChangeListener(this);
                    // Resolving is posted to the view's queue so it runs after the current layout
                    // pass has finished.
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            promise.resolve(lanravoOrientation);
                        }
                    });
                }
            });
            // Requested only after the listener is attached, so the relayout it triggers cannot be
            // missed.
            HomeActivity.getHomeActivity().setRequestedOrientation(orientation);
            lanravoPreferences.setCurrentPresentationOrientation(DeviceUtils.isLandscapeOrientation(orientation) ? lanravoOrientation : null);
        });
    }

    private WritableArray sortCountriesByName(ArrayList<String> countries) {
        // Collections.sort mutates the caller's list and uses plain String order, not locale
        // collation. Upper case sorts before lower case, and accented initials such as "Å"
        // (U+00C5) sort after "Z".
        WritableArray arr = Arguments.createArray();
        Collections.sort(countries);
        for (String country : countries) {
            arr.pushString(country);
        }
        return arr;
    }

    public static void startTabTutorial() {
        // Emits startTabTutorial with no payload.
        LanravoModule esb = LanravoModule.getInstance();
        if (esb != null) {
            if (esb.getReactApplicationContext() != null && esb.getReactApplicationContext().hasActiveCatalystInstance()) {
                esb.getReactApplicationContext()
                   .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                   .emit("startTabTutorial", null);
            }
        }
    }

    /**
     * Respond to a successful login
     *
     * @param shouldArchiveUser shouldArchiveUser Flag to signal whether the user is being signed in when the OTA header is showing.
     */
    private void succesfulLogin(final boolean shouldArchiveUser) {
        // The landscape game preference is captured now and re-applied inside the delayed
        // runnable, after the reset steps below have run.
        final boolean isGameLandscape = LanravoPreferences.instance().hasLandscapeGamePresentationOrientation();

        final HomeActivity activity = HomeActivity.getHomeActivity();
        // The LoginUtil instance is used only on the archive path, to check for a deferred friend
        // tournament.
        final LoginUtil loginUtil = LoginUtil.getInstance(activity);
        final LanravoApi api = LanravoApplicationDelegate.getApiClient().api();

        // A new user, not archived: tell JS the user changed, disconnect chat, cancel matchmaking
        // and clear the progression cache before relaunching home. loginUserWithUserName and
        // switchAccount repeat this order, so a change here belongs there too.
        if (!shouldArchiveUser) {
            sendUserLogOutEvent();
            disconnectChat();
            sendUserLogOutCancelSyncMatchmaking();
            ProgressionCache.clear();

            // The home relaunch waits 300 ms after the reset events. new Handler() binds to the
            // calling thread's Looper.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isGameLandscape) {
                        LanravoPreferences.instance(activity).setGamePresentationOrientation("landscape");
                    }

                    LoginUtil.launchHomeAfterSignInNoFtue(activity, true, true, false);
                }
            }, 300L);

            // Grab adunits for the user
            api.getAdUnits(new LanravoCallback<AppLovinAdUnits[]>(activity) {
                @Override
                public void failure(LanravoError lanravoError) {
                    ContraUtils.log(getClass().getSimpleName(), "e", "Error getting Ad Settings");
                }

                @Override
                public void success(AppLovinAdUnits[] appLovinAdUnits) {
                    LanravoPreferences.instance(LanravoApplicationDelegate.getContext()).updateAdUnits(appLovinAdUnits);
                }
            });
        } else {
            // The archived user is kept. The pending account is cleared, and home is relaunched
            // only after the deferred friend tournament check finishes. This path sends no
            // user-changed event and fetches no ad units.
            final AccountAuthController accountAuthController = AccountAuthController.getInstance(activity);

            accountAuthController.clearPendingAccount(activity);

            loginUtil.checkDeferredFriendTournament(new Runnable() {
                @Override
                public void run() {
                    // ClearUserCache is emitted only when HomeActivity existed at the start; the
                    // relaunch is attempted either way.
                    if (activity != null) {
                        HomeActivity.emitRCTDeviceEvent("ClearUserCache");
                    }
                    LoginUtil.launchHomeAfterSignInNoFtue(activity, true, true, false);
                }
            });
        }
    }

    public static void suspendHomeScreenState(boolean shouldSuspend) {
        // Emits suspendHomeScreenState with only shouldSuspend. The three-argument overload sends
        // the same event with two extra flags.
        LanravoModule esb = LanravoModule.getInstance();
        if (esb != null) {
            if (esb.getReactApplicationContext() != null && esb.getReactApplicationContext().hasActiveCatalystInstance()) {
                WritableMap args = Arguments.createMap();
                args.putBoolean("shouldSuspend", shouldSuspend);
                esb.getReactApplicationContext()
                   .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                   .emit("suspendHomeScreenState", args);
            }
        }
    }

    public static void switchToTab(String value) {
        // Returns quietly when no module or context exists. The tab name is emitted as a plain
        // string payload.
        if (getInstance() == null || getInstance().getReactApplicationContext() == null) {
            return;
        }
        if (getInstance().getReactApplicationContext().hasActiveCatalystInstance()) {
            getInstance().getReactApplicationContext()
                         .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                         .emit("switchToTab", value);
        }
    }

    private void updateNativeUserWithRetryCount(final int retryCount) {
        // Each attempt shows the progress modal again unless HomeActivity has been told to skip it
        // for post-match results.
        if (!HomeActivity.getSkipProgressModalForPostMatchResult()) {
            ProgressModalDialog.show(HomeActivity.getHomeActivity().getHomeFragmentManager());
        }

        // The activity is captured at the first call and used on success to reach the user
        // preferences.
        final Activity a = HomeActivity.getHomeActivity();

        // Failures retry while retryCount < 3. Starting from 0, the attempts carry 0, 1, 2 and 3,
        // so at most four requests are made and the last failure is dropped without notice.
        mUserApi.getUser(new retrofit.Callback<User>() {
            @Override
            public void success(User user, Response response) {
                // The modal is dismissed with state loss allowed, looking HomeActivity up again at
                // callback time.
                ProgressModalDialog.dismissAllowStateLoss(HomeActivity.getHomeActivity().getHomeFragmentManager());
                LanravoUserPreferences.instance(a).updateUser(user);
            }

            @Override
            public void failure(RetrofitError error) {
                ProgressModalDialog.dismissAllowStateLoss(HomeActivity.getHomeActivity().getHomeFragmentManager());
                if (retryCount < 3) {
                    updateNativeUserWithRetryCount(retryCount + 1);
                }
            }

        });
    }

    public static void updateUser() {
        // Emits UpdateUserSummary with no payload.
        LanravoModule esb = LanravoModule.getInstance();
        if (esb != null) {
            if (esb.getReactApplicationContext() != null && esb.getReactApplicationContext().hasActiveCatalystInstance()) {
                esb.getReactApplicationContext()
                   .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                   .emit("UpdateUserSummary", null);
            }
        }
    }

    /**
     * No-op on Android
     */
    @ReactMethod
    public void setupNotifications() {
    }

    /**
     * No-op on Android
     *
     * @param adUnit
     */
    @ReactMethod
    public void showInterstitialForAdUnit(String adUnit, Callback callback) {
    }

    /**
     * No-op on Android
     *
     * @param adUnit
     */

    @ReactMethod
    public void beginLoadingInterstitialForAdUnit(String adUnit) {
    }

    /**
     * No-op on Android
     */
    @ReactMethod
    public void displayPreloadedInterstitialIfLoaded(Callback callback) {
    }

    /**
     * Aborts the given match for the current user
     *
     * @param matchMap
     */
    @ReactMethod
    public void abortMatch(ReadableMap matchMap) {
        // Builds a Match from the JS map and aborts it for the user stored in HomeActivity's
        // preferences.
        Match match = Match.createFromReadableMap(matchMap);
        User user = LanravoUserPreferences.instance(HomeActivity.getHomeActivity()).getUser();
        mReportScoreManager.abort(user, match, true);
    }

    /**
     * Adds a breadcrumb and flushes breadcrumbs to React when a React instance is active
     *
     * @param message breadcrumb text, "Test breadcrumb" when null
     */
    @ReactMethod
    public void addTestBreadcrumb(String message) {
        // A null message becomes "Test breadcrumb". The flush is skipped when there is no active
        // React instance.
        LanravoNativeBreadcrumbs.addBreadcrumb(message == null ? "Test breadcrumb" : message, null);
        ReactApplicationContext ctx = getReactApplicationContext();
        if (ctx != null && ctx.hasActiveReactInstance()) {
            LanravoNativeBreadcrumbs.flushToReact(ctx);
        }
    }

    // Passes no OnLoginComplete, so neither succesfulLogin nor failedLogin runs; only true or
    // false reaches JS. shouldArchiveUser is fixed to false.
    @ReactMethod
    public void authenticateThirdPartyUserReact(String provider, String token, Callback callback) {
        authenticateThirdPartyUser(provider, token, false, null, callback);
    }

    /**
     * Captures the view with the given tag; the result is delivered through the promise
     *
     * @param tag     React tag of the view
     * @param options format, quality, width, height, result and snapshotContentContainer
     * @param promise rejected when the snapshot cannot be started
     */
    @ReactMethod
    public void captureViewShot(int tag, ReadableMap options, Promise promise) {
        // The display density converts the dp width and height options to pixels.
        Context context = getReactApplicationContext();
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        String format = options.getString("format");
        // "jpg" maps to 0, "webp" to 2, "raw" to −1, and any other value, including a missing
        // format, to 1.
        int compressFormat = "jpg".equals(format) ? 0 : "webp".equals(format) ? 2 : "raw".equals(format) ? -1 : 1;
        // quality and snapshotContentContainer are read with getters outside the try block, so
        // those options must be present.
        double quality = options.getDouble("quality");
        // Width and height are optional; 100 dp at density 3 becomes 300 px. A missing option
        // passes null to ViewShot.
        Integer scaleWidth = options.hasKey("width") ? Integer.valueOf((int) (displayMetrics.density * options.getDouble("width"))) : null;
        Integer scaleHeight = options.hasKey("height") ? Integer.valueOf((int) (displayMetrics.density * options.getDouble("height"))) : null;
        String result = options.getString("result");
        Boolean snapshotContentContainer = options.getBoolean("snapshotContentContainer");
        try {
            File outputFile = null;
            // A file is created only for the "tmpfile" result, as Lanravo<random>.<format> under
            // the cache's lanravo_images directory. Other results pass a null file.
            if ("tmpfile".equals(result)) {
                // "tmpfile" results go to a lanravo_images folder in the app cache, created on
                // demand. createTempFile adds a unique middle part to the "Lanravo" prefix and the
                // "." + format suffix.
                File directory = new File(context.getCacheDir(), "lanravo_images");
                if (!directory.exists()) {
                    directory.mkdirs();
                }
                outputFile = File.createTempFile("Lanravo", "." + format, directory);
            }
            // The snapshot work is queued as a UIBlock on the current React context's
            // UIManagerModule. It runs with the next UI batch, and ViewShot settles the promise
            // from there.
            Activity currentActivity = getCurrentActivity();
            LanravoApplicationDelegate.getReactController().getReactInstanceManager().getCurrentReactContext()
                    .getNativeModule(UIManagerModule.class)
                    .addUIBlock(new ViewShot(tag, format, compressFormat, quality, scaleWidth, scaleHeight, outputFile, result, snapshotContentContainer,
                            (ReactApplicationContext) LanravoApplicationDelegate.getReactController().getReactInstanceManager().getCurrentReactContext(),
                            currentActivity, promise));
        } catch (Throwable e) {
            // Any Throwable while the snapshot is being set up, such as a failed temp file or a
            // missing React context, rejects with E_UNABLE_TO_SNAPSHOT.
            promise.reject("E_UNABLE_TO_SNAPSHOT", "Failed to snapshot view tag " + tag);
        }
    }

    @ReactMethod
    public void clearStoredSaveAccountFlowCompletion() {
        // Acts on the newest module, not necessarily this one. Nothing changes when no listener is
        // stored.
        LanravoModule esb = LanravoModule.getInstance();
        if (esb != null && esb.saveAccountFlowCompletion != null) {
            esb.saveAccountFlowCompletion = null;
        }
    }

    /**
     * Shows the account picker when more than one account is stored and switches to the chosen account
     *
     * @param callback invoked without arguments when done
     */
    @ReactMethod
    public void displayAccountPickerIfAvailable(final Callback callback) {
        // The picker is shown only when the controller reports more than one account. With zero or
        // one account, or a null controller, the callback runs at once.
        final AccountAuthController accountAuthController = AccountAuthController.getInstance(HomeActivity.getHomeActivity(), true);
        if (accountAuthController != null && accountAuthController.getAccountCount() > 1) {
            LanravoAccountPicker.displayAccountPicker(HomeActivity.getHomeActivity(), new LanravoAccountPicker.AccountPickerHandler() {
                @Override
                public void completion(LanravoAccount account) {
                    // A chosen account with a name switches through switchAccount using the stored
                    // credential. The JS callback runs with no arguments after the switch, whether
                    // it succeeded or not. A dismissed picker also just calls back.
                    if (account != null && account.getName() != null) {
                        switchAccount(account.getName(), accountAuthController.getUserCredential(account.getName()), new Callback() {
                            @Override
                            public void invoke(Object... args) {
                                callback.invoke();
                            }
                        });
                    } else {
                        callback.invoke();
                    }
                }
            });
        } else {
            callback.invoke();
        }
    }

    /**
     * Posts a match summary event built from the given matches and prizes
     *
     * @param matches
     * @param prizes  cashPrize, zPrize and ticketzPrize
     */
    @ReactMethod
    public void displayWelcomeBackResults(ReadableArray matches, ReadableMap prizes) {
        // Every element of matches is converted to a Match. cashPrize is read as a double, while
        // zPrize and ticketzPrize are read as ints.
        ArrayList<Match> matchList = new ArrayList<>();
        for (int i = 0; i < matches.size(); i++) {
            matchList.add(Match.createFromReadableMap(matches.getMap(i)));
        }
        MatchSummaryEvent event = new MatchSummaryEvent();
        event.totalCash = prizes.getDouble("cashPrize");
        event.totalZ = prizes.getInt("zPrize");
        event.totalTicketz = prizes.getInt("ticketzPrize");
        event.matches = matchList;
        // The summary is posted on the SingletonBus for whoever subscribes; nothing is returned to
        // JS.
        SingletonBus.INSTANCE.post(event);
    }

    /**
     * Runs and clears the stored save account completion
     *
     * @param callback invoked with true if a completion was run, false otherwise
     */
    @ReactMethod
    public void executeStoredSaveAccountFlowCompletion(Callback callback) {
        // JS gets true only when a stored listener was run. The listener is cleared after it runs,
        // so a second call reports false. If invokeCompletion throws, the listener stays stored
        // and no callback fires.
        LanravoModule esb = LanravoModule.getInstance();
        if (esb != null) {
            SaveAccountFlowListener completion = esb.saveAccountFlowCompletion;
            if (completion != null) {
                completion.invokeCompletion();
                esb.saveAccountFlowCompletion = null;
                callback.invoke(Boolean.TRUE);
                return;
            }
        }
        callback.invoke(Boolean.FALSE);
    }

    @ReactMethod
    public void exitLanravo() {
        // The recreate flag is set on the UI thread right before the exit, with a delay of 0.
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HomeActivity.forceRecreateReactRootView = true;
                GameUtils.exitLanravoWithDelay(HomeActivity.getHomeActivity(), 0);
            }
        });
    }

    @ReactMethod
    public void fetchDynamicDeviceInfo(Callback callback) {
        ReactApplicationContext ctx = getReactApplicationContext();
        // The device snapshot is taken from DeviceDirector on each call: ID, Wi-Fi, root, GPS,
        // network location, location services and mock location.
        Object deviceInfo = new Device.Builder()
                .setID(DeviceDirector.getDeviceID(ctx))
                .setWiFi(DeviceDirector.getWiFi(ctx))
                .setRooted(DeviceDirector.getRooted(ctx))
                .setGPS(DeviceDirector.getGPS(ctx))
                .setNetworkLocation(DeviceDirector.getNetLocation(ctx))
                .setLocationServices(DeviceDirector.getLocationServices())
                .setMockLocation(DeviceDirector.getMockLocation())
                .create();
        callback.invoke(deviceInfo);
    }

    @ReactMethod
    public void gamePresentationOrientation(Callback callback) {
        // Reports the stored game-orientation preference, not what the screen is showing now.
        callback.invoke(LanravoPreferences.instance().hasLandscapeGamePresentationOrientation() ? LANDSCAPE : PORTRAIT);
    }

    // mDataset is null until syncCognitoValues has run with a HomeActivity present; until then
    // there is no value.
    @ReactMethod
    public void getCognitoValueForKey(String key, Callback callback) {
        // Passes the stored value, or null when the dataset is not open or the key is unset.
        callback.invoke(mDataset != null ? mDataset.get(key) : null);
    }

    /**
     * Only logs; the side menu is no longer native
     *
     * @param source Source that instantiated call to method
     */
    @ReactMethod
    public void toggleSideMenuDrawer(String source) {
        ContraUtils.log("LanravoModule", "i", "Side Menu is no longer Native. Please use the OTA version.");
    }

    /**
     * Updates the stored user from the given map.
     *
     * @param userMap
     */
    @ReactMethod
    public void updateAndroidUserInfo(ReadableMap userMap) {
        HomeActivity homeActivity = HomeActivity.getHomeActivity();
        // The update is dropped when no HomeActivity exists.
        if (homeActivity != null) {
            User newUser = User.createFromReadableMap(userMap);
            LanravoUserPreferences.instance(homeActivity).updateUser(newUser);
        }
    }

    /**
     * Passes the given values to Crashlytics
     *
     * @param values
     */
    @ReactMethod
    public void updateCrashlyticsValues(String values) {
        mCrashlyticsUtils.updateCrashlyticsData(values);
    }

    /**
     * Checks whether a drawable exists for the given image name
     *
     * @param imageName Name of the image to check
     * @param callback  Callback with Boolean and Name of the image
     */
    @ReactMethod
    public void doesFileExistAtPath(String imageName, Callback callback) {
        Resources res = getReactApplicationContext().getResources();
        imageName = imageName.replace(".png", "").replace("@2x", "").replace("_SKZ", "");
        String mDrawableName = imageName;
        int resId = res.getIdentifier(mDrawableName, "drawable", getReactApplicationContext().getPackageName());
        callback.invoke(resId != 0, imageName);
    }

    /**
     * Returns LANDSCAPE or PORTRAIT depending on the orientation requested by the HomeActivity
     *
     * @param callback Callback for the current presentation orientation
     */
    @ReactMethod
    public void currentPresentationOrientation(Callback callback) {
        // Reads the orientation HomeActivity requested, not the current configuration, and needs
        // HomeActivity to exist.
        callback.invoke(DeviceUtils.isLandscapeOrientation(HomeActivity.getHomeActivity().getRequestedOrientation()) ? LANDSCAPE : PORTRAIT);
    }

    /**
     * Attempts to present the game in the landscape orientation. If the user doesn't have the game
     * set to landscape presentation then a promise is resolved with "portrait"
     */
    @ReactMethod
    public void enterGamePresentationOrientation(Promise promise) {
        // A portrait game never changes orientation and resolves "portrait" at once. A landscape
        // game asks for sensor landscape and resolves once the layout follows.
        if (LanravoPreferences.instance().hasLandscapeGamePresentationOrientation()) {
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, promise);
        } else {
            promise.resolve("portrait");
        }
    }

    /**
     * Attempts to change the game presentation to portrait
     *
     * @param promise resolved with "portrait"
     */
    @ReactMethod
    public void exitGamePresentationOrientation(Promise promise) {
        // Only a landscape game needs to leave landscape. It is sent back to fixed portrait
        // through setOrientation, which resolves "portrait".
        if (LanravoPreferences.instance().hasLandscapeGamePresentationOrientation()) {
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, promise);
        } else {
            promise.resolve("portrait");
        }
    }

    /**
     * Dismisses the progress Modal
     */
    @ReactMethod
    public void dismissProgressModalDialog() {
        // Nothing happens without a HomeActivity.
        HomeActivity homeActivity = HomeActivity.getHomeActivity();

        if (homeActivity != null) {
            ProgressModalDialog.dismissAllowStateLoss(homeActivity.getHomeFragmentManager());
        }
    }

    /**
     * Fetches device contacts on a background thread.
     *
     * @param callback
     */
    @ReactMethod
    public void getDeviceContacts(Callback callback) {
        // fetchDeviceContacts runs on a new thread so the contact query stays off the caller's
        // thread. Looper.prepare lets code on that thread create a Handler without throwing.
        new Thread(new Runnable() {
            public void run() {
                Looper.prepare();
                HomeActivity.getHomeActivity().fetchDeviceContacts(callback, getReactApplicationContext());
            }
        }).start();
    }

    /**
     * Returns the number of entries in the fragment back stack
     *
     * @param callback
     */
    @ReactMethod
    @SuppressWarnings("unused")
    public void getFragmentBackStackCount(Callback callback) {
        // 0 is reported when there is no HomeActivity.
        AppCompatActivity homeActivity = HomeActivity.getHomeActivity();

        if (homeActivity == null) {
            callback.invoke(0);
            return;
        }

        callback.invoke(homeActivity.getSupportFragmentManager().getBackStackEntryCount());
    }

    /**
     * Returns the display names of all countries keyed by ISO code, along with the names sorted
     *
     * @param callback
     */
    @ReactMethod
    public void getISOCountries(Callback callback) {
        // The country data is rebuilt on every call, so it follows the current default locale; the
        // copy in getConstants does not.
        callback.invoke(getCountriesMap());
    }

    /**
     * Returns the display language of the default locale
     *
     * @param callback callback
     */
    @ReactMethod
    public void getLocale(Callback callback) {
        // The language name in the default locale, such as "English" on an English device or
        // "français" on a French one.
        callback.invoke(Locale.getDefault().getDisplayLanguage());
    }

    /**
     * Returns the react name of this class
     *
     * @return React class name
     */
    @Override
    public String getName() {
        return REACT_CLASS;
    }

    // Builds the map React Native exposes as constants. The values are snapshots taken when it is
    // called, so later changes to the server URL, orientation or sync-bot preferences do not reach
    // JS through it.
    @Override
    public Map<String, Object> getConstants() {
        ReactApplicationContext context = getReactApplicationContext();
        LanravoPreferences skzPrefs = LanravoPreferences.instance(context);
        String LANRAVO_SERVER_URL = skzPrefs.getLanravoGameUrl();

        Map<String, Object> constants = new HashMap<>();
        constants.put(SERVER_URL, LANRAVO_SERVER_URL);
        // A BCP 47 tag such as "en-US".
        constants.put(LOCALE, Locale.getDefault().toLanguageTag());
        constants.put(OTA_BASE_PACKAGE_URL, skzPrefs.getSetting(GameSetting.OTA_BASE_PACKAGE_URL));
        constants.put(CUSTOM_THEME_URL, LanravoStyleManager.getCustomThemeUrl(context));

        // Create App Information
        Map<String, Object> appInfo = new HashMap<>();
        Resources resources = context.getResources();
        appInfo.put(APP_NAME, getAppLabel(context));
        appInfo.put(APP_VERSION, getAppVersion(context));
        appInfo.put(APP_VERSION_STRING, getAppVersionString(context));

        // An icon id of 0 means the app declares no icon, and ICON_PATH is then left out.
        int icon = context.getApplicationInfo().icon;
        if (icon != 0) {
            // getResourceName returns "package:type/entry", and the part after the last ":" is
            // kept. "pkg:mipmap/ic_launcher" gives "mipmap/ic_launcher", and on API 26 and above
            // "mipmap/ic_launcher_foreground".
            String resourceName = resources.getResourceName(icon);
            String[] resChunks = resourceName.split(":");
            String iconName = resChunks[resChunks.length - 1];

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // hardcode _foreground suffix
                iconName += "_foreground";
            }

            appInfo.put(ICON_PATH, iconName);
        }

        appInfo.put(GAME_ID, skzPrefs.getGameId());
        appInfo.put(PACKAGE_ID, context.getApplicationContext().getPackageName());
        appInfo.put(ORIENTATION, mDeviceUtils.getOrientation());
        appInfo.put(PACKAGE_ID, context.getApplicationContext().getPackageName());
        // IsLandscape is true only for the exact string "landscape".
        appInfo.put(IS_LANDSCAPE, skzPrefs.getLanravoOrientation().equals("landscape"));
        appInfo.put(LANRAVO_HAS_SYNC_BOT, skzPrefs.gameHasSyncBot());
        // IntegrationMode is "unity" when the preferences say so, "native" otherwise.
        appInfo.put("IntegrationMode", skzPrefs.isUnity() ? "unity" : "native");

        // The same SDK version string goes under two keys that differ only in case, SdkVersion and
        // SDKVersion.
        appInfo.put("SdkVersion", "2026.0.14");

        appInfo.put(SDK_VERSION, "2026.0.14");

        constants.put(APP_KEY, appInfo);

        WritableMap countryMap = getCountriesMap();

        constants.put(COUNTRY_LIST, countryMap);

        // destination names exposed to React
        Map<String, Object> destinations = new HashMap<>();
        // Each destination name maps to itself, so JS can read Destinations.X for the exact string
        // to pass to gotoDestination. "Logout" is the one name gotoDestination handles itself.
        String[] destinationsList = {
                "InviteFriends",
                "ReplayBeta",
                "AchievementsMenu",
                "AccountMenu",
                "HelpCenterMenu",
                "AccountBalance",
                "Withdraw",
                "ChangeUsername",
                "ChangePassword",
                "SwitchAccounts",
                "Logout",
                "GameTutorial",
                "FAQ",
                "ContactUs",
                "SupportMessages",
                "FTUESlideshow",
        };

        for (String destination : destinationsList) {
            destinations.put(destination, destination);
        }

        constants.put("Destinations", destinations);

        return constants;
    }

    /**
     * Invokes the callback with the pending deep link intent, or with no arguments when there is none
     *
     * @param callback callback
     */
    @ReactMethod
    public void getPendingDeepLink(Callback callback) {
        // The intent is passed as Intent.toString(), its descriptive string, not as its data URI.
        // No pending intent invokes the callback with no arguments.
        Intent intent = mDeepLinkUtil.pendingDeepLinkIntent;

        if (intent != null) {
            callback.invoke(intent.toString());
            return;
        }
        callback.invoke();
    }

    /**
     * Always invokes the callback with no arguments on Android
     *
     * @param callback callback
     */
    @ReactMethod
    public void getPendingUniversalLink(Callback callback) {
        callback.invoke();
    }

    @ReactMethod
    public void getSessionLengthInMillis(Callback callback) {
        // Elapsed time since sessionLengthMillis, sent as a double because bridge numbers are
        // doubles.
        callback.invoke((double) (System.currentTimeMillis() - sessionLengthMillis));
    }

    /**
     * @param callback       unused
     * @param userIdCallback invoked with the current user id
     */
    @ReactMethod
    public void getUserId(Callback callback, Callback userIdCallback) {
        // The first callback is never invoked. The id goes to userIdCallback.
        String userId = LanravoPreferences.instance(getReactApplicationContext()).getCurrentUserId();
        userIdCallback.invoke(userId);
    }

    /**
     * Go to app setting for permissions access
     */
    @ReactMethod
    public void goToAppSettings() {
        // open settings page
        Intent intent = new Intent();
        // The action string of Settings.ACTION_APPLICATION_DETAILS_SETTINGS, aimed at this package
        // through a "package:<name>" URI.
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        Context context = HomeActivity.getHomeActivity();
        if (context != null) {
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
            // The activity is started from HomeActivity, an Activity context, so no new-task flag
            // is needed. The helper checks for a null intent and runs
            // BrandSafetyUtils.detectAdClick before starting.
            safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(context, intent);
        }
    }

    /**
     * Navigates to the named destination, logging out for "Logout".
     * Retries until the HomeActivity is available.
     *
     * @param fragmentName
     * @param inputParams
     * @param outputParams
     */
    @ReactMethod
    public void gotoDestination(final String fragmentName, final ReadableMap inputParams, final ReadableMap outputParams) {
        // "Logout" is handled before HomeActivity is checked and uses the monitor's current
        // activity. Any other name retries every 200 ms with no limit until HomeActivity exists.
        if (fragmentName.equals("Logout")) {
            mLanravoActionManager.logOut(ActivityLifecycleMonitor.getCurrentActivity());
        } else {
            if (HomeActivity.getHomeActivity() != null) {
                HomeActivity.getHomeActivity().gotoDestination(fragmentName, inputParams, outputParams);
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        gotoDestination(fragmentName, inputParams, outputParams);
                    }
                }, 200);
            }
        }
    }

    /**
     * Used to navigate to the Home fragment
     */
    @ReactMethod
    public void gotoHome() {
        // Ignored when no HomeActivity exists.
        if (HomeActivity.getHomeActivity() != null) {
            HomeActivity.getHomeActivity().gotoHome();
        }
    }

    /**
     * Used to navigate the Home fragment to the League tab
     */
    @ReactMethod
    public void gotoLeague() {
        if (HomeActivity.getHomeActivity() != null) {
            // Switches the home fragment to the LEAGUES tab; ignored without a HomeActivity.
            HomeActivity.getHomeActivity().navigateHomeToTab(ReactHomeFragment.Tab.LEAGUES);
        }
    }

    /**
     * Navigates to the replay of the given match
     *
     * @param matchMap
     * @param inputParams
     * @param outputParams
     * @param matchImageURI
     */
    @ReactMethod
    public void gotoReplay(ReadableMap matchMap, ReadableMap inputParams, ReadableMap outputParams, String matchImageURI) {
        // The Match is built before the activity check, so a malformed map fails even when
        // navigation would be skipped.
        Match match = Match.createFromReadableMap(matchMap);
        if (HomeActivity.getHomeActivity() != null) {
            HomeActivity.getHomeActivity().gotoReplay(match, inputParams, outputParams, matchImageURI);
        }
    }

    /**
     * Navigates to the replay of the given match from the PLOW flow
     *
     * @param matchMap
     * @param inputParams
     * @param outputParams
     * @param matchImageURI
     */
    @ReactMethod
    public void gotoReplayFromPLOW(ReadableMap matchMap, ReadableMap inputParams, ReadableMap outputParams, String matchImageURI) {
        // Same as gotoReplay but routes through the PLOW replay entry point of HomeActivity.
        Match match = Match.createFromReadableMap(matchMap);
        if (HomeActivity.getHomeActivity() != null) {
            HomeActivity.getHomeActivity().gotoReplayFromPLOW(match, inputParams, outputParams, matchImageURI);
        }
    }

    /**
     * Passes a deep link meant for another game to DeepLinkUtil
     *
     * @param correctGameID
     * @param correctGameName
     * @param infoURLString
     * @param rewardTitle
     * @param rewardAmount
     */
    @ReactMethod
    public void handleWrongGameDeepLink(int correctGameID, String correctGameName, String infoURLString, String rewardTitle, int rewardAmount) {
        // Forwards the correct game's id, name, info URL and reward unchanged.
        mDeepLinkUtil.handleWrongGameDeepLink(correctGameID, correctGameName, infoURLString, rewardTitle, rewardAmount);
    }

    /**
     * Android specific method for checking if the activity has backgrounded.
     *
     * @param callback
     */
    @ReactMethod
    void isActivityBackgrounded(Callback callback) {
        // Reports ApplicationBackgroundMonitor's activity-stopped flag.
        callback.invoke(ApplicationBackgroundMonitor.isActivityStopped());
    }

    /**
     * Returns whether or not the device is samsung s8
     *
     * @param callback
     */
    @ReactMethod
    @SuppressWarnings("unused")
    public void isDeviceSamsungS8(Callback callback) {
        // A substring match on the model string, so "SM-G950F" and "SM-G955U" both give true.
        callback.invoke(Build.MODEL.contains("SM-G95"));
    }

    @ReactMethod
    public void isShowingNativeDialog(Callback callback) {
        // Reports whether ReportScoreManager is posting a match score.
        callback.invoke(mReportScoreManager.isPostingMatchScore());
    }

    /**
     * Used to show the progression room for this user.
     */
    @ReactMethod
    @SuppressWarnings("unused")
    public void launchProgressionRoom() {
        HomeActivity activity = HomeActivity.getHomeActivity();
        // Chat is disconnected before the progression room is shown.
        disconnectChat();
        GameUtils.showProgressionRoom(activity);
        ContraUtils.log(TAG, "d", "launchProgressionRoom");
    }

    /**
     * Navigates to the sign in screen
     */
    @ReactMethod
    public void launchSignIn() {
        // The fragment is created even when there is no activity to show it.
        SignInFragment fragment = new SignInFragment();
        HomeActivity activity = HomeActivity.getHomeActivity();
        if (activity != null) {

            activity.navigateTo(fragment);
        }
    }

    /**
     * Login with Lanravo User Email.
     *
     * @param email
     * @param password
     * @param shouldArchiveUser Flag to signal whether the user is being signed in when the Onboarding header is showing.
     * @param callback
     */
    @ReactMethod
    public void loginUserWithEmail(String email, String password, boolean shouldArchiveUser, Callback callback) {
        // The login flow has three ways to finish: an API failure, an API success rejected by
        // phoneAuthenticationCallback, and full success. A React Native Callback may be invoked
        // only once, so the AtomicBoolean lets only the first path to finish reach JS.
        final HomeActivity activity = HomeActivity.getHomeActivity();

        final LoginUtil loginUtil = LoginUtil.getInstance(activity);

        ApiCommon apiCommon = ApiCommon.getInstance();

        final AtomicBoolean nativeCallbackInvoked = new AtomicBoolean(false);

        apiCommon.loginWithEmail(email, password, new LanravoCallback(activity, false) {
            @Override
            public void failure(LanravoError lanravoError) {
                if (nativeCallbackInvoked.compareAndSet(false, true)) {
                    // The message starts as the error's localized text. A response body parsed as
                    // an Error with a message replaces it, so a body of {"message":"Invalid
                    // password"} yields "Invalid password".
                    String localizedDescription = lanravoError != null ? lanravoError.getLocalizedMessage() : "Something went wrong";
                    try {
                        if (lanravoError != null && lanravoError.getResponse() != null) {
                            com.lanravo.model.Error error = Lanravo.GSON.fromJson(
                                    new InputStreamReader(lanravoError.getResponse().getBody().in()),
                                    com.lanravo.model.Error.class
                            );
                            if (error != null && error.message != null) {
                                localizedDescription = error.message;
                            }
                        }
                    } catch (Exception e) {
                        ContraUtils.log("LanravoModule", "e", "Error reading LanravoError");
                    }
                    // Errors reach JS as (responseObject, null), with the text at
                    // responseObject.responseObject.localizedDescription. Success is (null, true).
                    WritableMap responseObject = new WritableNativeMap();
                    WritableMap errorMap = new WritableNativeMap();
                    errorMap.putString("localizedDescription", localizedDescription);
                    responseObject.putMap("responseObject", errorMap);
                    callback.invoke(responseObject, null);
                }
            }

            @Override
            public void success(Object o) {
                // A successful API login still passes through phoneAuthenticationCallback, which
                // runs one of the two runnables.
                loginUtil.phoneAuthenticationCallback(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (nativeCallbackInvoked.compareAndSet(false, true)) {
                                // succesfulLogin starts the reset and relaunch before JS hears
                                // true.
                                succesfulLogin(shouldArchiveUser);
                                callback.invoke(null, Boolean.TRUE);
                            }
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            if (nativeCallbackInvoked.compareAndSet(false, true)) {
                                WritableMap responseObject = new WritableNativeMap();
                                WritableMap errorMap = new WritableNativeMap();
                                // This rejection uses the fixed skz_fed_auth_sign_in_error_prompt
                                // string instead of a server message.
                                String msgFormat = getReactApplicationContext().getString(R.string.skz_fed_auth_sign_in_error_prompt);
                                errorMap.putString("localizedDescription", msgFormat);
                                responseObject.putMap("responseObject", errorMap);
                                callback.invoke(responseObject, null);
                            }
                        }
                    },
                    true
                );
            }
        }, false);
    }

    /**
     * Login with Lanravo User Phone Number.
     *
     * @param phone
     * @param password
     * @param shouldArchiveUser Flag to signal whether the user is being signed in when the Onboarding header is showing.
     * @param callback
     */
    @ReactMethod
    public void loginUserWithPhoneNumber(String phone, String password, boolean shouldArchiveUser, Callback callback) {
        // Identical to loginUserWithEmail apart from the API call, so changes to one belong in the
        // other.
        final HomeActivity activity = HomeActivity.getHomeActivity();

        final LoginUtil loginUtil = LoginUtil.getInstance(activity);

        ApiCommon apiCommon = ApiCommon.getInstance();

        final AtomicBoolean nativeCallbackInvoked = new AtomicBoolean(false);

        apiCommon.loginWithPhoneNumber(phone, password, new LanravoCallback(activity, false) {
            @Override
            public void failure(LanravoError lanravoError) {
                if (nativeCallbackInvoked.compareAndSet(false, true)) {
                    String localizedDescription = lanravoError != null ? lanravoError.getLocalizedMessage() : "Something went wrong";
                    try {
                        if (lanravoError != null && lanravoError.getResponse() != null) {
                            com.lanravo.model.Error error = Lanravo.GSON.fromJson(
                                    new InputStreamReader(lanravoError.getResponse().getBody().in()),
                                    com.lanravo.model.Error.class
                            );
                            if (error != null && error.message != null) {
                                localizedDescription = error.message;
                            }
                        }
                    } catch (Exception e) {
                        ContraUtils.log("LanravoModule", "e", "Error reading LanravoError");
                    }
                    WritableMap responseObject = new WritableNativeMap();
                    WritableMap errorMap = new WritableNativeMap();
                    errorMap.putString("localizedDescription", localizedDescription);
                    responseObject.putMap("responseObject", errorMap);
                    callback.invoke(responseObject, null);
                }
            }

            @Override
            public void success(Object o) {
                loginUtil.phoneAuthenticationCallback(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (nativeCallbackInvoked.compareAndSet(false, true)) {
                                succesfulLogin(shouldArchiveUser);
                                callback.invoke(null, Boolean.TRUE);
                            }
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            if (nativeCallbackInvoked.compareAndSet(false, true)) {
                                WritableMap responseObject = new WritableNativeMap();
                                WritableMap errorMap = new WritableNativeMap();
                                String msgFormat = getReactApplicationContext().getString(R.string.skz_fed_auth_sign_in_error_prompt);
                                errorMap.putString("localizedDescription", msgFormat);
                                responseObject.putMap("responseObject", errorMap);
                                callback.invoke(responseObject, null);
                            }
                        }
                    },
                    true
                );
            }
        }, false);
    }

    /**
     * Login with Federated User
     *
     * @param provider          Federated identity provider name
     * @param token             Federated identity token after signing in the user successfully
     * @param accountId         unused
     * @param shouldArchiveUser Flag to signal whether the federated user is being signed in when the Onboarding header is showing.
     * @param callback          Success callback with failure as false.
     */
    @ReactMethod
    public void loginUserWithThirdParty(String provider, String token, String accountId, boolean shouldArchiveUser, final Callback callback) {
        // Unlike authenticateThirdPartyUserReact, this path shows the error dialog on failure and
        // runs succesfulLogin on success, before the callback gets false or true.
        authenticateThirdPartyUser(provider, token, shouldArchiveUser, new OnLoginComplete() {
            @Override
            public void fail() {
                failedLogin();
            }

            @Override
            public void success() {
                succesfulLogin(shouldArchiveUser);
            }
        }, callback);
    }

    /**
     * Logs the user in with a username and password
     *
     * @param username
     * @param password
     * @param shouldArchiveUser Flag to signal whether the user will be asked to confirm the previous user logout when the OTA header is showing.
     * @param callback
     */
    @ReactMethod
    public void loginUserWithUserName(final String username, final String password, final Boolean shouldArchiveUser, final Callback callback) {

        // shouldArchiveUser is a boxed Boolean that is unboxed in the success handler, so it must
        // not be null.
        final boolean isGameLandscape = LanravoPreferences.instance().hasLandscapeGamePresentationOrientation();

        final HomeActivity activity = HomeActivity.getHomeActivity();
        final LanravoApi api = LanravoApplicationDelegate.getApiClient().api();

        final AccountAuthController mAccountAuthController = AccountAuthController.getInstance(activity);
        final LanravoUserPreferences prefs = LanravoUserPreferences.instance(activity);

        final LoginUtil loginUtil = LoginUtil.getInstance(activity);
        // The previous username is read before the login replaces the stored user; the archive
        // branch compares it to decide on clearing the database.
        final String previousUsername = prefs.getUsername();
        loginUtil.loginWithUser(username, password, shouldArchiveUser, activity, true, true, new LanravoCallback<Activity>(activity, false, false) {
            @Override
            public void failure(LanravoError lanravoError) {
                ContraUtils.log("Sign In", "d", "Failed to validate credentials, displaying error modal.");

                // When the response marks the app as disabled, JS gets false without the sign-in
                // error dialog.
                if (lanravoError != null && LoginUtil.checkAppDisabled(lanravoError.getResponse())) {
                    callback.invoke(Boolean.FALSE);
                    return;
                }
                SignInErrorDialog apiErrorDialog = SignInErrorDialog.newInstance();
                apiErrorDialog.show(activity.getSupportFragmentManager(), "sign_in_error_dialog");
                callback.invoke(Boolean.FALSE);
            }

            @Override
            public void success(final Activity signedInActivity) {
                // The user is read from the preferences the login just filled, and saved with the
                // password for single sign-on before either branch runs.
                final User user = prefs.getUser();
                mAccountAuthController.addAccount(user, password);

                if (shouldArchiveUser) {
                    mAccountAuthController.clearPendingAccount(activity);

                    loginUtil.checkDeferredFriendTournament(new Runnable() {
                        @Override
                        public void run() {
                            if (activity != null) {
                                HomeActivity.emitRCTDeviceEvent("ClearUserCache");
                            }
                            // Only clear the DB if it's a different user
                            if (previousUsername != null && !previousUsername.equals(username)) {
                                LanravoDBHelper.getInstance(activity).clearDBOnExists();
                            }
                            LoginUtil.launchHomeAfterSignInNoFtue(activity, true, true, false);
                        }
                    });

                    // JS gets true at once, before the deferred tournament check and the relaunch
                    // have run.
                    callback.invoke(Boolean.TRUE);
                } else {
                    // The same reset order as the non-archive branch of succesfulLogin.
                    sendUserLogOutEvent();
                    disconnectChat();
                    sendUserLogOutCancelSyncMatchmaking();
                    ProgressionCache.clear();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isGameLandscape) {
                                LanravoPreferences.instance(activity).setGamePresentationOrientation("landscape");
                            }
                            LoginUtil.launchHomeAfterSignInNoFtue(activity, true, true, false);
                        }
                    }, 300L);

                    api.getAdUnits(new LanravoCallback<AppLovinAdUnits[]>(activity) {
                        @Override
                        public void failure(LanravoError lanravoError) {
                            ContraUtils.log(getClass().getSimpleName(), "e", "Error getting Ad Settings");
                        }

                        @Override
                        public void success(AppLovinAdUnits[] appLovinAdUnits) {
                            LanravoPreferences.instance(LanravoApplicationDelegate.getContext()).updateAdUnits(appLovinAdUnits);
                        }
                    });

                    callback.invoke(Boolean.TRUE);
                }
            }
        });
    }

    @ReactMethod
    public void loginWithSMSEnabled(Callback callback) {
        // Always answers true.
        callback.invoke(Boolean.TRUE);
    }

    @ReactMethod
    public void onLaunchDataUpdated(String eventData) {
        // The launch data string is handed to the React controller unchanged.
        mReactController.onLaunchDataUpdated(eventData);
    }

    @Override
    public void onCatalystInstanceDestroy() {
        // The identity check stops an older module being torn down from clearing sInstance after a
        // newer module has replaced it.
        super.onCatalystInstanceDestroy();
        if (sInstance == this) {
            sInstance = null;
        }
    }

    @ReactMethod
    public void onSpotlightMaskTouch(int reactTag, ReadableMap event, boolean touchInside, Callback callback) {
        // The touch is passed through to the spotlight mask view manager with the JS callback.
        SpotlightMaskedViewManager.onSpotlightMaskTouch(reactTag, event, touchInside, callback);
    }

    @ReactMethod
    public void pingTSOnceWithCallback(final Callback cb) {
        // The ping runs on the background handler, so the network call stays off the bridge
        // thread; its result is handed to the callback.
        mConcurrencyUtil.getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                cb.invoke(mNetworkConnectivityManager.pingServer());
            }
        });
    }

    @ReactMethod
    public void playSoundFromUri(String soundFileName) {
        // The context comes from getInstance(), the newest module, which is this one unless a
        // newer module was built.
        ReactApplicationContext ctx = getInstance().getReactApplicationContext();
        LanravoAudioController.getInstance(ctx).playSoundFXFromUri(ctx, soundFileName);
    }

    @ReactMethod
    public void playWinSound() {
        // Plays the controller's win/SFX sound with the newest module's context.
        ReactApplicationContext ctx = getInstance().getReactApplicationContext();
        LanravoAudioController.getInstance(ctx).playSFXSound(ctx);
    }

    @ReactMethod
    public void popToRoot() {
        // Nothing happens without a HomeActivity.
        AppCompatActivity activity = HomeActivity.getHomeActivity();

        if (activity == null) {
            return;
        }

        FragmentManager manager = activity.getSupportFragmentManager();
        // Popping to the first entry inclusively empties the back stack: [A, B, C] pops back to
        // the state before A. popBackStack is asynchronous, so the count drops later, not on
        // return.
        if (manager.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry first = manager.getBackStackEntryAt(0);
            manager.popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @ReactMethod
    public void presentShareView(String title, String message, String link, String imageUrl, boolean shouldShareLink) {
        // Forwards all share fields; ignored without a HomeActivity.
        if (HomeActivity.getHomeActivity() != null) {
            HomeActivity.getHomeActivity().presentShareView(title, message, link, imageUrl, shouldShareLink);
        }
    }

    @ReactMethod
    public void processDeepLinkIntent() {
        // DeepLinkUtil handles whatever deep-link intent it has stored.
        mDeepLinkUtil.processDeepLinkIntent();
    }

    @ReactMethod
    @SuppressWarnings("unused,ConstantConditions")
    public void reactSDKHasLoaded() {
        ContraUtils.log(REACT_CLASS, "d", "React SDK has loaded");
    }

    /**
     * Refresh Game settings and Ad settings
     *
     * @param matchID
     */
    @ReactMethod
    public void refreshSettingsAndAds(final String matchID) {

        // refresh settings and ad units
        final LanravoApi api = LanravoApplicationDelegate.getApiClient().api();
        // Game settings are refetched, then the ad units for this match are requested. A failed ad
        // fetch only logs and keeps the stored units.
        final LanravoControlCenter sc = LanravoControlCenter.get();
        final HomeActivity activity = HomeActivity.getHomeActivity();
        sc.retryFetchSettings();

        // Grab adunits for the match
        api.getAdUnitsMatch(matchID, new LanravoCallback<AppLovinAdUnits[]>(activity) {
            @Override
            public void failure(LanravoError lanravoError) {
                ContraUtils.log(getClass().getSimpleName(), "e", "Error getting Ad Settings");
            }

            @Override
            public void success(AppLovinAdUnits[] appLovinAdUnits) {
                LanravoPreferences.instance(LanravoApplicationDelegate.getContext()).updateAdUnits(appLovinAdUnits);
            }
        });
    }

    @ReactMethod
    public void reloadUsernameLanravo(String username, String password, ReadableMap userMap) {
        // JS is told to refresh before the new user is stored.
        User newUser = User.createFromReadableMap(userMap);
        HomeActivity.emitRCTDeviceEvent("UpdateUserSummary");
        // The old username is read before updateUser overwrites it, so the account store can be
        // renamed from the old key to the new one.
        String oldUsername = LanravoUserPreferences.instance(HomeActivity.getHomeActivity()).getUsername();
        LanravoUserPreferences.instance(HomeActivity.getHomeActivity()).updateUser(newUser);
        authController.updateUserName(oldUsername, newUser.getUsername());
    }

    @ReactMethod
    public void reportScore(final ReadableMap matchMap, String score) {
        // The score string is parsed as an exact BigDecimal, for example "1234.50"; a non-numeric
        // string throws NumberFormatException.
        Match match = Match.createFromReadableMap(matchMap);
        User user = LanravoUserPreferences.instance(HomeActivity.getHomeActivity()).getUser();
        mReportScoreManager.submit(user, match, new BigDecimal(score), true);
    }

    @ReactMethod
    @SuppressWarnings("unused")
    public void requestContactsPermission(final Callback onComplete) {
        // An existing grant answers true at once. Otherwise the request shows the app's
        // explanation strings.
        PermissionUtils permissions = LanravoApplicationDelegate.getPermissionUtils();
        if (permissions.hasPermission(Manifest.permission.READ_CONTACTS)) {
            onComplete.invoke(true);
        } else {
            permissions.requestPermission(Manifest.permission.READ_CONTACTS,
                getReactApplicationContext().getResources().getString(R.string.needs_permission_title),
                getReactApplicationContext().getResources().getString(R.string.contacts_permission_explanation),
                getReactApplicationContext().getResources().getString(R.string.go_to_contacts_permission_settings),
                new PermissionUtils.PermissionObserver() {
                    @Override
                    public void onPermissionResult(String mPermission, boolean granted) {
                        // The denied-prompt flag follows each result and is reset to false on a
                        // grant. The per-permission denial flag is only ever set to true here.
                        mLanravoPreferences.setHasDeniedContactsPrompt(!granted);
                        if (!granted) {
                            mLanravoPreferences.setHasDeniedPermission(Manifest.permission.READ_CONTACTS, true);
                        }
                        onComplete.invoke(granted);
                    }
                });
        }
    }

    @ReactMethod
    public void requestPermission(String permission, ReadableMap iOSOpts, final Callback callback) {
        PermissionUtils permissionUtils = LanravoApplicationDelegate.getPermissionUtils();
        boolean hasPermission = permissionUtils.hasPermission(permission);
        ContraUtils.log("PermissionUtils", "d", "called request permission in module");
        if(hasPermission) {
            ContraUtils.log("PermissionUtils", "d", "has permission already");
            if (callback != null) {
                callback.invoke(Boolean.TRUE);
            }
        } else {
            ContraUtils.log("PermissionUtils", "d", "requesting permission");

            PermissionUtils.PermissionObserver callbackObserver = new PermissionUtils.PermissionObserver() {
                @Override
                public void onPermissionResult(String mPermission, boolean granted) {
                    ContraUtils.log("PermissionUtils", "d", "permission result: " + mPermission + "  " + granted);
                    if (callback != null) {
                        callback.invoke(granted);
                    }
                }
            };

            // iOSOpts is reused on Android for the explanation dialog. Without it the plain
            // request overload is used.
            if (iOSOpts == null) {
                permissionUtils.requestPermission(permission, callbackObserver);
            } else {
                String title = iOSOpts.getString("title");
                String message = iOSOpts.getString("message");
                String settingsText = iOSOpts.getString("settingsText");
                permissionUtils.requestPermission(permission, title, message, settingsText, callbackObserver);
            }
        }
    }

    @ReactMethod
    public void resetLocationManager(final Callback callback) {
        // Forces a fresh location fix and answers whether one was obtained.
        mLocationUtils.getForceUpdatedLocation(location -> callback.invoke(location != null));
    }

    @ReactMethod
    public void resetUnderlyingTextInput(final int viewToReset) {
        // Runs as a UIBlock, so the view lookup and the input-method restart happen on the UI
        // thread with the view from the native hierarchy.
        getReactApplicationContext()
            .getNativeModule(UIManagerModule.class)
            .addUIBlock(new UIBlock() {
                @Override
                public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                    InputMethodManager imm = (InputMethodManager) HomeActivity.getHomeActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                    if (imm != null) {
                        // restartInput makes the keyboard reattach to the view and drop its
                        // current composing state.
                        imm.restartInput(nativeViewHierarchyManager.resolveView(viewToReset));
                    }
                }
            });
    }

    /**
     * Saves the account for Single Sign On Support
     *
     * @param username
     * @param password
     */
    @ReactMethod
    public void saveAccountForSSO(String username, String password) {
        // Commits the pending account under the given credentials for single sign-on.
        HomeActivity homeActivity = HomeActivity.getHomeActivity();
        AccountAuthController accountAccountAuthController = AccountAuthController.getInstance(homeActivity);
        accountAccountAuthController.commitPendingAccount(username, password, homeActivity);
    }

    @ReactMethod
    public void saveUserAccount(String accessToken, String provider, final Callback callback) {
        ApiCommon apiCommon = ApiCommon.getInstance();
        // Errors reach JS as (responseObject, null) with the error's localized message; success is
        // (null, true).
        apiCommon.loginWithFederatedToken(accessToken, provider, new LanravoCallback(HomeActivity.getHomeActivity(), false) {

            @Override
            public void failure(LanravoError lanravoError) {
                WritableMap responseObject = new WritableNativeMap();
                WritableMap errorMap = new WritableNativeMap();
                errorMap.putString("localizedDescription", lanravoError.getLocalizedMessage());
                responseObject.putMap("responseObject", errorMap);
                callback.invoke(responseObject, null);
            }

            @Override
            public void success(Object o) {
                callback.invoke(null, Boolean.TRUE);
            }
        }, false);
    }

    @ReactMethod
    public void scheduleUnfinishedGameNotification(int delay) {
        // Schedules the local notification with the delay passed from JS unchanged.
        LocalNotificationService service = new LocalNotificationService(getReactApplicationContext());
        service.scheduleUnfinishedGameNotification(delay);
    }


    @ReactMethod
    public void sendDeveloperEvent(String eventIdentifier, ReadableMap eventInfo) {
        // The event reaches the host app only when a receiver is registered and developer data
        // sharing is enabled; otherwise it is logged and dropped.
        ReactApplicationContext context = getReactApplicationContext();
        LanravoPreferences skzPrefs = LanravoPreferences.instance(context);

        ReceivedEventCallback eventCallback = skzPrefs.getReceivedEventCallback();
        if (eventCallback == null) {
            ContraUtils.log(REACT_CLASS, "d", null, "Not sending developer event " + eventIdentifier + " because no event callback is registered");
            return;
        }

        if (!skzPrefs.getShouldSendDeveloperEvents()) {
            ContraUtils.log(REACT_CLASS, "d", null, "Not sending developer event " + eventIdentifier + " because data sharing is disabled");
            return;
        }

        String userID = UserUtils.getShareableUserId(context);

        Map<String,String> map = new HashMap<>();

        if (eventInfo != null) {
            // Values are turned into strings with toString. A JS number 3 arrives as a Double and
            // becomes "3.0", and a nested map becomes its Java map text.
            for (Map.Entry<String, Object> entry : eventInfo.toHashMap().entrySet()) {
                map.put(entry.getKey(), entry.getValue().toString());
            }
        }
        // userID and gameID are put after the caller's values, so they replace any keys with the
        // same names.
        map.put("userID", userID);
        map.put("gameID", skzPrefs.getGameId());

        // A timestamp from the caller is kept. Otherwise the current UTC time is added in
        // yyyy-MM-dd'T'HH:mm:ss'Z' form, with Locale.US so the digits stay ASCII.
        if (!map.containsKey("timestamp")) {
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            String timestamp = df.format(new Date());
            map.put("timestamp", timestamp);
        }
        Gson gson = new Gson();
        // The receiver gets the event id and the flat string map serialised as a JSON object.
        String value = gson.toJson(map);

        eventCallback.didReceiveEvent(eventIdentifier, value);
        ContraUtils.log(REACT_CLASS, "d", null, "Sent event to developer: " + eventIdentifier + " with data: " + value);
    }

    @ReactMethod
    public void sendForgotPassword(String email_or_username, final Callback callback) {
        UserApi.ResetData data = new UserApi.ResetData();
        // One field carries either an email or a username. Any HTTP success gives true and any
        // failure gives false.
        data.email_or_username = email_or_username;

        LanravoApplicationDelegate.getApiClient().oauth().resetPassword(data, new retrofit.Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                callback.invoke(true);
            }

            @Override
            public void failure(RetrofitError error) {
                callback.invoke(false);
            }
        });
    }

    /**
     * Passes the chat connection state to the HomeActivity
     *
     * @param connected From the OTA this is the state of the chat view
     */
    @ReactMethod
    public void setChatClientConnected(boolean connected) {
        // Ignored when no HomeActivity exists.
        HomeActivity activity = HomeActivity.getHomeActivity();
        if (activity != null) {
            activity.onChatClientConnectionChanged(connected);
        }
    }

    @ReactMethod
    public void setCognitoKeyToValue(String key, String value) {
        // Dropped until syncCognitoValues has opened the dataset. Every write is followed by a full
        // sync.
        if (mDataset == null) {
            return;
        }
        mDataset.put(key, value);
        syncCognito();
    }

    @ReactMethod
    public void setDefaultTabUIColor(String hashValue) {
        // Stored under the HomeActivity's preferences.
        LanravoPreferences.instance(HomeActivity.getHomeActivity()).setDefaultHashValue(hashValue);
    }

    @ReactMethod
    public void setDeviceKeepAwake(final boolean enable) {
        // Window flags must change on the UI thread, hence runOnUiThread. Without a HomeActivity
        // the request is dropped.
        final Activity a = HomeActivity.getHomeActivity();

        if (a == null) {
            return;
        }

        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (enable) {
                    a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    a.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }

    @ReactMethod
    @SuppressWarnings("unused")
    public void setEnabledKeyboardManager(boolean enabled) {
        // Only logs; soft-input handling is set through setKeyboardManagerMode.
        ContraUtils.log(TAG, "d", "Attempted to invoke deprecated method: setEnabledKeyboardManager. Android keyboard management is set to adjustResize.");
    }

    /**
     * Passes the home screen mount state to the HomeActivity and DeepLinkUtil,
     * retrying until the HomeActivity is available.
     *
     * @param mounted
     */
    @ReactMethod
    public void setHomeScreenMounted(boolean mounted) {
        // Polls every 150 ms with no limit until HomeActivity exists. HomeActivity is told before
        // DeepLinkUtil.
        HomeActivity activity = HomeActivity.getHomeActivity();
        if (activity == null) {
            ContraUtils.log(TAG, "d", "DeepLinkUtil: attempted to set home screen mounted, activity null");
            new Handler().postDelayed(() -> setHomeScreenMounted(mounted), 150);
            return;
        }
        ContraUtils.log(TAG, "d", "DeepLinkUtil: set home screen mounted");
        activity.onHomeScreenMountChanged(mounted);
        mDeepLinkUtil.setHomeScreenMounted(mounted);
    }

    /**
     * @param argument unspecified, resize, pan, nothing
     */
    @ReactMethod
    public void setKeyboardManagerMode(final String argument) {
        // setSoftInputMode replaces the whole mode, so each case drops the earlier state and
        // adjust bits. "unspecified" leaves both at 0. Any other string is only logged.
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (argument) {
                    case "unspecified":
                        HomeActivity.getHomeActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
                        break;
                    case "resize":
                        HomeActivity.getHomeActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                        break;
                    case "pan":
                        HomeActivity.getHomeActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                        break;
                    case "nothing":
                        HomeActivity.getHomeActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                        break;
                    default:
                        ContraUtils.log(REACT_CLASS, "d", "setKeyboardManagerMode called with invalid mode: " + argument);
                }
            }
        });
    }

    /**
     * Sets the sync notification text and sends the local notification if the activity is stopped
     *
     * @param title   Title of the notification
     * @param bodyStr Body of the notification
     */
    @ReactMethod
    public void setLocalNotificationListener(String title, String bodyStr) {
        // The title and body are stored, and a notification is sent at once when the activity is
        // already stopped.
        ApplicationBackgroundMonitor.setSyncNotificationTitle(title);
        ApplicationBackgroundMonitor.setSyncNotificationBody(bodyStr);

        if (ApplicationBackgroundMonitor.isActivityStopped()) {
            ApplicationBackgroundMonitor.sendLocalNotification();
        }
    }

    @ReactMethod
    public void setPublicApiPatterns(ReadableArray patterns) {
        try {
            // Null and empty strings are skipped, so ["a", "", null] stores ["a"]. The stored list
            // is replaced only when the loop completes; any exception is logged instead.
            List<String> patternList = new ArrayList<>();
            for (int i = 0; i < patterns.size(); i++) {
                String pattern = patterns.getString(i);
                if (pattern != null && !pattern.isEmpty()) {
                    patternList.add(pattern);
                }
            }

            LanravoPreferences.instance().setPublicApiPatterns(patternList);
            ContraUtils.log(REACT_CLASS, "d", String.format("Set public API patterns: %s", patternList));
        } catch (Exception e) {
            ContraUtils.log(REACT_CLASS, "e", e, "Failed to set public API patterns");
        }
    }

    /**
     * Locks or unlocks the side menu drawer based on isEnabled flag
     *
     * @param isEnabled Either should enable swipe or disable it
     */
    @ReactMethod
    public void setSideMenuPanEnabled(boolean isEnabled) {
        // Returns quietly without a HomeActivity or drawer. LOCK_MODE_LOCKED_CLOSED closes the
        // drawer and blocks the swipe, while unlocked allows it.
        Activity a = HomeActivity.getHomeActivity();
        if (a == null) {
            return;
        }

        final DrawerLayout drawer = (DrawerLayout) a.findViewById(R.id.drawer_layout);

        if (drawer == null) {
            return;
        }
        final int panEnableInt = isEnabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED;

        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                drawer.setDrawerLockMode(panEnableInt);
            }
        });
    }

    /**
     * Sets skipProgressModalForPostMatchResult
     *
     * @param shouldSkip That means if you pass in true, it does NOT show
     */
    @ReactMethod
    public void setSkipProgressModalForPostMatchResult(boolean shouldSkip) {
        // The flag is read by updateNativeUserWithRetryCount to decide whether to show the
        // progress modal.
        HomeActivity.setSkipProgressModalForPostMatchResult(shouldSkip);
    }

    /**
     * Used to set whether or not the user did a deep link
     *
     * @param value
     */
    public void setUserDidDeepLink(boolean value) {
        // Not exposed to JS. The field is static, so the value is shared by every instance.
        userDidDeepLink = value;
    }

    /**
     * Stores whether the welcome back recap was triggered
     *
     * @param wasSampled
     */
    @ReactMethod
    public void setWelcomeBackTriggered(boolean wasSampled) {
        // Forwards the flag to DeepLinkUtil.
        mDeepLinkUtil.setWelcomeBackWasTriggered(wasSampled);
    }

    /**
     * Stores whether the welcome back recap was completed
     *
     * @param completed
     */
    @ReactMethod
    public void setWelcomeBackWasCompleted(boolean completed) {
        // Forwards the flag to DeepLinkUtil.
        mDeepLinkUtil.setWelcomeBackWasCompleted(completed);
    }

    /**
     * Returns whether or not the user should interact with Lanravo interface
     *
     * @param callback
     */
    @ReactMethod
    public void shouldInteractWithInterface(Callback callback) {
        // During a match the callback gets (false, true). Otherwise it gets PushRouter's answer
        // and false, so the second argument says whether a match is running.
        Boolean shouldInteract = false;
        if (Lanravo.isMatchInProgress()) {
            callback.invoke(shouldInteract, true);
        } else {
            callback.invoke(PushRouter.shouldInteractWithLanravoInterface(), shouldInteract);
        }
    }

    /**
     * Navigates to the FAQ with the given page title
     *
     * @param pageTitle
     */
    @ReactMethod
    public void showFAQWithPageTitle(String pageTitle) {
        // The FAQ opens at the given page title; ignored without a HomeActivity.
        if (HomeActivity.getHomeActivity() != null) {
            FAQFragment fragment = new FAQFragment();
            fragment.setInitialPageTitle(pageTitle);
            HomeActivity.getHomeActivity().navigateTo(fragment);
        }
    }

    /**
     * Attempts to launch the forgot password view
     */
    @ReactMethod
    public void showForgotPasswordModal() {
        // Needs HomeActivity to exist.
        HomeActivity.getHomeActivity().showForgotLoginDialog();
    }

    @ReactMethod
    public void showFragment(String className) {
        // Only resolves the class "com.lanravo.react." + className + "Fragment", so "Foo" loads
        // com.lanravo.react.FooFragment; nothing is shown. A missing class is logged.
        try {
            Class.forName("com.lanravo.react." + className + "Fragment");
        } catch (ClassNotFoundException ignored) {
            ContraUtils.log(getClass().getSimpleName(), "d", "ClassNotFoundException");
        }
    }


    /**
     * Send the Congrats for the promo code granted modal
     *
     * @param params
     */
    @ReactMethod
    public void showPromoCodeGrantedCongrats(ReadableMap params) {
        // The params are forwarded to HomeActivity's promo-code dialog.
        if (HomeActivity.getHomeActivity() != null) {
            HomeActivity.getHomeActivity().showPromoCodeCongrats(params);
        }
    }

    /**
     * Navigates to DebugMenuFragment
     */
    @ReactMethod
    public void showSDKVersionInfo() {
        // Opens the debug menu fragment; ignored without a HomeActivity.
        DebugMenuFragment fragment = new DebugMenuFragment();
        HomeActivity activity = HomeActivity.getHomeActivity();
        if (activity != null) {
            activity.navigateTo(fragment);
        }
    }

    /**
     * Shows the currency shower animation with the cash or practice currency icon
     *
     * @param params
     */
    @ReactMethod
    public void showShower(final ReadableMap params) {
        // The icon name is chosen before the UI-thread hop, and loadImage runs on the UI thread
        // because it may add views at once.
        HomeActivity activity = HomeActivity.getHomeActivity();
        if (activity == null) {
            return;
        }

        // Default to cash key
        final String iconURLStr = params.hasKey(SHOWER_IS_COIN) && params.getBoolean(SHOWER_IS_COIN) ? PRACTICE_CURRENCY_ICON_KEY : CASH_ICON_KEY;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadImage(iconURLStr, activity, params);
            }
        });
    }

    /**
     * Shows the currency shower animation with the image at the given icon URL
     *
     * @param params
     */
    @ReactMethod
    public void showShowerForImage(final ReadableMap params) {
        // The image at params.iconURL always goes through Picasso. The gradient tint that
        // loadImage applies to cash is never used here.
        HomeActivity activity = HomeActivity.getHomeActivity();
        if (activity == null) {
            return;
        }
        String iconURLStr = params.getString(SHOWER_ICON_URL);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The URI is parsed inside the UI runnable, and the shared target is reused when
                // the activity and URI match.
                Uri toModUri = Uri.parse(params.getString(SHOWER_ICON_URL));
                final Uri finalUri = toModUri;
                Picasso.get().load(finalUri).into(LanravoPicassoTarget.instance(activity, params, finalUri));
            }
        });
    }

    @ReactMethod
    public void startBackgroundMusic() {
        // Starts the background music through the audio controller with the newest module's
        // context.
        ReactApplicationContext ctx = getInstance().getReactApplicationContext();
        LanravoAudioController.getInstance(ctx).playLanravoBackgroundMusic(ctx);
    }

    @ReactMethod
    public void stopBackgroundMusic() {
        ReactApplicationContext ctx = getInstance().getReactApplicationContext();
        // Stops the background music through the same controller.
        LanravoAudioController.getInstance(ctx).stopLanravoBackgroundMusic();
    }

    /**
     * Switches the user's Lanravo account
     *
     * @param username
     * @param password
     * @param callback
     */
    @ReactMethod
    public void switchAccount(final String username, final String password, final Callback callback) {
        // Also reached from the account picker. The landscape preference is captured first and
        // re-applied in the delayed relaunch.
        final boolean isGameLandscape = LanravoPreferences.instance().hasLandscapeGamePresentationOrientation();

        final HomeActivity activity = HomeActivity.getHomeActivity();
        final LanravoApi api = LanravoApplicationDelegate.getApiClient().api();

        final AccountAuthController mAccountAuthController = AccountAuthController.getInstance(activity);
        final LanravoUserPreferences prefs = LanravoUserPreferences.instance(activity);
        // The success runnable repeats the new-user reset of succesfulLogin, saves the credentials
        // for single sign-on, fetches ad units and answers true. The failure runnable logs and
        // answers false.
        LoginUtil.getInstance(activity).login(username, password, new Runnable() {
            @Override
            public void run() {
                sendUserLogOutEvent();
                disconnectChat();
                sendUserLogOutCancelSyncMatchmaking();
                ProgressionCache.clear();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isGameLandscape) {
                            LanravoPreferences.instance(activity).setGamePresentationOrientation("landscape");
                        }
                        LoginUtil.launchHomeAfterSignInNoFtue(activity, true, true, false);
                    }
                }, 300L);
                // The user is read after login, so it is the account just switched to.
                User user = prefs.getUser();
                mAccountAuthController.addAccount(user, password);

                // Grab adunits for the user
                api.getAdUnits(new LanravoCallback<AppLovinAdUnits[]>(activity) {
                    @Override
                    public void failure(LanravoError lanravoError) {
                        ContraUtils.log(getClass().getSimpleName(), "e", "Error getting Ad Settings");
                    }

                    @Override
                    public void success(AppLovinAdUnits[] appLovinAdUnits) {
                        LanravoPreferences.instance(LanravoApplicationDelegate.getContext()).updateAdUnits(appLovinAdUnits);
                    }
                });

                callback.invoke(Boolean.TRUE);
            }
        }, new Runnable() {
            @Override
            public void run() {
                ContraUtils.log(getClass().getSimpleName(), "e", "Error getting Game Settings");
                callback.invoke(Boolean.FALSE);
            }
        }, true, false);
    }

    public void syncCognito() {
        // Needs syncCognitoValues to have opened the dataset first. Each call starts a full sync
        // whose result is only logged.
        mDataset.synchronize(new Dataset.SyncCallback() {
            @Override
            public void onSuccess(Dataset dataset, List<Record> updatedRecords) {
                ContraUtils.log("Cognito", "d", "Cognito has synced successfully");
            }

            @Override
            public boolean onConflict(Dataset dataset, List<SyncConflict> conflicts) {
                // Returning false from the conflict, deletion and merge callbacks tells the
                // Cognito sync to stop rather than resolve that case.
                return false;
            }

            @Override
            public boolean onDatasetDeleted(Dataset dataset, String datasetName) {
                return false;
            }

            @Override
            public boolean onDatasetsMerged(Dataset dataset, List<String> datasetNames) {
                return false;
            }

            @Override
            public void onFailure(DataStorageException ex) {
                ContraUtils.log("Cognito", "d", "Cognito failed to Sync");
            }
        });
    }

    /**
     * Opens the user preferences Cognito dataset and syncs it
     */
    @ReactMethod
    public void syncCognitoValues() {
        // Without a HomeActivity the dataset stays closed, and Cognito reads and writes are
        // ignored.
        if (HomeActivity.getHomeActivity() == null) {
            return;
        }
        LanravoPreferences prefs = LanravoPreferences.instance(HomeActivity.getHomeActivity());
        // The region and pool id come from game settings; Regions.fromName throws
        // IllegalArgumentException for an unknown region name.
        Regions region = Regions.fromName(prefs.getSetting(GameSetting.COGNITO_REGION));

        LanravoIdentityProvider cognitoIdentityProvider = new LanravoIdentityProvider(HomeActivity.getHomeActivity(), null, prefs.getSetting(GameSetting.COGNITO_POOL_ID), region);

        // Credentials go through the app's identity provider with caching; the sync manager uses
        // the application context.
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(HomeActivity.getHomeActivity(), cognitoIdentityProvider, region);

        CognitoSyncManager syncClient = new CognitoSyncManager(HomeActivity.getHomeActivity().getApplicationContext(), region, credentialsProvider);

        // Create a record in a dataset and synchronize with the server
        mDataset = syncClient.openOrCreateDataset("user.preferences");
        syncCognito();
    }

    @ReactMethod
    public void triggerTestNativeCrash() {
    }

    /**
     * Fetches the current user from the server and stores it, retrying up to three times
     */
    @ReactMethod
    public void updateNativeUser() {
        // Starts the retry chain at 0.
        updateNativeUserWithRetryCount(0);
    }

    /**
     * Updates the sound effects volume
     *
     * @param volume float from 0(silent) to 1(max_volume)
     */
    @ReactMethod
    public void updateSFXVolume(float volume) {
        ReactApplicationContext ctx = getInstance().getReactApplicationContext();
        // Applies the sound-effects volume through the newest module's audio controller.
        LanravoAudioController.getInstance(ctx).updateSFXVolume(volume);
    }

    /**
     * Updates lanravo music volume
     *
     * @param volume float from 0(silent) to 1(max_volume)
     */
    @ReactMethod
    public void updateLanravoMusicVolume(float volume) {
        ReactApplicationContext ctx = getInstance().getReactApplicationContext();
        // Applies the music volume through the same controller.
        LanravoAudioController.getInstance(ctx).updateLanravoMusicVolume(volume);
    }

    /**
     * Updates the stored user's cash and Z balances
     *
     * @param cashBalance cash balance for the user
     * @param zBalance    Z balance for the user
     * @param ccBalance   unused
     */
    @ReactMethod
    public void updateUserBalance(double cashBalance, int zBalance, double ccBalance) {
        // Read-modify-write on the stored user; needs HomeActivity. The cc balance is not stored.
        LanravoUserPreferences prefs = HomeActivity.getHomeActivity().prefs();

        User user = prefs.getUser();
        user.setCashBalance(cashBalance);
        user.setZBalance(zBalance);

        prefs.updateUser(user);
    }

    @ReactMethod
    public void updateUserPassword(final String userName, final String newPassword) {
        // The fragment manager is captured now and used by both runnables. The new password is
        // proven by logging in with it; only then is the stored account updated.
        final FragmentManager fragmentManager = HomeActivity.getHomeActivity().getHomeFragmentManager();

        LoginUtil.getInstance(HomeActivity.getHomeActivity()).login(userName, newPassword, new Runnable() {
            @Override
            public void run() {
                authController.updateAccountPassword(userName, newPassword);
                // On success the modal is dismissed and a toast is shown.
                ProgressModalDialog.dismiss(fragmentManager);
                Toast.makeText(HomeActivity.getHomeActivity(), R.string.skz_updated_password, Toast.LENGTH_LONG).show();
            }
        }, new Runnable() {
            @Override
            public void run() {
                ContraUtils.log(getClass().getSimpleName(), "e", "Error getting Game Settings");
                // On failure the modal is dismissed, a toast appears and a general error dialog
                // opens.
                ProgressModalDialog.dismiss(fragmentManager);
                ViewUtils.placeholderToast(HomeActivity.getHomeActivity(), "Failed to retrieve user data!");
                GeneralAlertDialog.newInstance(R.string.skz_friendly_error_msg, false, true).show(fragmentManager);
            }
        }, true, true);
    }

    /**
     * Uploads the given string to the presigned URL with a PUT request
     */
    @ReactMethod
    public void uploadImageToPresignedURL(String base64String, String pURL, Callback callback) {
        try {
            // The upload runs synchronously on the calling thread. The body is the base64 text
            // itself, not decoded bytes.
            URL url = new URL(pURL);
            HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
            try {
                httpCon.setRequestMethod("PUT");
                httpCon.setDoOutput(true);

                httpCon.setRequestProperty("Content-Type", "application/octet-stream");
                // Content-Length counts characters. Base64 is ASCII, so each character is written
                // as one byte and a 1000-character string sends 1000 bytes.
                httpCon.setRequestProperty("Content-Length", "" + base64String.length());
                OutputStreamWriter out = new OutputStreamWriter(httpCon.getOutputStream());
                try {
                    out.write(base64String);
                    out.flush();
                } finally {
                    out.close();
                }

                ContraUtils.log("S3 upload", "d", "Image Picker call: (" + httpCon.getResponseCode() + ") " + httpCon.getResponseMessage());
                // Any 2xx status, such as 200 or 204, gives (null, true). Other statuses return
                // the HTTP status message as the error.
                if (httpCon.getResponseCode() >= 200 && httpCon.getResponseCode() < 300) {
                    callback.invoke(null, Boolean.TRUE);
                } else {
                    WritableMap responseObject = new WritableNativeMap();
                    WritableMap errorMap = new WritableNativeMap();
                    errorMap.putString("localizedDescription", httpCon.getResponseMessage());
                    responseObject.putMap("responseObject", errorMap);
                    callback.invoke(responseObject, null);
                }
            } finally {
                // The connection is released in every case, including after an exception.
                httpCon.disconnect();
            }
        } catch (IOException exception) {
            // MalformedURLException is an IOException, so a bad URL also arrives here and reaches
            // JS as an error.
            ContraUtils.log("S3 upload", "d", "Image Picker error call: " + exception.toString());
            WritableMap responseObject = new WritableNativeMap();
            WritableMap errorMap = new WritableNativeMap();
            errorMap.putString("localizedDescription", exception.toString());
            responseObject.putMap("responseObject", errorMap);
            callback.invoke(responseObject, null);
        }
    }

    @ReactMethod
    public void verifyUserWithPassword(String username, String password, final Callback callback) {
        ApiCommon apiCommon = ApiCommon.getInstance();
        // Errors reach JS as (responseObject, null); a match gives (null, true).
        apiCommon.verifyCredentials(username, password, new LanravoCallback(HomeActivity.getHomeActivity(), false) {

            @Override
            public void failure(LanravoError lanravoError) {
                WritableMap responseObject = new WritableNativeMap();
                WritableMap errorMap = new WritableNativeMap();
                errorMap.putString("localizedDescription", lanravoError.getLocalizedMessage());
                responseObject.putMap("responseObject", errorMap);
                callback.invoke(responseObject, null);
            }

            @Override
            public void success(Object o) {
                callback.invoke(null, Boolean.TRUE);
            }
        });
    }

    public static void pushTicketzOTA(ReadableMap tickets) {
        // Emits DisplayTicketz with the map, which may be null.
        LanravoModule esb = LanravoModule.getInstance();
        if (esb != null && esb.getReactApplicationContext().hasActiveCatalystInstance()) {
            esb.getReactApplicationContext()
               .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
               .emit("DisplayTicketz", tickets);

        }
    }

    @Override
    public void inject(LanravoApplicationDelegate.AppComponent graph, LanravoModule module) {
        // Builds the per-module subcomponent from the app component, with this module bound as an
        // instance and a new ProviderModule, then fills the @Inject fields. Called from the
        // constructor.
        mLanravoModuleComponent = graph.lanravoModuleBuilder().lanravoModule(module).providerModule(new ProviderModule()).build();
        mLanravoModuleComponent.inject(module);
    }

    /**
     * Emits suspendHomeScreenState with the match completion flags
     *
     * @param shouldSuspend                      whether or not to suspend
     * @param didCompleteAMatch                  whether or not the user completed a match
     * @param shouldNotUpdateCompletedMatchState whether the completed match state should be left unchanged
     */
    public static void suspendHomeScreenState(boolean shouldSuspend, boolean didCompleteAMatch, boolean shouldNotUpdateCompletedMatchState) {
        // Emits the same event as the one-argument form with completedMatch and
        // shouldNotUpdateCompletedMatchState added.
        LanravoModule sm = LanravoModule.getInstance();
        if (sm != null) {
            if (sm.getReactApplicationContext() != null && sm.getReactApplicationContext().hasActiveCatalystInstance()) {
                WritableMap args = Arguments.createMap();
                args.putBoolean("shouldSuspend", shouldSuspend);
                args.putBoolean("completedMatch", didCompleteAMatch);
                args.putBoolean("shouldNotUpdateCompletedMatchState", shouldNotUpdateCompletedMatchState);
                sm.getReactApplicationContext()
                  .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                  .emit("suspendHomeScreenState", args);
            }
        }
    }

    // Hooks that authenticateThirdPartyUser runs before the JS callback: fail after a failed
    // login, success after a successful one.
    @SuppressWarnings("unused")
    private interface OnLoginComplete {
        // Executed if the login has failed
        void fail();

        // Executed if login has completed successfully
        void success();
    }

    public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context context, Intent intent) {
        // Logs the call, returns for a null intent, passes the intent to
        // BrandSafetyUtils.detectAdClick, then starts the activity.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null)
            return;
        BrandSafetyUtils.detectAdClick(intent, "com.facebook.react");
        context.startActivity(intent);
    }

    // Dagger scope: bindings marked with it are created once per LanravoModule Component.
    @Documented
    @Scope
    @Retention(RetentionPolicy.RUNTIME)
    public @interface LanravoModuleScope {
    }

    // One static Picasso target shared by every shower load. Picasso keeps only a weak reference
    // to a Target, so the static field keeps it reachable until the bitmap arrives.
    private static class LanravoPicassoTarget implements Target {
        private static LanravoPicassoTarget instance = null;
        private ReadableMap params;
        private Uri uri;
        private HomeActivity activity;

        private LanravoPicassoTarget(HomeActivity activity, ReadableMap params, Uri uri) {
            this.activity = activity;
            this.params = params;
            this.uri = uri;
        }

        /**
         * Returns a new target when none exists, or when the activity (by identity) or the URI (by
         * equals) has changed. Otherwise it reuses the existing target and replaces its params, so
         * a load in flight for it animates with the newest params.
         */
        public static Target instance(HomeActivity activity, ReadableMap params, Uri uri) {
            if (instance == null) {
                instance = new LanravoPicassoTarget(activity, params, uri);
            } else { // Instance already exists, must check to see if parameters have changed
                if (instance.activity != activity || !instance.uri.equals(uri)) {
                    instance = new LanravoPicassoTarget(activity, params, uri);
                } else {
                    instance.params = params;
                }
            }
            return instance;
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            // Only logs; no animation runs for a failed load.
            ContraUtils.log(TAG, "e", "Picasso Unable to fetch image for " + PRACTICE_CURRENCY_ICON_KEY);
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            ContraUtils.log(TAG, "d", "Picasso loading: " + uri);
        }

        /**
         * Picasso delivers on the main thread, so the shower can add views directly, using the
         * params and activity stored on the target.
         */
        @Override
        public void onBitmapLoaded(final Bitmap mBitMap, Picasso.LoadedFrom from) {
            ContraUtils.log(TAG, "d", "Picasso onBitmapLoaded: " + mBitMap);
            executeShowerAnimation(params, mBitMap, activity);
        }
    }

    /**
     * DI for LanravoModule
     **/

    @dagger.Module
    public class ProviderModule {
        /**
         * Scoped to LanravoModuleScope, so each Component hands out a single ConnectivityManager.
         */
        @Provides
        @LanravoModuleScope
        ConnectivityManager provideConnectivityManager(Context context) {
            // Resolves the system connectivity service from the bound context.
            return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
    }

    // Run once by executeStoredSaveAccountFlowCompletion when JS finishes the save-account flow.
    public interface SaveAccountFlowListener {
        void invokeCompletion();
    }

    // Per-module Dagger subcomponent; it injects a LanravoModule's @Inject fields.
    @Subcomponent(modules = {ProviderModule.class})
    @LanravoModuleScope
    public interface Component {
        // Fills a module's @Inject fields; inject calls it right after build.
        void inject(LanravoModule lanravoModule);

        // lanravoModule binds the module instance into the graph, and providerModule supplies the
        // ProviderModule whose provider is scoped to this subcomponent.
        @Subcomponent.Builder
        interface Builder {
            @BindsInstance
            Builder lanravoModule(LanravoModule lanravoModule);

            Builder providerModule(ProviderModule providerModule);

            Component build();
        }
    }
}
