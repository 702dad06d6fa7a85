/*
 * Runs an OAuth-style browser sign-in for React Native and settles the returned promise when the
 * redirect comes back. openAuth stores the promise in a static field, rebuilds the URL's query
 * from the given params, and opens it in a Custom Tab. Other code settles the promise through the
 * static resolve methods, and each settle clears the field. Failures resolve with a "cancel"
 * result rather than rejecting.
 */
package com.lanravo.react.modules;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.browser.customtabs.CustomTabsIntent;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;
import com.safedk.android.utils.Logger;

@ReactModule(name = ReactViewAuthenticationModule.REACT_CLASS)
public class ReactViewAuthenticationModule extends ReactContextBaseJavaModule {

    public static final String REACT_CLASS = "ReactViewAuthenticationModule";

    /**
     * Holds the promise of the latest openAuth call. It is static so other classes can settle it
     * through resolvePromise or resolveErrorPromise, once: a redirect with none pending is ignored.
     * A new openAuth replaces it.
     */
    private static Promise promise;

    public ReactViewAuthenticationModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * The promise is resolved, not rejected, with type "cancel" and the exception text. Clearing
     * the field afterwards makes any later call a no-op.
     */
    public static void resolveErrorPromise(Exception exception) {
        if (promise == null) {
            return;
        }
        WritableMap bundle = Arguments.createMap();
        bundle.putString("type", "cancel");
        bundle.putString("error",exception.toString());
        promise.resolve(bundle);
        promise = null;
    }

    public static void resolvePromise(String code) {
        if (promise == null) {
            return;
        }
        WritableMap bundle = Arguments.createMap();
        // A non-null code gives {type: "success", code}, and a null code gives {type: "cancel"}.
        // Either way the promise is settled once and then cleared.
        if(code != null) {
            bundle.putString("type", "success");
            bundle.putString("code", code);
        }
        else {
            bundle.putString("type", "cancel");
        }

        promise.resolve(bundle);
        promise = null;
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @ReactMethod
    public void openAuth(String url, String launchUrl, ReadableMap params, Promise promise) {
        // The new promise overwrites the stored one. Any earlier openAuth promise that was still
        // pending is left unsettled.
        ReactViewAuthenticationModule.promise = promise;

        // The URL's existing query is dropped and replaced only by params. For example, a URL with
        // query "a=1" and params {k: "v"} is opened with query "k=v".
        Uri.Builder builder = Uri.parse(url).buildUpon().clearQuery();
        ReadableMapKeySetIterator iterator = params.keySetIterator();
        while(iterator.hasNextKey()) {
            String key = iterator.nextKey();
            builder.appendQueryParameter(key, params.getString(key));
        }
        Uri getRequest = builder.build();
        Log.v("URL Formed", String.valueOf(getRequest));

        @SuppressWarnings("deprecation") CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                .build();
        // The tab is started from the application context, not an activity, so Android requires
        // FLAG_ACTIVITY_NEW_TASK for the launch.
        customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            safedk_CustomTabsIntent_launchUrl_46a735ad316dd66561bc1347435a4f91(customTabsIntent, getReactApplicationContext(), getRequest);
        } catch (ActivityNotFoundException e) {
            resolveErrorPromise(e);
        }
    }

    /**
     * Logs the call, passes the URI to BrandSafetyUtils.detectAdClick, and then launches the tab.
     * With a null URI it returns without launching, and in that case the stored promise stays
     * pending.
     */
    public static void safedk_CustomTabsIntent_launchUrl_46a735ad316dd66561bc1347435a4f91(CustomTabsIntent customTabsIntent,
            Context context, Uri uri) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/browser/customtabs/CustomTabsIntent;->launchUrl(Landroid/content/Context;Landroid/net/Uri;)V");
        if (uri == null) {
            return;
        }
        BrandSafetyUtils.detectAdClick(uri, "com.facebook.react");
        customTabsIntent.launchUrl(context, uri);
    }
}
