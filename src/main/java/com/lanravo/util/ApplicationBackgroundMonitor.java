package com.lanravo.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.lanravo.Lanravo;
import com.lanravo.activity.LoadingActivity;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.progression.internal.Progression;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.tracking.CleverTapManager;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public class ApplicationBackgroundMonitor implements Application.ActivityLifecycleCallbacks{
  /**
   * These counters only grow.
   */
  private int resumed = 0;
  private int stopped = 0;
  /**
   * The activities started since this monitor was registered and not stopped yet; the stop that
   * empties it decides the background flag. Counts alone cannot: the activity already running when
   * the monitor is registered has its stop seen but not its start or resume.
   */
  private final Set<Activity> mStartedActivities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
  private static boolean mIsApplicationBackgrounded = false;
  private static String mSyncNotificationTitle;
  private static String mSyncNotificationBody;
  private static boolean mDisplayLocalNotification = false;

  private static final String ON_RESUME = "onResume";


  /**
   * Set by the stop of the last started activity, and cleared by any resume.
   */
  public static boolean isActivityStopped(){
    return mIsApplicationBackgrounded;
  }

  public static void sendLocalNotification(){
    HomeActivity instance = HomeActivity.getHomeActivity();
    // Sends only when a body is set (which enables display), a title is set, and a HomeActivity
    // exists. Otherwise nothing is sent.
    if (mDisplayLocalNotification && mSyncNotificationTitle != null && mSyncNotificationBody != null){
      if (instance != null){
        instance.sendLocalNotification(mSyncNotificationTitle, mSyncNotificationBody);
      }
    }

  }

  public static void setSyncNotificationBody(String syncNotificationBody) {
    mSyncNotificationBody = syncNotificationBody;
    // A null body disables the notification.
    mDisplayLocalNotification = (syncNotificationBody != null);
  }

  public static void setSyncNotificationTitle(String syncNotificationTitle) {
    mSyncNotificationTitle = syncNotificationTitle;
  }

  public boolean didApplicationReturnToForeground(){
    if(resumed <= stopped){
      return true;
    }
    else{
      return false;
    }
  }

  @Override
  public void onActivityCreated(Activity arg0, Bundle arg1) {
  }

  @Override
  public void onActivityDestroyed(Activity arg0) {
  }

  @Override
  public void onActivityPaused(Activity arg0) {
  }

  @Override
  public void onActivityResumed(Activity activity) {
    LanravoModule.sendAppInForeground();

    if (activity != null){
      String activityClass = activity.getClass().getName();
      String homeActivityClass = HomeActivity.class.getName();
      String welcomeActivityClass = WelcomeActivity.class.getName();
      String loadingActivityClass = LoadingActivity.class.getName();

      // Uses contains, so any class name that embeds one of these names also counts as a Lanravo
      // screen.
      if (activityClass.contains(homeActivityClass) || activityClass.contains(welcomeActivityClass)|| activityClass.contains(loadingActivityClass)) {
        Lanravo.mIsLanravoActivityInForeground = true;
      } else {
        // A non-Lanravo activity resumed. For Unity, tell the game that Lanravo is exiting
        // unless a match, the progression room or a deep link is pending.
        Lanravo.mIsLanravoActivityInForeground = false;
        try {
          final LanravoPreferences prefs = LanravoPreferences.instance(activity);

          boolean hasPendingDeepLink = Lanravo.hasPendingDeepLink();

          // Unity is told Lanravo is exiting only when no match, progression room or pending deep
          // link would keep Lanravo open.
          if (prefs.isUnity() && !Lanravo.isMatchInProgress() && !Progression.getViewingProgressionRoom() && !hasPendingDeepLink) {
            Log.i("ABM", "onActivityResumed: not Lanravo, is Unity, not applovin, match not in progress, not showing progression, no pending deeplink, notify Unity to reboot (calling OnLanravoWillExit)");
            // OnLanravoWillExit is always sent before LanravoExited.
            UnityUtils.sendUnityMessage(activity, "LanravoDelegate", "OnLanravoWillExit", "");
            UnityUtils.sendUnityMessage(activity, "LanravoDelegate", "LanravoExited", "");
          } else {
            Log.i("ABM", "onActivityResumed: not calling OnLanravoWillExit, is Unity " + prefs.isUnity() + ", is match in progress: " + Lanravo.isMatchInProgress() + ", is showing progression room: " + Progression.getViewingProgressionRoom() + ", has pending deeplink: " + hasPendingDeepLink);
          }
        } catch (Exception e) {
          final LanravoPreferences prefs = LanravoPreferences.instance(activity);
          Log.i("ABM", "onActivityResumed: exception thrown: " + e.toString() + "Preferences toString" + prefs.toString());
        }
      }
    } else {
      Log.i("ABM", "onActivityResumed: noActivity ");
    }

    // Cleared and counted even if the checks above threw, because that exception is caught.
    mIsApplicationBackgrounded = false;
    resumed++;
    try {
      // Tracking failures are swallowed. The counter update above has already happened.
      CleverTapManager.onAppForeground(activity);
    } catch (Exception e){
      return;
    }
  }

  @Override
  public void onActivitySaveInstanceState(Activity arg0, Bundle arg1) {
  }

  @Override
  public void onActivityStarted(Activity activity) {
    mStartedActivities.add(activity);
    HomeActivity.emitRCTDeviceEvent(ON_RESUME);
  }

  @Override
  public void onActivityStopped(Activity activity) {
    stopped++;
    // Only the stop of the last started activity marks the app backgrounded and sends the pending
    // notification.
    if (mStartedActivities.remove(activity) && mStartedActivities.isEmpty()) {
      mIsApplicationBackgrounded = true;
      sendLocalNotification();
      try {
        CleverTapManager.onAppBackground(activity);
      } catch (Exception e){
        return;
      }
    }

  }
}
