/*
 * Keeps the launcher icon badge in step with one static count and draws it through ShortcutBadger.
 * Setting a count also queues an asynchronous server update for the stored user, while
 * incrementing and hiding change only the icon.
 */
package com.lanravo.util;

import android.content.Context;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.api.UserApi;
import com.lanravo.model.User;
import com.lanravo.storage.LanravoUserPreferences;

import me.leolin.shortcutbadger.ShortcutBadger;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/*
   Update application icon with notification count
 */
public class ApplicationBadgeManager {

    /**
     * Shared by all callers with no locking, and zero at process start, so the first increment
     * shows 1.
     */
    private static int badgeCount = 0;

    // hide icon and counter
    public static void hideAppBadgeCount(Context applicationContext) {
        // badgeCount is left as is, so a later increment continues from the old value.
        ShortcutBadger.removeCount(applicationContext);
    }

    // increment badge by one
    public static void incrementBadge(Context applicationContext) {
        badgeCount += 1;
        ShortcutBadger.applyCount(applicationContext, badgeCount);
    }

    /**
     * The server request is only queued first, so the icon updates even when the request is
     * skipped or later fails.
     */
    public static void setAppBadgeCount(Context applicationContext, int count) {
        updateBadgeCount(applicationContext, count);
        badgeCount = count;
        ShortcutBadger.applyCount(applicationContext, count);
    }

    public static void updateBadgeCount(Context applicationContext, int count) {
        // create the notification count update object
        UserApi.NotificationCountPatch notificationCountPatch = new UserApi.NotificationCountPatch();
        notificationCountPatch.count = count;

        // load user
        LanravoUserPreferences lanravoUserPreferences = LanravoUserPreferences.instance(applicationContext);
        // A missing preferences object, stored user or initialized API client ends the call
        // quietly, with no request and no log.
        if (lanravoUserPreferences == null) {
            return;
        }
        User thisUser = lanravoUserPreferences.getUser();
        if (thisUser == null) {
            return;
        }
        String userId = thisUser.getId();

        // make api call
        UserApi userApi = LanravoApplicationDelegate.isInitialized() ? LanravoApplicationDelegate.getApiClient().user() : null;
        if (userApi == null) {
            return;
        }
        userApi.updateNotificationCount(userId,
                notificationCountPatch,
                new Callback<Response>() {
                    @Override
                    public void success(Response response, Response response2) {
                        ContraUtils.log(getClass().getSimpleName(), "d", "Notification count update success");
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        ContraUtils.log(getClass().getSimpleName(), "e", "Notification count update failed");
                    }
                });
    }
}
