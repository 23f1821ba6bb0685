/* Stand-in for WebRTC's native engine, which cannot load on the JVM: an m-line's transceiver; its
 * direction is what the SDP that PeerConnection writes says. */
package org.webrtc;

/**
 * Unlike the native transceiver, setDirection fires no renegotiation, and stop only sets a flag
 * that PeerConnection reads to skip this transceiver when it picks a direction for SDP.
 */
public class RtpTransceiver {
    public enum RtpTransceiverDirection {
        SEND_RECV("sendrecv"), SEND_ONLY("sendonly"), RECV_ONLY("recvonly"), INACTIVE("inactive");

        final String sdp;

        RtpTransceiverDirection(String sdp) {
            this.sdp = sdp;
        }

        boolean envia() {
            return this == SEND_RECV || this == SEND_ONLY;
        }

        boolean recebe() {
            return this == SEND_RECV || this == RECV_ONLY;
        }

        static RtpTransceiverDirection de(boolean envia, boolean recebe) {
            if (envia) return recebe ? SEND_RECV : SEND_ONLY;
            return recebe ? RECV_ONLY : INACTIVE;
        }
    }

    private final MediaStreamTrack.MediaType mediaType;
    private final RtpSender sender;
    private volatile RtpTransceiverDirection direction = RtpTransceiverDirection.SEND_RECV;
    private volatile boolean stopped;

    RtpTransceiver(MediaStreamTrack.MediaType mediaType, RtpSender sender) {
        this.mediaType = mediaType;
        this.sender = sender;
    }

    public MediaStreamTrack.MediaType getMediaType() {
        return mediaType;
    }

    public RtpSender getSender() {
        return sender;
    }

    public boolean isStopped() {
        return stopped;
    }

    public RtpTransceiverDirection getDirection() {
        return direction;
    }

    public boolean setDirection(RtpTransceiverDirection direction) {
        if (stopped) return false;
        this.direction = direction;
        return true;
    }

    void stop() {
        stopped = true;
    }
}
