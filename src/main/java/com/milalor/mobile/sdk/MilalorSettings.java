package com.milalor.mobile.sdk;

import android.util.Log;

/**
 * Configuration of a recording session: the app token and flavour that label every segment, the
 * log level and where segments are uploaded.
 */
public final class MilalorSettings {

    /**
     * Minimum priority of log lines, on android.util.Log's scale. DISABLED lies above every level,
     * so nothing is logged.
     */
    public enum LogLevel {
        VERBOSE(Log.VERBOSE),
        DEBUG(Log.DEBUG),
        INFO(Log.INFO),
        DISABLED(Log.ASSERT + 1);

        public final int priority;

        LogLevel(int priority) {
            this.priority = priority;
        }
    }

    /**
     * The environment segments are labelled with; any flavour but PRODUCTION is sent as "stage".
     */
    public enum MilalorFlavor {
        PRODUCTION(1),
        DEVELOPMENT(2);

        public final int value;

        MilalorFlavor(int value) {
            this.value = value;
        }
    }

    /**
     * Receives each finished segment as JSON instead of the upload.
     */
    public interface JsonSegmentCallback {
        void onJsonSegment(String metaJson, String payloadJson);
    }

    private final String appToken;
    private final MilalorFlavor flavor;
    private LogLevel logLevel = LogLevel.INFO;
    private String uploadUrl;
    /**
     * -1: no limit on the segments of a session.
     */
    private int maxSegments = -1;
    private String wrapper;
    private String wrapperVersion;
    private JsonSegmentCallback callback;

    private MilalorSettings(String appToken, MilalorFlavor flavor) {
        this.appToken = appToken;
        this.flavor = flavor;
    }

    public static MilalorSettings create(String appToken, MilalorFlavor flavor) {
        return new MilalorSettings(appToken, flavor);
    }

    public MilalorSettings setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
        return this;
    }

    /**
     * The https URL segments are posted to; when none is set, Milalor.initialize takes it from the
     * application's meta-data "milalor_upload_url".
     */
    public MilalorSettings setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
        return this;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public String getAppToken() {
        return appToken;
    }

    public MilalorFlavor getFlavor() {
        return flavor;
    }

    public int getMaxSegments() {
        return maxSegments;
    }

    public String getWrapper() {
        return wrapper;
    }

    public String getWrapperVersion() {
        return wrapperVersion;
    }

    public JsonSegmentCallback getCallback() {
        return callback;
    }
}
