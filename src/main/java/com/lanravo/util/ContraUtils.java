package com.lanravo.util;

import android.app.Application;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.lanravo.activity.home.HomeActivity;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Scanner;
import java.util.SimpleTimeZone;

public final class ContraUtils {


    String TAG = "LANRAVO";

    // This function fetches the user's ip asynchronously and skips the network call for fresh values.
    // It performs the network call if no valid timestamp is stored in the user's preferences
    // or if the most recent record of the user's ip is older than 1 minute
    public static void fetchIP(Handler.Callback completion) {

        LanravoUserPreferences preferences = LanravoUserPreferences.instance(HomeActivity.getHomeActivity());
        // Timestamps are written with this same format, so a stored value parses back.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz");
        format.setTimeZone(new SimpleTimeZone(2, "UTC"));
        URL url = null;

        try {
            url = new URL("https://api.ipify.org");
        } catch (MalformedURLException exception) {
            Log.e("ContraUtil: FetchIP: ", exception.getMessage());
        }

        Date date = new Date();
        Date preferences_date = null;

        try {
            // An unparsable stored timestamp leaves preferences_date null, which forces a refetch.
            preferences_date = format.parse(preferences.getMostRecentIpTimeStamp());
        } catch (ParseException exception) {
            Log.e("ContraUtil: FetchIP: ", exception.getMessage());
        }

        // only refetch when the stored ip is missing or stale
        if (preferences_date == null || preferences_date.getTime() < date.getTime() - ONE_MINUTE_IN_MILLIS) {

            HandlerThread handlerThread = new HandlerThread("com.lanravo.LanravoActivity");
            handlerThread.start();
            // The lambda needs an effectively final copy of url.
            URL finalUrl = url;

            Handler handler = new Handler(handlerThread.getLooper());
            // On this path completion runs on the new thread, not the caller's. After an
            // IOException it is still called, leaving the stored ip as it was.
            handler.post(() -> {
                // "\\A" as delimiter makes next() return the whole response body as one token.
                try (Scanner scanner = new Scanner(finalUrl.openStream(), "UTF-8").useDelimiter("\\A")) {

                    // Records the time fetchIP was called, not when the response arrived.
                    preferences.setMostRecentIpTimeStamp(format.format(date));
                    preferences.setMostRecentIP(scanner.next());
                    completion.handleMessage(null);

                } catch (IOException exception) {
                    Log.e("ContraUtil: FetchIP: ", exception.getMessage());
                    completion.handleMessage(null);
                }
            });

            // quitSafely still runs the job already posted, then ends the looper, so this thread
            // lives for one fetch only.
            handlerThread.quitSafely();

        } else {
            completion.handleMessage(null);
        }

    }


    static final long ONE_MINUTE_IN_MILLIS = 60_000L; //millisecs

    // Logging behavior for internal use
    public static void log(String TAG, String level, String message) {
        ContraUtils.log(TAG, level, null, message);
    }

    /**
     * If LanravoPreferences is not yet set up, it tries to set it up from the current Application.
     * If that fails, the message goes to stdout regardless of the logging flag.
     */
    public static void log(String TAG, String level, Throwable exception, String message) {
        LanravoPreferences preferences = LanravoPreferences.instance();

        if (preferences == null) {
            try {
                Class<?> activityThread = Class.forName("android.app.ActivityThread");
                Application app = (Application) activityThread.getDeclaredMethod("currentApplication").invoke(null);
                LanravoPreferences.instance(app);
            } catch (Exception ignored) {
                System.out.printf("[%s](%s)%s", TAG, level.toUpperCase(), message);
                System.out.println();

                if (exception != null) {
                    System.out.println(exception.getMessage());
                }
                return;
            }
        }

        // Prevent printing any LogCat logs if this flag is disabled
        // on the device
        if (!LanravoPreferences.instance().getLoggingStatus()) {
            return;
        }

        boolean hasThrowable = exception != null;

        // "d" logs at info priority, the same as "i". Unknown levels are dropped.
        switch (level) {
            case "d":
                if (hasThrowable) Log.i(TAG, message, exception);
                else Log.i(TAG, message);
                break;
            case "i":
                if (hasThrowable) Log.i(TAG, message, exception);
                else Log.i(TAG, message);
                break;
            case "w":
                if (hasThrowable) Log.w(TAG, message, exception);
                else Log.w(TAG, message);
                break;
            case "e":
                if (hasThrowable) Log.e(TAG, message, exception);
                else Log.e(TAG, message);
                break;
            case "v":
                if (hasThrowable) Log.v(TAG, message, exception);
                else Log.v(TAG, message);
                break;
            default:
        }
    }
}
