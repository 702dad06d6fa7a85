/*
 * Watches every activity in the application to track how many are resumed, whether the home screen
 * is in front, and which activity was resumed last. When an activity is created or started it runs
 * a fallback that starts preloading at most once per cycle: it initialises the application
 * delegate if needed, or else asks PreLaunchCoordinator to start. All state is static, so every
 * instance shares it; the once-only flag is cleared when an activity is destroyed while none is
 * resumed, or by resetFallbackPreloadingFlag.
 */
package com.lanravo.push;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.lanravo.PreLaunchCoordinator;
import com.lanravo.PreLaunchManager;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.util.ContraUtils;

import java.lang.ref.WeakReference;

public class ActivityLifecycleMonitor implements Application.ActivityLifecycleCallbacks {

  private static final String TAG = "ActivityMonitor";
  /**
   * Guards sActiveCount and sActiveHome; the activity reference and the fallback flag are changed
   * outside it.
   */
  private static final Object LOCK = new Object();
  /**
   * Rises on each resume and falls on each pause, so it counts activities currently resumed.
   */
  private static int sActiveCount = 0;
  /**
   * True only when the most recently resumed activity is a HomeActivity.
   */
  private static boolean sActiveHome = false;

  // Keep track of the current tracked activity
  private static WeakReference<Activity> weakCurrentActivity;
  
  // Flag to prevent multiple fallback preloading attempts
  private static boolean hasAttemptedFallbackPreloading = false;

  /**
   * Continue preloading once dependencies are ready
   */
  private void continueFallbackPreloadingAfterInit(Activity activity) {
    // Runs only once the delegate is already initialised; if dependencies are not ready it returns
    // without retrying, and the caller still marks the attempt as made.
    try {
      // Check if critical dependencies are ready
      if (!isFallbackPreloadingDependenciesReady()) {
        ContraUtils.log(TAG, "d", "Dependencies not ready for fallback preloading");
        return;
      }
      
      // Initialize PreLaunchManager if needed
      if (LanravoApplicationDelegate.getPreLaunchManager() == null) {
        // The getter call that follows discards its result and is only there to touch the manager
        // after the ensure step.
        ContraUtils.log(TAG, "d", "Initializing PreLaunchManager for fallback preloading");
        LanravoApplicationDelegate.ensurePreLaunchManagerInitialized(activity);
        // Access it to ensure it's created
        LanravoApplicationDelegate.getPreLaunchManager();
      }
      
      // Now start preloading
      ContraUtils.log(TAG, "d", "COORDINATION: Requesting fallback preloading via coordinator");
      
      // The label identifies this monitor as the source of the request to the coordinator.
      PreLaunchCoordinator coordinator = PreLaunchCoordinator.getInstance();
      boolean started = coordinator.startPreloadingWithCoordination(activity, "ActivityLifecycleMonitor-Fallback");
      
      if (started) {
        ContraUtils.log(TAG, "d", "✅ COORDINATION: Fallback preloading request handled successfully");
      } else {
        ContraUtils.log(TAG, "e", "❌ COORDINATION: Failed to start fallback preloading");
      }
      
    } catch (Exception e) {
      ContraUtils.log(TAG, "e", "Error in fallback preloading continuation: " + e.getMessage());
    }
  }
  
  /**
   * Get the current active activity
   */
  public static Activity getCurrentActivity() {
    // Null before any activity has resumed, or once the last resumed activity has been
    // garbage-collected.
    return weakCurrentActivity != null ? weakCurrentActivity.get() : null;
  }

  /**
   * Check if critical dependencies are ready for PreLaunchManager initialization
   */
  private boolean isFallbackPreloadingDependenciesReady() {
    // All four checks must pass; any exception while checking is logged and treated as not ready.
    try {
      // Check if LanravoApplicationDelegate is initialized
      if (!LanravoApplicationDelegate.isInitialized()) {
        return false;
      }
      
      // Check if API client is ready
      if (!LanravoApplicationDelegate.isApiClientReady()) {
        return false;
      }
      
      // Check if dependency injection is complete
      if (LanravoApplicationDelegate.getApiClient() == null || 
          LanravoApplicationDelegate.getLanravoApi() == null) {
        return false;
      }
      
      return true;
    } catch (Exception e) {
      ContraUtils.log(TAG, "e", "Error checking fallback preloading dependencies: " + e.getMessage());
      return false;
    }
  }
  
  /**
   * Reset the fallback preloading flag
   */
  public static void resetFallbackPreloadingFlag() {
    ContraUtils.log(TAG, "d", "Manually resetting fallback preloading flag");
    // Lets the next created or started activity run the fallback again.
    hasAttemptedFallbackPreloading = false;
  }
  
  /**
   * Fallback mechanism: Start preloading when LanravoApplicationDelegate gets initialized
   * if preloading hasn't been started yet
   */
  private void startFallbackPreloadingIfNeeded(Activity activity) {
    ContraUtils.log(TAG, "d", "=== FALLBACK PRELOADING CHECK ===");
    ContraUtils.log(TAG, "d", "Activity: " + activity.getClass().getSimpleName());
    ContraUtils.log(TAG, "d", "hasAttemptedFallbackPreloading: " + hasAttemptedFallbackPreloading);
    ContraUtils.log(TAG, "d", "Thread: " + Thread.currentThread().getName());
    ContraUtils.log(TAG, "d", "Timestamp: " + System.currentTimeMillis());
    
    // Prevent multiple attempts
    if (hasAttemptedFallbackPreloading) {
      // Once set, onActivityCreated and onActivityStarted both return here, so the fallback runs
      // at most once until the flag is reset.
      ContraUtils.log(TAG, "d", "Fallback preloading already attempted, skipping");
      return;
    }
    
    try {
      // Check if PreLaunchManager already exists (preloading already started)
      PreLaunchManager preLaunchManager = LanravoApplicationDelegate.getPreLaunchManager();
      ContraUtils.log(TAG, "d", "PreLaunchManager exists: " + (preLaunchManager != null));
      
      if (preLaunchManager != null) {
        boolean preLoadingComplete = preLaunchManager.isPreLoadingComplete();
        int progress = preLaunchManager.getPreLoadingProgress();
        ContraUtils.log(TAG, "d", "PreLaunchManager status - Complete: " + preLoadingComplete + ", Progress: " + progress + "%");
        
        // Progress above zero counts as started; a manager that exists with zero progress and is
        // not complete falls through to the start paths below.
        if (preLoadingComplete || progress > 0) {
          ContraUtils.log(TAG, "d", "✅ Preloading already started elsewhere, skipping fallback");
          hasAttemptedFallbackPreloading = true;
          return;
        }
      }
      
      // Check if LanravoApplicationDelegate is initialized
      boolean isInitialized = LanravoApplicationDelegate.isInitialized();
      // Chooses the path: an uninitialised delegate is initialised through initDagger, an
      // initialised one goes straight to the coordinator.
      ContraUtils.log(TAG, "d", "LanravoApplicationDelegate.isInitialized(): " + isInitialized);
      
      if (!isInitialized) {
        ContraUtils.log(TAG, "d", "🔧 LanravoApplicationDelegate not initialized, initializing for fallback preloading");
        ContraUtils.log(TAG, "d", "🚨 THIS MIGHT BE WHY PRELOADING ONLY WORKS ON BACKGROUND/FOREGROUND CYCLE");
        
        // Initialize LanravoApplicationDelegate which will continue with preloading
        LanravoApplicationDelegate.initDagger(activity);
        // Set after initDagger returns, so an exception from it reaches the catch, which sets the
        // flag as well.
        hasAttemptedFallbackPreloading = true;
        
        ContraUtils.log(TAG, "d", "✅ LanravoApplicationDelegate initialized, automatic preloading should have started");
      } else {
        ContraUtils.log(TAG, "d", "📋 LanravoApplicationDelegate initialized but preloading hasn't started, trying manual start");
        
        // LanravoApplicationDelegate is initialized but preloading hasn't started yet
        continueFallbackPreloadingAfterInit(activity);
        // Set even when continueFallbackPreloadingAfterInit returned early because dependencies
        // were not ready.
        hasAttemptedFallbackPreloading = true;
      }
      
    } catch (Exception e) {
      ContraUtils.log(TAG, "e", "❌ Error in fallback preloading: " + e.getMessage());
      // Marking failures as attempted stops every later activity callback from retrying a failing
      // start.
      hasAttemptedFallbackPreloading = true;
    }
  }

  /**
   * Creation is the first chance to run the fallback; onActivityStarted runs it again for
   * activities created before this monitor was registered.
   */
  @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    // FALLBACK: start preloading if it hasn't been started yet
    startFallbackPreloadingIfNeeded(activity);
  }

  @Override public void onActivityStarted(Activity activity) {
    ContraUtils.log(TAG, "d",
        String.format("-------->onActivityStarted %s", activity.getClass().getSimpleName()));
    
    // Also check for fallback preloading on started
    startFallbackPreloadingIfNeeded(activity);
  }

  /**
   * Count and home flag change together under the lock so readers never see one updated without
   * the other.
   */
  @Override public void onActivityResumed(Activity activity) {
    synchronized (LOCK) {
      sActiveCount++;
      // Resuming any other activity clears the home flag, because the home screen is no longer in
      // front.
      sActiveHome = activity instanceof HomeActivity;
    }
    // Update the current activity reference
    weakCurrentActivity = new WeakReference<>(activity);
  }

  /**
   * Only a paused HomeActivity clears the flag; pausing another activity leaves it as set by the
   * last resume.
   */
  @Override public void onActivityPaused(Activity activity) {
    synchronized (LOCK) {
      sActiveCount--;
      if (activity instanceof HomeActivity) {
        sActiveHome = false;
      }
    }
  }

  @Override public void onActivityStopped(Activity activity) {
    ContraUtils.log(TAG, "d",
        String.format("-------->onActivityStopped %s", activity.getClass().getSimpleName()));
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    ContraUtils.log(TAG, "d",
        String.format("-------->onActivitySaveInstanceState %s", activity.getClass().getSimpleName()));
  }

  @Override public void onActivityDestroyed(Activity activity) {
    ContraUtils.log(TAG, "d",
        String.format("-------->onActivityDestroyed %s", activity.getClass().getSimpleName()));
    
    // Reset fallback preloading flag when no activity is active
    synchronized (LOCK) {
      // Example: after the last activity pauses, the count is 0, so destroying it clears the flag
      // and the next launch tries the fallback again.
      if (sActiveCount <= 0) {
        ContraUtils.log(TAG, "d", "App shutting down, resetting fallback preloading flag");
        hasAttemptedFallbackPreloading = false;
      }
    }
  }

  boolean isHomeActive() {
    // Read without LOCK, unlike the count.
    return sActiveHome;
  }

  int getActiveActivityCount() {
    synchronized (LOCK) {
      return sActiveCount;
    }
  }
}
