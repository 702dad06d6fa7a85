/*
 * Supplies device location as strings through the platform LocationManager. getLocation returns
 * the string cached in locationUtils or, if there is none, the newest last-known fix across all
 * providers. getLocationUpdateObservable asks for one update and prompts for the fine location
 * permission when it is missing. Update callbacks arrive on a private HandlerThread, which is
 * created on demand and quit once no request is active. Each new fix is saved through
 * locationUtils.storeLastLocation.
 */
package com.lanravo.util.location;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;

import com.lanravo.storage.PreferencesManager;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.LocationUtils;
import com.lanravo.util.Rx.RxJavaHelper;

import io.reactivex.MaybeSource;
import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Action;
import io.reactivex.functions.BiFunction;

import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("Convert2MethodRef")
public class LegacyLocationProvider implements LocationProvider {

    private static final String TAG = "LegacyLocationProvider";
    private static final String LOCATION_HANDLER_THREAD = "location.handlerThread";
    private final LocationUtils locationUtils;
    private final LocationManager mLocationManager;
    private final PreferencesManager.LanravoManager mLanravoPreferences;

    private HandlerThread mHandlerThread = null;
    /**
     * Number of subscribed update streams not yet finished, changed only inside synchronized
     * methods.
     */
    private int mActiveRequests = 0;

    public LegacyLocationProvider(final LocationUtils locationUtils,
                                  final LocationManager mLocationManager,
                                  final PreferencesManager.LanravoManager mLanravoPreferences) {
        this.locationUtils = locationUtils;
        this.mLanravoPreferences = mLanravoPreferences;
        this.mLocationManager = mLocationManager;
    }
    /**
     * Keeps the fix with the later timestamp and picks l2 on a tie. When only one is non-null,
     * returns that one. Example: times 1000 and 2000 give the second, and two nulls give null.
     */
    private BiFunction<Location, Location, Location> compareLocations() {
        return (l1, l2) -> (l1 != null && l2 != null) ?
                (l1.getTime() <= l2.getTime() ? l2 : l1) : (l1 == null && l2 == null ? null : (l1 == null ? l2 : l1));
    }

    private Criteria getCriteria() {
        final Criteria criteria = new Criteria();
        criteria.setPowerRequirement(Criteria.POWER_LOW); // Chose your desired power consumption level.
        criteria.setAccuracy(Criteria.ACCURACY_COARSE); // Choose your accuracy requirement.

        return criteria;
    }

    private ObservableOnSubscribe<Location> getLocationObservableOnSubscribe(final HashMap<String, Object> params) {
        return emitter -> {
            final LanravoLocationListener listener = new LanravoLocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    emitter.onNext(location);
                    emitter.onComplete();
                }

                @Override
                public void onProviderDisabled(String provider) {
                    emitter.onError(new Throwable("onProviderDisabled: " + provider));
                }
            };
            ContraUtils.log(TAG, "i", "Request Single Location Update");
            // Removing the listener on dispose stops a pending single update from firing later.
            emitter.setCancellable(() -> mLocationManager.removeUpdates(listener));

            if (!locationUtils.getLocationPermissionUtils().hasPermission(ACCESS_FINE_LOCATION)) {
                final String title = (String) params.get(LocationProvider.TITLE_KEY);
                final String message = (String) params.get(LocationProvider.MESSAGE_KEY);
                final String settingsMessage = (String) params.get(LocationProvider.SETTINGS_MESSAGE_KEY);

                locationUtils.getLocationPermissionUtils().requestLocationPermission(title, message, settingsMessage, (type, isGranted) -> {
                    if (isGranted) {
                        // The prompt is asynchronous, so the subscriber may have left in the
                        // meantime. Registering after disposal would leave the listener attached,
                        // because the cancellable has already run.
                        if (!emitter.isDisposed()) {
                            mLocationManager.requestSingleUpdate(getCriteria(), listener, getLooperSafely());
                        }
                    } else {
                        try {
                            // Stores a denial for coarse location only when that permission is
                            // also missing, then fails the stream.
                            mLanravoPreferences.setHasDeniedPermission(ACCESS_COARSE_LOCATION, !locationUtils.getLocationPermissionUtils().hasPermission(ACCESS_COARSE_LOCATION));
                            emitter.onError(new Exception("Location Permission Denied"));
                        } catch (Exception e) {
                            ContraUtils.log(TAG, "e", e, "getForceUpdatedLocation error");
                        }
                    }
                });
            } else {
                mLocationManager.requestSingleUpdate(getCriteria(), listener, getLooperSafely());
            }
        };
    }

    private Looper getLooperSafely() {
        // A thread stopped by quitHandlerThreadSafely is dead, so a later request starts a fresh
        // thread instead of using a quit looper.
        if (mHandlerThread == null || !mHandlerThread.isAlive()) {
            mHandlerThread = new HandlerThread(LOCATION_HANDLER_THREAD);
            mHandlerThread.start();
        }
        return mHandlerThread.getLooper();
    }

    private MaybeSource<String> getMaybeStoredLocation() {
        return observer -> observer.onSuccess(mLanravoPreferences.getLastLocation());
    }

    /**
     * Returned as an Action so it can be passed straight to doFinally. The stored location is read
     * when the action runs, not when it is built.
     */
    private Action logLocation(final String methodCallerInfo) {
        return () ->
                ContraUtils.log(TAG, "i", String.format(Locale.getDefault(),
                        "%s: %s", methodCallerInfo, locationUtils.getStoredLastLocation()));
    }

    private synchronized void quitHandlerThreadSafely() {
        // Example: two streams raise the count to 2. When the first finishes, the count drops to 1
        // and the thread keeps running. When the second finishes, the count reaches 0 and the
        // thread quits. Clamping at 0 keeps extra calls from pushing the count negative.
        mActiveRequests--;
        if (mActiveRequests <= 0 && mHandlerThread != null) {
            mActiveRequests = 0;
            mHandlerThread.quitSafely();
        }
    }

    private synchronized void onRequestStarted() {
        mActiveRequests++;
    }


    @Override
    public String getLocation() {
        if (!locationUtils.getLocationPermissionUtils().hasPermission(ACCESS_FINE_LOCATION)) {
            return null;
        }

        final String location;
        // A cached string wins, so providers are queried only when nothing has been stored yet.
        if (locationUtils.getStoredLastLocation() != null) {
            location = locationUtils.getStoredLastLocation();
        } else {
            // Drops providers with no last-known fix and reduces the rest to the newest. If none
            // remain, the preferences value is used instead. The result is stored and logged
            // before blockingGet returns it.
            location = Observable.fromIterable(mLocationManager.getAllProviders())
                    .filter(provider -> mLocationManager.getLastKnownLocation(provider) != null)
                    .map(mLocationManager::getLastKnownLocation)
                    .reduce(compareLocations())
                    .map(LocationUtils.locationToString())
                    .switchIfEmpty(getMaybeStoredLocation())
                    .doOnSuccess(locationUtils::storeLastLocation)
                    .doFinally(logLocation("getLocation"))
                    .blockingGet();
        }
        return location;
    }

    @Override
    public Observable<String> getLocationUpdateObservable(final HashMap<String, Object> params) {
        return getLocationUpdateObservable(params, LOCATION_UPDATE_TIMEOUT);
    }

    @Override
    public Observable<String> getLocationUpdateObservable(final HashMap<String, Object> params, final long timeout) {
        // doOnSubscribe and doFinally sit before share, so the request count rises once per shared
        // upstream subscription. It falls when that subscription ends by success, error, timeout
        // or disposal. The timeout counts milliseconds from subscription, including time spent on
        // the permission prompt.
        return Observable.create(getLocationObservableOnSubscribe(params))
                .map(LocationUtils.locationToString())
                .timeout(timeout, TimeUnit.MILLISECONDS)
                .doOnNext(locationUtils::storeLastLocation)
                .doOnSubscribe(d -> onRequestStarted())
                .doFinally(() -> quitHandlerThreadSafely())
                .doFinally(logLocation("getLocationUpdateObservable"))
                .share()
                .onErrorResumeNext(RxJavaHelper.getNullObservable());
    }

    /**
     * Adapter with empty status and provider-enabled callbacks, so the anonymous listener only
     * handles a new fix and a disabled provider.
     */
    abstract static class LanravoLocationListener implements LocationListener {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }
    }

}
