// Stand-in for com.velvetec.client.VelveTecClient (the VelveTec geolocation compliance client SDK), written for this
// build: only the members the SDK's RN module (com.velvetec.reactnative) and com.velvetec.internal use. The vendor's
// client asks the vendor's service; this one answers from the device's own state: the newest last-known location
// of the enabled location providers, the active network, and the device's own IP address. Results reach the
// listeners on the main thread, as posted tasks.
package com.velvetec.client;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class VelveTecClient implements IVelveTecClient {
    /** The location service type holder com.velvetec.internal reads; the stand-in has none. */
    public static keySet values;

    private static VelveTecClient sInstance;

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, String> mCustomFields = new HashMap<>();

    private String mLicense;
    private String mUserId;
    private String mGeolocationReason;
    private String mUserSessionId;
    private String mUserPhoneNumber;
    private ReasonCode mReasonCode;
    private String mCarbonUrl;
    private String mCarbonApiKey;

    private VelveTecClientListener mEventListener;
    private VelveTecClientDeviceConfigListener mDeviceConfigListener;
    private VelveTecClientStopUpdatingListener mStopUpdatingListener;
    private VelveTecClientBluetoothListener mBluetoothListener;
    private VelveTecClientIpChangeListener mIpChangeListener;

    private Runnable mGeolocationTask;
    private boolean mUpdating;
    private boolean mMyIpServiceRunning;

    private VelveTecClient(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized VelveTecClient getInstance(Context context)
            throws VelveTecClientException, DependenciesNotFoundException, PermissionNotGrantedException {
        if (!hasLocationPermission(context)) {
            throw new PermissionNotGrantedException(Error.LOCATION_PERMISSION_NOT_GRANTED.getMessage());
        }
        if (sInstance == null) {
            sInstance = new VelveTecClient(context);
        }
        return sInstance;
    }

    public void setLicense(String license) {
        mLicense = license;
    }

    public void setEventListener(VelveTecClientListener listener) {
        mEventListener = listener;
    }

    public void setDeviceConfigEventListener(VelveTecClientDeviceConfigListener listener) {
        mDeviceConfigListener = listener;
    }

    public void setStopUpdatingListener(VelveTecClientStopUpdatingListener listener) {
        mStopUpdatingListener = listener;
    }

    public void setBluetoothListener(VelveTecClientBluetoothListener listener) {
        mBluetoothListener = listener;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public void setGeolocationReason(String reason) {
        mGeolocationReason = reason;
    }

    public void setUserSessionID(String userSessionId) {
        mUserSessionId = userSessionId;
    }

    public String getCurrentUserSessionID() {
        return mUserSessionId;
    }

    public void invalidateUserSession() {
        mUserSessionId = null;
    }

    public void setUserPhoneNumber(String phoneNumber) {
        mUserPhoneNumber = phoneNumber;
    }

    public void setReasonCode(ReasonCode reasonCode) {
        mReasonCode = reasonCode;
    }

    public ReasonCode getReasonCode() {
        return mReasonCode;
    }

    public void setCarbonUrl(String url, String apiKey) {
        mCarbonUrl = url;
        mCarbonApiKey = apiKey;
    }

    /** Extra fields sent with each geolocation; the caller edits this map. */
    public Map<String, String> getCustomFields() {
        return mCustomFields;
    }

    public boolean isGeolocationInProgress() {
        return mGeolocationTask != null;
    }

    /** One geolocation; its result reaches the event listener. */
    public void requestGeolocation() throws VelveTecClientException {
        if (mGeolocationTask != null) {
            throw new VelveTecClientException(Error.GEOLOCATION_IN_PROGRESS);
        }
        mGeolocationTask = new Runnable() {
            @Override
            public void run() {
                mGeolocationTask = null;
                geolocate();
            }
        };
        mMainHandler.post(mGeolocationTask);
    }

    public void cancelCurrentGeolocation(CancelReason reason, String message,
                                         final VelveTecClientGeolocationCancellationListener listener) {
        final boolean cancelled = mGeolocationTask != null;
        if (cancelled) {
            mMainHandler.removeCallbacks(mGeolocationTask);
            mGeolocationTask = null;
        }
        final String description = cancelled
                ? "Geolocation cancelled (" + reason + "): " + message
                : "No geolocation in progress";
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onGeolocationCancellationFinished(cancelled, description);
            }
        });
    }

    public boolean isUpdating() {
        return mUpdating;
    }

    /** Continuous updating: the stand-in geolocates once when it starts. */
    public void startUpdating() throws VelveTecClientException {
        mUpdating = true;
        if (mGeolocationTask == null) {
            requestGeolocation();
        }
    }

    public void stopUpdating() {
        if (!mUpdating) {
            return;
        }
        mUpdating = false;
        final VelveTecClientStopUpdatingListener listener = mStopUpdatingListener;
        if (listener != null) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onStopUpdating(Error.NONE, "Updating stopped");
                }
            });
        }
    }

    public boolean isMyIpServiceRunning() {
        return mMyIpServiceRunning;
    }

    /** Reports the device's IP address of its active network to the listener. */
    public void startMyIpService(final VelveTecClientIpChangeListener listener) {
        mIpChangeListener = listener;
        mMyIpServiceRunning = true;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mMyIpServiceRunning || mIpChangeListener != listener) {
                    return;
                }
                String ip = isNetworkConnected() ? deviceIpAddress() : null;
                if (ip != null) {
                    listener.onMyIpSuccess(ip);
                } else {
                    listener.onMyIpFailure(Error.NETWORK_NOT_AVAILABLE.getCode(),
                            Error.NETWORK_NOT_AVAILABLE.getMessage(), System.currentTimeMillis());
                }
            }
        });
    }

    /** The caller got the my-IP result; nothing more is owed for it. */
    public void ackMyIpSuccess() {
    }

    public void stopMyIpService() {
        mMyIpServiceRunning = false;
        mIpChangeListener = null;
    }

    private void geolocate() {
        VelveTecClientListener listener = mEventListener;
        if (!hasLocationPermission(mContext)) {
            fail(listener, Error.LOCATION_PERMISSION_NOT_GRANTED);
            return;
        }
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (!isLocationEnabled(locationManager)) {
            VelveTecClientDeviceConfigListener configListener = mDeviceConfigListener;
            Set<LocationServiceType> disabled = EnumSet.of(LocationServiceType.LOCATION);
            if (configListener != null && configListener.onLocationServicesDisabled(disabled)) {
                fail(listener, Error.LOCATION_SERVICES_DISABLED);
                return;
            }
        }
        Location location = newestLastKnownLocation(locationManager);
        if (location == null) {
            fail(listener, Error.LOCATION_NOT_AVAILABLE);
            return;
        }
        if (listener != null) {
            listener.onGeolocationAvailable(locationData(location));
        }
    }

    private void fail(VelveTecClientListener listener, Error error) {
        if (listener != null) {
            listener.onGeolocationFailed(error, error.getMessage());
        }
    }

    private String locationData(Location location) {
        try {
            JSONObject data = new JSONObject();
            data.put("latitude", location.getLatitude());
            data.put("longitude", location.getLongitude());
            data.put("accuracy", location.hasAccuracy() ? (double) location.getAccuracy() : JSONObject.NULL);
            data.put("provider", location.getProvider());
            data.put("timestamp", location.getTime());
            data.put("userId", mUserId);
            data.put("userSessionId", mUserSessionId);
            data.put("reason", mGeolocationReason);
            data.put("reasonCode", mReasonCode != null ? mReasonCode.getCode() : null);
            data.put("customFields", new JSONObject(mCustomFields));
            JSONObject network = new JSONObject();
            NetworkInfo info = activeNetworkInfo();
            network.put("connected", info != null && info.isConnected());
            network.put("type", info != null ? info.getTypeName() : null);
            data.put("network", network);
            return data.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean isLocationEnabled(LocationManager locationManager) {
        if (locationManager == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return locationManager.isLocationEnabled();
        }
        return !locationManager.getProviders(true).isEmpty();
    }

    private static Location newestLastKnownLocation(LocationManager locationManager) {
        if (locationManager == null) {
            return null;
        }
        Location newest = null;
        try {
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        return newest;
    }

    private NetworkInfo activeNetworkInfo() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
    }

    private boolean isNetworkConnected() {
        NetworkInfo info = activeNetworkInfo();
        return info != null && info.isConnected();
    }

    private static String deviceIpAddress() {
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            if (networkInterfaces == null) {
                return null;
            }
            for (NetworkInterface networkInterface : Collections.list(networkInterfaces)) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            return null;
        }
        return null;
    }
}
