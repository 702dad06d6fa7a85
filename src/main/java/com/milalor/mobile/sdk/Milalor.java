package com.milalor.mobile.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import com.milalor.mobile.sdk.utils.MilalorLogger;

import java.lang.ref.WeakReference;

import unnamed.SessionManager;
import unnamed.WindowCallbackWrapper;

/**
 * Entry point of the behaviour recorder. initialize starts one session for the process and from
 * then on feeds it the touch and key events of every resumed activity (through its window
 * callback) and the activity lifecycle; segments bracket what is sent, e.g. one match.
 */
public final class Milalor {

    /**
     * Application meta-data with the upload URL, used when the settings carry none.
     */
    public static final String METADATA_UPLOAD_URL = "milalor_upload_url";

    private static final MilalorLogger.TaggedLogger logger = MilalorLogger.withTag("Milalor");

    private static final SessionManager session = new SessionManager();

    private static boolean lifecycleRegistered;

    /**
     * The last resumed activity. Stopping it means the app went to the background; stopping an
     * activity another one has already replaced does not.
     */
    private static WeakReference<Activity> resumedActivity = new WeakReference<>(null);

    private Milalor() {
    }

    /**
     * Starts the session with these settings; later calls only track the given activity (the
     * session keeps its first settings).
     */
    public static synchronized void initialize(Activity activity, MilalorSettings settings) {
        MilalorLogger.setMinLevel(settings.getLogLevel());
        if (settings.getUploadUrl() == null) {
            settings.setUploadUrl(readUploadUrl(activity));
        }
        final Application application = activity.getApplication();
        session.initialize(activity, application, settings);
        if (!lifecycleRegistered) {
            application.registerActivityLifecycleCallbacks(new LifecycleRelay());
            lifecycleRegistered = true;
        }
        if (resumedActivity.get() == null) {
            resumedActivity = new WeakReference<>(activity);
        }
        track(activity);
    }

    /**
     * Ends the open segment, if any, and starts the named one.
     */
    public static void beginSegment(String name) {
        session.beginSegment(name);
    }

    /**
     * Ends the open segment and sends it.
     */
    public static void endSegment() {
        session.endSegment();
    }

    /**
     * The user of the open segment.
     */
    public static void setUserId(String userId) {
        session.setUserId2(userId);
    }

    /**
     * A value sent with the open segment; setting a key again replaces its value.
     */
    public static void setKeyValues(String key, String value) {
        session.setKeyValues(key, value);
    }

    /**
     * Puts the event relay in front of the activity's window callback, once per window.
     */
    private static void track(Activity activity) {
        final Window window = activity.getWindow();
        if (window == null) {
            return;
        }
        final Window.Callback callback = window.getCallback();
        if (!(callback instanceof EventRelay)) {
            window.setCallback(new EventRelay(callback));
        }
    }

    private static String readUploadUrl(Context context) {
        try {
            final ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            final Object value = info.metaData != null ? info.metaData.get(METADATA_UPLOAD_URL) : null;
            return value != null ? String.valueOf(value) : null;
        } catch (PackageManager.NameNotFoundException e) {
            logger.error("initialize", e);
            return null;
        }
    }

    /**
     * Hands every touch and key event of a window to the session before it is dispatched.
     */
    private static final class EventRelay extends WindowCallbackWrapper {

        EventRelay(Window.Callback callback) {
            super(callback);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            session.onMotionEvent(event);
            return super.dispatchTouchEvent(event);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            session.onKeyEvent(event);
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Records resume and pause of every activity, and a stop when the app leaves the foreground.
     */
    private static final class LifecycleRelay implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityResumed(Activity activity) {
            synchronized (Milalor.class) {
                resumedActivity = new WeakReference<>(activity);
            }
            track(activity);
            session.onResume(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            session.onPause();
        }

        @Override
        public void onActivityStopped(Activity activity) {
            final boolean leavingForeground;
            synchronized (Milalor.class) {
                leavingForeground = resumedActivity.get() == activity;
            }
            if (leavingForeground) {
                session.onStop();
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
