/*
 * Lazily builds one process-wide PeerConnectionFactory and supplies the RTC settings every call
 * session uses. On first use, get initializes WebRTC with the application context and wires in a
 * Java audio device module with hardware echo cancellation and noise suppression. Later calls
 * return the cached factory. config gives unified-plan SDP, one public STUN server, mandatory RTCP
 * multiplexing and single-pass candidate gathering.
 */
package br.com.pelverex.atendimento.sip;

import android.content.Context;

import java.util.Collections;
import java.util.List;

import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SoftwareVideoDecoderFactory;
import org.webrtc.SoftwareVideoEncoderFactory;
import org.webrtc.audio.JavaAudioDeviceModule;

final class RtcFactory {
    static final List<PeerConnection.IceServer> ICE_SERVERS = Collections.singletonList(
            PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer());
    /**
     * Upper bound NativeMediaSession waits for ICE gathering before delivering its local SDP
     * anyway.
     */
    static final long GATHERING_TIMEOUT_MS = 2500L;

    private static PeerConnectionFactory factory;

    private RtcFactory() {}

    /**
     * Synchronized so that concurrent first calls cannot initialize WebRTC twice.
     */
    static synchronized PeerConnectionFactory get(Context context) {
        if (factory != null) return factory;
        Context app = context.getApplicationContext();
        PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(app).createInitializationOptions());
        JavaAudioDeviceModule adm = JavaAudioDeviceModule.builder(app)
                .setUseHardwareAcousticEchoCanceler(true)
                .setUseHardwareNoiseSuppressor(true)
                .createAudioDeviceModule();
        factory = PeerConnectionFactory.builder()
                .setAudioDeviceModule(adm)
                .setVideoEncoderFactory(new SoftwareVideoEncoderFactory())
                .setVideoDecoderFactory(new SoftwareVideoDecoderFactory())
                .createPeerConnectionFactory();
        return factory;
    }

    static PeerConnection.RTCConfiguration config() {
        PeerConnection.RTCConfiguration cfg = new PeerConnection.RTCConfiguration(ICE_SERVERS);
        cfg.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        cfg.bundlePolicy = PeerConnection.BundlePolicy.BALANCED;
        cfg.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        // Gathering runs once and then reports COMPLETE, which is what releases waiting SDP
        // deliveries.
        cfg.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_ONCE;
        return cfg;
    }
}
