package com.velvetec.internal;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.Map;
import java.util.UUID;

/**
 * Location service type with its name, a generated uuid and timing information.
 */
public final class IVelveTecClient$LocationServiceType {

    private long elapsed;

    private String name;

    private long startTicks;

    private String uuid;

    public IVelveTecClient$LocationServiceType() {
    }

    /**
     * Creates a new location service type by name, assigning a random uuid and
     * recording the start time.
     *
     * @param name the name of the location service.
     */
    public IVelveTecClient$LocationServiceType(String name) {
        try {
            this.name = name;
            this.uuid = UUID.randomUUID().toString();
            long startTime;
            try {
                startTime = (Long) ((Class) com.velvetec.client.getCode.CancelReason(
                        (ViewConfiguration.getScrollBarFadeDuration() >> 16) + 62,
                        View.resolveSizeAndState(0, 0, 0) + 11027,
                        (char) ((android.os.Process.myPid() >> 22) + 30574))).getMethod(
                        "init", (Class[]) null).invoke(null, (Object[]) null);
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }
            this.startTicks = startTime;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Gets the elapsed time recorded for the location service.
     *
     * @return the elapsed time.
     */
    public final long getCode() {
        return this.elapsed;
    }

    /**
     * Gets the name of the location service.
     *
     * @return the location service name.
     */
    public final String valueOf() {
        return this.name;
    }

    /**
     * Gets the internally-assigned uuid for the location service.
     *
     * @return the uuid for the location service.
     */
    public final String values() {
        return this.uuid;
    }

    /**
     * Gets the start time for the location service.
     *
     * @return the service start time.
     */
    public final long BuildConfig() {
        return this.startTicks;
    }

    /**
     * Records the time between the start of this location service and the
     * geolocation request start found in the given request context.
     *
     * @return the current location service type, or null if there is none.
     */
    public static IVelveTecClient$LocationServiceType BuildConfig(Map<String, Map<String, Object>> requestContext) {
        try {
            IVelveTecClient$LocationServiceType locationServiceType = null;
            if (requestContext != null) {
                Exception error = null;
                try {
                    com.velvetec.client.keySet client = com.velvetec.client.VelveTecClient.values;
                    if (client != null) {
                        locationServiceType = client.BuildConfig();
                    }
                } catch (Exception e) {
                    error = e;
                }
                if (error == null && locationServiceType != null) {
                    try {
                        long requestStart;
                        try {
                            long elapsedCpuTime = android.os.Process.getElapsedCpuTime();
                            requestStart = (Long) ((Class) com.velvetec.client.getCode.CancelReason(
                                    TextUtils.indexOf("", '0', 0) + 63,
                                    11027 - Color.green(0),
                                    (char) ((elapsedCpuTime < 0L ? -1 : elapsedCpuTime == 0L ? 0 : 1) + 30573))).getMethod(
                                    "getCode", new Class[]{Map.class, String.class}).invoke(null, new Object[]{requestContext, "request.geolocation.start"});
                        } catch (Throwable e) {
                            Throwable cause = e.getCause();
                            if (cause != null) {
                                throw cause;
                            }
                            throw e;
                        }
                        locationServiceType.elapsed = requestStart - locationServiceType.startTicks;
                    } catch (Exception e) {
                        error = e;
                    }
                }
                if (error != null) {
                    try {
                        ((Class) com.velvetec.client.getCode.CancelReason(41 - (android.os.Process.myTid() >> 22), 10023 - MotionEvent.axisFromString(""), (char) (12278 - (ViewConfiguration.getMaximumDrawingCacheSize() >> 24)))).getMethod("values", new Class[]{Throwable.class, String.class, Object[].class}).invoke(null, new Object[]{error, "An error occurred while record geolocate delta time. Details: {0}.", new Object[]{error.getMessage()}});
                    } catch (Throwable e) {
                        Throwable cause = e.getCause();
                        if (cause != null) {
                            throw cause;
                        }
                        throw e;
                    }
                }
            }
            return locationServiceType;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Rethrows any throwable unchanged without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
