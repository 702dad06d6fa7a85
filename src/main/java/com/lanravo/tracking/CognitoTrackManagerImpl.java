/*
 * Sends analytics events through one path: the two shorter trackEvent overloads convert or default
 * their inputs and call the four-argument one, which snapshots the shared default attributes, lays
 * the caller's attributes over them and sends the result. The defaults hold only the signed-in
 * user's id and name, rewritten by addDependentAttributes. onResumeSession calls it, so every
 * foreground span starts with fresh user attributes. The session callbacks otherwise only time and
 * log that span.
 */
package com.lanravo.tracking;

import android.content.Context;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.model.User;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.DeviceUtils;
import com.lanravo.util.LocationUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracker behind {@link CognitoTrackManager}. Every event is merged with the default attributes
 * (the caller's values win) and handed to the own event-ingestion pipeline,
 * {@link EventIngestionService#sendEvent}. Events that arrive before the app component has
 * injected its ingestion service are only logged.
 */
public class CognitoTrackManagerImpl implements CognitoTrackManager
{
    private static final String TAG = "CognitoTrackManager";

    /**
     * Default-attribute keys; a caller attribute with the same key replaces them for that one
     * event.
     */
    private static final String USER_ID = "userId";
    private static final String USERNAME = "username";

    private final Context mContext;
    private final LocationUtils mLocationUtils;
    private final PreferencesManager.LanravoManager mLanravoPreferencesManager;
    private final PreferencesManager.UserManager mUserPreferencesManager;
    private final DeviceUtils mDeviceUtils;

    /**
     * ConcurrentHashMap rejects null values, which is why putDefaultAttribute removes a key
     * instead of storing null.
     */
    private final Map<String, String> mDefaultAttributes = new ConcurrentHashMap<>();

    /**
     * Wall-clock start of the open foreground span; 0 means no span is open.
     */
    private long mSessionStartTime;

    public CognitoTrackManagerImpl(Context context, LocationUtils locationUtils,
                                   PreferencesManager.LanravoManager lanravoPreferencesManager,
                                   PreferencesManager.UserManager userPreferencesManager,
                                   DeviceUtils deviceUtils)
    {
        mContext = context.getApplicationContext();
        mLocationUtils = locationUtils;
        mLanravoPreferencesManager = lanravoPreferencesManager;
        mUserPreferencesManager = userPreferencesManager;
        mDeviceUtils = deviceUtils;
    }

    @Override
    public void trackEvent(String name)
    {
        // No attributes, metrics or essential flag, but the event still carries the default
        // attributes.
        trackEvent(name, null, null, false);
    }

    @Override
    public void trackEvent(String name, Map<String, ?> attributes, Map<String, ?> metrics)
    {
        // Example: attributes {"level": 3} become {"level": "3"}, and metrics {"score": "12.5"}
        // become {"score": 12.5}.
        trackEvent(name, toStringAttributes(attributes), toDoubleMetrics(metrics), false);
    }

    @Override
    public void trackEvent(String name, Map<String, String> attributes, Map<String, Double> metrics, boolean essential)
    {
        // The copy lets caller values win for this event only and leaves the shared defaults
        // untouched.
        Map<String, String> eventAttributes = new HashMap<>(mDefaultAttributes);
        if (attributes != null)
        {
            eventAttributes.putAll(attributes);
        }

        // Null while the app component is still injecting its members.
        EventIngestionService eventIngestionService = LanravoApplicationDelegate.getEventIngestionService();
        // Looked up on every event, so sending starts once the service exists; events dropped
        // before then are not queued or retried.
        if (eventIngestionService == null)
        {
            ContraUtils.log(TAG, "w", "Event ingestion not available, event not sent: " + name);
            return;
        }

        ContraUtils.log(TAG, "d", "trackEvent: " + name);
        // Metrics are passed as given, not merged with anything, and may be null when the caller
        // gave none.
        eventIngestionService.sendEvent(name, eventAttributes, metrics, essential);
    }

    /**
     * Reads the signed-in user again and stores its id and name as default attributes; they are
     * removed when no user is stored.
     */
    @Override
    public void addDependentAttributes()
    {
        // A missing preferences manager counts as no signed-in user, so both user keys are
        // removed.
        User user = (mUserPreferencesManager != null) ? mUserPreferencesManager.getUser() : null;
        putDefaultAttribute(USER_ID, (user != null) ? user.getId() : null);
        putDefaultAttribute(USERNAME, (user != null) ? user.getUsername() : null);
    }

    @Override
    public void onResumeSession()
    {
        mSessionStartTime = System.currentTimeMillis();
        addDependentAttributes();
        ContraUtils.log(TAG, "d", "session resumed");
    }

    @Override
    public void onPauseSession()
    {
        // Example: resumed at 1000 and paused at 4500 logs 3500 ms. A pause with no open span logs
        // 0, and the reset makes a repeated pause log 0 too.
        long sessionLength = (mSessionStartTime > 0) ? System.currentTimeMillis() - mSessionStartTime : 0;
        mSessionStartTime = 0;
        ContraUtils.log(TAG, "d", "session paused after " + sessionLength + " ms");
    }

    private void putDefaultAttribute(String key, String value)
    {
        if (value != null)
        {
            mDefaultAttributes.put(key, value);
        }
        else
        {
            mDefaultAttributes.remove(key);
        }
    }

    private static Map<String, String> toStringAttributes(Map<String, ?> attributes)
    {
        if (attributes == null)
        {
            return null;
        }

        Map<String, String> result = new HashMap<>();
        for (Map.Entry<String, ?> entry : attributes.entrySet())
        {
            // Null values stay as null entries; every other value becomes its String.valueOf text.
            result.put(entry.getKey(), (entry.getValue() != null) ? String.valueOf(entry.getValue()) : null);
        }
        return result;
    }

    /**
     * Numbers are taken as they are, strings are parsed; other values are left out.
     */
    private static Map<String, Double> toDoubleMetrics(Map<String, ?> metrics)
    {
        if (metrics == null)
        {
            return null;
        }

        Map<String, Double> result = new HashMap<>();
        for (Map.Entry<String, ?> entry : metrics.entrySet())
        {
            Object value = entry.getValue();
            // Example: Integer 7 becomes 7.0, "abc" is logged and skipped, and Booleans or nulls
            // are dropped without a log.
            if (value instanceof Number)
            {
                result.put(entry.getKey(), ((Number) value).doubleValue());
            }
            else if (value instanceof String)
            {
                try
                {
                    result.put(entry.getKey(), Double.parseDouble((String) value));
                }
                catch (NumberFormatException e)
                {
                    ContraUtils.log(TAG, "w", "Metric is not a number: " + entry.getKey());
                }
            }
        }
        return result;
    }
}
