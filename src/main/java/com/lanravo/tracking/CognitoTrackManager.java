package com.lanravo.tracking;

import com.lanravo.activity.home.HomeActivity;

import java.util.Map;

/**
 * The app-wide analytics tracker: named events with string attributes and numeric metrics.
 * The session callbacks (onResumeSession / onPauseSession) bracket HomeActivity's time in the
 * foreground.
 */
public interface CognitoTrackManager extends HomeActivity.CognitoLifecycleOwner
{
    void trackEvent(String name);

    /**
     * Attribute values are sent as strings and metric values as numbers; either map may be null.
     */
    void trackEvent(String name, Map<String, ?> attributes, Map<String, ?> metrics);

    /**
     * @param essential handed on to the ingestion pipeline with the event
     */
    void trackEvent(String name, Map<String, String> attributes, Map<String, Double> metrics, boolean essential);

    /**
     * Refreshes the default attributes that depend on the signed-in user; call after sign-in.
     */
    void addDependentAttributes();
}
