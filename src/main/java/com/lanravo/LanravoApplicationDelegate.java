/*
 * Holds one process-wide delegate that builds a Dagger component, injects app-wide services into
 * its own fields and exposes them through static getters. The first initDagger call creates the
 * delegate and injects it. It then records the calling activity, processes a cloud-launch deep
 * link for a LoadingActivity, starts preloading and registers the lifecycle monitors; later calls
 * only record the activity. The nested module is an inner class, so its providers read the
 * delegate's application and activity fields, which handleActivityRegistration keeps current.
 * Preloading goes through PreLaunchCoordinator, either at once or from a background thread that
 * polls the readiness checks a few times.
 */
package com.lanravo;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lanravo.activity.AppDisabledActivity;
import com.lanravo.activity.DeepLinkDispatcherActivity;
import com.lanravo.activity.FederatedAuthenticationActivity;
import com.lanravo.activity.LoadingActivity;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.ApiClientImpl;
import com.lanravo.api.LanravoApi;
import com.lanravo.api.LanravoInterceptor;
import com.lanravo.api.UserApi;
import com.lanravo.cloudgaming.DeepLinkProcessor;
import com.lanravo.push.ActivityLifecycleMonitor;
import com.lanravo.push.PushRouter;
import com.lanravo.react.LanravoReactNativeController;
import com.lanravo.react.LanravoReactNativeControllerImpl;
import com.lanravo.react.modules.ReactVersusManagerModule;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.security.ReportScoreManager;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.storage.PreferencesManagerImpl;
import com.lanravo.storage.LanravoAssetManager;
import com.lanravo.storage.LanravoAssetManagerImpl;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.tracking.CognitoTrackManager;
import com.lanravo.tracking.CognitoTrackManagerImpl;
import com.lanravo.tracking.EventIngestionService;
import com.lanravo.util.ApplicationBackgroundMonitor;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.CrashlyticsUtils;
import com.lanravo.util.DeviceUtils;
import com.lanravo.util.ImageUtils;
import com.lanravo.util.LocationUtils;
import com.lanravo.util.PermissionUtils;
import com.lanravo.util.Rx.RxJavaHelper;
import com.lanravo.util.Rx.RxSchedulerProviderImpl;
import com.lanravo.util.deeplink.DeepLinkUtil;

import dagger.BindsInstance;
import dagger.Component;
import dagger.Provides;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

/**
 * A single process-wide instance, created by initDagger. Getters without a null guard throw
 * NullPointerException if called before initDagger; only getApiClient, getAssetManager,
 * getOkHttpClient, getPreLaunchManager, getLanravoApi and getLanravoPreferencesManager return null
 * instead.
 */
public class LanravoApplicationDelegate {
  // Coordination flag
  private static boolean activityLifecycleMonitorRegistered = false;

  // GLOBAL AUTOMATIC PRELOADING - CROSS-PLATFORM COMPATIBILITY
  // This ensures PreLaunchManager works for ALL client app architectures

  private static final String TAG = "LanravoApplicationDelegate";

  // Static reference for global access
  static LanravoApplicationDelegate mLanravoApplicationDelegate;

  // Instance state
  @Inject ApiClient mApiClient;
  /**
   * Null until lanravoComponentInject assigns it, and null again between the two steps of
   * forceRefreshComponent; isInitialized treats a non-null component as the sign of
   * initialization.
   */
  AppComponent mAppComponent;
  @Inject CognitoTrackManager mCognitoTrackManager;

  @Inject CrashlyticsUtils mCrashlyticsUtils;
  /**
   * The most recently registered activity, cleared only when that same activity unregisters;
   * provideCurrentActivity hands it out under the name "Current".
   */
  Activity mCurrentActivity;
  @Inject DeepLinkUtil mDeepLinkUtil;
  @Inject PreferencesManager.DefaultManager mDefaultPreferencesManager;
  @Inject DeviceUtils mDeviceUtils;
  @Inject EventIngestionService mEventIngestionService;
  /**
   * Set when a HomeActivity registers and read by provideHomeActivity; null when none has
   * registered or the last registered one has unregistered.
   */
  HomeActivity mHomeActivity;
  @Inject ImageUtils mImageUtils;

  @Inject LocationUtils mLocationUtils;
  /**
   * Only the Application is kept from the constructor's activity; getContext and the module's
   * context provider derive the application context from it.
   */
  Application mApplication;

  // Dependencies injected via Dagger
  @Inject OkHttpClient mOkHttpClient;
  @Inject PermissionUtils mPermissionUtils;
  /**
   * Filled by injection, and ensurePreLaunchManagerInitialized also assigns it, but only while it
   * is still null; isFullyInitialized requires it to be non-null.
   */
  @Inject PreLaunchManager mPreLaunchManager;
  @Inject ReportScoreManager mReportScoreManager;
  @Inject LanravoAssetManager mLanravoAssetManager;

  @Inject PreferencesManager.LanravoManager mLanravoPreferencesManager;
  @Inject LanravoReactNativeController mLanravoReactNativeController;

  @Inject PreferencesManager.UserManager mUserPreferencesManager;
  WelcomeActivity mWelcomeActivity;

  /**
   * The activity must be non-null, since getApplication is called on it at once; the activity
   * itself is not stored here.
   */
  LanravoApplicationDelegate(Activity activity) {
    mApplication = activity.getApplication();
  }

  /** COORDINATION: Ensure ActivityLifecycleMonitor is registered for seamless activity tracking */
  private static void ensureActivityLifecycleMonitorRegistered(Activity activity) {
    // Private and called only from the creation branch of initDagger, so it runs at most once per
    // process. The flag turns true only after both registrations return. When the activity or its
    // application is null, nothing registers and the flag stays false. Any exception is logged and
    // swallowed so startup goes on.
    try {
      if (activityLifecycleMonitorRegistered) {
        ContraUtils.log(
            TAG,
            "d",
            "COORDINATION: ActivityLifecycleMonitor already registered, skipping");
        return;
      }

      // Only register if we have an Application context
      if (activity != null && activity.getApplication() != null) {
        Application app = activity.getApplication();
        // The router's single monitor; a second instance would count every resume and pause
        // twice, since the monitor's state is static.
        PushRouter.registerLifeCycleMonitor(app);
        // Beside it, the monitor that tells when the player has left the app (isActivityBackgrounded,
        // the sync notification, Unity's exit messages).
        app.registerActivityLifecycleCallbacks(new ApplicationBackgroundMonitor());

        activityLifecycleMonitorRegistered = true;
        ContraUtils.log(
            TAG,
            "d",
            "✅ SEAMLESS COORDINATION: ActivityLifecycleMonitor registered automatically");
        ContraUtils.log(
            TAG,
            "d",
            "✅ This ensures PreLaunchManager works for ALL client app architectures");
      }

    } catch (Exception e) {
      // Don't break initialization if ActivityLifecycleMonitor fails
      ContraUtils.log(
          TAG,
          "d",
          "ActivityLifecycleMonitor registration failed (non-critical): " + e.getMessage());
    }
  }

  /** COORDINATION: Ensure PreLaunchManager is initialized once the API clients are available */
  public static synchronized void ensurePreLaunchManagerInitialized(Context context) {
    // Being static synchronized, this takes the same LanravoApplicationDelegate.class lock as
    // initDagger's creation block, so it waits until that block finishes. It acts only when a
    // delegate exists and its PreLaunchManager field is null, and only if the client, api() and
    // user() are all non-null; otherwise it logs a warning and leaves the field null. Exceptions
    // are logged, never rethrown.
    try {
      // Only initialize if we have the basic components
      if (mLanravoApplicationDelegate != null
          && mLanravoApplicationDelegate.mPreLaunchManager == null) {
        Log.d(TAG, "Initializing PreLaunchManager");

        ApiClient apiClient = mLanravoApplicationDelegate.mApiClient;
        LanravoApi lanravoApi = apiClient != null ? apiClient.api() : null;
        UserApi userApi = apiClient != null ? apiClient.user() : null;

        if (apiClient != null && lanravoApi != null && userApi != null) {
          mLanravoApplicationDelegate.mPreLaunchManager =
              PreLaunchManager.getInstance(context, apiClient, lanravoApi, userApi);
          Log.d(TAG, "PreLaunchManager initialized successfully");
        } else {
          Log.w(TAG, "Cannot initialize PreLaunchManager - API clients not ready");
        }
      }
    } catch (Exception e) {
      Log.e(TAG, "Error initializing PreLaunchManager: " + e.getMessage());
    }
  }

  public static void forceRefreshComponent() {
    // Throws NullPointerException before initDagger. The rebuilt component has its own singleton
    // scope and gets a new module instance, so module-level caches start empty and the scoped
    // providers run again for every injected field.
    mLanravoApplicationDelegate.mAppComponent = null;
    mLanravoApplicationDelegate.lanravoComponentInject();
  }

  /**
   * Every call triggers refreshAuth, unlike getLanravoApi, which returns api() without refreshing.
   */
  public static ApiClient getApiClient() {
    // Returns null before initDagger, but once the delegate is published and before injection
    // returns, mApiClient is still null and refreshAuth throws NullPointerException.
    if (mLanravoApplicationDelegate == null) {
      return null;
    }
    // Ensure auth tokens are fresh before returning the client
    mLanravoApplicationDelegate.mApiClient.refreshAuth();
    return mLanravoApplicationDelegate.mApiClient;
  }

  public static LanravoAssetManager getAssetManager() {
    return mLanravoApplicationDelegate == null
        ? null
        : mLanravoApplicationDelegate.mLanravoAssetManager;
  }

  public static CognitoTrackManager getCognitoTrackManager() {
    return mLanravoApplicationDelegate.mCognitoTrackManager;
  }

  /**
   * Subcomponent builders, such as the activity components, are reached through this; it returns
   * null during a forceRefreshComponent rebuild or before the first lanravoComponentInject assigns
   * the component.
   */
  public static AppComponent getComponent() {
    return mLanravoApplicationDelegate.mAppComponent;
  }

  public static Context getContext() {
    // Always derived from the stored Application, never from an activity, so it outlives any
    // single activity.
    return mLanravoApplicationDelegate.mApplication.getApplicationContext();
  }

  public static CrashlyticsUtils getCrashlyticsUtils() {
    return mLanravoApplicationDelegate.mCrashlyticsUtils;
  }

  public static DeepLinkUtil getDeepLinkUtil() {
    return mLanravoApplicationDelegate.mDeepLinkUtil;
  }

  public static PreferencesManager.DefaultManager getDefaultPreferencesManager() {
    return mLanravoApplicationDelegate.mDefaultPreferencesManager;
  }

  public static DeviceUtils getDeviceUtils() {
    return mLanravoApplicationDelegate.mDeviceUtils;
  }

  public static EventIngestionService getEventIngestionService() {
    return mLanravoApplicationDelegate.mEventIngestionService;
  }

  public static ImageUtils getImageUtils() {
    return mLanravoApplicationDelegate.mImageUtils;
  }

  public static LocationUtils getLocationUtils() {
    return mLanravoApplicationDelegate.mLocationUtils;
  }

  public static OkHttpClient getOkHttpClient() {
    return mLanravoApplicationDelegate == null ? null : mLanravoApplicationDelegate.mOkHttpClient;
  }

  public static PermissionUtils getPermissionUtils() {
    return mLanravoApplicationDelegate.mPermissionUtils;
  }

  /** Get PreLaunchManager instance for starting preloading from anywhere */
  public static PreLaunchManager getPreLaunchManager() {
    // Returns null before initDagger, and afterwards whatever the field holds, injected or filled
    // by ensurePreLaunchManagerInitialized.
    try {
      return mLanravoApplicationDelegate != null
          ? mLanravoApplicationDelegate.mPreLaunchManager
          : null;
    } catch (Exception e) {
      Log.w(TAG, "PreLaunchManager not available: " + e.getMessage());
      return null;
    }
  }

  public static LanravoReactNativeController getReactController() {
    return mLanravoApplicationDelegate.mLanravoReactNativeController;
  }

  public static ReportScoreManager getReportScoreUtils() {
    return mLanravoApplicationDelegate.mReportScoreManager;
  }

  public static LanravoApi getLanravoApi() {
    // api() is called on each request rather than using the scoped LanravoApi binding; any
    // exception, including a NullPointerException while mApiClient is not yet injected, becomes a
    // null result.
    try {
      if (mLanravoApplicationDelegate != null) {
        return mLanravoApplicationDelegate.mApiClient.api();
      }
    } catch (Exception e) {
      Log.w(TAG, "Error getting LanravoApi: " + e.getMessage());
    }
    return null;
  }

  public static PreferencesManager.LanravoManager getLanravoPreferencesManager() {
    return mLanravoApplicationDelegate == null
        ? null
        : mLanravoApplicationDelegate.mLanravoPreferencesManager;
  }

  public static PreferencesManager.UserManager getUserPreferencesManager() {
    return mLanravoApplicationDelegate.mUserPreferencesManager;
  }

  public static void initDagger(Activity activity) {
    ContraUtils.log(TAG, "d", "=== INITIALIZING LANRAVO APPLICATION DELEGATE ===");

    // Double-checked: the unlocked test skips the lock once a delegate exists, and the second test
    // inside the lock stops two racing first calls from both building a delegate.
    if (mLanravoApplicationDelegate == null) {
      synchronized (LanravoApplicationDelegate.class) {
        if (mLanravoApplicationDelegate == null) {
          // The static field is set before injection, so the static getters see a delegate whose
          // injected fields are still null until lanravoComponentInject returns.
          mLanravoApplicationDelegate = new LanravoApplicationDelegate(activity);
          mLanravoApplicationDelegate.lanravoComponentInject();
          // This needs mLanravoApplicationDelegate set, or it throws NullPointerException.
          registerDaggerActivity(activity);

          ContraUtils.log(
              TAG, "d", "LanravoApplicationDelegate created and activity registered");

          // A cloud launch's player is signed in before the preloading looks for a player
          if (activity instanceof LoadingActivity) {
            // Runs synchronously on the caller's thread with the launching intent, before
            // startAutomaticPreloading makes its first readiness check.
            new DeepLinkProcessor().Process(activity, activity.getIntent(),
                LanravoUserPreferences.instance(activity), LanravoPreferences.instance(activity));
          }

          // Start preloading automatically on app startup
          startAutomaticPreloading(activity);

          // COORDINATION: Ensure ActivityLifecycleMonitor is registered for seamless tracking
          ensureActivityLifecycleMonitorRegistered(activity);
        } else {
          // Another caller built the delegate while this one waited for the lock, so only the
          // activity is recorded.
          registerDaggerActivity(activity);
          ContraUtils.log(
              TAG, "d", "LanravoApplicationDelegate already exists, activity registered");
        }
      }
    } else {
      registerDaggerActivity(activity);
      ContraUtils.log(
          TAG, "d", "LanravoApplicationDelegate already initialized, activity registered");
    }
  }

  /**
   * True when a client exists and refreshAuth returns without throwing, so each call refreshes
   * auth as a side effect; false before initDagger, while the client is not yet injected, or when
   * refreshAuth throws.
   */
  public static boolean isApiClientReady() {
    try {
      if (mLanravoApplicationDelegate != null) {
        ApiClient apiClient = mLanravoApplicationDelegate.mApiClient;
        if (apiClient != null) {
          apiClient.refreshAuth();
          return true;
        }
      }
      return false;
    } catch (Exception e) {
      Log.w(TAG, "API client not ready: " + e.getMessage());
      return false;
    }
  }

  private static boolean isAutomaticPreloadingReady() {
    ContraUtils.log(TAG, "d", "=== DEPENDENCY READINESS CHECK ===");

    // Checks run in order and stop at the first failure: component present, isApiClientReady,
    // getApiClient, getLanravoApi. A passing run therefore calls refreshAuth twice, once in
    // isApiClientReady and once in getApiClient.
    try {
      // Check if this LanravoApplicationDelegate is initialized
      boolean isInitialized = isInitialized();
      ContraUtils.log(TAG, "d", "isInitialized(): " + isInitialized);
      if (!isInitialized) {
        ContraUtils.log(TAG, "d", "❌ LanravoApplicationDelegate not fully initialized");
        return false;
      }

      // Check if API client is ready
      boolean isApiReady = isApiClientReady();
      ContraUtils.log(TAG, "d", "isApiClientReady(): " + isApiReady);
      if (!isApiReady) {
        ContraUtils.log(TAG, "d", "❌ API client not ready");
        return false;
      }

      // Check if API client is available
      ApiClient apiClient = getApiClient();
      boolean hasApiClient = apiClient != null;
      ContraUtils.log(TAG, "d", "getApiClient() != null: " + hasApiClient);
      if (!hasApiClient) {
        ContraUtils.log(TAG, "d", "❌ API client is null");
        return false;
      }

      // Check if LanravoApi is available
      boolean hasLanravoApi = getLanravoApi() != null;
      ContraUtils.log(TAG, "d", "getLanravoApi() != null: " + hasLanravoApi);
      if (!hasLanravoApi) {
        ContraUtils.log(TAG, "d", "❌ LanravoApi is null");
        return false;
      }

      // Log availability of the user and service APIs
      try {
        // These checks only log; a null user() here does not turn the result false, while api()
        // has already been required non-null by getLanravoApi above.
        if (apiClient != null) {
          boolean hasUserApi = apiClient.user() != null;
          ContraUtils.log(TAG, "d", "apiClient.user() != null: " + hasUserApi);
          boolean hasApiService = apiClient.api() != null;
          ContraUtils.log(TAG, "d", "apiClient.api() != null: " + hasApiService);
        }
      } catch (Exception e) {
        ContraUtils.log(TAG, "w", "Error accessing API client methods: " + e.getMessage());
      }

      ContraUtils.log(TAG, "d", "✅ ALL DEPENDENCIES READY");
      return true;

    } catch (Exception e) {
      ContraUtils.log(
          TAG,
          "e",
          "❌ Error checking automatic preloading dependencies: " + e.getMessage());
      return false;
    }
  }

  /** Check if this application delegate is fully initialized */
  public static boolean isFullyInitialized() {
    // isInitialized first rules out a null delegate, so by short-circuiting the field reads after
    // it never dereference null.
    try {
      return isInitialized()
          && mLanravoApplicationDelegate.mApiClient != null
          && mLanravoApplicationDelegate.mLanravoReactNativeController != null
          && mLanravoApplicationDelegate.mPreLaunchManager != null;
    } catch (Exception e) {
      Log.w(TAG, "Error checking full initialization: " + e.getMessage());
      return false;
    }
  }

  /** Check if this application delegate is initialized */
  public static boolean isInitialized() {
    // mAppComponent is assigned before inject(this) runs, so this can report true while injected
    // fields are still null; it is false before initDagger and between the two steps of
    // forceRefreshComponent.
    return mLanravoApplicationDelegate != null && mLanravoApplicationDelegate.mAppComponent != null;
  }

  public static void registerDaggerActivity(Activity activity) {
    // Throws NullPointerException if initDagger has not yet created the delegate.
    mLanravoApplicationDelegate.handleActivityRegistration(activity, true);
  }

  /**
   * Registering always makes the activity current and, for a HomeActivity or WelcomeActivity,
   * fills the matching slot too. Unregistering clears a slot only if it still holds that same
   * instance: register A, register B, unregister A leaves B current.
   */
  private void handleActivityRegistration(Activity activity, boolean isRegistering) {
    if (activity instanceof HomeActivity) {
      mHomeActivity =
          isRegistering ? (HomeActivity) activity : (mHomeActivity == activity ? null : mHomeActivity);
    } else if (activity instanceof WelcomeActivity) {
      mWelcomeActivity =
          isRegistering
              ? (WelcomeActivity) activity
              : (mWelcomeActivity == activity ? null : mWelcomeActivity);
    }

    if (isRegistering) {
      mCurrentActivity = activity;
    } else if (mCurrentActivity == activity) {
      mCurrentActivity = null;
    }
  }

  private void lanravoComponentInject() {
    // Each call builds a new component bound to this delegate with a new module instance; inject
    // then fills every @Inject field from it, creating scoped singletons on first use.
    mAppComponent =
        DaggerLanravoApplicationDelegate_AppComponent.builder()
            .application(this)
            .lanravoApplicationModule(new LanravoApplicationModule())
            .build();
    mAppComponent.inject(this);
  }

  /**
   * Start preloading automatically for cross-platform compatibility. This ensures PreLaunchManager
   * works for ALL client app architectures
   */
  private static void startAutomaticPreloading(Activity activity) {
    ContraUtils.log(TAG, "d", "=== STARTING AUTOMATIC PRELOADING ===");
    ContraUtils.log(TAG, "d", "Triggered by activity: " + activity.getClass().getSimpleName());
    ContraUtils.log(TAG, "d", "Thread: " + Thread.currentThread().getName());
    ContraUtils.log(TAG, "d", "Timestamp: " + System.currentTimeMillis());

    // On the fast path preloading starts on the calling thread, the one running initDagger.
    boolean isReady = isAutomaticPreloadingReady();
    ContraUtils.log(TAG, "d", "IMMEDIATE READINESS CHECK: " + isReady);

    if (isReady) {
      ContraUtils.log(
          TAG, "d", "FAST PATH: Dependencies ready immediately, starting preloading now");
      startPreloadingImmediately(activity);
    } else {
      ContraUtils.log(
          TAG, "d", "DELAYED PATH: Starting background thread with dependency checking");

      // The delayed path waits 1000 ms, then makes up to five checks with 2000 ms sleeps between
      // them but none after the last. It gives up about 1000 + 4 × 2000 = 9000 ms plus check time
      // after starting. The thread holds the activity reference that long, and
      // startPreloadingImmediately then runs on this background thread.
      new Thread(
              () -> {
                try {
                  ContraUtils.log(
                      TAG, "d", "Background thread started, waiting 1000ms for dependencies");
                  // Wait for dependencies to initialize
                  Thread.sleep(1000);

                  ContraUtils.log(TAG, "d", "=== DEPENDENCY CHECKING LOOP START ===");

                  // Check if dependencies are ready before starting automatic preloading
                  final int maxRetries = 5;
                  int retryCount = 0;

                  while (retryCount < maxRetries) {
                    retryCount++;
                    ContraUtils.log(TAG, "d", "Retry " + retryCount + "/" + maxRetries);

                    boolean ready = isAutomaticPreloadingReady();
                    ContraUtils.log(TAG, "d", "Dependencies ready: " + ready);

                    if (ready) {
                      ContraUtils.log(
                          TAG, "d", "DEPENDENCIES READY - Starting PreLaunchManager");
                      startPreloadingImmediately(activity);
                      return;
                    }

                    if (retryCount < maxRetries) {
                      ContraUtils.log(
                          TAG,
                          "d",
                          "Dependencies not ready, waiting " + 2000 + "ms before retry");
                      // Wait longer between retries for dependencies to initialize
                      Thread.sleep(2000);
                    }
                  }

                  // If we get here, dependencies never became ready
                  ContraUtils.log(TAG, "w", "=== PRELOADING FAILED ===");
                  ContraUtils.log(
                      TAG, "w", "Dependencies never became ready after " + maxRetries + " retries");
                  ContraUtils.log(
                      TAG,
                      "w",
                      "This explains why preloading only starts on background/foreground cycle");
                } catch (Exception e) {
                  // An InterruptedException from either sleep lands here and ends the attempt with
                  // no further retry.
                  ContraUtils.log(
                      TAG,
                      "e",
                      "Error in automatic preloading thread: " + e.getMessage());
                }
              })
          .start();
    }
  }

  /** Immediately start preloading when dependencies are ready */
  private static void startPreloadingImmediately(Activity activity) {
    ContraUtils.log(
        TAG, "d", "COORDINATION: Requesting preloading via coordinator");

    // The delegate's name is passed as the requester; a false result is only logged and nothing
    // retries.
    boolean success =
        PreLaunchCoordinator.getInstance()
            .startPreloadingWithCoordination(activity, "LanravoApplicationDelegate");

    if (success) {
      ContraUtils.log(
          TAG, "d", "✅ COORDINATION: Preloading request handled successfully");
    } else {
      ContraUtils.log(TAG, "e", "❌ COORDINATION: Failed to start preloading");
    }
  }

  public static void unregisterDaggerActivity(Activity activity) {
    // Throws NullPointerException if initDagger has not yet created the delegate.
    mLanravoApplicationDelegate.handleActivityRegistration(activity, false);
  }

  /**
   * Application-wide singleton component. Its builder takes the delegate as a bound instance and
   * the inner module, both supplied by lanravoComponentInject; besides inject, it exposes a
   * builder for each subcomponent used by activities, managers and React modules.
   */
  @Singleton
  @Component(modules = {LanravoApplicationModule.class})
  public interface AppComponent {
    ApiClient.Component.Builder apiClientBuilder();

    AppDisabledActivity.Component.Builder appDisabledActivityBuilder();

    LanravoAssetManager.Component.Builder assetManagerBuilder();

    LanravoControlCenter.Component.Builder controlCenterBuilder();

    DeepLinkDispatcherActivity.Component.Builder deepLinkActivityBuilder();

    PreferencesManager.DefaultManager.Component.Builder defaultPreferencesManagerBuilder();

    FederatedAuthenticationActivity.Component.Builder federatedAuthActivityBuilder();

    HomeActivity.Component.Builder homeActivityBuilder();

    void inject(LanravoApplicationDelegate application);

    LoadingActivity.Component.Builder loadingActivityBuilder();

    ReactVersusManagerModule.Component.Builder reactVersusModuleBuilder();

    LanravoModule.Component.Builder lanravoModuleBuilder();

    PreferencesManager.LanravoManager.Component.Builder lanravoPreferencesManagerBuilder();

    LanravoReactNativeController.Component.Builder lanravoReactNativeBuilder();

    LanravoAssetManager.ThemeManager.Component.Builder themeBuilder();

    PreferencesManager.UserManager.Component.Builder userPreferencesManagerBuilder();

    WelcomeActivity.Component.Builder welcomeActivityBuilder();

    @Component.Builder
    interface Builder {
      @BindsInstance
      Builder application(LanravoApplicationDelegate delegate);

      AppComponent build();

      Builder lanravoApplicationModule(LanravoApplicationModule module);
    }
  }

  /**
   * An inner, non-static class: providers read the enclosing delegate's mApplication,
   * mCurrentActivity, mHomeActivity and mWelcomeActivity and cache into its mCrashlyticsUtils,
   * while the three private fields below cache instances per module, and so per component.
   */
  @dagger.Module(
      subcomponents = {
        WelcomeActivity.Component.class,
        HomeActivity.Component.class,
        PreferencesManager.DefaultManager.Component.class,
        PreferencesManager.LanravoManager.Component.class,
        PreferencesManager.UserManager.Component.class,
        LanravoAssetManager.Component.class,
        LanravoAssetManager.ThemeManager.Component.class,
        LanravoReactNativeController.Component.class,
      })
  class LanravoApplicationModule {
    /** Ten megabytes; the maximum HTTP cache size. */
    private static final int MAX_CACHE_SIZE = 10 * 1024 * 1024;
    // Shared by provideCognitoLifecycle and provideCognitoManager, so whichever runs first builds
    // the one CognitoTrackManagerImpl that both bindings return.
    private CognitoTrackManager mCognitoTrackManager;
    private EventIngestionService mEventIngestionService;
    private LanravoControlCenter mLanravoControlCenter;

    @Provides
    @Singleton
    ApiClient provideApiClient(final AppComponent appComponent) {
      final ApiClientImpl apiClient = new ApiClientImpl();
      // init is called only after the client has been handed the component through inject.
      apiClient.inject(appComponent, apiClient);
      apiClient.init();

      return apiClient;
    }

    @Provides
    Application provideApplication() {
      // Unscoped, so each injection reads mApplication at that moment.
      return mApplication;
    }

    @Provides
    @Singleton
    LanravoAssetManager provideAssetManager(final AppComponent appComponent) {
      final LanravoAssetManagerImpl assetManager = new LanravoAssetManagerImpl();
      // Same inject pattern as the API client, with no init step.
      assetManager.inject(appComponent, assetManager);

      return assetManager;
    }

    @Provides
    @Singleton
    HomeActivity.CognitoLifecycleOwner provideCognitoLifecycle(
        Context context,
        LocationUtils locationUtils,
        PreferencesManager.LanravoManager lanravoManager,
        PreferencesManager.UserManager userManager,
        DeviceUtils deviceUtils) {
      if (mCognitoTrackManager == null) {
        mCognitoTrackManager =
            new CognitoTrackManagerImpl(
                context, locationUtils, lanravoManager, userManager, deviceUtils);
      }
      return mCognitoTrackManager;
    }

    @Provides
    @Singleton
    CognitoTrackManager provideCognitoManager(
        Context context,
        LocationUtils locationUtils,
        PreferencesManager.LanravoManager lanravoManager,
        PreferencesManager.UserManager userManager,
        DeviceUtils deviceUtils) {
      if (mCognitoTrackManager == null) {
        mCognitoTrackManager =
            new CognitoTrackManagerImpl(
                context, locationUtils, lanravoManager, userManager, deviceUtils);
      }
      return mCognitoTrackManager;
    }

    @Provides
    @Singleton
    Context provideContext() {
      return mApplication.getApplicationContext();
    }

    @Provides
    @Singleton
    LanravoControlCenter provideControlCenter(Context context) {
      if (mLanravoControlCenter == null) {
        // create runs only once per module, then get supplies the instance that is cached for
        // later calls.
        LanravoControlCenter.create(context);
        mLanravoControlCenter = LanravoControlCenter.get();
      }
      return mLanravoControlCenter;
    }

    @Provides
    @Singleton
    CrashlyticsUtils provideCrashlyticsUtils() {
      // mCrashlyticsUtils is the enclosing delegate's @Inject field, not a module field, so once
      // set it is reused by a component rebuilt through forceRefreshComponent.
      if (mCrashlyticsUtils == null) {
        mCrashlyticsUtils = CrashlyticsUtils.instance();
      }

      return mCrashlyticsUtils;
    }

    @Provides
    @Named("Current")
    Activity provideCurrentActivity() {
      // Unscoped, so each injection reads mCurrentActivity at that time. During the delegate's
      // first injection it is still null, because registerDaggerActivity runs afterward.
      return mCurrentActivity;
    }

    @Provides
    @Singleton
    PreferencesManager.DefaultManager provideDefaultPreferencesManager(
        final AppComponent appComponent) {
      final PreferencesManagerImpl.DefaultManagerImpl manager =
          new PreferencesManagerImpl.DefaultManagerImpl();
      manager.inject(appComponent, manager);

      return manager;
    }

    @Provides
    @Singleton
    EventIngestionService provideEventIngestionService(
        Context context,
        LocationUtils locationUtils,
        PreferencesManager.LanravoManager lanravoManager,
        PreferencesManager.UserManager userManager,
        DeviceUtils deviceUtils) {
      if (mEventIngestionService == null) {
        mEventIngestionService =
            new EventIngestionService(context, locationUtils, lanravoManager, userManager, deviceUtils);
      }
      return mEventIngestionService;
    }

    @Provides
    @Singleton
    Gson provideGson() {
      // Maps Java camelCase fields to snake_case JSON names, so a field named userName is read and
      // written as "user_name".
      return new GsonBuilder()
          .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
          .create();
    }

    @Provides
    HomeActivity provideHomeActivity() {
      // Unscoped; null if no HomeActivity is registered when the injection happens.
      return mHomeActivity;
    }

    @Provides
    @Singleton
    OkHttpClient provideOkHttpClient(
        final Context context, final LanravoInterceptor.ETagInterceptor interceptor) {
      // A 10 MB disk cache under the app's cache directory. The ETag interceptor is added as an
      // application interceptor, so it runs outside OkHttp's cache layer.
      return new OkHttpClient.Builder()
          .cache(new Cache(context.getCacheDir(), MAX_CACHE_SIZE))
          .addInterceptor(interceptor)
          .build();
    }

    @Provides
    @Singleton
    LanravoReactNativeController provideReactController(final AppComponent appComponent) {
      final LanravoReactNativeControllerImpl controller = new LanravoReactNativeControllerImpl();
      // Same inject pattern; the controller gets the component and itself.
      controller.inject(appComponent, controller);

      return controller;
    }

    @Provides
    @Singleton
    RxJavaHelper.RxSchedulerProvider provideRxSchedulerProvider() {
      // One scheduler provider per component.
      return new RxSchedulerProviderImpl();
    }

    @Provides
    @Singleton
    LanravoApi provideLanravoApi(ApiClient apiClient) {
      // Scoped, so the api() value is taken once per component and reused for every injection.
      return apiClient.api();
    }

    @Provides
    @Singleton
    PreferencesManager.LanravoManager provideLanravoPreferencesManager(
        final AppComponent appComponent) {
      final PreferencesManagerImpl.LanravoManagerImpl manager =
          new PreferencesManagerImpl.LanravoManagerImpl();
      manager.inject(appComponent, manager);

      return manager;
    }

    @Provides
    @Singleton
    LanravoAssetManager.ThemeManager provideThemeManager(final AppComponent appComponent) {
      final LanravoAssetManagerImpl.ThemeManagerImpl themeManager =
          new LanravoAssetManagerImpl.ThemeManagerImpl();
      themeManager.inject(appComponent, themeManager);

      return themeManager;
    }

    @Provides
    @Singleton
    UserApi provideUserApi(ApiClient apiClient) {
      // Scoped, so user() is read once per component from the singleton client.
      return apiClient.user();
    }

    @Provides
    @Singleton
    PreferencesManager.UserManager provideUserPreferencesManager(
        final AppComponent appComponent) {
      final PreferencesManagerImpl.UserManagerImpl manager =
          new PreferencesManagerImpl.UserManagerImpl();
      // Same inject pattern as the default and Lanravo preference managers.
      manager.inject(appComponent, manager);

      return manager;
    }

    @Provides
    WelcomeActivity provideWelcomeActivity() {
      // Unscoped; null if no WelcomeActivity is registered when the injection happens.
      return mWelcomeActivity;
    }
  }

  /**
   * Used by the Impl classes here with the component as parent and the object itself as impl, as
   * in manager.inject(appComponent, manager).
   */
  public interface LanravoComponentInitializer<ParentComponent, TargetImplementation> {
    void inject(ParentComponent appComponent, TargetImplementation impl);
  }
}
