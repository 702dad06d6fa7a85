/*
 * Hosts one React Native instance for whatever activity is current. It lazily builds a single
 * ReactInstanceManager that runs JavaScript on a V8 executor, using the packages from
 * PackageLoader, then creates or reuses a ReactRootView and adds it to the activity's
 * react_container. Callers get the manager through getReactInstanceManager, which must come before
 * setupReactRootView because a new root view is started with that manager. setupReactRootView
 * resets, creates if needed, then attaches the root view. The root view, the manager and a
 * MutableContextWrapper outlive activities; the wrapper's base is swapped so a reused view follows
 * each new activity. Root view visibility and a progress modal wait on the control center's launch
 * requirements, with timed fallbacks on the main looper.
 */
package com.lanravo.react;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.BV.LinearGradient.LinearGradientPackage;
import com.airbnb.android.react.lottie.LottiePackage;
import com.applovin.reactnative.AppLovinMAXPackage;
import com.bitgo.randombytes.RandomBytesPackage;
import com.braintreepayments.api.VenmoClient;
import com.brentvatne.react.ReactVideoPackage;
import com.cardio.RNCardIOPackage;
import com.cmcewen.blurview.BlurViewPackage;
import com.datadog.android.ndk.NdkCrashReports;
import com.datadog.reactnative.DdSdkReactNativePackage;
import com.dylanvann.fastimage.FastImageViewPackage;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactInstanceManagerBuilder;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.systeminfo.AndroidInfoHelpers;
import com.facebook.react.shell.MainReactPackage;
import com.velvetec.reactnative.RNVelveTecSdkWrapperPackage;
import com.google.gson.Gson;
import com.calrator.CalratorPackage;
import com.horcrux.svg.SvgPackage;
import com.idehub.Billing.InAppBillingBridgePackage;
import com.imagepicker.ImagePickerPackage;
import com.mkuczera.RNReactNativeHapticFeedbackPackage;
import com.pw.droplet.braintree.Braintree;
import com.pw.droplet.braintree.BraintreePackage;
import com.reactnativecommunity.art.ARTPackage;
import com.reactnativecommunity.asyncstorage.AsyncStoragePackage;
import com.reactnativecommunity.picker.RNCPickerPackage;
import com.reactnativecommunity.webview.RNCWebViewPackage;
import com.reactnativepagerview.PagerViewPackage;
import com.rivereactnative.RiveReactNativePackage;
import com.lanravo.R;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.LanravoControlCenter;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.react.packages.AddCalendarEventPackage;
import com.lanravo.react.packages.CleverTapPackage;
import com.lanravo.react.packages.CloudGamingPackage;
import com.lanravo.react.packages.ExtraDimensionsPackage;
import com.lanravo.react.packages.LanravoDebugPackage;
import com.lanravo.react.packages.LanravoMainReactPackage;
import com.lanravo.react.packages.directedScroll.DirectedScrollViewPackage;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.CrashlyticsUtils;
import com.lanravo.util.LanravoConstants;
import com.lanravo.util.MemoryProfiler;
import com.lanravo.util.LanravoNativeBreadcrumbs;
import com.swmansion.gesturehandler.RNGestureHandlerPackage;
import com.swmansion.reanimated.ReanimatedPackage;
import com.swmansion.rnscreens.RNScreensPackage;
import com.th3rdwave.safeareacontext.SafeAreaContextPackage;

import io.csie.kudo.reactnative.v8.executor.V8ExecutorFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

import org.reactnative.maskedview.RNCMaskedViewPackage;

// React/JS specific logic goes here
@LanravoReactNativeController.LanravoReactNativeScope
public class LanravoReactBridge implements LanravoControlCenter.RequiredSetupListener
{
    /**
     * Tag passed to every ContraUtils.log call in this class.
     */
    private static final String TAG = "LANRAVO_REACT_BRIDGE";
    /**
     * Module path given to setJSMainModulePath when the instance manager is built.
     */
    private static final String MAIN_JS_MODULE_NAME = "index";
    /**
     * Used both as the name of the main component started in the root view and as a string
     * argument to the V8 executor factory.
     */
    private static final String LANRAVO_SDK = "LanravoSDK";
    /**
     * Keys of the initial props handed to the LanravoSDK component by getLaunchOptions.
     */
    private static final String SUSPENDED_HOME_SCREEN_STATE = "suspendedHomeScreenState";
    private static final String DID_SUBMIT_SCORE = "didSubmitScore";
    private static final String SHOULD_WELCOME_SSO_USER = "shouldWelcomeSSOUser";
    private static final String LANRAVO_SHELLGAME = "lanravo.android.shellgame";
    private static final String SHOULD_LAUNCH_FTUE = "shouldLaunchFTUE";
    private static final String FTUE_TOURNAMENT = "ftueTournament";
    /**
     * Name of the component started instead of LanravoSDK when the extras carry a non-empty
     * AppDisabledMode; LOCKED_OUT_MODE below is the key of its only prop.
     */
    private static final String LOCKED_OUT_MODAL_SCREEN = "LockedOutModalScreen";
    private static final String LOCKED_OUT_MODE = "lockedOutMode";
    /**
     * Delay before the progress modal is dismissed if launch requirements are met by then;
     * LOADING_DISMISS_MAX_MS is the later dismissal that happens regardless.
     */
    private static final int LOADING_DISMISS_DELAY = 2000;
    private static final int LOADING_DISMISS_MAX_MS = 6000;
    /** Safety: if requirements listener never fires (e.g. already met before we registered), force content visible. */
    private static final int REQUIREMENTS_VISIBLE_SAFETY_MS = 1500;
    public static final int PAY_PAL_REQUEST_ID = 9;
    @Inject
    Application mApplication;
    /**
     * Read through get() at each use, so every method sees whichever activity the provider returns
     * at that moment, which the callers check for null.
     */
    @Inject
    @Named("Current")
    Provider<Activity> mActivity;
    @Inject
    PreferencesManager.UserManager mUserPreferences;
    @Inject
    PreferencesManager.LanravoManager mLanravoPreferences;
    @Inject
    PreferencesManager.DefaultManager mDefaultPreferences;
    @Inject
    Gson mGson;
    /**
     * Supplies the ReactPackage list and holds the static handles used to forward Braintree, Venmo
     * and billing events.
     */
    @Inject
    PackageLoader mPackageLoader;
    /**
     * Source of the launch-requirements state; this bridge registers itself as its listener while
     * a new root view waits to be shown.
     */
    @Inject
    LanravoControlCenter mControlCenter;

    /**
     * Root view shared by all setup calls; it outlives activities and is reused unless
     * resetReactRootView unmounts and clears it.
     */
    ReactRootView sReactRootView;
    /**
     * Set by buildReactInstanceManager on the first getReactInstanceManager call; this class never
     * rebuilds or clears it.
     */
    ReactInstanceManager mReactInstanceManager;

    /**
     * Context every root view is created with; only its base changes between activities, so a
     * reused view keeps pointing at the current one.
     */
    private MutableContextWrapper sContextWrapper;

    /**
     * Dagger fills the injected fields after this constructor returns, so none of them can be used
     * here.
     */
    @Inject
    LanravoReactBridge()
    {
        // Required
    }

    /**
     * Adds the root view to the activity's react_container at full size and makes it visible and
     * fully opaque. With no current activity it returns without attaching. The root view must have
     * no parent here, since Android rejects adding a view that already has one; resetReactRootView
     * detaches it beforehand.
     */
    private void attachReactRootViewWithAnimation()
    {
        Activity activity = mActivity.get();

        if (activity == null)
        {
            return;
        }

        // make sure the root view container is initialized before adding the react root view
        final ViewGroup container = (ViewGroup) activity.findViewById(R.id.react_container);
        // Missing container: the event is tracked and logged, and the whole method runs again
        // after 1000 ms, repeating at that interval until the container is found or no activity is
        // returned.
        if (container == null)
        {
            LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("NULL_ANDROID_REACT_CONTAINER");
            CrashlyticsUtils.instance().log("ReactView null delay and retry attachment");
            // Retry the attachment a moment later, once the activity may have initialized its layout
            final LanravoReactBridge weakSelf = this;
            // A Handler built without a looper argument binds to the calling thread's looper, so
            // this path must run on a thread that has one, normally the main thread.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    weakSelf.attachReactRootViewWithAnimation();
                }
            }, 1000);

            return;
        }

        container.addView(sReactRootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        sReactRootView.setVisibility(View.VISIBLE);
        sReactRootView.setAlpha(1f);
    }

    /**
     * Creates the ReactInstanceManager from a fresh builder configured by handleBuilderConfig and
     * stores it in mReactInstanceManager. Memory is sampled around each phase, and
     * checkMemoryAndGCIfNeeded may force collection before configuring, before building and after
     * building. The elapsed build time in milliseconds goes into both the profiler label and the
     * info log.
     */
    private void buildReactInstanceManager(String bundleAssetName)
    {
        LanravoNativeBreadcrumbs.addBreadcrumb("Bridge: ReactInstanceManager build start", getClass(), null);
        ContraUtils.log(TAG, "d", "╔═══════════════════════════════════════════════════════════╗");
        ContraUtils.log(TAG, "d", "║     BUILDING REACT INSTANCE MANAGER (V8 Engine)          ║");
        ContraUtils.log(TAG, "d", "╚═══════════════════════════════════════════════════════════╝");
        
        MemoryProfiler.logMemory("ReactBridge", "before_builder_create");
        checkMemoryAndGCIfNeeded("pre_builder");
        
        ReactInstanceManagerBuilder builder = ReactInstanceManager.builder();
        
        MemoryProfiler.logMemory("ReactBridge", "before_builder_config");
        handleBuilderConfig(builder, bundleAssetName);
        MemoryProfiler.logMemory("ReactBridge", "after_builder_config");

        checkMemoryAndGCIfNeeded("pre_build");
        
        // BUILD IS CRITICAL - THIS IS WHERE V8 AND NATIVE LIBRARIES LOAD
        ContraUtils.log(TAG, "d", "Building ReactInstanceManager (V8 engine startup)...");
        ContraUtils.log(TAG, "d", "⚠ This is the critical memory spike point - V8 + native libraries load");
        long startTime = System.currentTimeMillis();
        mReactInstanceManager = builder.build();
        LanravoNativeBreadcrumbs.addBreadcrumb("Bridge: ReactInstanceManager built", getClass(), null);
        long buildTime = System.currentTimeMillis() - startTime;
        
        MemoryProfiler.logMemory("ReactBridge", "after_builder_build_" + buildTime + "ms");
        ContraUtils.log(TAG, "i", "ReactInstanceManager built in " + buildTime + "ms");
        checkMemoryAndGCIfNeeded("post_build");
    }
    
    /**
     * Logs heap use against the runtime maximum and requests collection when headroom is low.
     * percentFree is (max - used) * 100 / max, so heap the runtime has not yet claimed counts as
     * free; for max 256 MB and used 220 MB it is 3600 / 256 = 14 after truncation, below 20, so a
     * GC is requested.
     */
    private void checkMemoryAndGCIfNeeded(String checkpoint) {
        Runtime runtime = Runtime.getRuntime();
        long maxMemory = runtime.maxMemory();
        long totalMemory = runtime.totalMemory();
        long freeMemory = runtime.freeMemory();
        long usedMemory = totalMemory - freeMemory;
        // The multiplication is done in long arithmetic before dividing, so large heaps cannot
        // overflow; the result is cut to an int between 0 and 100 while used does not exceed max.
        int percentFree = (int) ((maxMemory - usedMemory) * 100 / maxMemory);
        
        long usedMB = usedMemory / (1024 * 1024);
        long maxMB = maxMemory / (1024 * 1024);
        
        // The same 20 percent threshold that triggers collection also picks the warning log level.
        String level = percentFree < 20 ? "w" : "d";
        ContraUtils.log(TAG, level, String.format("[%s] Memory: %dMB/%dMB (%d%% free)", 
                checkpoint, usedMB, maxMB, percentFree));
        
        // Below 20 percent, System.gc is requested, the thread sleeps 50 ms to give collection
        // time, and percentFree is recomputed from fresh totals; an interrupt during the sleep is
        // restored on the thread rather than lost.
        if (percentFree < 20) {
            ContraUtils.log(TAG, "w", "⚠ LOW MEMORY at " + checkpoint + " - triggering GC");
            System.gc();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            
            long newUsed = runtime.totalMemory() - runtime.freeMemory();
            percentFree = (int) ((maxMemory - newUsed) * 100 / maxMemory);
            ContraUtils.log(TAG, "d", String.format("[%s] After GC: %dMB/%dMB (%d%% free)", 
                    checkpoint, newUsed / (1024 * 1024), maxMB, percentFree));
        }
        
        // Reachable only after the branch above, since any value under 10 before it is also under
        // 20; if the recomputed figure is still under 10, a GC, a finalization run and a second GC
        // are requested in turn.
        if (percentFree < 10) {
            ContraUtils.log(TAG, "e", "🔴 CRITICAL MEMORY at " + checkpoint + " - emergency cleanup");
            System.gc();
            System.runFinalization();
            System.gc();
        }
    }

    /**
     * Builds the initial props for the main LanravoSDK component. Returns null when there are no
     * extras, so the component starts with no props.
     */
    private Bundle getLaunchOptions(Bundle extras)
    {
        if (extras == null)
        {
            return null;
        }

        boolean didSubmitScore = String.valueOf(LanravoConstants.SUBMIT_SCORE).equals(String.valueOf(extras.get("plow_type")));
        boolean suspendedHomeScreenState = String.valueOf(LanravoConstants.SUBMIT_SCORE).equals(String.valueOf(extras.get("plow_type")));
        // The SSO welcome prop comes from the LAUNCH_SSO extra and is false when that extra is
        // absent.
        boolean launchSsoUser = extras.getBoolean("LAUNCH_SSO", false);
        boolean beginFtueSession = extras.getBoolean("BEGIN_FTUE_MATCH", false);
        // FTUE launches when the intro has never been seen or the caller asked to begin an FTUE
        // match; for example, intro already seen but BEGIN_FTUE_MATCH true still gives true.
        boolean shouldLaunchFtue = !LanravoUserPreferences.instance(mApplication.getApplicationContext()).hasSeenFTUEIntro() || beginFtueSession;

        Bundle initialProps = new Bundle();

        // The current user is serialized with Gson and passed as a JSON string prop.
        initialProps.putString("initialUser", mGson.toJson(mUserPreferences.getUser()));
        initialProps.putBoolean("shouldAllowExit", mLanravoPreferences.isExitAllowed());
        initialProps.putBoolean(SUSPENDED_HOME_SCREEN_STATE, suspendedHomeScreenState);
        initialProps.putBoolean(DID_SUBMIT_SCORE, didSubmitScore);
        initialProps.putBoolean(SHOULD_WELCOME_SSO_USER, launchSsoUser);
        initialProps.putBoolean(SHOULD_LAUNCH_FTUE, shouldLaunchFtue);

        // The tournament prop exists only for FTUE-match launches; a missing FTUE_TOURNAMENT extra
        // yields an empty string.
        if (beginFtueSession)
        {
            initialProps.putString(FTUE_TOURNAMENT, extras.getString("FTUE_TOURNAMENT", ""));
        }

        return initialProps;
    }

    /**
     * Sets the application, the JS module path, the developer-support flag, an initial lifecycle
     * of BEFORE_RESUME and a V8 executor factory that also gets the device's friendly name.
     * Packages are then added in the order PackageLoader returns them.
     */
    private void handleBuilderConfig(ReactInstanceManagerBuilder builder, String bundleAssetName)
    {
        builder.setApplication(mApplication)
               .setJSMainModulePath(MAIN_JS_MODULE_NAME)
               .setUseDeveloperSupport(useDeveloperSupport())
               .setInitialLifecycleState(LifecycleState.BEFORE_RESUME)
               .setJavaScriptExecutorFactory(
                 new V8ExecutorFactory(
                   mApplication, LANRAVO_SDK,
                   AndroidInfoHelpers.getFriendlyDeviceName(),
                   useDeveloperSupport()));

        // getPackages creates new package instances on each call, so it is called once per build
        // here.
        List<ReactPackage> packages = mPackageLoader.getPackages();
        for (ReactPackage reactPackage : packages)
        {
            builder.addPackage(reactPackage);
        }

        // With the useDeveloperSupport defined in this class returning false, isUsingLocalPackager
        // is false and the bundle file is set on every build.
        if (!isUsingLocalPackager())
        {
            builder.setJSBundleFile(bundleAssetName);
        }
    }

    /**
     * Shows the progress modal while a new root view is created, then schedules two dismissals on
     * the main looper: at 2000 ms only if launch requirements are met, and at 6000 ms regardless.
     * onRequirementsComplete can dismiss it sooner. Skipped for activities that are not
     * AppCompatActivity, which have no support fragment manager, and for HomeActivity while it is
     * returning from a post-match result.
     */
    private void handleDisplayLoadingIndicator()
    {
        Activity activity = mActivity.get();
        if (activity == null || !(activity instanceof AppCompatActivity))
        {
            return;
        }

        if (activity instanceof HomeActivity &&
          HomeActivity.getSkipProgressModalForPostMatchResult())
        {
            // No progress modal while returning from the post-match result
            return;
        }

        final AppCompatActivity appCompatActivity = (AppCompatActivity) activity;

        ProgressModalDialog.show(appCompatActivity.getSupportFragmentManager());
        // Check after 2 seconds if lanravo is initialized. If so close the dialog
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // If requirements are still unmet at this point, the modal stays up until
                // onRequirementsComplete or the 6000 ms dismissal.
                if (mControlCenter.hasLaunchRequirements())
                {
                    ProgressModalDialog.dismiss(appCompatActivity.getSupportFragmentManager());
                }
            }
        }, LOADING_DISMISS_DELAY);

        // After 6 seconds assume the worse and force dismiss
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // Runs whether or not an earlier dismissal already happened.
                ProgressModalDialog.dismiss(appCompatActivity.getSupportFragmentManager());
            }
        }, LOADING_DISMISS_MAX_MS);
    }

    /**
     * Writes the stored packager IP into the default preferences as the debug HTTP host when the
     * local packager is enabled, and writes null otherwise; it runs just before the manager is
     * built.
     */
    private void handleLocalPackagerOverride()
    {
        String packagerIp = mLanravoPreferences.getLocalPackagerIp();
        boolean useLocalPackager = mLanravoPreferences.useLocalPackager();

        // The debug http host is cleared unless the local packager is in use
        packagerIp = !useLocalPackager ? null : packagerIp;
        mDefaultPreferences.setDebugHttpHost(packagerIp);
    }

    /**
     * Creates and starts a root view only when none survived resetReactRootView; otherwise the
     * existing view is kept with its current props. The context wrapper is retargeted first in
     * both cases, so a new view is built on, and a reused view runs in, the current activity.
     */
    private void handleReactRootViewInit(Bundle extras)
    {
        swapContextWrapperForNewActivity();
        
        // Critical check: Only build ReactRootView if one doesn't exist
        if (sReactRootView == null)
        {
            ContraUtils.log(TAG, "d", "╔═══════════════════════════════════════════════════════════╗");
            ContraUtils.log(TAG, "d", "║     CREATING REACT ROOT VIEW (JS Bundle Execution)       ║");
            ContraUtils.log(TAG, "d", "╚═══════════════════════════════════════════════════════════╝");
            
            MemoryProfiler.logMemory("ReactBridge", "before_createRootView");
            checkMemoryAndGCIfNeeded("pre_rootView");
            
            // The modal is shown only on this creation path, never when a root view is reused.
            handleDisplayLoadingIndicator();

            String lockedOutMode = null;
            if (extras != null)
            {
                lockedOutMode = extras.getString("AppDisabledMode");
            }
            // Any non-empty AppDisabledMode starts the locked-out component instead of LanravoSDK,
            // with only the lockedOutMode prop.
            boolean isInLockedOutMode = !TextUtils.isEmpty(lockedOutMode);
            
            if (!isInLockedOutMode)
            {
                Bundle launchOptions = getLaunchOptions(extras);

                // ROOT VIEW CREATION - THIS IS WHERE JS BUNDLE EXECUTION STARTS
                MemoryProfiler.logMemory("ReactBridge", "before_new_ReactRootView");
                sReactRootView = new ReactRootView(sContextWrapper);
                LanravoNativeBreadcrumbs.addBreadcrumb("Bridge: startReactApplication", getClass(),
                  Collections.singletonMap("root", LANRAVO_SDK));
                MemoryProfiler.logMemory("ReactBridge", "after_new_ReactRootView");
                
                checkMemoryAndGCIfNeeded("pre_startReactApp");
                
                // START REACT APPLICATION - THIS IS THE HEAVY DUTY MEMORY OPERATION
                ContraUtils.log(TAG, "d", "Starting React application (JS bundle execution)...");
                ContraUtils.log(TAG, "d", "⚠ CRITICAL: This triggers async memory allocation on background threads");
                ContraUtils.log(TAG, "d", "⚠ ViewManagers, native modules, and JS execution will spike memory");
                
                long startTime = System.currentTimeMillis();
                MemoryProfiler.logMemory("ReactBridge", "before_startReactApplication");
                // Starts the LanravoSDK component on the shared manager; the logged duration
                // measures only how long this call blocks the current thread.
                sReactRootView.startReactApplication(mReactInstanceManager, LANRAVO_SDK, launchOptions);
                long duration = System.currentTimeMillis() - startTime;
                MemoryProfiler.logMemory("ReactBridge", "after_startReactApplication_" + duration + "ms");
                
                ContraUtils.log(TAG, "i", "startReactApplication completed in " + duration + "ms");
                checkMemoryAndGCIfNeeded("post_startReactApp");
                
                // Only this path ties the new view's visibility to the launch requirements and
                // registers the requirements listener.
                toggleReactRootViewPendingRequirements();
            }
            else
            {
                Bundle initialProps = new Bundle();
                initialProps.putString(LOCKED_OUT_MODE, lockedOutMode);

                sReactRootView = new ReactRootView(sContextWrapper);
                LanravoNativeBreadcrumbs.addBreadcrumb("Bridge: startReactApplication", getClass(),
                  Collections.singletonMap("root", LOCKED_OUT_MODAL_SCREEN));
                // The locked-out component receives no user, FTUE or SSO props, and its visibility
                // is left to attachReactRootViewWithAnimation.
                sReactRootView.startReactApplication(mReactInstanceManager, LOCKED_OUT_MODAL_SCREEN, initialProps);
            }
            
            MemoryProfiler.logMemory("ReactBridge", "after_createRootView");
            checkMemoryAndGCIfNeeded("final_rootView");
        }
        else
        {
            ContraUtils.log(TAG, "d", "Reusing existing ReactRootView (no new memory allocation)");
        }
    }

    /**
     * True while either the play-tab or the match-stream FTUE tutorial is still unseen; for
     * example, play tab seen but match stream unseen gives true.
     */
    private boolean isInFTUESequence()
    {
        return !mLanravoPreferences.hasSeenFTUEPlayTabTutorial() || !mLanravoPreferences.hasSeenFTUEMatchStreamTutorial();
    }

    /**
     * Null extras never count as an SSO launch; otherwise the USER_DID_LOGIN extra decides, false
     * when missing.
     */
    private boolean isSSOLaunch(Bundle extras)
    {
        return extras != null && extras.getBoolean("USER_DID_LOGIN", false);
    }

    /**
     * Both developer support and the stored local-packager flag must be on.
     */
    private boolean isUsingLocalPackager()
    {
        // Make sure if this is not a debug build, we try to use the cached path.
        return useDeveloperSupport() && mLanravoPreferences.useLocalPackager();
    }

    /**
     * Detaches a surviving root view from its old container so it can be added again, and destroys
     * it when a fresh one is needed. With no root view, nothing happens.
     */
    private void resetReactRootView(Bundle extras)
    {
        // Null extras can still cause recreation through isInFTUESequence, because the
        // forced-recreate flag is read only when extras exist and && binds tighter than ||.
        if (sReactRootView != null)
        {
            // If we have a react root view on a preexisting container, remove it first.
            if (sReactRootView.getParent() != null)
            {
                ((ViewGroup)sReactRootView.getParent()).removeView(sReactRootView);
            }

            // React Root can not be re-attached to a new view, we need to recreate it if:
            // - user is still in a SSO flow trying to sso console user
            // - reacts display state has been reset, meaning back to play tab (FTUE or after a match)
            // - game expressly won't to reload react root view
            if (isSSOLaunch(extras) || isInFTUESequence() || extras != null && extras.getBoolean("forceRecreateReactRootView", false))
            {
                // explicitly detroy react root view
                sReactRootView.unmountReactApplication();

                // null out leftover reference
                sReactRootView = null;
            }
        }
    }

    /**
     * Registers the given listener, plus the current activity if it implements the listener
     * interface, on the freshly built manager. It is reached only right after a build, so each
     * listener is added once per manager. A NullPointerException during registration is logged and
     * swallowed, and the manager stays in use without those listeners.
     */
    private void setupReactInstanceEventListener(ReactInstanceManager.ReactInstanceEventListener eventListener)
    {
        if (mReactInstanceManager == null)
        {
            return;
        }

        try
        {
            mReactInstanceManager.addReactInstanceEventListener(eventListener);
            Activity activity = mActivity.get();
            if (activity instanceof ReactInstanceManager.ReactInstanceEventListener)
            {
                mReactInstanceManager.addReactInstanceEventListener((ReactInstanceManager.ReactInstanceEventListener) activity);
            }
        }
        catch (NullPointerException e)
        {
            ContraUtils.log(TAG, "e", e, "error on setupReactInstanceEventListener");
        }
    }

    /**
     * The first call wraps the current activity; later calls only change the wrapper's base, so
     * every root view created with it shares the same wrapper object.
     */
    private void swapContextWrapperForNewActivity()
    {
        Activity activity = mActivity.get();

        if (sContextWrapper == null)
        {
            sContextWrapper = new MutableContextWrapper(activity);
        }
        else
        {
            // Swap the base context to the current activity before re-attaching the root view
            sContextWrapper.setBaseContext(activity);
        }
    }

    /**
     * With requirements pending, the bridge registers as listener and hides the view, and
     * onRequirementsComplete later shows it. A 1500 ms fallback on the main looper shows the view
     * if it is still not visible then, covering requirements that finished before registration.
     * With requirements already met, the view is shown at once.
     */
    private void toggleReactRootViewPendingRequirements()
    {
        if (!mControlCenter.hasLaunchRequirements())
        {
            // Avoid flashing of views
            // View shall be visible after requirements check
            mControlCenter.addRequirementsListener(this);
            sReactRootView.setVisibility(View.INVISIBLE);
            ContraUtils.log(TAG, "i", "React root view INVISIBLE (waiting for launch requirements); safety visible in " + REQUIREMENTS_VISIBLE_SAFETY_MS + "ms");
            // Safety: if onRequirementsComplete never runs (e.g. SDK already initialized before we registered), force visible so user can use the app
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // The null check covers a root view cleared by resetReactRootView before the
                // fallback runs.
                if (sReactRootView != null && sReactRootView.getVisibility() != View.VISIBLE) {
                    ContraUtils.log(TAG, "w", "Safety: forcing React root view visible after delay (requirements may have completed before listener registered)");
                    sReactRootView.setVisibility(View.VISIBLE);
                }
            }, REQUIREMENTS_VISIBLE_SAFETY_MS);
        }
        else
        {
            sReactRootView.setVisibility(View.VISIBLE);
            ContraUtils.log(TAG, "i", "React root view VISIBLE (launch requirements already met)");
        }
    }

    /**
     * Builds the manager on the first call only: applies the packager override, builds with the
     * given bundle location, then registers the listener. Later calls ignore both arguments and
     * return the existing manager.
     */
    ReactInstanceManager getReactInstanceManager(
          String jsBundleLocation,
          ReactInstanceManager.ReactInstanceEventListener eventListener)
    {
        if (mReactInstanceManager == null)
        {
            handleLocalPackagerOverride();
            buildReactInstanceManager(jsBundleLocation);
            setupReactInstanceEventListener(eventListener);
        }

        return mReactInstanceManager;
    }

    /**
     * Forwards to PackageLoader, which does nothing if the Braintree package or its module is no
     * longer reachable.
     */
    void handleBraintreeDuringOnResume(HomeActivity activity, int requestCode, Intent data)
    {
        mPackageLoader.handleBraintreeDuringOnResume(activity, requestCode, data);
    }

    /**
     * True from the creation of a root view until resetReactRootView clears it.
     */
    boolean hasExistingReactRootView()
    {
        return sReactRootView != null;
    }

    /**
     * Forwards to the billing package when one was created and is still reachable; otherwise the
     * result is dropped.
     */
    void onBillingPackageActivityResult(int requestCode, int resultCode, Intent data)
    {
        mPackageLoader.onBillingPackageActivityResult(requestCode, resultCode, data);
    }

    /**
     * Callback registered in toggleReactRootViewPendingRequirements: shows the root view and
     * dismisses the progress modal when the current activity is an AppCompatActivity.
     */
    @Override
    public void onRequirementsComplete()
    {
        ContraUtils.log(TAG, "i", "onRequirementsComplete: setting React root view VISIBLE");
        sReactRootView.setVisibility(View.VISIBLE);
        Activity activity = mActivity.get();
        if (activity instanceof AppCompatActivity)
        {
            ProgressModalDialog.dismiss(((AppCompatActivity) activity).getSupportFragmentManager());
        }
    }

    /**
     * Entry point for each activity that hosts React content. Order matters: reset must detach the
     * old view before attach adds it again, and init runs between them so attach has a view to
     * add. A new root view is started with mReactInstanceManager, so getReactInstanceManager is
     * expected to have run first.
     */
    void setupReactRootView(Bundle extras)
    {
        ContraUtils.log(TAG, "d", "=== SETTING UP REACT ROOT VIEW ===");
        MemoryProfiler.logMemory("ReactBridge", "setupReactRootView_START");
        
        resetReactRootView(extras);
        
        MemoryProfiler.logMemory("ReactBridge", "before_handleReactRootViewInit");
        handleReactRootViewInit(extras);
        MemoryProfiler.logMemory("ReactBridge", "after_handleReactRootViewInit");
        
        attachReactRootViewWithAnimation();
        MemoryProfiler.logMemory("ReactBridge", "setupReactRootView_END");
        
        ContraUtils.log(TAG, "d", "=== REACT ROOT VIEW SETUP COMPLETE ===");
    }

    /**
     * Passes a new Venmo client to the Braintree module when it is reachable; otherwise nothing
     * changes.
     */
    public void updateVenmoClient(HomeActivity activity, VenmoClient venmoClient)
    {
        mPackageLoader.updateVenmoClient(activity, venmoClient);
    }

    /**
     * Builds the package list and keeps static weak handles to the packages whose modules later
     * receive activity results or client updates. Being static, the handles are shared by every
     * PackageLoader instance in the process.
     */
    @LanravoReactNativeController.LanravoReactNativeScope
    static class PackageLoader
    {
        @Inject
        Context mContext;
        @Inject
        @Named("Current")
        Provider<Activity> mActivity;
        @Inject
        PreferencesManager.LanravoManager mLanravoPreferences;

        /**
         * Weak handles do not keep the packages alive on their own; the instance manager's use of
         * the packages is what holds them.
         */
        static WeakReference<BraintreePackage> braintreePackage;
        static WeakReference<InAppBillingBridgePackage> sBillingPackage;
        static WeakReference<ExtraDimensionsPackage> sExtraDimensionsPackage;
        static WeakReference<LanravoDebugPackage> sLanravoDebugPackage;

        @Inject
        PackageLoader()
        {
            // Required for Dagger to load non-parameterized constructors
        }

        /**
         * Builds a fresh list on each call; most packages are new instances, while whether the
         * Braintree, billing, ExtraDimensions and debug packages are created or added depends on
         * the static handles and preferences.
         */
        private List<ReactPackage> getPackages()
        {
            List<ReactPackage> packages = new ArrayList<>(Arrays.asList(
                    new MainReactPackage(),
                    new LanravoMainReactPackage(),
                    new AsyncStoragePackage(),
                    new ARTPackage(),
                    new DirectedScrollViewPackage(),
                    new LinearGradientPackage(),
                    new ImagePickerPackage(),
                    new RandomBytesPackage(),
                    new FastImageViewPackage(),
                    new LottiePackage(),
                    new RNReactNativeHapticFeedbackPackage(),
                    new CalratorPackage(),
                    new SvgPackage(),
                    new RNCWebViewPackage(),
                    new RNCardIOPackage(),
                    new BlurViewPackage(),
                    new ReactVideoPackage(),
                    new RNCMaskedViewPackage(),
                    new AddCalendarEventPackage(),
                    new CloudGamingPackage(),
                    new DdSdkReactNativePackage(),
                    new RNVelveTecSdkWrapperPackage(),
                    new RNCPickerPackage(),
                    new RNScreensPackage(),
                    new SafeAreaContextPackage(),
                    new RNGestureHandlerPackage(),
                    new PagerViewPackage(),
                    new CleverTapPackage(),
                    new RiveReactNativePackage(),
                    new AppLovinMAXPackage()
            ));
            // Reanimated gets an anonymous subclass that resolves its instance manager through
            // HomeActivity's controller instead of the context argument.
            packages.add(new ReanimatedPackage() {
                @Override
                public ReactInstanceManager getReactInstanceManager(ReactApplicationContext context)
                {
                    return HomeActivity.getHomeActivity().mController.getReactInstanceManager();
                }
            });
            // Enables NDK crash reporting on each call, as a side effect of building the list.
            NdkCrashReports.enable();

            // Setting up the braintree package
            if (braintreePackage == null)
            {
                // Created with HomeActivity's current Venmo client; the static handle is set here,
                // so later calls in the same process do not add a Braintree package.
                BraintreePackage braintreePackage = new BraintreePackage(HomeActivity.venmoClient);
                PackageLoader.braintreePackage = new WeakReference<>(braintreePackage);
                // get() is non-null here because the local variable still holds the package.
                packages.add(PackageLoader.braintreePackage.get());
            }

            // Each qualifying call replaces the billing handle, so activity results go to the
            // package from the most recent list.
            if (mLanravoPreferences.isVirtualCurrencyOnly())
            {
                // The billing package is only added for virtual currency only flows
                sBillingPackage = new WeakReference<>(new InAppBillingBridgePackage());
                packages.add(PackageLoader.sBillingPackage.get());
            }

            // Both packages are created only while their handles are unset, and ExtraDimensions
            // captures the activity that is current at that moment; later calls add whatever the
            // handles hold.
            if (sExtraDimensionsPackage == null)
            {
                sExtraDimensionsPackage = new WeakReference<>(new ExtraDimensionsPackage(mActivity.get()));
            }
            if (sLanravoDebugPackage == null)
            {
                sLanravoDebugPackage = new WeakReference<>(new LanravoDebugPackage());
            }
            packages.add(sExtraDimensionsPackage.get());
            packages.add(sLanravoDebugPackage.get());

            return packages;
        }

        /**
         * Resolves the Braintree module through the weak handle and forwards the resume result; a
         * missing package or module makes this a no-op.
         */
        private void handleBraintreeDuringOnResume(HomeActivity activity, int requestCode, Intent data)
        {
            BraintreePackage braintreePackage = (PackageLoader.braintreePackage != null) ? PackageLoader.braintreePackage.get() : null;

            if (braintreePackage != null)
            {
                Braintree braintree = braintreePackage.getModuleInstance();
                if (braintree != null)
                {
                    braintree.onPaymentActivityResume(activity, requestCode, data);
                }
            }
        }

        /**
         * Same lookup as the Braintree methods: a cleared or never-set handle ends the call
         * without forwarding.
         */
        private void onBillingPackageActivityResult(int requestCode, int resultCode, Intent data)
        {
            final InAppBillingBridgePackage billingPackage = (PackageLoader.sBillingPackage != null) ? PackageLoader.sBillingPackage.get() : null;
            if (billingPackage == null)
            {
                return;
            }

            billingPackage.onActivityResult(requestCode, resultCode, data);
        }

        public void updateVenmoClient(HomeActivity activity, VenmoClient venmoClient)
        {
            BraintreePackage braintreePackage = (PackageLoader.braintreePackage != null) ? PackageLoader.braintreePackage.get() : null;

            if (braintreePackage != null)
            {
                Braintree braintree = braintreePackage.getModuleInstance();
                if (braintree != null)
                {
                    braintree.updateVenmoClient(activity, venmoClient);
                }
            }
        }
    }

    /**
     * Feeds the builder's developer-support flag, the V8 factory's last argument and
     * isUsingLocalPackager; returning false keeps the bundle-file path and leaves the local
     * packager unused.
     */
    boolean useDeveloperSupport()
    {
        return false;
    }
}
