// Stand-in for the libstreaming fork's net.majorkernelpanic.streaming.video.VideoQuality, written for this build:
// the size, frame rate and bit rate of the replay video, as the SDK sets them.
package net.majorkernelpanic.streaming.video;

public class VideoQuality {
    public int resX;
    public int resY;
    public int framerate;
    public int bitrate;

    public VideoQuality() {
    }
}
