/* Stand-in for WebRTC's native engine, which cannot load on the JVM: DTMF of an audio sender, kept
 * as the tone buffer (no RTP leaves this process). */
package org.webrtc;

public class DtmfSender {
    private final PeerConnection pc;
    private String tones = "";

    DtmfSender(PeerConnection pc) {
        this.pc = pc;
    }

    public boolean canInsertDtmf() {
        return !pc.fechada();
    }

    /** Refuses tones outside 0-9, A-D, *, # and the ',' pause, as the engine does. */
    public synchronized boolean insertDtmf(String tones, int duration, int interToneGap) {
        if (!canInsertDtmf() || !tones.matches("[0-9A-Da-d*#,]*") || duration < 40) return false;
        this.tones = tones;
        return true;
    }

    public synchronized String tones() {
        return tones;
    }
}
