/*
 * Wires the home activity's controller calls to their helpers: React Native work goes to the
 * injected LanravoReactNativeController, push work goes to the static PushNotificationHelper, and
 * the current HomeActivity is looked up through HomeActivityHelper. Two pieces of state are
 * shared: the activity that setActivity registers in HomeActivityHelper, and the
 * mIsChatClientConnected flag. Methods that need the activity quietly do nothing until setActivity
 * has run. A push deep link is either navigated at once or parked as pending, and
 * handlePendingPushMessageDeepLink retries it later. System UI visibility setup only runs on
 * device models containing "SM-G95" while not in landscape.
 */
package com.lanravo.activity.home;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.braintreepayments.api.VenmoClient;
import com.facebook.react.ReactInstanceManager;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.fragment.dialog.InAppNotification;
import com.lanravo.push.PushMessage;
import com.lanravo.react.LanravoReactNativeController;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Scoped to one instance per component, so every holder of this controller reads and writes the
 * same mIsChatClientConnected flag.
 */
@Singleton
class HomeActivityControllerImpl implements HomeActivity.Controller {
    /**
     * The constructor sets nothing, and mReactController stays null until field injection runs
     * after construction (see HomeActivityControllerImpl_Factory.get).
     */
    @Inject
    HomeActivityControllerImpl() {
    }

    /**
     * Every React-related method here forwards to this object without any null check, so none may
     * be called before injection.
     */
    @Inject LanravoReactNativeController mReactController;

    // Whether or not the chat client is connected at the moment
    boolean mIsChatClientConnected;

    /**
     * Static, so it can be called without a controller instance and simply passes the room name to
     * PushNotificationHelper.
     */
    static void setChatRoom(final String roomName) {
        PushNotificationHelper.setChatRoom(roomName);
    }

    /**
     * this method pops up an in-app-notification with specified message details
     *
     * @param data all the data for notification
     */
    static void showInAppNotification(@NonNull final InAppNotification data) {
        // Without a registered activity the notification is dropped rather than queued.
        final HomeActivity activity = HomeActivityHelper.getActivity();
        if (activity == null) {
            return;
        }
        activity.showInAppNotification(data);
    }
/*
 * Controller
 */

    @Override
    public void clearPushNotifications() {
        PushNotificationHelper.clearPushNotifications();
    }

    @Override
    public String getChatRoom(@Nullable final PushMessage message) {
        return PushNotificationHelper.getChatRoom(message);
    }

    @Override
    public ReactInstanceManager getReactInstanceManager() {
        return mReactController.getReactInstanceManager();
    }

    @Override
    public void handleBraintreeDuringOnResume(@NonNull final HomeActivity activity,
                                              final int resultCode,
                                              @Nullable final Intent data) {
        mReactController.handleBraintreeDuringOnResume(activity, resultCode, data);
    }

    @Override
    public void handlePendingPushMessageDeepLink() {
        // Each call retrieves at most one pending message, and null means nothing is waiting.
        final PushMessage message =
                PushNotificationHelper.retrievePushPendingDeepLink();
        if (message == null) {
            return;
        }
        handlePushMessageDeepLink(message);
    }

    @Override
    public void handlePushMessageDeepLink(@NonNull final PushMessage message) {

        // With no registered activity the message is neither navigated nor stored as pending, so
        // it is lost.
        final HomeActivity activity = HomeActivityHelper.getActivity();
        if (activity == null) {
            return;
        }

        // The indicator is switched on before the defer check, so it stays visible while the link
        // waits as pending.
        activity.toggleLoadingIndicator(true);

        // defer the deep link until the home screen is mounted and, for chat notifications, the chat client is connected
        if ((activity.isHomeScreenMounted() == false) || ((!mIsChatClientConnected) && PushNotificationHelper.isChatNotification(message))) {
            // A later call to handlePendingPushMessageDeepLink re-runs this method, which stores
            // the message again if the screen is still unmounted or chat is still disconnected.
            PushNotificationHelper.setPushPendingDeepLink(message);
            return;
        }

        activity.navigatePushMessage(message);
        // For chat notifications the indicator is left on here, and nothing in this method turns
        // it off.
        if (!PushNotificationHelper.isChatNotification(message)) {
            // new Handler() binds to the calling thread's Looper, so this path must run on a
            // Looper thread such as the main thread.
            new Handler().postDelayed(() -> activity.toggleLoadingIndicator(false), 100);
        }
    }

    @Override
    public void handlePushNotifications() {
        PushNotificationHelper.handlePushNotifications(0);
    }

    @Override
    public void handleStoredNotifications() {
        PushNotificationHelper.handleStoredNotifications();
    }

    @Override
    public boolean hasExistingReactRootView() {
        return mReactController.hasExistingReactRootView();
    }

    boolean isEnabled(@NonNull final String deviceModel) {
        // For example, "SM-G950F" in portrait gives true, while "SM-G930F" or any model in
        // landscape gives false.
        return deviceModel.contains("SM-G95") && !isLandscape();
    }

    /**
     * Landscape counts if either the activity's resource configuration or the device utilities
     * report it, and it is false when no activity is registered.
     */
    boolean isLandscape() {
        final HomeActivity activity = HomeActivityHelper.getActivity();
        if (activity == null) {
            return false;
        }
        return (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                || LanravoApplicationDelegate.getDeviceUtils().isLandscapeOrientation();
    }

    @Override
    public void onBillingPackageActivityResult(final int requestCode,
                                               final int resultCode,
                                               @Nullable final Intent data) {
        mReactController.onBillingPackageActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onChatClientConnectionChanged(final boolean isConnected) {
        // This is the only writer of the flag, and it does not retry a pending deep link itself;
        // handlePendingPushMessageDeepLink has to be called separately.
        mIsChatClientConnected = isConnected;
    }

    @Override
    public void onPushAvailable(@NonNull final PushMessage message) {
        PushNotificationHelper.onPushAvailable(message);
    }

    @Override
    public void setActivity(@NonNull final HomeActivity activity) {
        // This must run before any method that calls HomeActivityHelper.getActivity(), or those
        // methods return early.
        HomeActivityHelper.setActivity(activity);
    }

    @Override
    public void setInitialUiVisibility(@NonNull final String deviceModel) {
        final HomeActivity activity = HomeActivityHelper.getActivity();
        if (!isEnabled(deviceModel) || activity == null) {
            return;
        }
        SystemUiVisibilityHelper.setInitialUiVisibility(activity, mReactController);
    }

    @Override
    public void setupReactRootView(@Nullable final Bundle bundle) {
        mReactController.setupReactRootView(bundle);
    }

    @Override
    public void setupSystemUiVisibility(@NonNull final String deviceModel) {
        final HomeActivity activity = HomeActivityHelper.getActivity();
        if (!isEnabled(deviceModel) || activity == null) {
            return;
        }
        // The listener is installed before the initial visibility is applied, and
        // setInitialUiVisibility repeats the model and activity checks.
        SystemUiVisibilityHelper.setupSystemUiVisibilityListener(activity, mReactController);
        setInitialUiVisibility(deviceModel);
    }

    @Override
    public void updateOtaAndThemeOnBackground() {
        final HomeActivity activity = HomeActivityHelper.getActivity();
        // This skips the background update once the activity is finishing.
        if(activity == null || activity.isFinishing()) {
            return;
        }
        mReactController.updateOtaAndThemeOnBackground();
    }

    @Override
    public void updateVenmoClient(@NonNull final HomeActivity activity,
                                  @NonNull final VenmoClient client) {
        mReactController.updateVenmoClient(activity, client);
    }

    @Override
    public boolean useDeveloperSupport() {
        return mReactController.useDeveloperSupport();
    }
}
