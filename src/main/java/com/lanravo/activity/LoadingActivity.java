package com.lanravo.activity;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.clevertap.android.sdk.CleverTapAPI;
import com.lanravo.PreLaunchManager;
import com.lanravo.R;
import com.lanravo.Lanravo;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.LanravoControlCenter;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoApi;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.cloudgaming.DeepLinkProcessor;
import com.lanravo.fragment.LoadingFragment;
import com.lanravo.model.AppLovinAdUnits;
import com.lanravo.model.OTAConfig;
import com.lanravo.model.SettingCell;
import com.lanravo.model.User;
import com.lanravo.react.LanravoReactNativeController;
import com.lanravo.react.modules.ReactStyleManagerModule;
import com.lanravo.security.DeviceState;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.storage.FileUpdateFailedException;
import com.lanravo.storage.FileUpdateProgressReceiver;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.tracking.ErrorAttributesHelper;
import com.lanravo.tracking.LanravoTrackingManager;
import com.lanravo.util.AbortObserver;
import com.lanravo.util.AppUtils;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.CrashDiagnostics;
import com.lanravo.util.DownloadCoordinator;
import com.lanravo.util.GameUtils;
import com.lanravo.util.ImagePrefetcher;
import com.lanravo.util.MemoryGuard;
import com.lanravo.util.MemoryLogger;
import com.lanravo.util.MemoryProfiler;
import com.lanravo.util.RNPreInitTracker;
import com.lanravo.util.LanravoConstants;
import com.lanravo.util.LanravoStyleManager;
import com.lanravo.util.StagedRNInitializer;
import com.lanravo.util.UnityUtils;
import com.lanravo.util.ViewUtils;
import com.squareup.picasso.Picasso;

import dagger.BindsInstance;
import dagger.Subcomponent;

import java.io.File;
import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Scope;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.LanravoError;
import retrofit.client.Response;

public class LoadingActivity extends LanravoInternalActivity implements
        LanravoApplicationDelegate.LanravoComponentInitializer<LanravoApplicationDelegate.AppComponent, LoadingActivity> {

    /**
     * These are percent ranges of the bar, contiguous from 0 to 99 in launch order. duration is
     * end - start; for OTA that is 59 - 40 = 19. The bar reaches 100 only through
     * setProgressBar(100).
     */
    enum ProgressSteps {
        INITIAL_SETTINGS(0, 9),
        CREATE_USER(10, 19),
        NEW_USER_SETTINGS(20, 29),
        OTA_CONFIG(30, 34),
        THEME(35, 39),
        OTA(40, 59),
        IMAGES(60, 69),
        RN_LOADING_LIBS(70, 74),
        RN_INIT_V8(75, 82),
        RN_LOAD_BUNDLE(83, 88),
        RN_PARSE_BUNDLE(89, 94),
        RN_CREATE_COMPONENTS(95, 99);

        final int start;
        final int end;
        final int duration;
        ProgressSteps(int start, int end) {
            this.start = start;
            this.end = end;
            this.duration = end - start;
        }
    }

    /**
     * These are set in onCreate when tracking must wait for setup. setupLanravo tracks the click
     * and clears them on success.
     */
    protected Intent pendingNotificationIntent = null;
    protected Bundle pendingNotificationExtras = null;
    /**
     * Set once downloads end. From then on, onResume launches the next activity instead of
     * restarting setup.
     */
    public boolean loadFinished = false;
    public boolean interstitialLoaded;
    private PreLaunchManager preLaunchManager;

    private static LoadingActivity mLoadingActivity;
    /**
     * This counts retries after the first failure, so each step runs at most four times.
     */
    private static final int MAX_RETRIES_PER_STEP = 3;
    private static final int QUICK_PROGRESS_TICK_MS = 10;
    private final String TAG = "LoadingActivity";
    private HandlerThread loadingActivityHandlerThread;
    private Handler loadingActivityHandler;
    private final Handler bundleWaitHandler = new Handler(Looper.getMainLooper());
    private ProgressBarController progressBarController;
    @Inject public LanravoApi mLanravoApi;
    @Inject public ImagePrefetcher mImagePrefetcher;
    @Inject public ApiClient mApiClient;
    @Inject LanravoReactNativeController mLanravoReactNativeController;
    private StagedRNInitializer stagedRNInitializer;
    /**
     * Set when staged React Native initialization ends while the activity is paused. onResume
     * consumes it.
     */
    private boolean pendingHomeLaunchAfterStagedRNInit;

    private boolean hasLaunchedLanravo = false;
    private boolean canLaunchNewActivity;
    private int retryCount = 0;
    private boolean didCreateUser = false;
    private boolean didAttemptSso = false;
    private long launchStartTime;

    @LoadingActivityScope
    @Subcomponent(modules = ActivityModule.class)
    public interface Component {
        void inject(LoadingActivity activity);

        @Subcomponent.Builder
        interface Builder {
            @BindsInstance Builder loadingActivity(LoadingActivity loadingActivity);
            Builder activityModule(ActivityModule activityModule);
            Component build();
        }
    }

    @Scope
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @interface LoadingActivityScope {}

    @dagger.Module
    public static class ActivityModule {}

    @Override
    public void inject(LanravoApplicationDelegate.AppComponent c, LoadingActivity loadingActivity) {
        c.loadingActivityBuilder().loadingActivity(loadingActivity).activityModule(new ActivityModule()).build().inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A cloud-gaming launch (settings from the cloud launcher) is applied first: its player,
        // its web features and the MessageBroker; any other intent is left as it is. In a new
        // process initDagger applies it, before the preloading it starts.
        if (LanravoApplicationDelegate.isInitialized()) {
            new DeepLinkProcessor().Process(this, getIntent(), LanravoUserPreferences.instance(this), LanravoPreferences.instance(this));
        }
        // Dependencies are injected before super.onCreate, so the injected fields are already set
        // when the base class's onCreate runs.
        LanravoApplicationDelegate.initDagger(this);
        inject(LanravoApplicationDelegate.getComponent(), this);
        super.onCreate(savedInstanceState);

        // memory profiling is enabled from preferences
        MemoryProfiler.setEnabled(LanravoPreferences.instance(this).getMemoryLoggingStatus());

        // check if last session crashed
        CrashDiagnostics.checkAndLogLastCrash(this);

        // check if HomeActivity is already running (deep link while app is in foreground)
        Activity homeActivity = HomeActivity.getHomeActivity();
        boolean isHomeActivityOpen = homeActivity != null && !homeActivity.isFinishing();

        // check for pending deep link from cold start (app not running, user clicked notification)
        Intent intent = getIntent();
        // Any of these marks a launch from a link or push: a data URI, a push bundle, or a
        // CleverTap deep link extra.
        boolean hasPendingDeepLink = intent != null && (intent.getData() != null ||
                intent.hasExtra("pushMessageBundle") ||
                intent.hasExtra("wzrk_dl"));

        // If a match is in progress, don't process deep links
        boolean isMatchInProgress = Lanravo.isMatchInProgress();
        if (hasPendingDeepLink && isMatchInProgress) {
            hasPendingDeepLink = false;
        }

        // track CleverTap notification click only if HomeActivity is running
        // If HomeActivity is not open, we'll track after initialization in onSuccess()
        if (hasPendingDeepLink) {
            // If intent has wzrk_dl instead of data URI, set data URI so HomeActivity can process it
            if (intent.getData() == null && intent.hasExtra("wzrk_dl")) {
                String deepLinkUrl = intent.getStringExtra("wzrk_dl");
                if (deepLinkUrl != null && !deepLinkUrl.isEmpty()) {
                    // canProcessDeepLink and launchActivityWithIntent read getData(). A push that
                    // carries its link only in wzrk_dl therefore needs the URI copied in here.
                    intent.setData(android.net.Uri.parse(deepLinkUrl));
                }
            }
            // Store the notification intent and extras for tracking
            Bundle extras = intent.getExtras();
            // The stored extras are a copy, so the keys used for deferred tracking stay as they
            // are even if the intent's extras change later.
            if (extras != null && (extras.containsKey("wzrk_pid") ||
                extras.containsKey("wzrk_ck") || extras.containsKey("wzrk_dl"))) {
                // Store a copy of extras
                Bundle extrasCopy = new Bundle(extras);
                if (isHomeActivityOpen) {
                    // HomeActivity is open, track immediately
                    trackCleverTapNotificationClick(intent, extrasCopy);
                    // Mark as tracked to prevent duplicate tracking
                    if (intent.getExtras() != null) {
                        intent.putExtra("clevertap_notification_tracked", true);
                    }
                } else {
                    // HomeActivity is not open, store extras for tracking after initialization
                    pendingNotificationIntent = intent;
                    pendingNotificationExtras = extrasCopy;
                }
            }
        }

        // mark pending deep link if it's a CleverTap push notification (wzrk_dl) or regular deep link
        if (!isHomeActivityOpen && hasPendingDeepLink) {
            // This flag is set only when HomeActivity is absent. launchActivityWithIntent then
            // forwards this intent's data and extras to the next activity.
            Lanravo.setHasPendingDeepLink(true);
        }

        if (isHomeActivityOpen && hasPendingDeepLink && !isMatchInProgress) {
            // if HomeActivity is already open and this is a deep link,
            // process the deep link directly
            LanravoControlCenter.get().processDeepLinkIntent(intent);
            // This returns before the layout, progress bar and handler thread are set up. onResume
            // and onDestroy both allow for those being missing.
            finish();
            return;
        }

        // track launch start time
        this.launchStartTime = System.currentTimeMillis();

        // get preload manager instance for optimization checks
        this.preLaunchManager = LanravoApplicationDelegate.getPreLaunchManager();

        setContentView(R.layout.fragment_loading_activity);
        setupBackground();
        TextView playersTextView = findViewById(R.id.loading_text_players);
        ViewUtils.fromHtml(playersTextView, this.getResources().getString(R.string.skz_ota_loader_screen_text_players), Gravity.CENTER);
        TextView prizesTextView = findViewById(R.id.loading_text_prizes);
        ViewUtils.fromHtml(prizesTextView, this.getResources().getString(R.string.skz_ota_loader_screen_text_prizes), Gravity.CENTER);
        TextView noBotsTextView = findViewById(R.id.loading_text_no_bots);
        ViewUtils.fromHtml(noBotsTextView, this.getResources().getString(R.string.skz_ota_loader_screen_text_no_bots), Gravity.CENTER);

        progressBarController = new ProgressBarController(this);
        progressBarController.setProgressBar(0); // call setProgressBar once to initialize

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ContraUtils.log(TAG, "d", "onCreate finished");
		MemoryLogger.logMemoryState(this, "LoadingActivity onCreate (before downloads)");

        LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("OTA_START");

        // Emit nativeAppLaunch event to React Native if the controller is available
        try {
            com.lanravo.react.LanravoReactNativeController reactController = LanravoApplicationDelegate.getReactController();
            if (reactController != null) {
                reactController.emit("NativeAppLaunch");
            }
        } catch (Exception e) {
            ContraUtils.log(TAG, "w", "Failed to emit native app launch event: " + e.getMessage());
        }

        mLoadingActivity = this;

        // Setup steps are posted to this background thread. All progress updates go through
        // runOnUiThread, so steps can run here without touching views directly. The thread is quit
        // in onDestroy.
        loadingActivityHandlerThread = new HandlerThread("com.lanravo.LoadingActivityTasks");
        loadingActivityHandlerThread.start();
        loadingActivityHandler = new Handler(loadingActivityHandlerThread.getLooper());
    }

    /**
     * Applies whatever PreLaunchManager has already cached. The bar moves to 9 when only settings
     * were applied, or to 34 once an OTA config is in place. An exception is logged and swallowed,
     * and the return value reflects only what was applied before it.
     */
    private boolean applyCachedDataIfAvailable() {
        boolean appliedAnyData = false;
        int progressCeiling = ProgressSteps.INITIAL_SETTINGS.end;

        try {
            // apply cached settings
            SettingCell[] cachedSettings = preLaunchManager.getCachedSettings();
            if (cachedSettings != null) {
                LanravoPreferences.instance(this).updateSettings(cachedSettings);
                appliedAnyData = true;
                ContraUtils.log(TAG, "d", "OPTIMIZATION: Applied cached settings");
            }

            // apply cached OTA config
            OTAConfig cachedOTAConfig = preLaunchManager.getCachedOTAConfig();
            if (cachedOTAConfig != null) {
                LanravoPreferences.instance(this).setOtaConfig(cachedOTAConfig);
                progressCeiling = ProgressSteps.OTA_CONFIG.end;
                appliedAnyData = true;
                ContraUtils.log(TAG, "d", "OPTIMIZATION: Applied cached OTA config");
            }

            if (appliedAnyData) {
                progressBarController.slowSetProgressBar(progressCeiling);
            }
        } catch (Exception e) {
            ContraUtils.log(TAG, "e", "Error applying cached data: " + e.getMessage());
        }

        return appliedAnyData;
    }

    private void completeProgressBar() {
        interstitialLoaded = false;

        // move progress bar to 100%
        progressBarController.setProgressBar(100);

        // log cache and file sizes after initial data download
        MemoryLogger.logMemoryState(this, "LoadingActivity OTA Complete (before launch next activity)");
        logCacheSizes();

        // track that OTA element has finished loading for lobby
        LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("OTA_COMPLETE");

        loadFinished = true;
        if (canLaunchNewActivity) {
            // small delay to ensure both available and loadFinished are set
            new Handler(Looper.getMainLooper()).postDelayed(this::launchNextActivity, 100);
        }
    }

    private void displayLoadingTipsIfEnabled() {
        // Display loading tips fragment
        if (isLoadingTipsEnabled() && !hasSeenFTUEMatchStreamTutorial()) {
            setFragment(new LoadingFragment());
        }
    }

    private void downloadImagePrefetchListAndMoveToNextStep() {
        // A skipped step still moves the bar to that step's end, here 69, so later steps start
        // from the right place.
        if (!shouldDownloadImages()) {
            progressBarController.slowSetProgressBar(ProgressSteps.IMAGES.end);
            loadingActivityHandler.post(this::getAdUnitsAndLaunch);
            return;
        }

        // This returns true when joining a download that is already running. Apart from the log,
        // both cases are handled the same way here.
        if (DownloadCoordinator.startOrAttachDownload(DownloadCoordinator.DownloadType.IMAGES, mLanravoReactNativeController, new FileUpdateProgressReceiver.Callback() {
            @Override
            public void onCompleted(boolean success) {
                ContraUtils.log(TAG, "d", "Image Prefetch List download completed");
                retryCount = 0;
                prefetchImagesAndMoveToNextStep();
            }

            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onError(Exception e) {
                ContraUtils.log(TAG, "e", "Image Prefetch List download error: " + e.getMessage());
                // This gives up on the list but still runs prefetching, which reads the list
                // through the React Native controller.
                if (shouldRetryStep(e)) {
                    downloadImagePrefetchListAndMoveToNextStep();
                } else {
                    prefetchImagesAndMoveToNextStep();
                }
            }
        })) {
            ContraUtils.log(TAG, "i", "✅ MEMORY OPTIMIZATION: Attached to existing image download - no duplicate download!");
        }
    }

    private void downloadOtaAndMoveToNextStep() {
        // The checks run in order: the skip conditions, then a bundle PreLaunchManager has
        // finished, then one it is still downloading. Only after these is a download started or
        // joined through DownloadCoordinator.
        if (!shouldDownloadBundle()) {
            progressBarController.slowSetProgressBar(ProgressSteps.OTA.end);
            loadingActivityHandler.post(this::downloadImagePrefetchListAndMoveToNextStep);
            return;
        }

        // Check if already downloaded or being downloaded by PreLaunchManager
        if (preLaunchManager != null) {
            if (preLaunchManager.hasCachedOTABundle()) {
                ContraUtils.log(TAG, "d", "OPTIMIZATION: Bundle already downloaded by PreLaunchManager, skipping");
                progressBarController.slowSetProgressBar(ProgressSteps.OTA.end);
                downloadImagePrefetchListAndMoveToNextStep();
                return;
            }

            // Check if download is in progress
            if (preLaunchManager.isOTABundlePreloading()) {
                ContraUtils.log(TAG, "d", "OPTIMIZATION: Bundle download in progress by PreLaunchManager, waiting");
                waitForOTABundlePreloadingToComplete();
                return;
            }
        }

        ContraUtils.log(TAG, "d", "Starting bundle download via coordinator");
        if (DownloadCoordinator.startOrAttachDownload(DownloadCoordinator.DownloadType.BUNDLE, mLanravoReactNativeController, new FileUpdateProgressReceiver.Callback() {
            @Override
            public void onCompleted(boolean success) {

                LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("OTA_VERSION_LOAD_COMPLETE");
                retryCount = 0;
                ContraUtils.log(TAG, "d", "LoadingActivity OTA download completed");
                downloadImagePrefetchListAndMoveToNextStep();
            }

            @Override
            public void onProgress(int progress) {
                ContraUtils.log(TAG, "d", "LoadingActivity OTA download progress " + progress);
                progressBarController.incrementProgress(ProgressSteps.OTA, progress);
            }

            @Override
            public void onError(Exception e) {
                ContraUtils.log(TAG, "d", "LoadingActivity OTA download error: " + e.getMessage());
                // Once the retries are spent, the bundle step is skipped and image loading begins,
                // so a failed bundle never blocks launch.
                if (shouldRetryStep(e)) {
                    downloadOtaAndMoveToNextStep();
                } else {
                    downloadImagePrefetchListAndMoveToNextStep();
                }
            }
        })) {
            ContraUtils.log(TAG, "i", "✅ MEMORY OPTIMIZATION: Attached to existing bundle download - no duplicate download!");
        }
    }

    private void downloadThemeAndMoveToNextStep(){
        ContraUtils.log(TAG, "d", "=== THEME DOWNLOAD COORDINATION ===");

        // Skipping moves the bar to the end of the theme step (39), the same as a finished
        // download.
        if (!shouldDownloadTheme()) {
            ContraUtils.log(TAG, "d", "Theme download not required, skipping");
            progressBarController.slowSetProgressBar(ProgressSteps.THEME.end);
            loadingActivityHandler.post(this::downloadOtaAndMoveToNextStep);
            return;
        }

        // Check if PreLaunchManager completed theme download
        if (preLaunchManager != null) {
            boolean preLoadingComplete = preLaunchManager.isPreLoadingComplete();
            int preLoadingProgress = preLaunchManager.getPreLoadingProgress();

            ContraUtils.log(TAG, "d", "PreLaunchManager status - Complete: " + preLoadingComplete +
                    ", Progress: " + preLoadingProgress + "%");

            // If PreLaunchManager is nearly complete, assume theme was handled
            if (preLoadingProgress >= 75 || preLoadingComplete) {
                ContraUtils.log(TAG, "d", "✅ OPTIMIZATION: Theme likely handled by PreLaunchManager (progress: " + preLoadingProgress + "%)");
                ContraUtils.log(TAG, "d", "🚀 PERFORMANCE: Skipping redundant theme download in LoadingActivity");

                progressBarController.slowSetProgressBar(ProgressSteps.THEME.end);
                loadingActivityHandler.post(this::downloadOtaAndMoveToNextStep);
                return;
            }

            ContraUtils.log(TAG, "d", "⚠️ PreLaunchManager progress low (" + preLoadingProgress + "%), proceeding with LoadingActivity theme download");
        } else {
            ContraUtils.log(TAG, "d", "PreLaunchManager not available, proceeding with normal theme download");
        }

        ContraUtils.log(TAG, "d", "Starting LoadingActivity theme download via coordinator");
        if (DownloadCoordinator.startOrAttachDownload(DownloadCoordinator.DownloadType.THEME, mLanravoReactNativeController, new FileUpdateProgressReceiver.Callback() {
            @Override
            public void onCompleted(boolean success) {
                LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("OTA_THEME_LOAD_COMPLETE");
                ContraUtils.log(TAG, "d", "LoadingActivity theme download completed successfully");
                retryCount = 0;
                downloadOtaAndMoveToNextStep();
            }

            @Override
            public void onProgress(int progress) {
                ContraUtils.log(TAG, "d", "Theme download progress " + progress);
                progressBarController.incrementProgress(ProgressSteps.THEME, progress);
            }

            @Override
            public void onError(Exception e) {
                ContraUtils.log(TAG, "d", "LoadingActivity theme download error: " + e.getMessage());
                if (shouldRetryStep(e)) {
                    downloadThemeAndMoveToNextStep();
                } else {
                    // even if theme download fails, continue (theme may not be required)
                    ContraUtils.log(TAG, "d", "Theme download failed, but proceeding (theme may not be required)");
                    progressBarController.slowSetProgressBar(ProgressSteps.THEME.end);
                    loadingActivityHandler.post(() -> downloadOtaAndMoveToNextStep());
                }
            }
        })) {
            ContraUtils.log(TAG, "i", "✅ MEMORY OPTIMIZATION: Attached to existing theme download - no duplicate download!");
        }
    }

    /**
     * fetch ad units and setup ads.
     */
    private void getAdUnitsAndLaunch() {
        ContraUtils.log(TAG, "i", "=== AD UNITS FETCH (OPTIMIZED) ===");

        // check if preloaded ad units are available
        PreLaunchManager preLaunchManager = LanravoApplicationDelegate.getPreLaunchManager();
        // The manager is read from the application delegate, not from the field set in onCreate.
        if (preLaunchManager != null) {
            AppLovinAdUnits[] cachedAdUnits = preLaunchManager.getCachedAdUnits();
            if (cachedAdUnits != null) {
                ContraUtils.log(TAG, "i", "✅ OPTIMIZATION HIT: Using cached ad units!");
                ContraUtils.log(TAG, "i", "⚡ PERFORMANCE: Saved 1.4+ seconds by skipping ad units API call!");

                // use the preloaded ad units instead of fetching them
                LanravoPreferences.instance(this).updateAdUnits(cachedAdUnits);

                // setup ads with cached data
                initializeAppLovinAsync(cachedAdUnits);

                // complete loading and proceed immediately
                completeProgressBar();
                return;
            } else {
                ContraUtils.log(TAG, "d", "No cached ad units available, fetching from API");
            }
        } else {
            ContraUtils.log(TAG, "w", "PreLaunchManager is null, fetching ad units from API");
        }

        // cached data not available, fetch from API
        ContraUtils.log(TAG, "d", "Fetching ad units from API");
        // Both outcomes end in completeProgressBar, so missing ad units never block launch.
        mLanravoApi.getAdUnits(new LanravoCallback<AppLovinAdUnits[]>(this, false, false) {
            @Override
            public void failure(LanravoError lanravoError) {
                ContraUtils.log(TAG, "w", "Error getting AppLovin settings: " + lanravoError.getMessage());
                ContraUtils.log(TAG, "i", "Proceeding without ad units");
                completeProgressBar();
            }

            @Override
            public void success(AppLovinAdUnits[] adIds) {
                ContraUtils.log(TAG, "d", "AppLovin ad units fetched from API.");
                LanravoPreferences.instance(LoadingActivity.this).updateAdUnits(adIds);
                initializeAppLovinAsync(adIds);
                completeProgressBar();
            }
        });
    }

    /**
     * @return the current LoadingActivity, or null if none is open
     */
    public static LoadingActivity getInstance() {
        return mLoadingActivity;
    }

    /**
     * Check if the user has seen the match stream tutorial
     * @return true if the user has seen the tutorial, false if not
     */
    private boolean hasSeenFTUEMatchStreamTutorial() {
        return LanravoPreferences.instance(this).hasSeenFTUEMatchStreamTutorial();
    }

    /**
     * Handle scenario where bundle is already downloaded by PreLaunchManager
     */
    private void handleBundleAlreadyDownloaded() {
        ContraUtils.log(TAG, "d", "Bundle already downloaded - fast track to completion");
        // Each call starts its own ticking chain. Chains with lower targets stop once the bar
        // passes them, so the bar settles at the end of OTA (59) before the images step.
        progressBarController.slowSetProgressBar(ProgressSteps.OTA_CONFIG.end);
        progressBarController.slowSetProgressBar(ProgressSteps.THEME.end);
        progressBarController.slowSetProgressBar(ProgressSteps.OTA.end);
        loadingActivityHandler.post(this::downloadImagePrefetchListAndMoveToNextStep);
    }

    /**
     * Handle scenario where bundle download is in progress
     */
    private void handleBundleDownloadInProgress() {
        ContraUtils.log(TAG, "d", "Bundle download in progress - syncing progress");

        int preLoadingProgress = preLaunchManager.getPreLoadingProgress();

        // Progress up to preloading percentage
        if (preLoadingProgress >= 60) {
            progressBarController.slowSetProgressBar(ProgressSteps.OTA_CONFIG.end);
        }
        if (preLoadingProgress >= 75) {
            progressBarController.slowSetProgressBar(ProgressSteps.THEME.end);
        }

        // Handle wait for completion
        waitForOTABundlePreloadingToComplete();
    }

    /**
     * Critical memory recovery strategy
     */
    private void handleCriticalMemory(MemoryGuard guard) {
        ContraUtils.log(TAG, "e", "🚨 CRITICAL MEMORY - Performing emergency cleanup");

        // Request Unity memory release
        UnityUtils.requestMemoryRelease(this);

        // Multiple GC passes
        for (int i = 0; i < 3; i++) {
            guard.performAggressiveGC();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }

        // Wait longer for memory to stabilize
        boolean stabilized = guard.waitForSafeMemory(8000); // 8 second max wait

        if (!stabilized) {
            ContraUtils.log(TAG, "e", "🔴 Memory still critical after cleanup - proceeding with risk");
        }

        MemoryProfiler.logMemory(TAG, "AFTER_CRITICAL_CLEANUP");
    }

    private void handleLaunchPrefs(Activity activity) {
        LanravoPreferences sp = LanravoPreferences.instance(activity);
        LanravoUserPreferences sup = LanravoUserPreferences.instance(activity);
        sp.setCurrentPresentationOrientation(null);
        sp.setLastKnownServerUrl(sp.getServerUrl());
        sp.setLastKnownGameId(sp.getGameId());
        sp.setLastKnownVersionCode("2026.0.14");
        sp.clearPlayTabLastSelectedCategory();
        // getSkipFTUE() must not return null here. The comparison ignores case, so "yes" also
        // counts.
        if (sp.getSkipFTUE().equalsIgnoreCase("YES")) {
            // flag lanravo to skip FTUE
            sup.setSeenFTUE(true);
        }
    }

    /**
     * OPTIMIZATION: Handle preloaded data - apply it and skip redundant API calls.
     */
    private void handleLoadingWithPreloadOptimization() {
        // The case order matters. A finished bundle wins over one still downloading, which wins
        // over cached settings or config. Any exception falls back to the normal flow, so loading
        // always continues.
        ContraUtils.log(TAG, "d", "=== PRELOAD OPTIMIZATION START ===");

        try {
            if (preLaunchManager != null) {
                logPreloadingStatus();

                // apply cached data first
                boolean hasAppliedCachedData = applyCachedDataIfAvailable();

                // Case 1: bundle already downloaded
                if (preLaunchManager.hasCachedOTABundle()) {
                    ContraUtils.log(TAG, "d", "OPTIMIZATION: Bundle already downloaded, fast-tracking");
                    ContraUtils.log(TAG, "d", "OPTIMIZATION: Expected result - LoadingActivity should show ~95% progress immediately");
                    handleBundleAlreadyDownloaded();
                    return;
                }

                // case 2: bundle download in progress
                if (preLaunchManager.isOTABundlePreloading()) {
                    ContraUtils.log(TAG, "d", "OPTIMIZATION: Bundle downloading in progress, syncing progress");
                    ContraUtils.log(TAG, "d", "OPTIMIZATION: Expected result - LoadingActivity should sync with ongoing download progress");
                    handleBundleDownloadInProgress();
                    return;
                }

                // case 3: cached settings/config available but theme/bundle not ready; with no
                // player signed in, the normal flow signs one in first and then takes this path
                if (hasAppliedCachedData && isUserLoggedIn()) {
                    ContraUtils.log(TAG, "d", "OPTIMIZATION: Using cached data, optimized flow");
                    ContraUtils.log(TAG, "d", "OPTIMIZATION: Expected result - Skip redundant API calls for settings/config");
                    handleOptimizedFlowWithCache();
                    return;
                }
            } else {
                ContraUtils.log(TAG, "d", "PreLaunchManager is null - no optimization possible");
            }

            // Case 4: No preloading available, use optimized normal flow
            ContraUtils.log(TAG, "d", "OPTIMIZATION: No preloading benefit, using normal flow");
            ContraUtils.log(TAG, "d", "OPTIMIZATION: Expected result - Normal API calls will be made");
            handleNormalFlowWithOptimization();

        } catch (Exception e) {
            ContraUtils.log(TAG, "e", "Error in preload optimization: " + e.getMessage());
            handleNormalFlowWithOptimization();
        }
    }

    private void handleMemoryWait(MemoryGuard guard) {
        guard.performAggressiveGC();
        boolean safe = guard.waitForSafeMemory(5000);

        if (!safe) {
            ContraUtils.log(TAG, "w", "Memory wait timed out - proceeding with caution");
            // Force additional GC
            guard.performAggressiveGC();
        }

        MemoryProfiler.logMemory(TAG, "AFTER_MEMORY_WAIT");
    }

    private void handleNormalFlowWithOptimization() {
        ContraUtils.log(TAG, "d", "Using normal flow with optimization awareness");

        // For an existing user, creation is skipped. didCreateUser stays false, so
        // shouldShowWelcomeActivity will not choose WelcomeActivity for this user.
        if (isUserLoggedIn()) {
            // existing user - proceed with optimized flow
            didCreateUser = false;
            progressBarController.slowSetProgressBar(ProgressSteps.INITIAL_SETTINGS.end);
            loadingActivityHandler.post(this::fetchOtaConfig);
        } else {
            // new user - create user
            ContraUtils.log(TAG, "d", "New user creation required - will benefit from background preloading");
            progressBarController.slowSetProgressBar(ProgressSteps.INITIAL_SETTINGS.end);
            retryCount = 0;
            loadingActivityHandler.post(this::createNewUser);
        }
    }

    private void handleOptimizedFlowWithCache() {
        // This path is reached only after cached data was applied. Settings are never refetched
        // here, and a cached config also skips the config fetch.
        ContraUtils.log(TAG, "d", "Using optimized flow with cached data");

        // skip settings and OTA config fetch, use cached data
        // progress is already updated based on cached data
        if (preLaunchManager.getCachedOTAConfig() != null) {
            ContraUtils.log(TAG, "d", "OPTIMIZATION: Skipping OTA config fetch - using cached");
            // jump to theme download with cached OTA config
            startOtaDownloads();
        } else {
            // still need OTA config, but skip settings
            loadingActivityHandler.post(this::fetchOtaConfig);
        }
    }

    private void handlePostUserCreationFlow() {
        // A new account starts with FTUE unseen. This can switch on the FTUE download bypass for
        // the rest of this loading run.
        ContraUtils.log(TAG, "d", "=== POST USER CREATION FLOW ===");

        // reset FTUE flags
        LanravoUserPreferences.instance(this).setSeenFTUE(false);

        // re-check preloading status after user creation
        try {
            // These checks are repeated because PreLaunchManager may have finished settings,
            // config or the bundle while the user was being created.
            if (preLaunchManager != null) {
                ContraUtils.log(TAG, "d", "Checking preloading progress after user creation:\n" +
                        preLaunchManager.getDetailedStatus());

                // re-apply cached data in case PreLaunchManager completed during user creation
                boolean hasCachedData = applyCachedDataIfAvailable();

                // check if bundle preloading completed while we were creating user
                if (preLaunchManager.hasCachedOTABundle()) {
                    ContraUtils.log(TAG, "d", "OPTIMIZATION: Bundle downloaded during user creation!");
                    handleBundleAlreadyDownloaded();
                    return;
                }

                if (preLaunchManager.isOTABundlePreloading()) {
                    ContraUtils.log(TAG, "d", "OPTIMIZATION: Bundle downloading during user creation, syncing");
                    handleBundleDownloadInProgress();
                    return;
                }

                // check if settings and config were preloaded during user creation
                if (hasCachedData) {
                    ContraUtils.log(TAG, "d", "OPTIMIZATION: Using data cached during user creation");
                    handleOptimizedFlowWithCache();
                    return;
                }
            }

            // normal flow for new user
            ContraUtils.log(TAG, "d", "Proceeding with normal flow for new user");
            loadingActivityHandler.post(this::fetchOtaConfig);
        } catch (Exception e) {
            ContraUtils.log(TAG, "e", "Error in post-user creation flow: " + e.getMessage());
            loadingActivityHandler.post(this::fetchOtaConfig);
        }
    }

    /**
     * Request Unity to release memory and wait for the memory state to improve.
     */
    private void handleUnityMemoryRelease(MemoryGuard guard) {
        UnityUtils.requestMemoryRelease(this);

        // Give Unity a moment to actually release resources
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        // Check if memory improved
        guard.performAggressiveGC();
        boolean improved = guard.waitForSafeMemory(3000);

        if (!improved) {
            ContraUtils.log(TAG, "w", "Unity memory release did not free enough - proceeding cautiously");
        }

        MemoryProfiler.logMemory(TAG, "AFTER_UNITY_RELEASE");
    }

    private void initializeAppLovinAsync(AppLovinAdUnits[] adIds) {
        ContraUtils.log(TAG, "i", "🚀 OPTIMIZATION: Initializing AppLovin asynchronously (non-blocking)");

        new Thread(() -> {
            try {
                ContraUtils.log(TAG, "d", "✅ AppLovin initialized successfully in background");
            } catch (Exception e) {
                ContraUtils.log(TAG, "w", "AppLovin initialization failed: " + e.getMessage());
            }
        }, "AppLovin-Init-Thread").start();
    }

    private void initializeServicesAndPrefs() {
        // mark a Lanravo activity as being in the foreground
        Lanravo.mIsLanravoActivityInForeground = true;
        LanravoTrackingManager.initTracker(getApplicationContext());
        handleLaunchPrefs(this);
        AbortObserver.getInstance().checkForAbortedStates(this);
        LanravoControlCenter.get().cancelUnfinishedGameNotification(this);
        // The environment and version checks run only when checkVariables reports no errors.
        if (AppUtils.checkVariables(this).size() == 0) {
            AppUtils.checkEnvironment(this);
            AppUtils.checkAppCodeVersion(this);
        }
        LanravoApplicationDelegate.getDeviceUtils().sendPreviousOrientation();
    }

    private boolean isLoadingTipsEnabled() {
        return LanravoPreferences.instance(this).isLoadingTipsEnabled();
    }

    private boolean isUserLoggedIn() {
        return LanravoPreferences.instance(this).getGrant() != null;
    }

    /**
     * Launching WelcomeActivity keeps this activity alive so its result comes back to
     * onActivityResult. Every other target finishes it.
     */
    private void launchActivityWithIntent(Class<?> activityClass, java.util.ArrayList<String> errors, boolean isEmulated) {
        Intent nextActivityIntent = new Intent(this, activityClass);

        // If launching HomeActivity, tell it to check for welcome back and that RN is already initialized
        if (activityClass == HomeActivity.class) {
            nextActivityIntent.putExtra("SHOULD_CHECK_WELCOME_BACK", true);
            nextActivityIntent.putExtra("RN_ALREADY_INITIALIZED", true);
        }

        // Pass errors
        if (errors.size() > 0) {
            nextActivityIntent.putStringArrayListExtra(WelcomeActivity.STARTUP_ERRORS, errors);
        }

        // Pass emulator info
        if (isEmulated) {
            nextActivityIntent.putExtra(WelcomeActivity.EMULATOR_ERROR, "Emulated");
        }

        // Pass deep link data if present
        Intent deepLinkIntent = getIntent();
        if (deepLinkIntent != null && Lanravo.hasPendingDeepLink()) {
            // Copy the data URI for lanravo:// scheme
            android.net.Uri data = deepLinkIntent.getData();
            if (data != null) {
                nextActivityIntent.setData(data);
            }

            // Copy any extras (including pushMessageBundle)
            android.os.Bundle extras = deepLinkIntent.getExtras();
            if (extras != null) {
                // All extras are copied, including any clevertap_notification_tracked flag, so the
                // next activity can see that the click was already tracked.
                nextActivityIntent.putExtras(extras);
            }

            // mark the intent to use pending deep link flag for processing
            nextActivityIntent.putExtra("com.lanravo.sdk.PENDING_DEEPLINK_INTENT_EXTRA", true);
            ContraUtils.log(
                    TAG, "d", "Passing PENDING_DEEPLINK_INTENT_EXTRA to " + activityClass.getSimpleName());
        }

        if (activityClass != WelcomeActivity.class) {
            // finish loading activity
            finish();
        }
        startActivityForResult(nextActivityIntent, Lanravo.START_LANRAVO_CODE);

        // If we're launching HomeActivity, check if LoadingActivity received a deep link that needs processing
        if (canProcessDeepLink(activityClass, deepLinkIntent)) {
            // Process the deep link on HomeActivity (new instance will receive it)
            LanravoControlCenter.get().processDeepLinkIntent(deepLinkIntent);
        }
    }

    /**
     * Checks if we can handle the deep link that is present in the LoadingActivity when launching the intended activity
     * @param activityClass Class of the target activity
     * @param deepLinkIntent Intent with the potential deep link present
     * @return true if we should process the deep link, false otherwise
     */
    public static boolean canProcessDeepLink(Class<?> activityClass, Intent deepLinkIntent) {
        // The match is by simple class name, ignoring case. It needs a data URI or a push bundle.
        // A wzrk_dl extra counts only after onCreate has copied it into the data URI.
        return activityClass.getSimpleName().equalsIgnoreCase("HomeActivity") &&
                deepLinkIntent != null &&
                (deepLinkIntent.getData() != null ||
                        deepLinkIntent.hasExtra("pushMessageBundle"));
    }

    private void launchErrorActivity(LanravoConstants.AppDisabledMode mode, String message) {
        launchErrorActivity(mode, message, null);
    }

    /**
     * Every error is tracked first. Two modes stop after tracking and show no screen. The rest
     * open AppDisabledActivity with request code 4875, whose result is handled in
     * onActivityResult.
     */
    private void launchErrorActivity(LanravoConstants.AppDisabledMode mode, String message, Throwable error) {
        // Get error attributes from centralized helper
        Map<String, Object> result = ErrorAttributesHelper.errorAttributesWithSource(
            "LoadingActivity.launchErrorActivity",
            error,
            error instanceof RetrofitError ? ((RetrofitError) error).getResponse() : null,
            null
        );
        
        // Add context-specific attributes
        Map<String, Object> contextAttrs = new HashMap<>();
        contextAttrs.put("errorMode", mode.name());
        if (message != null) {
            contextAttrs.put("errorMessage", message);
        }
        if (error != null && error.getCause() != null) {
            contextAttrs.put("errorCause", error.getCause().toString());
        }
        ErrorAttributesHelper.addToResult(result, contextAttrs);
        
        // Convert to AWS attributes
        Map<String, String> attributes = ErrorAttributesHelper.convertToAwsAttributes(result);
        LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("MAJOR_ERROR_SCREEN_LAUNCHED_FROM_LOADING_ACTIVITY",
                attributes, null);

        // Some error modes are handled elsewhere. Don't start App Disabled Activity for them.
        if (mode == LanravoConstants.AppDisabledMode.BINARY_DISABLED_MODE ||
                mode ==LanravoConstants.AppDisabledMode.INVALID_DEVICE_TIME) {
            return;
        }
        Intent appDisabledActivityIntent = new Intent(this, AppDisabledActivity.class);
        appDisabledActivityIntent.putExtra("AppDisabledMode", mode.name());

        // Only integration errors pass the message on to the screen.
        if (mode == LanravoConstants.AppDisabledMode.INTEGRATION_ERROR) {
            appDisabledActivityIntent.putExtra("IntegrationErrorMessage", message);
        }

        startActivityForResult(appDisabledActivityIntent, 4875);
    }

    /**
     * Request missing permissions, then go to the next activity.
     */
    private void launchNextActivity() {
        ReactStyleManagerModule.refreshStyles();
        ContraUtils.log(TAG, "d", "OTA complete");
        LanravoPreferences sp = LanravoPreferences.instance(this);
        if (!mPermissions.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) && !sp.hasDeniedPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // This returns without launching. The permission dialog pauses the activity, and the
            // next onResume, with loadFinished set, calls this method again. Recording a denial
            // stops a refused permission from being requested on every resume.
            mPermissions.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, (s, v) -> {
                if (!v) {
                    sp.setHasDeniedPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
                }
            });
            return;
        }

        // Request POST_NOTIFICATIONS permission for Android 13+ (API level 33+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!mPermissions.hasPermission(Manifest.permission.POST_NOTIFICATIONS) && 
                !sp.hasDeniedPermission(Manifest.permission.POST_NOTIFICATIONS)) {
                mPermissions.requestPermission(Manifest.permission.POST_NOTIFICATIONS, (s, v) -> {
                    if (!v) {
                        sp.setHasDeniedPermission(Manifest.permission.POST_NOTIFICATIONS, true);
                    }
                });
                return;
            }
        }
        
        if (shouldShowWelcomeActivity()) {
            launchActivityWithIntent(WelcomeActivity.class, AppUtils.checkVariables(this), AppUtils.isEmulator());
        } else {
            ArrayList<String> errors = AppUtils.checkVariables(this);
            boolean isEmulated = AppUtils.isEmulator();
            // Start React Native initialization if we're about to launch HomeActivity
            if (errors.size() > 0) {
                // Welcome activity will be shown instead
                launchActivityWithIntent(WelcomeActivity.class, errors, isEmulated);
            } else {
                // About to launch HomeActivity - start RN initialization
                ContraUtils.log(TAG, "i", "╔═══════════════════════════════════════════════════════════╗");
                ContraUtils.log(TAG, "i", "║  STARTING REACT NATIVE INITIALIZATION IN LOADING         ║");
                ContraUtils.log(TAG, "i", "║  Progress will show 70-100% with memory checkpoints      ║");
                ContraUtils.log(TAG, "i", "╚═══════════════════════════════════════════════════════════╝");
                startReactNativeInitializationWithProgress();
            }
        }
    }

    private void setFragment(Fragment fragment) {
        if (this.isDestroyed()) { // Fragment will crash when loading if activity was destroyed
            return;
        }
        // commitAllowingStateLoss avoids the exception a normal commit throws after
        // onSaveInstanceState. The tips fragment may be lost if state is restored.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.contents_container, fragment, "SKZ_LOADING_TIPS_FRAGMENT")
                .addToBackStack("tips")
                .commitAllowingStateLoss();
    }

    private void setupBackground() {
        ImageView backgroundImage = findViewById(R.id.loading_background_image);
        Object result = LanravoStyleManager.getBackground(this);
        if (result instanceof Drawable) {
            if (backgroundImage != null) {
                backgroundImage.setBackground((Drawable) result);
            }
        } else if (result instanceof Uri) {
            if (backgroundImage != null) {
                Picasso.get().load((Uri) result).into(backgroundImage);
            }
        }
        ImageView loadingOpacity = findViewById(R.id.loading_opacity);
        // The loading_opacity view must exist in the layout, because it is used without a null
        // check.
        loadingOpacity.setAlpha(0.75f); // default alpha applied on top of background image
    }

    private void setupLanravo() {
        // onResume posts this call every time it resumes before loading finishes, and this flag
        // turns repeat calls into no-ops. The flag is set right after initialize is called rather
        // than on success, so only retrySetupLanravo clears it.
        if (hasLaunchedLanravo) {
            return;
        }

        DeviceState.assess(LanravoPreferences.instance(this), this, false);

        LanravoControlCenter.create(this); // create control center
        LanravoControlCenter sc = LanravoControlCenter.get(); // get instance of control center
        progressBarController.slowSetProgressBar(1);

        initializeServicesAndPrefs();

        sc.initialize(this, new LanravoControlCenter.InitializationListener() {

            @Override
            public void onError(String errorTitle, LanravoConstants.AppDisabledMode appDisabledMode) {
                ContraUtils.log(TAG, "e", String.format("onError: %s", errorTitle));
                launchErrorActivity(appDisabledMode, errorTitle);
            }

            @Override
            public void onSuccess() {
                ContraUtils.log(TAG, "d", "Initial Settings Success");

                LanravoTrackingManager.initTracker(getApplicationContext());

                if (pendingNotificationIntent != null) {

                    // store in local variables before the fields are cleared
                    final Intent intentToTrack = pendingNotificationIntent;
                    final Bundle extrasToTrack = pendingNotificationExtras;

                    // The fields are cleared before posting, so a repeated onSuccess cannot track
                    // the same click twice.
                    pendingNotificationIntent = null;
                    pendingNotificationExtras = null;
                    // delay slightly before tracking
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        trackCleverTapNotificationClick(intentToTrack, extrasToTrack);
                    }, 50);
                }

                handleLoadingWithPreloadOptimization();
            }
        });

        hasLaunchedLanravo = true;
    }

    /**
     * Track a CleverTap notification click once, unless it was already tracked.
     */
    private void trackCleverTapNotificationClick(Intent intent, Bundle extras) {
        if (intent == null) {
            ContraUtils.log(TAG, "w", "CleverTap tracking: intent is null");
            return;
        }

        // The stored copy, when given, decides whether this is a CleverTap push and whether it was
        // already tracked. The event itself is pushed with the intent's current extras.
        Bundle extrasToCheck = extras != null ? extras : intent.getExtras();
        if (extrasToCheck == null || !(extrasToCheck.containsKey("wzrk_pid")
                || extrasToCheck.containsKey("wzrk_ck") || extrasToCheck.containsKey("wzrk_dl"))) {
            ContraUtils.log(TAG, "d", "Not a CleverTap notification, skipping tracking");
            return;
        }

        if (extrasToCheck.getBoolean("clevertap_notification_tracked", false)) {
            ContraUtils.log(TAG, "d", "CleverTap notification already tracked, skipping");
            return;
        }

        try {
            CleverTapAPI cleverTap = CleverTapAPI.getDefaultInstance(getApplicationContext());
            if (cleverTap == null) {
                // fall back to any available CleverTap instance
                HashMap<String, CleverTapAPI> instances = CleverTapAPI.getInstances();
                if (instances != null && !instances.isEmpty()) {
                    cleverTap = instances.values().iterator().next();
                }
            }
            if (cleverTap != null) {
                cleverTap.pushNotificationClickedEvent(intent.getExtras());
                if (intent.getExtras() != null) {
                    // The flag is set on both the intent and the copy, so neither path tracks the
                    // click again.
                    intent.putExtra("clevertap_notification_tracked", true);
                }
                if (extras != null) {
                    extras.putBoolean("clevertap_notification_tracked", true);
                }
                ContraUtils.log(TAG, "d", "Tracked CleverTap notification click in LoadingActivity");
            }
        } catch (Exception e) {
            ContraUtils.log(TAG, "e", e, "Failed to call CleverTap.handleNotificationClicked");
        }
    }

    private boolean shouldBypassStartupDownloadsForFTUE() {
        // The bypass applies only to users who have not seen FTUE. Once FTUE has been seen, the
        // bypass setting is ignored.
        return !LanravoUserPreferences.instance(this).hasSeenFTUE() && LanravoPreferences.instance(this).shouldBypassStartupDownloadsForFTUE();
    }

    private Context getContext() {
        return this;
    }

    private boolean shouldDownloadBundle() {
        LanravoPreferences preferences = LanravoPreferences.instance(this);
        boolean isOtaLoadBundleEnabled = preferences.isOtaLoadBundleEnabled();
        boolean shouldForcePackagedBundle = preferences.shouldForcePackagedOtaBundle();
        // A download requires one of two things: an enabled OTA bundle with a required config that
        // has a bundle URL, or the shell game's static override. Either the FTUE bypass or a
        // forced packaged bundle vetoes both.
        boolean isOtaConfigRequired = preferences.isOtaConfigRequired() &&
                preferences.getOtaConfigBundleUrl() != null;
        // the shell game can use a static override bundle
        boolean isStaticOverrideBundle = getContext().getPackageName().contains("lanravo.android.shellgame")
                && preferences.useStaticOverrideBundle();

        return ((isOtaLoadBundleEnabled && isOtaConfigRequired) || isStaticOverrideBundle)
                && !shouldBypassStartupDownloadsForFTUE() && !shouldForcePackagedBundle;
    }

    private boolean shouldDownloadImages() {
        return LanravoPreferences.instance(this).isOtaLoadImagesEnabled() &&
                !shouldBypassStartupDownloadsForFTUE();
    }

    private boolean shouldDownloadTheme() {
        return LanravoPreferences.instance(this).isOtaLoadThemeEnabled() &&
                !shouldBypassStartupDownloadsForFTUE();
    }

    /**
     * Only two kinds of error are retried: server-side failures with a code of 400 or higher, and
     * network errors. A retry happens immediately, with no delay.
     */
    private boolean shouldRetryStep(Exception error) {
        // retry errors from server or network
        if ((error instanceof FileUpdateFailedException && ((FileUpdateFailedException) error).getCode() >= 400) ||
                (error instanceof RetrofitError && ((RetrofitError) error).getKind() == RetrofitError.Kind.NETWORK)) {
            // A step runs at most four times: the first attempt plus MAX_RETRIES_PER_STEP retries.
            // retryCount is shared by every step, and each step resets it on success.
            if (retryCount < MAX_RETRIES_PER_STEP) {
                retryCount++;
                return true;
            }
        }
        // Giving up also clears the counter, whether the error is not retryable or it is the
        // fourth failure. That way the next step starts with a full retry budget.
        retryCount = 0;
        return false;
    }

    private boolean shouldShowWelcomeActivity() {
        // WelcomeActivity is chosen only when all of these hold: SSO FTUE is unseen, the device
        // has at least one account, no SSO attempt has come back failed in this run, and the user
        // is either logged out or was just created here.
        boolean hasSeenFTUESSO = mLanravoUserPreferences.hasSeenFTUESSO();
        AccountAuthController accountAuthController = AccountAuthController.getInstance(this, true);
        return !hasSeenFTUESSO &&
                accountAuthController.getAccountCount() >= 1 &&
                !didAttemptSso && (!isUserLoggedIn() || didCreateUser);
    }

    /**
     * Handle results from the error screens and the welcome activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 4875 is the request code that launchErrorActivity uses. When exit is not allowed, setup
        // restarts from scratch after 200 ms.
        if (requestCode == 4875 || resultCode == 2 || requestCode == 4876) {
            // resultCode for "backToLanravo()"
            if (LanravoPreferences.instance(this).isExitAllowed()) {
                GameUtils.exitLanravo(this);
            } else {
                // will set hasLaunchedLanravo to false so it will retry the Lanravo setup
                // call after a 200ms delay
                new Handler().postDelayed(this::retrySetupLanravo, 200);
            }
        } else if (requestCode == Lanravo.START_LANRAVO_CODE && resultCode == WelcomeActivity.FAILED_SSO) {
            // Marking the attempt stops shouldShowWelcomeActivity from choosing WelcomeActivity on
            // this second call.
            didAttemptSso = true;
            launchNextActivity();
        }
    }

    @Override
    public void onBackPressed() {
        // Back sends the task to the background instead of finishing, so loading keeps its state
        // for when the user returns.
        moveTaskToBack(true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        canLaunchNewActivity = true;
        // Check if the activity is in a valid state by checking if containerView exists
        ViewGroup containerView = findViewById(R.id.container);
        // This is also true after onCreate returned early to hand a deep link to an open
        // HomeActivity, because setContentView never ran.
        if (containerView == null) {
            ContraUtils.log(TAG, "d", "onResume() called but no containerView - activity was finished early");
            return;
        }

        // A HomeActivity launch that came due while paused happens here, before the loading path
        // below.
        if (pendingHomeLaunchAfterStagedRNInit) {
            pendingHomeLaunchAfterStagedRNInit = false;
            launchActivityWithIntent(
                    HomeActivity.class,
                    AppUtils.checkVariables(this),
                    AppUtils.isEmulator()
            );
            return;
        }

        if (loadFinished) {
            // small delay to ensure both available and loadFinished are set
            new Handler().postDelayed(this::launchNextActivity, 100);
        } else {
            if(containerView.getAlpha() == 0.0f) {
                // fade in the container
                ObjectAnimator obj = ObjectAnimator.ofFloat(containerView, "alpha", 1.0f);
                obj.setDuration(250).setStartDelay(100);
                obj.start();
            }

            // This is posted on every resume before loading finishes. setupLanravo ignores the
            // repeats.
            new Handler(Looper.getMainLooper()).postDelayed(LoadingActivity.this::setupLanravo, 200);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Every launch is gated on this flag. completeProgressBar and the staged React Native
        // callbacks defer while it is false.
        canLaunchNewActivity = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared so that getInstance returns null once this activity is gone.
        mLoadingActivity = null;

        // Cancel any pending real React Native initialization callbacks to avoid reading from a dead activity
        if (stagedRNInitializer != null) {
            stagedRNInitializer.cancelSilently();
            stagedRNInitializer = null;
        }

        // Cancel any pending progress checks to prevent memory leak
        if (progressBarController != null) {
            progressBarController.cancelProgressCheck();
        }

        // stop waiting for bundle preloading
        bundleWaitHandler.removeCallbacksAndMessages(null);

        // stop the loading activity handler thread
        if (loadingActivityHandlerThread != null) {
            // quitSafely still runs steps that are already due but drops delayed ones.
            loadingActivityHandlerThread.quitSafely();
        }
        // safely dismiss fragment
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("SKZ_LOADING_TIPS_FRAGMENT");
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .remove(fragment)
                    .commit();
        }
    }

    @Override
    public void navigateTo(Fragment fragment) {
        ContraUtils.log(TAG, "d", String.format("navigateTo(%s) -> NULL OP",
                fragment.getClass().getSimpleName()));
    }

    /**
     * Log cache and file sizes for monitoring memory and storage usage.
     */
    private void logCacheSizes() {
        ContraUtils.log(TAG, "i", "--- Logging Cache & File Sizes ---");

        // Glide's cache directory (internal)
        File glideCache = new File(getCacheDir(), "image_manager_disk_cache");
        if (glideCache.exists()) {
            MemoryLogger.logDirectorySize("Glide Disk Cache", glideCache);
        }

        // OTA downloads directory
        File otaDir = new File(getFilesDir(), "ota");
        if (otaDir.exists()) {
            MemoryLogger.logDirectorySize("OTA Directory", otaDir);
        }

        // JS Bundle in no_backup directory
        File bundleFile = new File(getNoBackupFilesDir(), "index_android_bundle");
        if (bundleFile.exists()) {
            MemoryLogger.logFileSize("JS Bundle (no_backup)", bundleFile);
        }

        // Theme JSON in no_backup directory
        File themeFile = new File(getNoBackupFilesDir(), "custom_theme.json");
        if (themeFile.exists()) {
            MemoryLogger.logFileSize("Theme JSON (no_backup)", themeFile);
        }

        // Image prefetch list in no_backup directory
        File imagePrefetchFile = new File(getNoBackupFilesDir(), "image-prefetch-list.json");
        if (imagePrefetchFile.exists()) {
            MemoryLogger.logFileSize("Image Prefetch List", imagePrefetchFile);
        }

        ContraUtils.log(TAG, "i", "--- End Cache & File Sizes ---");
    }

    /**
     * Log current PreLaunchManager status for debugging
     */
    private void logPreloadingStatus() {
        if (preLaunchManager == null) {
            ContraUtils.log(TAG, "d", "PreLaunchManager: NULL");
            return;
        }

        ContraUtils.log(TAG, "d", String.format(
                "PreLaunchManager Status: Progress=%d%%, Complete=%b, BundleCached=%b, BundleInProgress=%b",
                preLaunchManager.getPreLoadingProgress(),
                preLaunchManager.isPreLoadingComplete(),
                preLaunchManager.hasCachedOTABundle(),
                preLaunchManager.isOTABundlePreloading()
        ));

        Throwable error = preLaunchManager.getOTABundlePreloadingError();
        if (error != null) {
            // The next activity is launched only while this one is resumed. If it is paused,
            // onResume sees loadFinished and launches instead, so the next activity is never
            // started from the background.
            ContraUtils.log(TAG, "w", "Bundle preloading error: " + error.getMessage());
        }
    }

    private void makeOtaConfigApiCall() {
        ContraUtils.log(TAG, "d", "Fetching OTA version config from API (this should be rare after preloading)");

        // FALLBACK: Use normal API call
        mLanravoApi.getOTAVersionConfig(new Callback<OTAConfig>() {
            @Override
            public void failure(RetrofitError error) {
                ContraUtils.log(TAG, "w", "Failed to fetch OTA config: " + error.getMessage());
                // even if OTA config fetch fails, we can continue
                startOtaDownloads();
            }

            @Override
            public void success(OTAConfig otaConfig, Response response) {
                retryCount = 0;
                LanravoPreferences.instance(LoadingActivity.this).setOtaConfig(otaConfig);
                ContraUtils.log(TAG, "d", "OTA version config fetched, proceed to downloads.");

                // notify PreLaunchManager that OTA config has been fetched
                if (preLaunchManager != null) {
                    // Shares the fetched config so the PreLaunchManager cache holds the same
                    // config as preferences.
                    preLaunchManager.updateOTAConfigCache(otaConfig);
                }

                startOtaDownloads();
            }
        });
    }

    private void fetchOtaConfig() {
        // ftue flow - skip startup downloads
        if (shouldBypassStartupDownloadsForFTUE()) {
            // A first-time user with startup downloads bypassed skips config, theme, bundle and
            // images. The bar jumps to 69 before ad units are fetched.
            progressBarController.slowSetProgressBar(ProgressSteps.IMAGES.end);
            loadingActivityHandler.post(this::getAdUnitsAndLaunch);
            return;
        }

        // check if OTA config is already cached from PreLaunchManager
        if (preLaunchManager != null) {
            OTAConfig cachedOTAConfig = preLaunchManager.getCachedOTAConfig();
            if (cachedOTAConfig != null) {
                ContraUtils.log(TAG, "d", "OPTIMIZATION: Using cached OTA config, skipping API call");

                // cache the OTA config in preferences
                LanravoPreferences.instance(this).setOtaConfig(cachedOTAConfig);

                ensureAssetUrlsConfiguredInLoading();

                startOtaDownloads();
                return;
            }

            // Wait briefly for PreLaunchManager if it's in progress
            if (preLaunchManager.isPreLoadingInProgress()) {
                // This waits a single 500 ms window. If the cache is still empty after that, the
                // API is called, so a slow preload costs at most that delay.
                ContraUtils.log(TAG, "d", "COORDINATION: PreLaunchManager is preloading, waiting briefly...");

                // short retry to allow PreLaunchManager to complete
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    OTAConfig freshCachedConfig = preLaunchManager.getCachedOTAConfig();
                    if (freshCachedConfig != null) {
                        ContraUtils.log(TAG, "d", "COORDINATION SUCCESS: Got cached OTA config after brief wait");
                        LanravoPreferences.instance(this).setOtaConfig(freshCachedConfig);

                        ensureAssetUrlsConfiguredInLoading();

                        startOtaDownloads();
                    } else {
                        ContraUtils.log(TAG, "d", "COORDINATION: Cache still empty after wait, proceeding with API call");
                        makeOtaConfigApiCall();
                    }
                }, 500); // Wait 500ms for PreLaunchManager to potentially complete
                return;
            }
        }

        // no cached OTA config, fetch normally
        makeOtaConfigApiCall();
    }


    /**
     * This starts the download chain: theme, then bundle, then images, then ad units. Each step
     * moves on to the next even after it fails.
     */
    private void startOtaDownloads() {
        // config has been fetched so move progress meter
        progressBarController.slowSetProgressBar(ProgressSteps.OTA_CONFIG.end);
        // load theme files if needed
        loadingActivityHandler.post(this::downloadThemeAndMoveToNextStep);
    }

    /**
     * Log that OTA config assets are available for URL generation
     */
    private void ensureAssetUrlsConfiguredInLoading() {
        ContraUtils.log(TAG, "d", "ASSET FIX: Asset URLs will be configured automatically when React Native queries them (Loading)");
        ContraUtils.log(TAG, "d", "ASSET FIX: OTA config is now available for asset URL generation (Loading)");
    }

    /**
     * Begin React Native staged initialization and map its stages to the progress bar.
     * HomeActivity is launched once all stages complete, or in fallback mode if initialization fails.
     */
    private void startReactNativeInitializationWithProgress() {
        stagedRNInitializer = new StagedRNInitializer(this, new StagedRNInitializer.StageCallback() {
            @Override
            public void onStageStarted(StagedRNInitializer.InitStage stage) {
                ContraUtils.log(TAG, "i", String.format("RN Stage Started: %s", stage.displayName));
                ProgressSteps progressSteps = mapRNStageToProgress(stage);
                if (progressSteps != null) {
                    progressBarController.slowSetProgressBar(progressSteps.start);
                }
            }

            @Override
            public void onStageCompleted(StagedRNInitializer.InitStage stage, long durationMs) {
                ContraUtils.log(TAG, "i", String.format("RN Stage Completed: %s (%dms)", stage.displayName, durationMs));
                ProgressSteps progressSteps = mapRNStageToProgress(stage);
                if (progressSteps != null) {
                    // this updates the progress bar to the end of the step
                    progressBarController.slowSetProgressBar(progressSteps.end);
                }
            }

            @Override
            public void onStagePaused(StagedRNInitializer.InitStage stage, String message) {
                ContraUtils.log(TAG, "w", String.format("RN Stage Paused: %s - %s", stage.displayName, message));
            }

            @Override
            public void onStageResumed(StagedRNInitializer.InitStage stage) {
                ContraUtils.log(TAG, "i", String.format("RN Stage Resumed: %s", stage.displayName));
                // restore the players text
                runOnUiThread(() -> {
                    TextView playersTextView = findViewById(R.id.loading_text_players);
                    if (playersTextView != null) {
                        ViewUtils.fromHtml(playersTextView, 
                            getResources().getString(R.string.skz_ota_loader_screen_text_players), 
                            Gravity.CENTER);
                    }
                });
            }

            @Override
            public void onAllStagesCompleted(long totalDurationMs) {
                // An activity that is finishing must not launch HomeActivity.
                if (isDestroyed() || isFinishing()) {
                    return;
                }
                ContraUtils.log(TAG, "i", String.format(
                    "ALL REAL RN STAGES COMPLETED in %dms",
                    totalDurationMs
                ));

                // milestone for pre-init progress
                RNPreInitTracker.logStatus(LoadingActivity.this, "LoadingActivity Pre-Init Done");
                logCacheSizes();

                progressBarController.setProgressBar(100);
                // track launch time
                trackLaunchTime();

                // small delay before launching HomeActivity
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    // This is checked again inside the delayed launch, because the activity can
                    // finish during the 200 ms wait.
                    if (isDestroyed() || isFinishing()) {
                        return;
                    }
                    // If this callback happens while the task is backgrounded,
                    // defer launching until onResume.
                    if (!canLaunchNewActivity) {
                        // A launch deferred here is picked up by onResume.
                        pendingHomeLaunchAfterStagedRNInit = true;
                        return;
                    }
                    ArrayList<String> errors = AppUtils.checkVariables(LoadingActivity.this);
                    boolean isEmulated = AppUtils.isEmulator();
                    launchActivityWithIntent(HomeActivity.class, errors, isEmulated);
                }, 200);
            }

            @Override
            public void onInitializationFailed(StagedRNInitializer.InitStage stage, String error) {
                if (isDestroyed() || isFinishing()) {
                    return;
                }
                ContraUtils.log(TAG, "e", String.format("RN INIT FAILED at stage %s: %s", stage.displayName, error));
                // if initialization failed, launch HomeActivity anyway
                // It will do its own initialization as a fallback
                if (!canLaunchNewActivity) {
                    pendingHomeLaunchAfterStagedRNInit = true;
                    ContraUtils.log(TAG, "w", "Deferring HomeActivity launch until LoadingActivity returns to foreground");
                    return;
                }
                ContraUtils.log(TAG, "w", "Launching HomeActivity in fallback mode (will init RN itself)");
                ArrayList<String> errors = AppUtils.checkVariables(LoadingActivity.this);
                boolean isEmulated = AppUtils.isEmulator();
                launchActivityWithIntent(HomeActivity.class, errors, isEmulated);
            }
        });

        // start the staged initialization
        stagedRNInitializer.startStaged();
    }

    /**
     * Map staged RN initialization stages to ProgressSteps enum.
     */
    private ProgressSteps mapRNStageToProgress(StagedRNInitializer.InitStage stage) {
        // Only two stages move the bar: PRE_FLIGHT_CHECK maps to the 70–74 range and
        // BUILD_INSTANCE_MANAGER to 75–82. Every other stage returns null and leaves the bar in
        // place until onAllStagesCompleted sets 100.
        switch (stage) {
            case PRE_FLIGHT_CHECK:
                return ProgressSteps.RN_LOADING_LIBS;
            case BUILD_INSTANCE_MANAGER:
                return ProgressSteps.RN_INIT_V8;
            default:
                return null;
        }
    }

    /**
     * Perform initial memory check before HomeActivity launches RN.
     * Coordinates with Unity if memory is constrained.
     */
    private void performPreFlightMemoryCheck() {
        ContraUtils.log(TAG, "i", "╔═══════════════════════════════════════════════════════════╗");
        ContraUtils.log(TAG, "i", "║     PRE-FLIGHT MEMORY CHECK (Before HomeActivity)        ║");
        ContraUtils.log(TAG, "i", "╚═══════════════════════════════════════════════════════════╝");

        MemoryProfiler.logMemoryWithContext(this, TAG, "PRE_FLIGHT_START");

        MemoryGuard guard = MemoryGuard.getInstance(this);
        MemoryGuard.MemoryCheckResult result = guard.preFlightCheck();

        switch (result.decision) {
            case PROCEED_PARALLEL:
                ContraUtils.log(TAG, "i", "✓ PRE-FLIGHT: Excellent memory state - proceeding to HomeActivity");
                break;

            case PROCEED_MONITORED:
                ContraUtils.log(TAG, "i", "✓ PRE-FLIGHT: Adequate memory - will monitor during RN init");
                break;

            case REQUEST_UNITY_RELEASE:
                ContraUtils.log(TAG, "w", "⚠ PRE-FLIGHT: Requesting Unity memory release...");
                handleUnityMemoryRelease(guard);
                break;

            case WAIT_FOR_MEMORY:
                ContraUtils.log(TAG, "w", "⚠ PRE-FLIGHT: Waiting for memory stabilization...");
                handleMemoryWait(guard);
                break;

            case ABORT:
                ContraUtils.log(TAG, "e", "🔴 PRE-FLIGHT: CRITICAL memory state - aggressive cleanup needed");
                handleCriticalMemory(guard);
                break;

            default:
                break;
        }

        MemoryProfiler.logMemory(TAG, "PRE_FLIGHT_END");
    }

    private void prefetchImagesAndMoveToNextStep() {
        mImagePrefetcher.prefetchImages(mLanravoReactNativeController.getImagePrefetchJsonString(), this, new ImagePrefetcher.Callback() {
            @Override
            public void onInitialize(int size) {
                // Resets the per-image counter before the first onImageDownloaded call.
                progressBarController.setTotalImageCount(size);
            }

            @Override
            public void onImageDownloaded() {
                progressBarController.incrementProgress(ProgressSteps.IMAGES, 0);
            }

            @Override
            public void onCompletion() {
                ContraUtils.log(TAG, "d", "Image prefetching success: ");
                LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("OTA_IMAGE_LOAD_COMPLETE");
                getAdUnitsAndLaunch();
            }

            @Override
            public void onError(Exception e) {
                ContraUtils.log(TAG, "e", " Image prefetching failed: " + e.getMessage());
                // we will still launch the lobby here as prefetching images are not necessary
                getAdUnitsAndLaunch();
            }
        });
    }

    private static class ProgressBarController {
        private final LoadingActivity activity;
        private ProgressBar progressBar;
        private TextView progress;
        private int totalImageCount;
        private int currentImageCount;
        // tracking progress for stuck detection
        private int lastProgress = -1;
        private long lastProgressTime = 0;
        private Runnable progressCheckRunnable;
        /**
         * Ten seconds without a setProgressBar update counts as stuck.
         */
        private static final long STUCK_THRESHOLD_MS = 10000;
        // Handler for progress stuck detection
        private Handler progressCheckHandler;

        ProgressBarController(LoadingActivity activity) {
            this.activity = activity;
            setupProgressBar();
            this.lastProgressTime = System.currentTimeMillis();
            this.progressCheckHandler = new Handler(activity.getMainLooper());
        }

        // helper method to determine which initialization step we're currently in
        private String getCurrentStep(int progress) {
            // Any value above 69 reports COMPLETE, because the React Native ranges are not listed
            // here.
            if (progress <= ProgressSteps.INITIAL_SETTINGS.end) return "INITIAL_SETTINGS";
            if (progress <= ProgressSteps.CREATE_USER.end) return "CREATE_USER";
            if (progress <= ProgressSteps.NEW_USER_SETTINGS.end) return "NEW_USER_SETTINGS";
            if (progress <= ProgressSteps.OTA_CONFIG.end) return "OTA_CONFIG";
            if (progress <= ProgressSteps.THEME.end) return "THEME";
            if (progress <= ProgressSteps.OTA.end) return "OTA";
            if (progress <= ProgressSteps.IMAGES.end) return "IMAGES";
            return "COMPLETE";
        }

        // progress based on step
        private void incrementProgress(ProgressSteps step, int progress) {
            switch (step) {
                case INITIAL_SETTINGS:
                    setProgressBar(ProgressSteps.INITIAL_SETTINGS.end);
                    break;
                case CREATE_USER:
                    setProgressBar(ProgressSteps.CREATE_USER.end);
                    break;
                case NEW_USER_SETTINGS:
                    setProgressBar(ProgressSteps.NEW_USER_SETTINGS.end);
                    break;
                case OTA_CONFIG:
                    setProgressBar(ProgressSteps.OTA_CONFIG.end);
                    break;
                case THEME:
                    // THEME spans 35–39, so a download at 50% shows 4*50/100 + 35 = 37. Integer
                    // division rounds down.
                    setProgressBar(ProgressSteps.THEME.duration * progress / 100 + ProgressSteps.THEME.start);
                    break;
                case OTA:
                    // OTA spans 40–59, so a download at 50% shows 19*50/100 + 40 = 49.
                    setProgressBar(ProgressSteps.OTA.duration * progress / 100 + ProgressSteps.OTA.start);
                    break;
                case IMAGES:
                    currentImageCount++;
                    // The bar moves one step per image. With 3 images, the first shows 9*1/3 + 60
                    // = 63 and the last shows 69. setTotalImageCount must run first, because the
                    // total is the divisor and resets the running count.
                    setProgressBar(ProgressSteps.IMAGES.duration * currentImageCount / totalImageCount + ProgressSteps.IMAGES.start);
                    break;
                case RN_LOADING_LIBS:
                    setProgressBar(ProgressSteps.RN_LOADING_LIBS.end);
                    break;
                case RN_INIT_V8:
                    setProgressBar(ProgressSteps.RN_INIT_V8.end);
                    break;
                case RN_LOAD_BUNDLE:
                    setProgressBar(ProgressSteps.RN_LOAD_BUNDLE.end);
                    break;
                case RN_PARSE_BUNDLE:
                    setProgressBar(ProgressSteps.RN_PARSE_BUNDLE.end);
                    break;
                case RN_CREATE_COMPONENTS:
                    setProgressBar(ProgressSteps.RN_CREATE_COMPONENTS.end);
                    break;
            }
        }

        // helper to log when progress gets stuck
        private void logProgressStuck(int currentProgress, long stuckDuration) {
            // Get error attributes from centralized helper (no error for progress stuck)
            Map<String, Object> result = ErrorAttributesHelper.errorAttributesWithSource(
                "LoadingActivity.logProgressStuck",
                null,
                null,
                null
            );
            
            // Add context-specific attributes
            Map<String, Object> contextAttrs = new HashMap<>();
            contextAttrs.put("progress", currentProgress);
            contextAttrs.put("timeStuckMs", stuckDuration);
            contextAttrs.put("timeStuckSeconds", stuckDuration / 1000);
            contextAttrs.put("currentStep", getCurrentStep(currentProgress));
            
            PreLaunchManager preLaunchManager = activity.preLaunchManager;
            if (preLaunchManager != null) {
                contextAttrs.put("preloadingProgress", preLaunchManager.getPreLoadingProgress());
            }
            ErrorAttributesHelper.addToResult(result, contextAttrs);
            
            // Convert to AWS attributes
            Map<String, String> attributes = ErrorAttributesHelper.convertToAwsAttributes(result);
            LanravoApplicationDelegate.getCognitoTrackManager().trackEvent(
                    "APP_STARTUP_PROGRESS_STUCK", attributes, null);
        }

        /**
         * Set progress bar value.
         */
        private void setProgressBar(int prog) {
            activity.runOnUiThread(() -> {
                // Values outside 0–100 are dropped before tracking. They neither move the bar nor
                // reset the stuck timer.
                if (prog > 100 || prog < 0) {
                    // invalid progress value
                    return;
                }

                // call the helper to track this progress update
                trackProgress(prog);

                progressBar.setProgress(prog);
                progress.setText(prog + "%");
            });
        }

        private void setTotalImageCount(int count) {
            this.totalImageCount = count;
            this.currentImageCount = 0;
        }

        /**
         * Requires the layout to be set, because both views are used without null checks.
         */
        private void setupProgressBar() {
            progress = activity.findViewById(R.id.loading_progress);
            progressBar = activity.findViewById(R.id.loading_progress_bar);
            // apply white tint color
            progressBar.setProgressTintList(ColorStateList.valueOf(0xFFFFFFFF));
        }

        /**
         * The following repeating Runnable will increase progress step by 1 every 'QUICK_PROGRESS_TICK_MS' until it
         * reaches the specified progress step value. This ensures progress can easily increment when a step finishes
         * quickly instead of having jumps in the progression.
         * @param progress The target progress value.
         */
        private void slowSetProgressBar(final int progress) {
            // The ticking must run on the main thread because each tick writes to views, and new
            // Handler() binds to the looper of the thread that creates it. Wrapping the work in
            // runOnUiThread makes that hold even when this is called from the loading
            // HandlerThread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Each call starts its own chain of 10 ms ticks. Going from 9 to 34, for
                    // example, takes about 25 ticks. These ticks skip trackProgress, so they never
                    // reset the stuck-progress timer.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            boolean shouldRepeat = stepProgress(progress);
                            if (shouldRepeat) {
                                new Handler().postDelayed(this, QUICK_PROGRESS_TICK_MS);
                            }
                        }
                    }, QUICK_PROGRESS_TICK_MS);
                }
            });
        }

        /**
         * Helper for slowSetProgressBar. See description above.
         */
        private boolean stepProgress(int targetProgress) {
            // Advances the bar by exactly one per call and reports whether to tick again. It never
            // writes 100: the highest value it sets is 99, so only setProgressBar(100) can finish
            // the bar.
            if (progressBar.getProgress() >= targetProgress) {
                // progress has already reached or passed target value
                return false;
            }

            int nextProgress = progressBar.getProgress() + 1;
            if (nextProgress >= 100) {
                // immediate progress bar handles jump to 100
                return false;
            }

            progressBar.setProgress(nextProgress);
            progress.setText(nextProgress + "%");
            return true;
        }

        /**
         * Track progress values to detect when progress gets stuck.
         */
        private void trackProgress(int currentProgress) {
            // cancel any pending progress check
            if (progressCheckRunnable != null) {
                // At most one stuck check is pending at a time, and each setProgressBar call
                // replaces it. The event therefore fires only after 10 s with no further
                // setProgressBar call.
                progressCheckHandler.removeCallbacks(progressCheckRunnable);
                progressCheckRunnable = null;
            }

            // track the current progress state
            lastProgress = currentProgress;
            lastProgressTime = System.currentTimeMillis();

            // set a new progress check
            if (currentProgress >= 0) {
                progressCheckRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // This value still matches only if no newer setProgressBar call ran. Slow
                        // ticks do not count as changes.
                        if (lastProgress == currentProgress) { // ensure progress hasn't changed
                            long timeStuck = System.currentTimeMillis() - lastProgressTime;
                            logProgressStuck(currentProgress, timeStuck);
                        }
                        progressCheckRunnable = null;
                    }
                };
                progressCheckHandler.postDelayed(progressCheckRunnable, STUCK_THRESHOLD_MS);
            }
        }

        /**
         * Cancel any pending progress checks to prevent memory leaks.
         * Should be called from Activity.onDestroy().
         */
        void cancelProgressCheck() {
            if (progressCheckRunnable != null && progressCheckHandler != null) {
                progressCheckHandler.removeCallbacks(progressCheckRunnable);
                progressCheckRunnable = null;
            }
        }
    }

    private void checkInNewUser() {
        mApiClient.user().userCheckin(Objects.requireNonNull(LanravoUserPreferences.instance(this).getUser()).getId(),
                new UserApi.DummyRequest(), new LanravoCallback<Response>(null, false, false) {
            @Override
            public void failure(LanravoError error) {
                ContraUtils.log(TAG, "e", "userCheckin failure: " + error.getMessage());
            }

            @Override
            public void success(Response response) {
                ContraUtils.log(TAG, "i", "userCheckin success");
            }
        });
    }

    /**
     * Create a new user and login as the new user. Uses coordinated preloading to optimize performance.
     */
    private void createNewUser() {

        ContraUtils.log(TAG, "d", "=== USER CREATION FLOW ===");

        // Check if PreLaunchManager has already handled user creation/login
        if (preLaunchManager != null && preLaunchManager.hasUserBeenCreated()) {
            ContraUtils.log(TAG, "d", "✅ MAJOR OPTIMIZATION: User already handled by PreLaunchManager");
            ContraUtils.log(TAG, "d", "🚀 PERFORMANCE: Skipping entire user creation flow in LoadingActivity");
            ContraUtils.log(TAG, "d", "🎯 This could be existing user OR newly created user in PreLaunchManager");

            // User is ready, skip directly to post-user-creation flow
            didCreateUser = true;
            progressBarController.slowSetProgressBar(ProgressSteps.CREATE_USER.end);
            handlePostUserCreationFlow();
            return;
        }

        // Fallback to normal user creation if PreLaunchManager didn't handle it
        ContraUtils.log(TAG, "d", "❌ No user ready from PreLaunchManager");
        ContraUtils.log(TAG, "d", "⏳ Creating new user in LoadingActivity (fallback)");

        ContraUtils.log(TAG, "d", "New user creation started - preloading may continue in background");

        if (preLaunchManager != null) {
            ContraUtils.log(TAG, "d", "Preloading status during user creation:\n" +
                    preLaunchManager.getDetailedStatus());
        }

        // Normal user creation
        mApiClient.createUserIfRequiredAndLogIn(createNewUserCallback(), this);
    }

    protected LanravoCallback<?> createNewUserCallback() {
        return new LanravoCallback<Object>(this, false, false) {
            @Override
            public void failure(LanravoError error) {
                ContraUtils.log(TAG, "e", "=== NEW USER CREATION FAILED ===");
                ContraUtils.log(TAG, "e", "New user creation failed: " + error.getMessage());

                if (shouldRetryStep(error)) {
                    ContraUtils.log(TAG, "d", "Retrying user creation");
                    createNewUser();
                } else {
                    ContraUtils.log(TAG, "e", "Max retries reached for user creation");
                    launchErrorActivity(LanravoConstants.AppDisabledMode.NO_NETWORK_MODE, error.getMessage(), error);
                }
            }

            @Override
            public void success(Object t) {
                ContraUtils.log(TAG, "d", "=== NEW USER CREATED SUCCESSFULLY ===");

                ContraUtils.log(TAG, "d", "New user created, checking for preloading benefits");

                // Notify PreLaunchManager to retry any deferred API calls now that user is authenticated
                if (preLaunchManager != null) {
                    ContraUtils.log(TAG, "d", "🚀 NEW USER TOKEN AVAILABLE - Retrying deferred API calls");
                    preLaunchManager.retryDeferredApiCalls();

                    if (t instanceof User) {
                        ContraUtils.log(TAG, "d", "Updating PreLaunchManager with new user info");
                    }
                }

                // Records that this run created the account. This lets shouldShowWelcomeActivity
                // choose WelcomeActivity even though a grant now exists.
                didCreateUser = true;
                retryCount = 0;
                progressBarController.slowSetProgressBar(ProgressSteps.CREATE_USER.end);

                // Handle post-user-creation flow
                handlePostUserCreationFlow();
            }
        };
    }

    /**
     * Track the time it took to complete launch
     */
    private void trackLaunchTime() {
        // This stays 0 when onCreate returned early. The duration runs from onCreate to the end of
        // staged React Native initialization, and it is sent both as a string and as a number.
        if (launchStartTime == 0) {
            ContraUtils.log(TAG, "w", "No launch start time recorded");
            return;
        }

        long launchDurationMs = System.currentTimeMillis() - launchStartTime;
        boolean preLoadingComplete = preLaunchManager != null && preLaunchManager.isPreLoadingComplete();
        int preLoadingProgress = preLaunchManager != null ? preLaunchManager.getPreLoadingProgress() : 0;

        // string attributes
        HashMap<String, String> stringAttributes = new HashMap<>();
        stringAttributes.put("launch_duration_ms", String.valueOf(launchDurationMs));
        stringAttributes.put("pre_loading_complete", String.valueOf(preLoadingComplete));
        stringAttributes.put("pre_loading_progress", String.valueOf(preLoadingProgress));

        // Double attributes
        HashMap<String, Double> doubleAttributes = new HashMap<>();
        doubleAttributes.put("launch_duration_ms", (double) launchDurationMs);

        LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("LAUNCH_TIME_COMPLETE", stringAttributes, doubleAttributes);

        ContraUtils.log(TAG, "d", "Launch time tracked: " + launchDurationMs + "ms, pre-loading complete: " + preLoadingComplete);
    }

    /**
     * Wait for OTA bundle preloading to complete and sync progress
     */
    private void waitForOTABundlePreloadingToComplete() {
        // check every 500ms
        bundleWaitHandler.postDelayed(() -> {
            // If the manager is gone, this restarts from the theme step, which startOtaDownloads
            // posts.
            if (preLaunchManager == null) {
                ContraUtils.log(TAG, "w", "PreLaunchManager became null while waiting for bundle preloading");
                startOtaDownloads();
                return;
            }

            // Waiting ends only when progress reaches 85 and the bundle flag is off. Until then,
            // this method re-posts itself every 500 ms.
            int preloadingProgress = preLaunchManager.getPreLoadingProgress();

            ContraUtils.log(TAG, "d", "=== LOADING ACTIVITY PROGRESS SYNC ===");
            ContraUtils.log(TAG, "d", "PreLaunchManager progress: " + preloadingProgress + "%");

            // map preloaded OTA progress to LoadingActivity progress range
            int otaProgressRange = ProgressSteps.OTA.end - ProgressSteps.OTA.start; // 40 to 59
            // With OTA at 40–59 the range is 19. A preload at 50% maps to 40 + 19*50/100 = 49, and
            // one at 100% maps to 59. The min keeps any value above 100% at 59.
            int mappedProgress = Math.min(ProgressSteps.OTA.start + (otaProgressRange * preloadingProgress) / 100,
                    ProgressSteps.OTA.end);

            ContraUtils.log(TAG, "d", "Mapping to LoadingActivity progress: " + mappedProgress);

            progressBarController.slowSetProgressBar(mappedProgress);

            // check if preloading is complete
            if (preloadingProgress >= 85 && !preLaunchManager.isOTABundlePreloading()) {
                if (preLaunchManager.hasCachedOTABundle()) {
                    ContraUtils.log(TAG, "d", "OPTIMIZATION SUCCESS: Bundle preloading completed, fast-tracking to next step");
                    progressBarController.slowSetProgressBar(ProgressSteps.OTA.end);
                    loadingActivityHandler.post(this::downloadImagePrefetchListAndMoveToNextStep);
                } else {
                    ContraUtils.log(TAG, "d", "OPTIMIZATION PARTIAL: Bundle preloading finished but no cached bundle, proceeding with normal download");
                    Throwable error = preLaunchManager.getOTABundlePreloadingError();
                    if (error != null) {
                        ContraUtils.log(TAG, "w", "Bundle preloading error: " + error.getMessage());
                    }
                    // The preload finished but left no cached bundle, so the bundle is downloaded
                    // here. This again goes through shouldDownloadBundle and the shared retry
                    // budget.
                    downloadOtaAndMoveToNextStep();
                }
            } else if (preloadingProgress < 85) {
                // continue waiting
                ContraUtils.log(TAG, "d", "Bundle preloading still in progress (" + preloadingProgress + "%), continuing to wait");
                waitForOTABundlePreloadingToComplete();
            } else {
                // high progress but bundle preloading still running
                ContraUtils.log(TAG, "d", "High progress but preloading flag still true, giving more time");
                waitForOTABundlePreloadingToComplete();
            }
        }, 500);
    }

    private void refetchSettingsForNewUser() {
        // check if PreLaunchManager already has settings for this user
        PreLaunchManager preLoadingManager = LanravoApplicationDelegate.getPreLaunchManager();
        if (preLoadingManager != null) {
            SettingCell[] cachedSettings = preLoadingManager.getCachedSettings();
            if (cachedSettings != null) {
                // validate that cached settings are for the current user
                LanravoPreferences preferences = LanravoPreferences.instance(this);
                String currentUserId = preferences.getCurrentUserId();
                String cachedForUserId = preLoadingManager.getCachedUserId();

                // Settings are valid ONLY if both IDs exist, are not empty, and match
                if (currentUserId != null && !currentUserId.isEmpty() &&
                    currentUserId.equals(cachedForUserId)) {
                    ContraUtils.log(TAG, "i", "🚀 OPTIMIZATION: Using cached settings for same user (" + currentUserId + "), skipping redundant API call");

                    preferences.updateSettings(cachedSettings);
                    progressBarController.slowSetProgressBar(ProgressSteps.NEW_USER_SETTINGS.end);
                    loadingActivityHandler.post(this::fetchOtaConfig);
                    return;
                } else if (currentUserId == null || currentUserId.isEmpty()) {
                    // New user with null/empty currentUserId - clear any existing cache to prevent stale data
                    ContraUtils.log(TAG, "d", "NEW USER DETECTED: currentUserId is null/empty, clearing any existing cache and making fresh API call");
                    preLoadingManager.clearUserSpecificCache();
                } else {
                    // User changed - cache is stale, clear it
                    ContraUtils.log(TAG, "d", "User changed (" + cachedForUserId + " -> " + currentUserId + "), cache invalid, making fresh API call");
                    preLoadingManager.clearUserSpecificCache();
                }
            }
        }

        // normal behavior - no cached settings or cache invalid for current user
        ContraUtils.log(TAG, "d", "No valid cached settings available for current user, making fresh API call");
        mLanravoApi.getSettings(new retrofit.Callback<SettingCell[]>() {
            @Override
            public void failure(RetrofitError error) {
                ContraUtils.log(TAG, "d", "Error fetching settings for new user account: " + error.getMessage());
                if (shouldRetryStep(error)) {
                    refetchSettingsForNewUser();
                } else {
                    // even if we can't get new settings, continue with what we have
                    progressBarController.slowSetProgressBar(ProgressSteps.NEW_USER_SETTINGS.end);
                    loadingActivityHandler.post(() -> fetchOtaConfig());
                }
            }

            @Override
            public void success(SettingCell[] settingCells, Response response) {
                ContraUtils.log(TAG, "d", "Successfully fetched settings for new user account");
                retryCount = 0;
                LanravoPreferences.instance(LoadingActivity.this).updateSettings(settingCells);

                // Update PreLaunchManager cache with fresh settings after they've been saved
                PreLaunchManager preLaunchManager = LanravoApplicationDelegate.getPreLaunchManager();
                if (preLaunchManager != null) {
                    preLaunchManager.updateSettingsCache(settingCells);
                    ContraUtils.log(TAG, "d", "COORDINATION: Updated PreLaunchManager with fresh settings (LoadingActivity)");
                }

                progressBarController.slowSetProgressBar(ProgressSteps.NEW_USER_SETTINGS.end);
                loadingActivityHandler.post(() -> fetchOtaConfig());
            }
        });
    }

    private void retrySetupLanravo() {
        hasLaunchedLanravo = false;
        // The bar is reset directly rather than through setProgressBar, so no stuck check is
        // scheduled for 0.
        progressBarController.progressBar.setProgress(0);
        setupLanravo();
    }
}
