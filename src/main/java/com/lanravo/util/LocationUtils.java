/*
 * Turns device locations into "latitude,longitude,timestamp" strings and serves them to callers.
 * The constructor picks a platform provider once. getLocationProvider later swaps in a cloud
 * gaming provider when preferences report cloud gaming. The most recent string lives in a static
 * cache that storeLastLocation writes and getLastLocation reads. getLastLocation trusts the cache
 * only while the timestamp in its third field parses. When the cache is rejected, it asks the
 * provider directly, provided the fine location permission is granted.
 */
package com.lanravo.util;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.location.LocationServices;
import com.lanravo.cloudgaming.CloudGamingLocationProvider;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.util.location.FusedLocationProvider;
import com.lanravo.util.location.LegacyLocationProvider;
import com.lanravo.util.location.LocationProvider;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class LocationUtils {
    private static final String TAG = "LOCATION_UTILS";

    /**
     * Timestamps are written in GMT by the static block below. For example, a Location time of 0
     * ms formats as 1970-01-01T00:00:00Z.
     */
    public static final SimpleDateFormat ISO_DATE_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    static {
        ISO_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
    }
    @Inject
    PermissionUtils mPermissions;
    PreferencesManager.LanravoManager mPrefs;
    /**
     * Static, so every LocationUtils instance shares one cached string. storeLastLocation sets it,
     * and getLastLocation clears it when the timestamp check fails.
     */
    private static String sLastLocation;

    private LocationProvider locationProvider = null;

    /**
     * mPermissions is not available here, because it is injected as a field after this constructor
     * returns. The providers built below receive this object before that injection.
     */
    @Inject
    LocationUtils(final Context context, PreferencesManager.LanravoManager prefs) {
        mPrefs = prefs;
        // Android R and up use the FusedLocationProvider, except on Amazon devices;
        // everything else uses the LocationManager based provider
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Build.MANUFACTURER.equalsIgnoreCase("amazon")) {
            locationProvider = new FusedLocationProvider(this, LocationServices.getFusedLocationProviderClient(context), mPrefs);
        } else {
            locationProvider = new LegacyLocationProvider(this, (LocationManager) context.getSystemService(Context.LOCATION_SERVICE), mPrefs);
        }
    }

    public PermissionUtils getLocationPermissionUtils() {
        return mPermissions;
    }

    public LocationProvider getLocationProvider() {
        ContraUtils.log(TAG, "d", "Get Location Provider");
        // The check compares exact classes, so once the cloud gaming provider is installed, later
        // calls return it unchanged. init runs before the provider is stored.
        if (mPrefs.getIsCloudGaming() &&
                locationProvider.getClass() != CloudGamingLocationProvider.class) { // switch to the cloud gaming provider if it is not active yet
            ContraUtils.log(TAG, "d", "CloudGaming: activating location provider on the fly");
            CloudGamingLocationProvider provider = new CloudGamingLocationProvider(this);
            provider.init();
            setLocationProvider(provider);
        }
        return locationProvider;
    }

    public void setLocationProvider(final LocationProvider locationProvider) {
        this.locationProvider = locationProvider;
        Log.d(TAG, "Location provider updated after creation");
    }

    /**
     * Locale.US keeps the decimal separator a dot, so the string always splits into exactly three
     * fields. For example, 12.3456789, -4.5 and time 0 give
     * "12.345679,-4.500000,1970-01-01T00:00:00Z".
     */
    public static Function<Location, String> locationToString() {
        return location -> String.format(Locale.US, "%.6f,%.6f,%s", location.getLatitude(),
                location.getLongitude(), ISO_DATE_FORMAT.format(new Date(location.getTime())));
    }

    public void getForceUpdatedLocation(final Consumer<String> locationConsumer) {
        getForceUpdatedLocation(locationConsumer, /* optionParams= */ null);
    }

    public void getForceUpdatedLocation(final Consumer<String> locationConsumer, HashMap<String, Object> optionParams) {
        // The providers end a failed update without a value (RxJava cannot emit null); the
        // consumer is then given null, which its callers take as "no location".
        getLocationProvider()
                .getLocationUpdateObservable(optionParams)
                .firstElement()
                .subscribe(locationConsumer, error -> locationConsumer.accept(null), () -> locationConsumer.accept(null));
    }

    /**
     * Unlike the other overloads, this subscribes with only a value handler and no firstElement.
     * The consumer therefore gets every emitted value and is never handed null on error or
     * completion.
     */
    public void getForceUpdatedLocationWithTimeout(final Consumer<String> locationConsumer, HashMap<String, Object> optionParams, long timeout) {
        getLocationProvider()
                .getLocationUpdateObservable(optionParams, timeout)
                .subscribe(locationConsumer);
    }

    /**
     * The cached string is returned only when isValidTimestamp passes. Otherwise the cache is
     * cleared, and a fresh provider reading is returned without being stored. Without fine
     * location permission the result is null.
     */
    public String getLastLocation() {
        if (sLastLocation != null && isValidTimestamp()) {
            return sLastLocation;
        } else {
            sLastLocation = null;
        }
        return mPermissions.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                ? getLocationProvider().getLocation() : null;
    }

    public String getStoredLastLocation() {
        return sLastLocation;
    }

    /**
     * The string must split into exactly three comma fields. Any other count, or an unparsable
     * third field, yields false. A parsed time earlier than now yields true.
     */
    private Boolean isValidTimestamp() {
        if (sLastLocation != null) {
            ContraUtils.log(TAG, "d", "Location: " + sLastLocation);
            String[] locationArray = sLastLocation.split(",");
            if (locationArray.length == 3) {
                ContraUtils.log(TAG, "d", "Location timestamp: " + locationArray[locationArray.length - 1]);
                try {
                    Date lastLocation = ISO_DATE_FORMAT.parse(locationArray[locationArray.length - 1]);
                    Date now = new Date();
                    ContraUtils.log(TAG, "d", "Location timestamp is past: " + lastLocation.before(now));
                    return lastLocation.before(now);
                } catch (ParseException | NumberFormatException ex) {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Writes the preference first and then the static cache, so later getLastLocation calls on any
     * instance see this value.
     */
    public void storeLastLocation(String location) {
        mPrefs.setLastLocation(location);
        sLastLocation = location;
    }
}
