// Stand-in for the libstreaming fork's net.majorkernelpanic.streaming.Session, written for this build: only the
// member the SDK calls. A session as SessionBuilder configured it, with its video track.
package net.majorkernelpanic.streaming;

import android.content.Context;

import net.majorkernelpanic.streaming.video.VideoStream;
import net.majorkernelpanic.streaming.video.source.ProjectionVideoSource;

public class Session {
    private final Context mContext;
    private final ProjectionVideoSource mVideoSource;
    private final VideoStream mVideoTrack;

    Session(Context context, ProjectionVideoSource videoSource, int videoEncoder) {
        mContext = context;
        mVideoSource = videoSource;
        mVideoTrack = videoEncoder == SessionBuilder.VIDEO_NONE ? null : new VideoStream();
    }

    public VideoStream getVideoTrack() {
        return mVideoTrack;
    }
}
