/*
 * Helpers for the signed-in user. One derives a hashed id from stored preferences that is specific
 * to each developer id. The other two fetch the current user, store it in LanravoUserPreferences
 * and post a UserUpdateEvent on the bus. Those two differ only in how they handle failures, and
 * both return before the network call completes.
 */
package com.lanravo.util;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.api.LanravoCallback;
import com.lanravo.model.User;
import com.lanravo.model.events.UserUpdateEvent;
import com.lanravo.security.CryptoUtil;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;

import java.security.NoSuchAlgorithmException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.LanravoError;
import retrofit.client.Response;

public class UserUtils {

    /**
     * Hashes the current user id joined with the developer sharing id using SHA-256, so one user
     * yields a different value for each developer id. For example, user 42 with developer id abc
     * hashes the string "42abc".
     */
    public static String getShareableUserId(Context context) {
        LanravoPreferences lanravoPreferences = LanravoPreferences.instance(context);
        String developerId = lanravoPreferences.getSetting(GameSetting.DEVELOPER_DATA_SHARING_ID);
        // An empty developer id means no sharing id is set, so an empty string is returned instead
        // of a hash.
        if ("".equals(developerId)) {
            return "";
        }

        String currentUserId = lanravoPreferences.getCurrentUserId();
        String identifierToHash = currentUserId + developerId;
        CryptoUtil cryptoUtil = new CryptoUtil();
        try {
            return cryptoUtil.hashString(identifierToHash, "SHA-256");
        } catch (NoSuchAlgorithmException e) {
            ContraUtils.log("UserUtils", "e", e, "Unable to create shareable user ID");
            return "";
        }
    }

    /**
     * Allows for getting a new user object without showing errors to the user.
     * @param context The application or activity context
     */
    public static void silentUpdateUser(final Context context) {
        LanravoApplicationDelegate.getApiClient().user().getUser(new Callback<User>() {
            @Override
            public void success(User user, Response response) {
                // Preferences are updated before the event is posted, so a subscriber that reads
                // them on the event sees the new user.
                LanravoUserPreferences.instance(context.getApplicationContext()).updateUser(user);
                BusProvider.getInstance().post(new UserUpdateEvent());
            }

            @Override
            public void failure(RetrofitError error) {
                // The failure is only logged, and the stored user stays as it was.
                ContraUtils.log("UserUtils", "e", error, "Silence Update User error");
            }
        });
    }

    /**
     * Allows for getting a new user object
     * @param context The application or activity context
     */
    public static void updateUser(final Context context) {
        // The context must be a FragmentActivity, because the cast throws otherwise. Unlike
        // silentUpdateUser, failures go through LanravoCallback.
        LanravoApplicationDelegate.getApiClient().user().getUser(new LanravoCallback<User>((FragmentActivity) context) {
            @Override
            public void success(User user) {
                LanravoUserPreferences.instance(context.getApplicationContext()).updateUser(user);
                BusProvider.getInstance().post(new UserUpdateEvent());
            }

            @Override
            public void failure(LanravoError error) {
                ContraUtils.log("UserUtils", "e", error, "User update error");
            }
        });
    }
}
