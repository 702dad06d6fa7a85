/*
 * Holds the replay streaming settings as Gson reads them from the server. Every field has a
 * getter. Setters exist only for bit rate, frame rate, key frame interval and scale, so through
 * this class only those four encoder values can change after parsing. toString formats every field
 * except the login and password, using Locale.US.
 */
package com.lanravo.model;

import com.google.gson.annotations.Expose;

import java.util.Locale;

/**
 * GET /v1/settings/replay: the RTSP ingest server and the encoder settings for replay streaming.
 * The port is a string, as the server sends it.
 */
public class ReplaySettings {

    @Expose
    private boolean betaEnabled;
    /**
     * A key missing from the response leaves these ints at 0 and the string fields at null.
     */
    @Expose
    private int bitRate;
    @Expose
    private int frameRate;
    @Expose
    private int keyFrameInterval;
    @Expose
    private String scale;
    @Expose
    private String host;
    /**
     * No numeric check is made here; a non-numeric port passes through unchanged.
     */
    @Expose
    private String port;
    @Expose
    private String login;
    @Expose
    private String password;
    @Expose
    private String applicationName;
    @Expose
    private String networkProtocol;

    public String getApplicationName() {
        return applicationName;
    }

    public boolean getBetaEnabled() {
        return betaEnabled;
    }

    public int getBitRate() {
        return bitRate;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public String getHost() {
        return host;
    }

    public int getKeyFrameInterval() {
        return keyFrameInterval;
    }

    public String getLogin() {
        return login;
    }

    public String getNetworkProtocol() {
        return networkProtocol;
    }

    public String getPassword() {
        return password;
    }

    public String getPort() {
        return port;
    }

    public String getScale() {
        return scale;
    }

    /**
     * Replaces the parsed value; nothing checks the range, so 0 or a negative value is kept as
     * given.
     */
    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public void setKeyFrameInterval(int keyFrameInterval) {
        this.keyFrameInterval = keyFrameInterval;
    }

    public void setScale(String scale) {
        this.scale = scale;
    }

    /**
     * Used in logs, so the login and password are left out.
     */
    @Override
    public String toString() {
        // Locale.US keeps the %d numbers in ASCII digits whatever the device locale is.
        return String.format(Locale.US, "ReplaySettings: beta enabled: %b" +
                        ", host: %s" +
                        ", port: %s" +
                        ", application: %s" +
                        ", protocol: %s" +
                        ", bit rate: %d" +
                        ", frame rate: %d" +
                        ", key frame interval: %d" +
                        ", scale: %s",
                betaEnabled, host, port, applicationName, networkProtocol, bitRate, frameRate,
                keyFrameInterval, scale);
    }
}
