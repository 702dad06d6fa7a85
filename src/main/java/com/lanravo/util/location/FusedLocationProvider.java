/*
 * Supplies device location as strings through the Google Play services fused location client.
 * getLocation blocks while an io thread reads the last known fix. getLocationUpdateObservable
 * requests one fresh high-accuracy fix and first asks for the fine location permission if it is
 * missing. Both paths convert each Location with LocationUtils.locationToString, save it through
 * locationUtils.storeLastLocation and log the stored value, so later readers see the latest fix.
 * Failures never reach callers as errors: they become null or whatever
 * RxJavaHelper.getNullObservable emits.
 */
package com.lanravo.util.location;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static com.google.android.gms.location.LocationRequest.PRIORITY_HIGH_ACCURACY;

import android.location.Location;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Tasks;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.LocationUtils;
import com.lanravo.util.Rx.RxJavaHelper;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class FusedLocationProvider implements LocationProvider {

    private static final String TAG = "FusedLocationProvider";

    private final LocationUtils locationUtils;
    private final PreferencesManager.LanravoManager mLanravoPreferences;
    private final FusedLocationProviderClient locationProviderClient;

    public FusedLocationProvider(final LocationUtils locationUtils,
                                 final FusedLocationProviderClient locationProviderClient,
                                 final PreferencesManager.LanravoManager mLanravoPreferences) {
        this.locationUtils = locationUtils;
        this.mLanravoPreferences = mLanravoPreferences;
        this.locationProviderClient = locationProviderClient;
    }


    /**
     * Waits at most 2 seconds for availability, but the getLastLocation await that follows has no
     * limit. When no fix is cached, it emits the string kept in mLanravoPreferences. Otherwise it
     * emits the freshly stored string, read back from locationUtils rather than converted again.
     */
    private ObservableOnSubscribe<String> getLastLocationObservableOnSubscribe() {
        return emitter -> {
            if (emitter.isDisposed()) {
                return;
            }

            try {
                final LocationAvailability availability = Tasks.await(locationProviderClient.getLocationAvailability(), 2L, TimeUnit.SECONDS);
                if (availability != null && availability.isLocationAvailable()) {
                    final Location location = Tasks.await(locationProviderClient.getLastLocation());
                    if (location == null) {
                        ContraUtils.log(TAG, "w", "getLastLocation() returns null");
                        emitter.onNext(mLanravoPreferences.getLastLocation());
                        emitter.onComplete();
                    } else {
                        locationUtils.storeLastLocation(LocationUtils.locationToString().apply(location));
                        logLocation("getLocation");
                        emitter.onNext(locationUtils.getStoredLastLocation());
                        emitter.onComplete();
                    }
                } else {
                    // An unavailable fix is treated as an error, which getLocation turns into a
                    // null result.
                    emitter.onError(new Exception("Location unavailable"));
                }
            } catch (Exception e) {
                ContraUtils.log(TAG, "e", e, "getLocation error");
                emitter.onError(e);
            }
        };
    }

    private ObservableOnSubscribe<Location> getLocationObservableOnSubscribe(final HashMap<String, Object> params) {
        return (ObservableOnSubscribe<Location>) emitter -> {
            // Emits only while the subscriber is still present, and supplies a generic exception
            // when a failed task carries none.
            final OnCompleteListener<Location> listener = task -> {
                if (!emitter.isDisposed()) {
                    if (task.isSuccessful()) {
                        emitter.onNext(task.getResult());
                        emitter.onComplete();
                    } else {
                        final Exception exception = task.getException() != null ? task.getException() : new Exception("Location task failed");
                        emitter.onError(exception);
                    }
                }
            };
            ContraUtils.log(TAG, "i", "Request Single Location Update");
            final CancellationTokenSource source = new CancellationTokenSource();
            // Disposing the subscription cancels the pending getCurrentLocation request through
            // this token.
            emitter.setCancellable(() -> source.cancel());

            if (!locationUtils.getLocationPermissionUtils().hasPermission(ACCESS_FINE_LOCATION)) {
                final String title = (String) params.get(LocationProvider.TITLE_KEY);
                final String message = (String) params.get(LocationProvider.MESSAGE_KEY);
                final String settingsMessage = (String) params.get(LocationProvider.SETTINGS_MESSAGE_KEY);

                // The permission request runs asynchronously. Title, message and settings text are
                // read from params under the LocationProvider keys and are null when a key is
                // absent.
                locationUtils.getLocationPermissionUtils().requestLocationPermission(title, message, settingsMessage, (type, isGranted) -> {
                    if (isGranted) {
                        // tryOnError does nothing once the emitter has terminated, so a failed
                        // task that reaches both the complete listener and this failure listener
                        // produces a single error.
                        locationProviderClient.getCurrentLocation(PRIORITY_HIGH_ACCURACY, source.getToken())
                                .addOnCompleteListener(listener)
                                .addOnFailureListener(emitter::tryOnError);
                    } else {
                        try {
                            // Records a denial for coarse location only when that permission is
                            // also absent, then fails the stream.
                            mLanravoPreferences.setHasDeniedPermission(ACCESS_COARSE_LOCATION, !locationUtils.getLocationPermissionUtils().hasPermission(ACCESS_COARSE_LOCATION));
                            emitter.onError(new Exception("Location Permission Denied"));
                        } catch (Exception e) {
                            ContraUtils.log(TAG, "e", e, "getForceUpdatedLocation error");
                        }
                    }
                });
            } else {
                locationProviderClient.getCurrentLocation(PRIORITY_HIGH_ACCURACY, source.getToken())
                        .addOnCompleteListener(listener)
                        .addOnFailureListener(emitter::tryOnError);
            }
        };
    }


    private void logLocation(final String methodCallerInfo) {
        ContraUtils.log(TAG, "i", String.format("%s: %s", methodCallerInfo, locationUtils.getStoredLastLocation()));
    }

    @Override
    public String getLocation() {
        // Without the fine location permission, returns null at once instead of prompting.
        if (!locationUtils.getLocationPermissionUtils().hasPermission(ACCESS_FINE_LOCATION)) {
            return null;
        }
        // Blocks the calling thread while the work runs on an io scheduler. Errors are replaced by
        // RxJavaHelper.getNullObservable(), and blockingFirst supplies null when nothing is
        // emitted.
        return Observable.create(getLastLocationObservableOnSubscribe())
                .subscribeOn(Schedulers.io())
                .onErrorResumeNext(RxJavaHelper.getNullObservable())
                .blockingFirst(null);
    }

    @Override
    public Observable<String> getLocationUpdateObservable(final HashMap<String, Object> params) {
        // Uses LOCATION_UPDATE_TIMEOUT, which is 10000 ms.
        return getLocationUpdateObservable(params, LOCATION_UPDATE_TIMEOUT);
    }

    @Override
    public Observable<String> getLocationUpdateObservable(final HashMap<String, Object> params, final long timeout) {
        // Order matters here. The millisecond timeout covers both the permission prompt and the
        // fix, and the error is logged before being swallowed. Conversion and storing run on the
        // main thread. share lets concurrent subscribers reuse one request. Because
        // onErrorResumeNext comes after share, a timeout or denial reaches each subscriber as the
        // null replacement.
        return Observable.create(getLocationObservableOnSubscribe(params))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .timeout(timeout, TimeUnit.MILLISECONDS)
                .doOnError(e -> ContraUtils.log(TAG, "e", e, "getLocationError"))
                .map(LocationUtils.locationToString())
                .doOnNext(locationUtils::storeLastLocation)
                .doFinally(() -> logLocation("getLocationUpdateObservable"))
                .share()
                .onErrorResumeNext(RxJavaHelper.getNullObservable());
    }
}
