// Stand-in for the libstreaming fork's net.majorkernelpanic.streaming.rtsp.RtspClient, written for this build:
// only the members the SDK calls. The real client publishes the session's video to an RTSP server; this build
// has no video encoder or RTSP engine, so startStream only records the request (and logs it) and sends nothing.
package net.majorkernelpanic.streaming.rtsp;

import android.util.Log;

import net.majorkernelpanic.streaming.Session;

public class RtspClient {
    private static final String TAG = "RtspClient";

    private Session mSession;
    private String mUsername;
    private String mPassword;
    private String mHost;
    private int mPort;
    private String mPath;
    private int mTransport;
    private boolean mStreaming;

    public RtspClient() {
    }

    public void setSession(Session session) {
        mSession = session;
    }

    public void setCredentials(String username, String password) {
        mUsername = username;
        mPassword = password;
    }

    public void setServerAddress(String host, int port) {
        mHost = host;
        mPort = port;
    }

    public void setStreamPath(String path) {
        mPath = path;
    }

    /** 0 = UDP, 1 = TCP. */
    public void setTransportMode(int mode) {
        mTransport = mode;
    }

    public void startStream() {
        mStreaming = true;
        Log.i(TAG, "stand-in: stream to " + mHost + ":" + mPort + mPath + " requested, nothing is sent");
    }

    public void stopStream() {
        mStreaming = false;
    }
}
