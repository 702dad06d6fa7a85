// Stand-in for the libstreaming fork's net.majorkernelpanic.streaming.video.source.ProjectionVideoSource, written
// for this build: the screen-capture source of a replay, made from the MediaProjection permission result
// (resultCode, data) the SDK got from the user. The stand-in keeps them; it captures nothing.
package net.majorkernelpanic.streaming.video.source;

import android.content.Context;
import android.content.Intent;

public class ProjectionVideoSource {
    private final Context mContext;
    private final int mResultCode;
    private final Intent mData;

    public ProjectionVideoSource(Context context, int resultCode, Intent data) {
        mContext = context;
        mResultCode = resultCode;
        mData = data;
    }
}
