/*
 * Sends the device's push token to the backend for the stored user, on an IntentService worker
 * thread. register(Context) fetches the current token from Firebase and hands it to
 * register(Context, String), which starts the service with the token as an extra; onCreate loads
 * the preference stores that onHandleIntent reads for the user.
 */
package com.lanravo.push;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.model.User;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.ContraUtils;

public class PushRegistrationService extends IntentService {
    public static final String EXTRA_PUSH_TOKEN = "push_token";

    private User user;
    private LanravoPreferences prefGlobal;
    private LanravoUserPreferences prefs;

    public PushRegistrationService() {
        super("gcm");
    }

    public static void register(Context ctx) {
        try {
            FirebaseMessaging.getInstance()
                    .getToken()
                    .addOnSuccessListener(new OnSuccessListener<String>() {
                        @Override public void onSuccess(String token) {
                            PushRegistrationService.register(ctx, token);
                        }
                    });
        } catch (Exception e) {
            // Reached only when getToken or addOnSuccessListener throws synchronously.
            ContraUtils.log("PushRegistrationService", "d",
                    "No Firebase integrated"); // Firebase is not integrated
        }
    }

    @Override public void onCreate() {
        super.onCreate();
        prefGlobal = LanravoPreferences.instance(this);
        prefs = LanravoUserPreferences.instance(this);
    }

    @Override protected void onHandleIntent(Intent intent) {
        user = prefs.getUser();

        String pushToken = null;
        if (intent.hasExtra(EXTRA_PUSH_TOKEN)) {
            pushToken = intent.getStringExtra(EXTRA_PUSH_TOKEN);
        }

        // Nothing is sent without both a saved user and a token extra, so a token arriving before
        // sign-in is dropped here; failures are logged without retry.
        if (user != null && pushToken != null) {
            try {
                LanravoApplicationDelegate.getApiClient()
                        .user()
                        .registerPushToken(user.getId(), new PushToken(pushToken));
                ContraUtils.log(getClass().getSimpleName(), "d", "Push token registered");
            } catch (Exception e) {
                ContraUtils.log(getClass().getSimpleName(), "e", "Failed to register push token");
            }
        }
    }

    public static void register(Context context, String refreshedToken) {
        try {
            Intent intent = new Intent(context, PushRegistrationService.class);

            // A null token starts the service with no extra, and onHandleIntent then sends
            // nothing.
            if (refreshedToken != null) {
                intent.putExtra(EXTRA_PUSH_TOKEN, refreshedToken);
            }

            // Any exception from startService is logged at debug level and not rethrown.
            context.startService(intent);
        } catch (Exception e) {
            ContraUtils.log("PushRegistrationService", "d",
                "Cannot register token (Amazon devices)");
        }
    }
}
