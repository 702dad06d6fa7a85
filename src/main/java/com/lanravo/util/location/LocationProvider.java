/*
 * Common contract for location lookups. getLocation returns a location string or null.
 * getLocationUpdateObservable emits one fresh fix, with LOCATION_UPDATE_TIMEOUT milliseconds as
 * its default limit.
 */
package com.lanravo.util.location;

import io.reactivex.Observable;

import java.util.HashMap;

public interface LocationProvider {

    int LOCATION_UPDATE_TIMEOUT = 10000;
    String TITLE_KEY = "title";
    String MESSAGE_KEY = "message";
    String SETTINGS_MESSAGE_KEY = "settings_message";

    String getLocation();

    Observable<String> getLocationUpdateObservable(HashMap<String, Object> params);

    Observable<String> getLocationUpdateObservable(HashMap<String, Object> params, long timeout);
}
