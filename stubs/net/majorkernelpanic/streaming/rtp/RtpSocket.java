// Stand-in for the libstreaming fork's net.majorkernelpanic.streaming.rtp.RtpSocket, written for this build: only
// the member the SDK calls. The stand-in RtspClient sends no packets, so the socket is never throttled.
package net.majorkernelpanic.streaming.rtp;

public class RtpSocket {

    public static boolean isThrottled() {
        return false;
    }
}
