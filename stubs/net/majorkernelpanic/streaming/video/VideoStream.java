// Stand-in for the libstreaming fork's video track of a Session (net.majorkernelpanic.streaming.video), written
// for this build: only the member the SDK calls. It keeps the quality the SDK asks for.
package net.majorkernelpanic.streaming.video;

public class VideoStream {
    private VideoQuality mQuality = new VideoQuality();

    public void setVideoQuality(VideoQuality videoQuality) {
        mQuality = videoQuality;
    }
}
