/* Stand-in for WebRTC's native engine, which cannot load on the JVM: the sender of a local track. */
package org.webrtc;

public class RtpSender {
    private final MediaStreamTrack track;
    private final DtmfSender dtmf;

    RtpSender(MediaStreamTrack track, DtmfSender dtmf) {
        this.track = track;
        this.dtmf = dtmf;
    }

    public MediaStreamTrack track() {
        return track;
    }

    public DtmfSender dtmf() {
        return dtmf;
    }
}
