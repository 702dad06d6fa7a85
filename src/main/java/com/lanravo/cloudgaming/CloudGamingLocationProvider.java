/*
 * Gets locations from a cloud gaming client over a MessageBroker. init subscribes
 * receiveLocationUpdate to the update topic. getCurrentLocation sends a request message, polls a
 * volatile flag until a reply arrives or ten seconds pass, and then returns whatever lastLocation
 * holds. A semaphore lets only one caller send a request at a time, while other callers wait on
 * the same flag. destroy unsubscribes the listener and stops the executor.
 */
package com.lanravo.cloudgaming;

import android.location.Location;
import android.os.Build;
import android.util.Log;

import com.lanravo.util.LocationUtils;
import com.lanravo.util.Rx.RxJavaHelper;
import com.lanravo.util.location.LocationProvider;

import io.reactivex.Observable;

import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Implementation of LocationProvider that requests location data from the cloud gaming client
 * through the MessageBroker and parses the location updates it sends back.
 */
public class CloudGamingLocationProvider implements LocationProvider {
    private final static String TAG = "CgLocProvider";

    private final static String RECEIVE_LOCATION_TOPIC = "LOCATION_UPDATED";
    private final static String REQUEST_LOCATION_TOPIC = "LOCATION_REQUESTED";

    /**
     * Single thread that waits on each future made by getCurrentLocation; destroy shuts it down.
     */
    private final ExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private final Semaphore awaitingLocation = new Semaphore(1);
    private final LocationUtils locationUtils;
    private final MessageBroker broker;

    /**
     * Set by the broker callback, cleared when a request is sent, and polled by
     * requestClientLocation.
     */
    private volatile boolean locationReceived = false;
    private volatile Location lastLocation;
    /**
     * The one listener that init subscribes and destroy unsubscribes: each method reference is a
     * new object, and the broker removes a listener only when it is the same one.
     */
    private final Consumer<JSONObject> locationListener = this::receiveLocationUpdate;

    public CloudGamingLocationProvider(LocationUtils locationUtils) {
        this(locationUtils, MessageBroker.DefaultInstance);
    }

    public CloudGamingLocationProvider(LocationUtils locationUtils, MessageBroker messageBroker) {
        broker = messageBroker;
        // Starts as a Location with no provider and a fixed early time, so getLastLocation returns
        // non-null before the first update.
        lastLocation = new Location((String) null);
        lastLocation.setTime(new Date(1970L).getTime());
        this.locationUtils = locationUtils;
    }

    /**
     * Returns null for null input and also when the LocationUtils formatter throws, so callers get
     * null instead of an exception.
     */
    private String locationToString(Location location) {
        if (null == location) {
            return null;
        }

        try {
            return LocationUtils.locationToString().apply(location);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private void receiveLocationUpdate(JSONObject jo) {
        Log.d(TAG, "Received location update " + jo);

        try {
            Location l = new Location((String) null);
            // The time is when the message arrived here, not a time sent by the client.
            l.setTime((new Date()).getTime());
            // Latitude and longitude are required: getDouble throws when either is missing or not
            // a number, which sends control to the catch block.
            l.setLatitude(jo.getDouble("latitude"));
            l.setLongitude(jo.getDouble("longitude"));
            // Optional fields fall back to the fresh Location's own value, so a missing "speed"
            // leaves speed at 0.
            l.setAccuracy((float) jo.optDouble("accuracy", l.getAccuracy()));
            l.setSpeed((float) jo.optDouble("speed", l.getSpeed()));
            l.setBearing((float) jo.optDouble("heading", l.getBearing()));
            l.setAltitude(jo.optDouble("altitude", l.getAltitude()));
            // The vertical accuracy setter exists only from Android O (API 26), so older devices
            // skip this field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                l.setVerticalAccuracyMeters((float) jo.optDouble("altitudeAccuracy", l.getVerticalAccuracyMeters()));
            }

            // lastLocation is written before the flag, so a waiting thread that sees
            // locationReceived also sees the new location; storeLastLocation then reads it back
            // through getLocation.
            lastLocation = l;
            locationReceived = true;
            locationUtils.storeLastLocation(getLocation());
        } catch (Exception e) {
            Log.e(TAG, "Error when parsing location data", e);
            // On bad data the flag is still set, which ends the wait early, and callers receive
            // null instead of the previous location.
            lastLocation = null;
            locationReceived = true;
        }
    }

    private void requestClientLocation() throws Exception {
        // tryAcquire never blocks: the first caller sends the request and holds the permit, while
        // a concurrent caller skips sending and only shares the wait.
        final boolean acquired = awaitingLocation.tryAcquire();
        if (acquired) {
            Log.d(TAG, "Requesting location from client");
            locationReceived = false;
            broker.sendMessage(REQUEST_LOCATION_TOPIC);
        } else {
            Log.d(TAG, "Awaiting location previously requested");
        }

        // Polls every 500 ms for up to 10 000 ms, about 20 checks; on timeout the method returns
        // normally and the caller gets the previous location.
        final long start = System.currentTimeMillis();
        final long TIMEOUT_MS = 10 * 1000;

        while (!locationReceived && System.currentTimeMillis() - start < TIMEOUT_MS) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Only the caller that acquired the permit releases it, so the permit count never rises
        // above one.
        if (acquired) {
            awaitingLocation.release();
        }
    }

    public void destroy() {
        broker.unsubscribe(RECEIVE_LOCATION_TOPIC, locationListener);
        executor.shutdown();
    }

    public CompletableFuture<Location> getCurrentLocation() {
        // supplyAsync with no executor runs on the common ForkJoinPool, so the polling loop holds
        // a common-pool thread for up to ten seconds.
        CompletableFuture<Location> currentLocation = CompletableFuture.supplyAsync(() -> {
            try {
                requestClientLocation();
            } catch (Exception e) {
                Log.e(TAG, "error when requesting latest location");
                e.printStackTrace();
            }
            return getLastLocation();
        });

        // The executor's single thread blocks on each future in turn until it completes.
        executor.submit(() -> {
            try {
                currentLocation.get();
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        });

        return currentLocation;
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    @Override
    public String getLocation() {
        return locationToString(getLastLocation());
    }

    @Override
    public Observable<String> getLocationUpdateObservable(HashMap<String, Object> contextInfo) {
        // Errors become RxJavaHelper's null observable instead of an error signal.
        return Observable.fromFuture(getCurrentLocation().thenApply(this::locationToString))
                .onErrorResumeNext(RxJavaHelper.getNullObservable());
    }

    @Override
    public Observable<String> getLocationUpdateObservable(HashMap<String, Object> contextInfo,
                                                          long timeout) {
        // timeout comes after onErrorResumeNext, so a timeout error is not caught by it and
        // reaches the subscriber.
        return Observable.fromFuture(getCurrentLocation().thenApply(this::locationToString))
                .onErrorResumeNext(RxJavaHelper.getNullObservable())
                .timeout(timeout, TimeUnit.MILLISECONDS);
    }

    /**
     * Until this runs no reply is received, and each request waits out the full ten seconds.
     */
    public void init() {
        broker.subscribe(RECEIVE_LOCATION_TOPIC, locationListener);
    }
}
