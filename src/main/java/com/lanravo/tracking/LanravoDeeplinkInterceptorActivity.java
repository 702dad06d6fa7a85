/*
 * Receives a deeplink intent, hands its URI and extras to DeepLinkDispatcherActivity in a new
 * intent, records a DeeplinkIntercepted event through CleverTapManager, and closes itself. Both
 * onCreate and onNewIntent route into handleIntent, which finishes at once when there is no intent
 * or no URI. Otherwise the work is posted to the main looper, so it runs after the current
 * lifecycle callback returns. launchDeepLinkDispatcher builds and starts the forwarding intent,
 * and the posted runnable then finishes the activity whether or not those steps succeeded.
 */
package com.lanravo.tracking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.safedk.android.utils.Logger;
import com.lanravo.activity.DeepLinkDispatcherActivity;
import com.lanravo.util.ContraUtils;

import java.util.HashMap;

/**
 * LanravoDeeplinkInterceptorActivity - Intercepts CleverTap deeplinks and forwards them to DeepLinkDispatcherActivity
 */
public class LanravoDeeplinkInterceptorActivity extends Activity {
    private static final String TAG = "LanravoDeeplinkInterceptor";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ContraUtils.log(TAG, "i", "=== Lanravo Deeplink Interceptor CREATED ===");
        Log.i(TAG, "=== Lanravo Deeplink Interceptor CREATED ===");
        // Handle the intercepted intent
        Intent intent = getIntent();
        // getIntent returns the intent that started this instance; later intents reach the
        // activity through onNewIntent instead.
        handleIntent(intent);
    }

    @Override
    protected void onDestroy() {
        ContraUtils.log(TAG, "d", "=== Lanravo Deeplink Interceptor DESTROYED ===");
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ContraUtils.log(TAG, "d", "=== Lanravo Deeplink Interceptor NEW INTENT ===");
        // Each delivered intent is handled on its own, so every delivery posts another forward and
        // another finish call.
        handleIntent(intent);
    }

    /**
     * Handle the intercepted intent - process the deeplink and launch DeepLinkDispatcherActivity
     * @param intent The intercepted intent
     */
    private void handleIntent(Intent intent) {
        // A null intent ends the activity immediately with nothing forwarded or recorded.
        if (intent == null) {
            ContraUtils.log(TAG, "w", "No intent to handle");
            finish();
            return;
        }
        // Extract deeplink data
        Uri data = intent.getData();
        ContraUtils.log(TAG, "i", "=== Processing intercepted deeplink ===");
        ContraUtils.log(TAG, "i", "Intent data: " + data);
        ContraUtils.log(TAG, "i", "Intent extras: " + intent.getExtras());
        // Only an intent carrying a URI is forwarded; an intent with extras but no data takes the
        // else branch and just finishes.
        if (data != null) {
            final String deeplink = data.toString();
            ContraUtils.log(TAG, "i", "Intercepted deeplink: " + deeplink);
            Log.i(TAG, "Intercepted deeplink: " + deeplink);
            // Process asynchronously to avoid blocking the interception
            Handler handler = new Handler(Looper.getMainLooper());
            // Even with a delay of 0 the runnable waits its turn on the main looper, so it runs
            // only after handleIntent and the calling lifecycle method have returned.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // launchDeepLinkDispatcher catches its own exceptions, so a failed launch
                    // still reaches the success log and the event below. The outer catch covers
                    // the event step, and the finally block always finishes the activity, so it
                    // never stays open after the posted work runs.
                    try {
                        ContraUtils.log(TAG, "i", "=== Async processing intercepted deeplink ===");
                        // Forward to DeepLinkDispatcherActivity
                        launchDeepLinkDispatcher(deeplink, intent);
                        ContraUtils.log(TAG, "i", "=== Successfully processed intercepted deeplink ===");
                        Log.i(TAG, "=== Successfully processed intercepted deeplink ===");
                        // Log the interception event
                        HashMap<String, Object> eventData = new HashMap<>();
                        eventData.put("deeplink", deeplink);
                        eventData.put("source", "interceptor");
                        eventData.put("timestamp", System.currentTimeMillis());
                        CleverTapManager.sendEvent("DeeplinkIntercepted", eventData, LanravoDeeplinkInterceptorActivity.this);
                    } catch (Exception e) {
                        ContraUtils.log(TAG, "e", e, "Error in async deeplink interception");
                    } finally {
                        // Finish the interceptor activity
                        finish();
                    }
                }
            }, 0); // Process immediately but asynchronously
        } else {
            ContraUtils.log(TAG, "w", "No deeplink data found in intercepted intent");
            finish();
        }
    }

    /**
     * Launch DeepLinkDispatcherActivity as a fallback
     * @param deeplink The deeplink string
     * @param originalIntent The original intercepted intent
     */
    private void launchDeepLinkDispatcher(String deeplink, Intent originalIntent) {
        try {
            Intent dispatchIntent = new Intent(this, DeepLinkDispatcherActivity.class);
            // The URI is rebuilt from its string form, so the dispatcher receives the same
            // deeplink as a fresh Uri.
            dispatchIntent.setData(Uri.parse(deeplink));
            // CLEAR_TOP clears activities above an existing DeepLinkDispatcherActivity in the
            // target task before this intent is delivered.
            dispatchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            dispatchIntent.putExtra("source", "clevertap_inapp_intercepted");
            // Copy any extras from the original intent
            Bundle extras = originalIntent.getExtras();
            // The original extras are copied after the source marker, so an original extra named
            // source replaces clevertap_inapp_intercepted.
            if (extras != null) {
                dispatchIntent.putExtras(extras);
            }
            // The activity is started through the static wrapper below, which logs the call before
            // starting it.
            safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(this, dispatchIntent);
            ContraUtils.log(TAG, "d", "Launched DeepLinkDispatcherActivity fallback");
        } catch (Exception e) {
            ContraUtils.log(TAG, "e", e, "Error launching DeepLinkDispatcherActivity fallback");
        }
    }

    /**
     * Logs the startActivity call through Logger, then starts the activity on the given context; a
     * null intent returns without starting anything.
     */
    public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
