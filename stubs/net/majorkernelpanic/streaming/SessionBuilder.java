// Stand-in for the libstreaming fork's net.majorkernelpanic.streaming.SessionBuilder, written for this build: only
// the members the SDK calls. A shared builder whose settings make the next Session.
package net.majorkernelpanic.streaming;

import android.content.Context;

import net.majorkernelpanic.streaming.video.source.ProjectionVideoSource;

public class SessionBuilder {
    public static final int VIDEO_NONE = 0;
    public static final int VIDEO_H264 = 1;
    public static final int AUDIO_NONE = 0;

    private static SessionBuilder sInstance;

    private Context mContext;
    private int mAudioEncoder = AUDIO_NONE;
    private int mVideoEncoder = VIDEO_NONE;
    private int mPreviewOrientation;
    private ProjectionVideoSource mVideoSource;

    public static synchronized SessionBuilder getInstance() {
        if (sInstance == null) {
            sInstance = new SessionBuilder();
        }
        return sInstance;
    }

    public SessionBuilder setContext(Context context) {
        mContext = context;
        return this;
    }

    public SessionBuilder setAudioEncoder(int audioEncoder) {
        mAudioEncoder = audioEncoder;
        return this;
    }

    public SessionBuilder setVideoEncoder(int videoEncoder) {
        mVideoEncoder = videoEncoder;
        return this;
    }

    public SessionBuilder setPreviewOrientation(int orientation) {
        mPreviewOrientation = orientation;
        return this;
    }

    public SessionBuilder setVideoSource(ProjectionVideoSource videoSource) {
        mVideoSource = videoSource;
        return this;
    }

    /**
     * Ignores the stored audio encoder and preview orientation, unlike libstreaming, whose build()
     * adds an audio stream for a set audio encoder and applies the orientation to the video
     * stream.
     */
    public Session build() {
        return new Session(mContext, mVideoSource, mVideoEncoder);
    }
}
