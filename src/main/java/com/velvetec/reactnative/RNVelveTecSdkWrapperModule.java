/*
 * Bridges a native location client library into React Native: JavaScript calls the annotated
 * methods, each of which runs its body on the UI thread, configures or queries one shared client
 * instance, and then settles its promise. Request data arrives as a ReadableMap whose keys are
 * read by the helper getters. Those getters throw a RuntimeException for missing required values,
 * and the caller's catch turns it into a promise rejection with the UNEXPECTED code. The module
 * registers itself as the client's listener for results, errors, IP checks, stop notices and
 * Bluetooth problems, and turns each callback into a named event pushed to JavaScript through the
 * app event emitter. The client field stays null until requestGeolocation, startUpdating or
 * startMyIpService creates it, and the query methods answer with defaults until then.
 */
package com.velvetec.reactnative;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;
import com.velvetec.client.CancelReason;
import com.velvetec.client.DependenciesNotFoundException;
import com.velvetec.client.VelveTecClient;
import com.velvetec.client.VelveTecClientBluetoothListener;
import com.velvetec.client.VelveTecClientDeviceConfigListener;
import com.velvetec.client.VelveTecClientException;
import com.velvetec.client.VelveTecClientGeolocationCancellationListener;
import com.velvetec.client.VelveTecClientIpChangeListener;
import com.velvetec.client.VelveTecClientListener;
import com.velvetec.client.VelveTecClientStopUpdatingListener;
import com.velvetec.client.IVelveTecClient;
import com.velvetec.client.PermissionNotGrantedException;
import com.velvetec.client.ReasonCode;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The module itself is every listener the client needs; the init and start methods hand over this
 * instance, so client callbacks land in the on* methods below and leave as JS events.
 */
public class RNVelveTecSdkWrapperModule extends ReactContextBaseJavaModule
        implements VelveTecClientListener,
        VelveTecClientDeviceConfigListener,
        VelveTecClientIpChangeListener,
        VelveTecClientStopUpdatingListener,
        VelveTecClientBluetoothListener {
    /**
     * Kept so callbacks can reach the JS event emitter, since they may arrive long after the
     * ReactMethod that started the work has returned.
     */
    private final ReactApplicationContext mReactContext;
    /**
     * Obtained lazily through the client's getInstance and then reused, so every setter call
     * changes this one object and settings from one request carry into later calls unless
     * overwritten.
     */
    private VelveTecClient mVelveTecClient;

    /**
     * Answer given when the client reports disabled location services; it is overwritten on every
     * initVelveTecClient call, so it reflects only the latest request.
     */
    private Boolean mDisallowGeolocation = false;

    //events names
    private String VELVETEC_GEOLOCATION_AVAILABLE_EVENT = "onGeolocationAvailable";
    /**
     * Each string is an event name JS subscribes to, and each send helper below emits under
     * exactly one of them.
     */
    private String VELVETEC_ERROR_EVENT = "onVelveTecError";
    private String VELVETEC_MYIP_SUCCESS_EVENT = "onMyIpSuccessEvent";
    private String VELVETEC_MYIP_FAILED_EVENT = "onMyIpFailedEvent";
    private String VELVETEC_GEOLOCATION_CANCELLATION_FINISHED_EVENT = "onGeolocationCancellationFinishedEvent";
    private String VELVETEC_GEOLOCATION_STOPPED_UPDATING_EVENT = "onGeolocationStoppedUpdatingEvent";
    private String VELVETEC_GEOLOCATION_BLUETOOTH_ERROR_EVENT = "onGeolocationBluetoothErrorEvent";

    public RNVelveTecSdkWrapperModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
    }

    @Override
    public String getName() {
        // JavaScript looks the module up among the native modules by this string, so changing it
        // breaks every JS caller.
        return "RNVelveTecSdkWrapperModule";
    }

    /**
     * The event is emitted whether or not anything listens, so a JS side that has not yet
     * subscribed to eventName misses it; params becomes the event body.
     */
    private void emitEvent(WritableMap params, String eventName) {
        mReactContext
                .getJSModule(RCTNativeAppEventEmitter.class)
                .emit(eventName, params);
    }


    /**
     * Copies the nested "custom_fields" map into a HashMap, reading every value with getString; a
     * null nested map gives an empty result, which later makes initVelveTecClient clear the
     * client's custom fields. For {"a":"1","b":"2"} the result holds those two entries.
     */
    private HashMap<String, String> extractCustomFieldsForRequestGeolocation(ReadableMap geolocationRequestData) {
        ReadableMap customFields = geolocationRequestData.getMap("custom_fields");
        HashMap<String, String> customFieldsMap = new HashMap<>();

        if (customFields != null) {
            ReadableMapKeySetIterator i = customFields.keySetIterator();

            while (i.hasNextKey()) {
                String key = i.nextKey();
                String value = customFields.getString(key);
                customFieldsMap.put(key, value);
            }
        }

        return customFieldsMap;
    }

    /**
     * Any exception from getBoolean is caught: for a required parameter it becomes a
     * RuntimeException naming the key, for an optional one the given default is returned. For
     * "cancel_if_ls_disabled" with default false, a failed lookup yields false.
     */
    private Boolean getBooleanFromReadableMap(ReadableMap geolocationRequestData,
                                              String parameterName,
                                              Boolean defyaultValue,
                                              boolean isRequired) throws RuntimeException {
        Boolean resultValue;
        try {
            resultValue = geolocationRequestData.getBoolean(parameterName);
            return resultValue;
        } catch (Exception e) {
            if (isRequired) {
                throw new RuntimeException("Error while loading '" + parameterName + "' parameter");
            } else {
                return defyaultValue;
            }
        }
    }

    private String getEnvironmentPrivate() {
        return "react-native";
    }

    /**
     * Lookup failures are handled as in the boolean getter; in addition a required value that is
     * null or only whitespace is rejected with "Not found '<name>' parameter". A required userId
     * of "  " trims to empty and throws, while an optional null value is returned as null.
     */
    private String getStringFromReadableMap(ReadableMap geolocationRequestData,
                                            String parameterName,
                                            String defyaultValue,
                                            boolean isRequired) throws RuntimeException {
        String resultValue;
        try {
            resultValue = geolocationRequestData.getString(parameterName);
        } catch (Exception e) {
            if (isRequired) {
                throw new RuntimeException("Error while loading '" + parameterName + "' parameter");
            } else {
                return defyaultValue;
            }
        }
        // Only required parameters get the blank check, so an optional "" for phoneNumber is
        // passed on unchanged.
        if ((resultValue == null || resultValue.trim().isEmpty()) && isRequired) {
            throw new RuntimeException("Not found '" + parameterName + "' parameter");
        }
        return resultValue;
    }

    /**
     * Runs at the start of requestGeolocation and startUpdating, so each such call re-applies the
     * whole request to the shared client; every exception thrown here reaches that caller's catch
     * block.
     */
    private void initVelveTecClient(ReadableMap geolocationRequestData) throws VelveTecClientException, DependenciesNotFoundException, PermissionNotGrantedException, RuntimeException {
        // A null map from JS is stopped here with a clear message instead of failing inside the
        // first getter.
        if (geolocationRequestData == null) {
            throw new RuntimeException("Not found geolocation arguments");
        }
        // license, userId and reason are required. All reads through custom fields happen before
        // the first setter, so a missing required key aborts while the client still holds the
        // previous request's settings.
        String license = getStringFromReadableMap(geolocationRequestData, "license", null, true);
        String userId = getStringFromReadableMap(geolocationRequestData, "userId", null, true);
        String reasonCode = getStringFromReadableMap(geolocationRequestData, "reason", null, true);
        String userPhoneNumber = getStringFromReadableMap(geolocationRequestData, "phoneNumber", null, false);
        String userSessionID = getStringFromReadableMap(geolocationRequestData, "userSessionId", null, false);

        // Optional flag, false when absent, later returned from onLocationServicesDisabled.
        mDisallowGeolocation = getBooleanFromReadableMap(geolocationRequestData, "cancel_if_ls_disabled", false, false);

        HashMap<String, String> customFields = extractCustomFieldsForRequestGeolocation(geolocationRequestData);

        // First use creates the shared instance; later requests reuse it.
        if (mVelveTecClient == null) {
            mVelveTecClient = VelveTecClient.getInstance(getReactApplicationContext());
        }

        // The event and device-config listeners are set on every request, while the stop-updating
        // and Bluetooth listeners are set only in startUpdating.
        mVelveTecClient.setLicense(license);
        mVelveTecClient.setEventListener(this);
        mVelveTecClient.setDeviceConfigEventListener(this);

        mVelveTecClient.setUserId(userId);
        mVelveTecClient.setGeolocationReason(reasonCode);
        // The optional values may be null and are passed as they are, so a request without
        // phoneNumber or userSessionId hands null to these setters.
        mVelveTecClient.setUserSessionID(userSessionID);
        mVelveTecClient.setUserPhoneNumber(userPhoneNumber);

        // setReasonCode is called only when "reason_code" is present, unlike the "reason" string
        // above, which is set on every call.
        if (geolocationRequestData.hasKey("reason_code")) {
            ReasonCode reason = ReasonCode.fromCode(geolocationRequestData.getString("reason_code"));
            mVelveTecClient.setReasonCode(reason);
        }

        // Both keys must be present; with only one of them setCarbonUrl is not called.
        if (geolocationRequestData.hasKey("carbon_url") &&
                geolocationRequestData.hasKey("carbon_api_key")) {
            String carbonUrl = geolocationRequestData.getString("carbon_url");
            String carbonApiKey = geolocationRequestData.getString("carbon_api_key");
            mVelveTecClient.setCarbonUrl(carbonUrl, carbonApiKey);
        }

        // Clearing before copying makes the client's custom fields equal to this request's map
        // rather than a merge: after {"a":"1"} a request with {"b":"2"} leaves only b.
        mVelveTecClient.getCustomFields().clear();
        for (Map.Entry<String, String> entry : customFields.entrySet()) {
            mVelveTecClient.getCustomFields().put(entry.getKey(), entry.getValue());
        }

    }

    /**
     * Only license and user id are set here. Listeners, reason and custom fields are left as the
     * last initVelveTecClient call set them, on the shared instance.
     */
    private void initVelveTecClientMyIP(ReadableMap velveTecMyIPRequestData) throws VelveTecClientException, DependenciesNotFoundException, PermissionNotGrantedException, RuntimeException {
        // Same null guard as initVelveTecClient; license and userId are required and get the same
        // blank check.
        if (velveTecMyIPRequestData == null) {
            throw new RuntimeException("Not found velvetec client myIP arguments");
        }
        String license = getStringFromReadableMap(velveTecMyIPRequestData, "license", null, true);
        String userId = getStringFromReadableMap(velveTecMyIPRequestData, "userId", null, true);

        if (mVelveTecClient == null) {
            mVelveTecClient = VelveTecClient.getInstance(getReactApplicationContext());
        }
        mVelveTecClient.setLicense(license);
        mVelveTecClient.setUserId(userId);
    }

    /**
     * The code is the name of the Bluetooth callback that fired, so JS tells a disabled radio from
     * a missing permission through one event.
     */
    private void sendBluetoothErrorMessage(String codeBT, String messageBT) {
        WritableMap params = Arguments.createMap();
        params.putString("code", codeBT);
        params.putString("message", messageBT);
        emitEvent(params, this.VELVETEC_GEOLOCATION_BLUETOOTH_ERROR_EVENT);
    }

    /**
     * The error code goes out as a string, and isNeedRetry lets the JS side decide whether to send
     * the request again.
     */
    private void sendErrorMessage(com.velvetec.client.Error error, String message) {
        WritableMap params = Arguments.createMap();
        params.putString("code", String.valueOf(error.getCode()));
        params.putString("message", message);
        params.putBoolean("isNeedRetry", error.isNeedRetry());
        emitEvent(params, this.VELVETEC_ERROR_EVENT);
    }

    /**
     * The location payload is forwarded as the received string under the "data" key.
     */
    private void sendGeoLocationAvaiable(String locationData) {
        WritableMap params = Arguments.createMap();
        params.putString("data", locationData);
        emitEvent(params, this.VELVETEC_GEOLOCATION_AVAILABLE_EVENT);
    }

    /**
     * Used both for real cancellation results and for the "No request to cancel" reply made when
     * no client exists.
     */
    private void sendGeolocationCancellationFinished(boolean isCancelled, String description) {
        WritableMap params = Arguments.createMap();
        params.putBoolean("isCancelled", isCancelled);
        params.putString("description", description);
        emitEvent(params, this.VELVETEC_GEOLOCATION_CANCELLATION_FINISHED_EVENT);
    }

    /**
     * WritableMap offers no long setter, so the timestamp is widened to double; values up to 2^53
     * convert exactly.
     */
    private void sendMyIPFailed(int code, String message, long date) {
        WritableMap params = Arguments.createMap();
        params.putInt("errorCode", code);
        params.putString("errorMessage", message);
        params.putDouble("timestamp", date);
        emitEvent(params, this.VELVETEC_MYIP_FAILED_EVENT);
    }

    private void sendMyIPSuccess(String myipData) {
        WritableMap params = Arguments.createMap();
        params.putString("myIp", myipData);
        emitEvent(params, this.VELVETEC_MYIP_SUCCESS_EVENT);
    }

    /**
     * Same code and message shape as sendErrorMessage but without isNeedRetry.
     */
    private void sendStopUpdatingMessage(com.velvetec.client.Error error, String message) {
        WritableMap params = Arguments.createMap();
        params.putString("code", String.valueOf(error.getCode()));
        params.putString("message", message);
        emitEvent(params, this.VELVETEC_GEOLOCATION_STOPPED_UPDATING_EVENT);
    }

    /**
     * With no client there is nothing to acknowledge, and the promise still resolves.
     */
    @ReactMethod
    public void ackMyIpSuccess(Promise promise) {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mVelveTecClient != null) {
                        mVelveTecClient.ackMyIpSuccess();
                    }
                    promise.resolve("ackMyIpSuccess");
                } catch (final Exception e) {
                    // A client exception carries an Error whose toString becomes the rejection
                    // code; any other exception, such as the RuntimeException from the parameter
                    // getters, is rejected as UNEXPECTED with its own message. The same handling
                    // repeats in every ReactMethod.
                    if (e instanceof VelveTecClientException) {
                        final com.velvetec.client.Error error = ((VelveTecClientException) e).getCode();
                        promise.reject(error.toString(), error.getMessage());
                    } else {
                        promise.reject(com.velvetec.client.Error.UNEXPECTED.toString(), e.getMessage());
                    }
                }
            }
        });
    }

    @ReactMethod
    public void cancelCurrentGeolocation(String cancelReasonCode, String cancelMessage, final Promise promise) {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // With no client the cancellation event is emitted at once with false, and the
                    // promise still resolves.
                    if (mVelveTecClient == null) {
                        sendGeolocationCancellationFinished(false, "No request to cancel");
                    } else {
                        // The JS string is mapped to a CancelReason before the call.
                        CancelReason cancelReason = CancelReason.fromCode(cancelReasonCode);
                        mVelveTecClient.cancelCurrentGeolocation(cancelReason, cancelMessage,
                                new VelveTecClientGeolocationCancellationListener() {
                                    @Override
                                    public void onGeolocationCancellationFinished(boolean a_GeolocationCancelled,
                                                                                  String a_CancellationDescription) {
                                        sendGeolocationCancellationFinished(a_GeolocationCancelled, a_CancellationDescription);
                                    }
                                });
                    }
                    // Resolves as soon as the cancel request is handed over; the outcome arrives
                    // later through the cancellation-finished event.
                    promise.resolve("cancelCurrentGeolocation");
                } catch (final Exception e) {
                    if (e instanceof VelveTecClientException) {
                        final com.velvetec.client.Error error = ((VelveTecClientException) e).getCode();
                        promise.reject(error.toString(), error.getMessage());
                    } else {
                        promise.reject(com.velvetec.client.Error.UNEXPECTED.toString(), e.getMessage());
                    }
                }
            }
        });
    }

    @ReactMethod
    public void getCurrentUserSessionID(Promise promise) {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The empty string is the answer while no client exists.
                    String currentUserSessionID = "";
                    if (mVelveTecClient != null) {
                        currentUserSessionID = mVelveTecClient.getCurrentUserSessionID();
                    }
                    promise.resolve(currentUserSessionID);
                } catch (final Exception e) {
                    if (e instanceof VelveTecClientException) {
                        final com.velvetec.client.Error error = ((VelveTecClientException) e).getCode();
                        promise.reject(error.toString(), error.getMessage());
                    } else {
                        promise.reject(com.velvetec.client.Error.UNEXPECTED.toString(), e.getMessage());
                    }
                }
            }
        });
    }

    @ReactMethod
    public void getReasonCode(Promise promise) {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ReasonCode code = null;
                    if (mVelveTecClient != null) {
                        code = mVelveTecClient.getReasonCode();
                    }
                    // JS receives null both when no client exists and when the client reports no
                    // reason code.
                    if (code == null) {
                        promise.resolve(null);
                    } else {
                        promise.resolve(code.getCode());
                    }
                } catch (final Exception e) {
                    if (e instanceof VelveTecClientException) {
                        final com.velvetec.client.Error error = ((VelveTecClientException) e).getCode();
                        promise.reject(error.toString(), error.getMessage());
                    } else {
                        promise.reject(com.velvetec.client.Error.UNEXPECTED.toString(), e.getMessage());
                    }
                }
            }
        });
    }

    @ReactMethod
    public void invalidateUserSession(Promise promise) {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mVelveTecClient != null) {
                        // Skipped without a client, yet the promise still resolves with the
                        // success text.
                        mVelveTecClient.invalidateUserSession();
                    }
                    promise.resolve("InvalidateUserSession successfully");
                } catch (final Exception e) {
                    if (e instanceof VelveTecClientException) {
                        final com.velvetec.client.Error error = ((VelveTecClientException) e).getCode();
                        promise.reject(error.toString(), error.getMessage());
                    } else {
                        promise.reject(com.velvetec.client.Error.UNEXPECTED.toString(), e.getMessage());
                    }
                }
            }
        });
    }

    @ReactMethod
    public void isGeolocationInProgress(Promise promise) {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // False while no client exists, so JS can ask before any request has been
                    // made.
                    boolean isGeolocationInProgress = false;
                    if (mVelveTecClient != null) {
                        isGeolocationInProgress = mVelveTecClient.isGeolocationInProgress();
                    }
                    promise.resolve(isGeolocationInProgress);
                } catch (final Exception e) {
                    if (e instanceof VelveTecClientException) {
                        final com.velvetec.client.Error error = ((VelveTecClientException) e).getCode();
                        promise.reject(error.toString(), error.getMessage());
                    } else {
                        promise.reject(com.velvetec.client.Error.UNEXPECTED.toString(), e.getMessage());
                    }
                }
            }
        });
    }

    @ReactMethod
    public void isIndoorUpdating(Promise promise) {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean isUpdating = false;
                    if (mVelveTecClient != null) {
                        // Reports the client's isUpdating state, which startUpdating turns on.
                        isUpdating = mVelveTecClient.isUpdating();
                    }
                    promise.resolve(isUpdating);
                } catch (final Exception e) {
                    if (e instanceof VelveTecClientException) {
                        final com.velvetec.client.Error error = ((VelveTecClientException) e).getCode();
                        promise.reject(error.toString(), error.getMessage());
                    } else {
                        promise.reject(com.velvetec.client.Error.UNEXPECTED.toString(), e.getMessage());
                    }
                }
            }
        });
    }

    @ReactMethod
    public void isMyIpServiceRunning(Promise promise) {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean serviceRunning = false;
                    if (mVelveTecClient != null) {
                        // False while no client exists; otherwise the client decides.
                        serviceRunning = mVelveTecClient.isMyIpServiceRunning();
                    }
                    promise.resolve(serviceRunning);
                } catch (final Exception e) {
                    if (e instanceof VelveTecClientException) {
                        final com.velvetec.client.Error error = ((VelveTecClientException) e).getCode();
                        promise.reject(error.toString(), error.getMessage());
                    } else {
                        promise.reject(com.velvetec.client.Error.UNEXPECTED.toString(), e.getMessage());
                    }
                }
            }
        });
    }

    @Override
    public void onBluetoothDisable(String messageBT) {
        // These Bluetooth callbacks can arrive only after startUpdating has registered this module
        // as the Bluetooth listener.
        sendBluetoothErrorMessage("onBluetoothDisable", messageBT);
    }

    @Override
    public void onBluetoothPermissionNotGranted(String messageBT) {
        sendBluetoothErrorMessage("onBluetoothPermissionNotGranted", messageBT);
    }

    @Override
    public void onGeolocationAvailable(String locationData) {
        // Delivered through the event listener that initVelveTecClient sets.
        sendGeoLocationAvaiable(locationData);
    }

    @Override
    public void onGeolocationFailed(com.velvetec.client.Error error, String message) {
        // Failures reported later by the client reach JS as the same error event used for
        // immediate request errors.
        sendErrorMessage(error, message);
    }

    @Override
    public boolean onLocationServicesDisabled(Set<IVelveTecClient.LocationServiceType> locationServiceTypes) {
        // The return value is whatever the last initVelveTecClient call read from
        // "cancel_if_ls_disabled", and false if no request has been made or the key was absent.
        // The set of disabled service types is not consulted.
        return mDisallowGeolocation;
    }

    @Override
    public void onMyIpFailure(int errorCode, String errorMessage, long a_TimeStamp) {
        // The IP callbacks come through the listener passed to startMyIpService.
        sendMyIPFailed(errorCode, errorMessage, a_TimeStamp);
    }

    @Override
    public void onMyIpSuccess(String a_MyIP) {
        sendMyIPSuccess(a_MyIP);
    }

    @Override
    public void onStopUpdating(com.velvetec.client.Error error, String message) {
        // A null or NONE error still produces a stopped-updating event, coded as NONE; for any
        // other error the payload carries the error's own message instead of the message argument.
        if (error != null && error != com.velvetec.client.Error.NONE) {
            sendStopUpdatingMessage(error, error.getMessage());
        } else {
            sendStopUpdatingMessage(com.velvetec.client.Error.NONE, com.velvetec.client.Error.NONE.getMessage());
        }
    }

    @ReactMethod
    public void requestGeolocation(ReadableMap geolocationRequestData, final Promise promise) {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Configuration must precede the request, and it must happen inside the try so
                    // that parameter errors reject the promise.
                    initVelveTecClient(geolocationRequestData);
                    mVelveTecClient.requestGeolocation();
                    promise.resolve("Request GeoLocation successfully");
                } catch (final Exception e) {
                    if (e instanceof VelveTecClientException) {
                        final com.velvetec.client.Error error = ((VelveTecClientException) e).getCode();
                        promise.reject(error.toString(), error.getMessage());
                        // Client errors here both reject the promise and emit onVelveTecError, so
                        // JS sees the same failure through both channels.
                        sendErrorMessage(error, error.getMessage());
                    } else {
                        promise.reject(com.velvetec.client.Error.UNEXPECTED.toString(), e.getMessage());
                    }
                }
            }
        });
    }

    @ReactMethod
    public void startMyIpService(ReadableMap velveTecMyIPRequestData, final Promise promise) {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only license and user id are applied before the service starts.
                    initVelveTecClientMyIP(velveTecMyIPRequestData);
                    // This module is passed as the IP change listener, so results arrive in
                    // onMyIpSuccess and onMyIpFailure.
                    mVelveTecClient.startMyIpService(RNVelveTecSdkWrapperModule.this);
                    promise.resolve("startMyIpService successfully");
                } catch (final Exception e) {
                    if (e instanceof VelveTecClientException) {
                        final com.velvetec.client.Error error = ((VelveTecClientException) e).getCode();
                        promise.reject(error.toString(), error.getMessage());
                    } else {
                        promise.reject(com.velvetec.client.Error.UNEXPECTED.toString(), e.getMessage());
                    }
                }
            }
        });
    }

    @ReactMethod
    public void startUpdating(ReadableMap geolocationRequestData, final Promise promise) {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    initVelveTecClient(geolocationRequestData);
                    // Listeners are registered before startUpdating so that the earliest stop or
                    // Bluetooth callbacks already reach this module.
                    mVelveTecClient.setStopUpdatingListener(RNVelveTecSdkWrapperModule.this);
                    mVelveTecClient.setBluetoothListener(RNVelveTecSdkWrapperModule.this);
                    mVelveTecClient.startUpdating();
                    promise.resolve("Start updating successfully");
                } catch (final Exception e) {
                    if (e instanceof VelveTecClientException) {
                        final com.velvetec.client.Error error = ((VelveTecClientException) e).getCode();
                        promise.reject(error.toString(), error.getMessage());
                        // As in requestGeolocation, a client error is reported both as a rejection
                        // and as an error event.
                        sendErrorMessage(error, error.getMessage());
                    } else {
                        promise.reject(com.velvetec.client.Error.UNEXPECTED.toString(), e.getMessage());
                    }
                }
            }
        });
    }

    @ReactMethod
    public void stopMyIpService(final Promise promise) {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mVelveTecClient != null) {
                        // Without a client nothing is stopped, and the promise still resolves.
                        mVelveTecClient.stopMyIpService();
                    }
                    promise.resolve("stopMyIpServer");
                } catch (final Exception e) {
                    if (e instanceof VelveTecClientException) {
                        final com.velvetec.client.Error error = ((VelveTecClientException) e).getCode();
                        promise.reject(error.toString(), error.getMessage());
                    } else {
                        promise.reject(com.velvetec.client.Error.UNEXPECTED.toString(), e.getMessage());
                    }
                }
            }
        });

    }

    @ReactMethod
    public void stopUpdating(ReadableMap geolocationRequestData, final Promise promise) {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mVelveTecClient != null) {
                        // Without a client nothing happens and the promise resolves; client errors
                        // are both rejected and emitted as error events.
                        mVelveTecClient.stopUpdating();
                    }
                    promise.resolve("Stop updating");
                } catch (final Exception e) {
                    if (e instanceof VelveTecClientException) {
                        final com.velvetec.client.Error error = ((VelveTecClientException) e).getCode();
                        promise.reject(error.toString(), error.getMessage());
                        sendErrorMessage(error, error.getMessage());
                    } else {
                        promise.reject(com.velvetec.client.Error.UNEXPECTED.toString(), e.getMessage());
                    }
                }
            }
        });
    }
}
