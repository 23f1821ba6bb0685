/* Stand-in for WebRTC's native engine, which cannot load on the JVM: one audio PeerConnection. It
 * keeps the JSEP signaling states, writes its SDP from its own state (one audio m-line, direction
 * from the transceiver, an answer's direction from what the remote offer allows), gathers one host
 * candidate after the first local description, refuses SDP it cannot read, and calls its observers
 * from the factory's signaling thread. No media flows. */
package org.webrtc;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.webrtc.RtpTransceiver.RtpTransceiverDirection;

public class PeerConnection {
    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
    }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public static class IceServer {
        public final List<String> urls;

        private IceServer(List<String> urls) {
            this.urls = urls;
        }

        public static Builder builder(String url) {
            return new Builder(url);
        }

        public static class Builder {
            private final String url;

            private Builder(String url) {
                this.url = url;
            }

            public IceServer createIceServer() {
                return new IceServer(Collections.singletonList(url));
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Pattern DIRECAO =
            Pattern.compile("(?m)^a=(sendrecv|sendonly|recvonly|inactive)\\s*$");

    private final Executor sinalizacao;
    private final Observer observer;
    private final List<RtpTransceiver> transceivers = new CopyOnWriteArrayList<>();
    private final long sessao = Math.abs(RANDOM.nextLong() % 1_000_000_000_000L);
    private final String ufrag = hex(2);
    private final String senhaIce = hex(12);
    private final String impressao = hex(32).replaceAll("(..)(?!$)", "$1:").toUpperCase();
    private final int porta = 49152 + RANDOM.nextInt(16383);
    private int versao = 1;
    private SignalingState estado = SignalingState.STABLE;
    private IceGatheringState coleta = IceGatheringState.NEW;
    private SessionDescription localAtual;
    private SessionDescription localPendente;
    private String ofertaRemota;
    private boolean fechada;

    PeerConnection(Executor sinalizacao, Observer observer) {
        this.sinalizacao = sinalizacao;
        this.observer = observer;
    }

    public synchronized SignalingState signalingState() {
        return estado;
    }

    public synchronized SessionDescription getLocalDescription() {
        SessionDescription d = localPendente != null ? localPendente : localAtual;
        if (d == null || coleta != IceGatheringState.COMPLETE || d.description.contains("a=candidate:")) {
            return d;
        }
        return new SessionDescription(d.type, d.description + "a=" + candidato() + "\r\n"
                + "a=end-of-candidates\r\n");
    }

    /**
     * Always makes an audio transceiver, ignores streamIds and the track's kind, and fires no
     * onRenegotiationNeeded, whereas the native addTrack uses the track's media type and signals
     * that renegotiation is needed.
     */
    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        RtpSender sender = new RtpSender(track, new DtmfSender(this));
        transceivers.add(new RtpTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO, sender));
        return sender;
    }

    public List<RtpSender> getSenders() {
        List<RtpSender> senders = new ArrayList<>();
        for (RtpTransceiver t : transceivers) senders.add(t.getSender());
        return senders;
    }

    public List<RtpTransceiver> getTransceivers() {
        return new ArrayList<>(transceivers);
    }

    /**
     * The constraints are not read here, and every offer carries one audio m-line with the same
     * two codecs whatever tracks were added.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        sinalizacao.execute(() -> {
            String sdp;
            synchronized (this) {
                boolean pode = estado == SignalingState.STABLE || estado == SignalingState.HAVE_LOCAL_OFFER;
                sdp = pode ? escrever(direcaoLocal(), true) : null;
            }
            if (sdp == null) sdpObserver.onCreateFailure("createOffer chamado no estado " + estado);
            else sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp));
        });
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        sinalizacao.execute(() -> {
            String sdp = null;
            synchronized (this) {
                if (estado == SignalingState.HAVE_REMOTE_OFFER) {
                    RtpTransceiverDirection local = direcaoLocal();
                    RtpTransceiverDirection oferta = direcaoDe(ofertaRemota);
                    sdp = escrever(RtpTransceiverDirection.de(local.envia() && oferta.recebe(),
                            local.recebe() && oferta.envia()), false);
                }
            }
            if (sdp == null) sdpObserver.onCreateFailure("createAnswer sem oferta remota");
            else sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp));
        });
    }

    /**
     * A PRANSWER is refused here, unlike the native engine, which accepts a local provisional
     * answer after a remote offer; onSignalingChange also fires when the state did not change, as
     * for a second offer in HAVE_LOCAL_OFFER.
     */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription desc) {
        sinalizacao.execute(() -> {
            String erro = null;
            boolean coletar = false;
            synchronized (this) {
                if (desc.type == SessionDescription.Type.ROLLBACK) {
                    if (estado == SignalingState.HAVE_LOCAL_OFFER) localPendente = null;
                    else if (estado == SignalingState.HAVE_REMOTE_OFFER) ofertaRemota = null;
                    else erro = "rollback no estado " + estado;
                    if (erro == null) estado = SignalingState.STABLE;
                } else if (!legivel(desc.description)) {
                    erro = "Failed to parse SessionDescription";
                } else if (desc.type == SessionDescription.Type.OFFER
                        && (estado == SignalingState.STABLE || estado == SignalingState.HAVE_LOCAL_OFFER)) {
                    localPendente = desc;
                    estado = SignalingState.HAVE_LOCAL_OFFER;
                } else if (desc.type == SessionDescription.Type.ANSWER
                        && estado == SignalingState.HAVE_REMOTE_OFFER) {
                    localAtual = desc;
                    ofertaRemota = null;
                    estado = SignalingState.STABLE;
                } else {
                    erro = "setLocalDescription(" + desc.type + ") no estado " + estado;
                }
                if (erro == null && desc.type != SessionDescription.Type.ROLLBACK
                        && coleta == IceGatheringState.NEW) {
                    coleta = IceGatheringState.GATHERING;
                    coletar = true;
                }
            }
            if (erro != null) {
                sdpObserver.onSetFailure(erro);
                return;
            }
            observer.onSignalingChange(signalingState());
            sdpObserver.onSetSuccess();
            if (coletar) coletar();
        });
    }

    /**
     * A remote ROLLBACK or PRANSWER is refused here, though the native engine accepts both, and no
     * onAddTrack fires for the remote audio.
     */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription desc) {
        sinalizacao.execute(() -> {
            String erro = null;
            synchronized (this) {
                if (!legivel(desc.description)) {
                    erro = "Failed to parse SessionDescription";
                } else if (desc.type == SessionDescription.Type.OFFER
                        && (estado == SignalingState.STABLE || estado == SignalingState.HAVE_REMOTE_OFFER)) {
                    ofertaRemota = desc.description;
                    estado = SignalingState.HAVE_REMOTE_OFFER;
                } else if (desc.type == SessionDescription.Type.ANSWER
                        && estado == SignalingState.HAVE_LOCAL_OFFER) {
                    localAtual = localPendente;
                    localPendente = null;
                    estado = SignalingState.STABLE;
                } else {
                    erro = "setRemoteDescription(" + desc.type + ") no estado " + estado;
                }
            }
            if (erro != null) {
                sdpObserver.onSetFailure(erro);
                return;
            }
            observer.onSignalingChange(signalingState());
            sdpObserver.onSetSuccess();
        });
    }

    public void dispose() {
        synchronized (this) {
            fechada = true;
            estado = SignalingState.CLOSED;
        }
        for (RtpTransceiver t : transceivers) t.stop();
    }

    synchronized boolean fechada() {
        return fechada;
    }

    /** One host candidate on loopback, then COMPLETE: GATHER_ONCE does not gather again. */
    private void coletar() {
        // The native engine gathers from local interfaces and the configured ICE servers; here
        // only one loopback host candidate is given, and the RTCConfiguration's servers are never
        // used.
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        observer.onIceCandidate(new IceCandidate("0", 0, candidato()));
        synchronized (this) {
            coleta = IceGatheringState.COMPLETE;
        }
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    private String candidato() {
        return "candidate:1 1 udp 2122260223 127.0.0.1 " + porta + " typ host";
    }

    private RtpTransceiverDirection direcaoLocal() {
        for (RtpTransceiver t : transceivers) {
            if (t.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO && !t.isStopped()) {
                return t.getDirection();
            }
        }
        return RtpTransceiverDirection.INACTIVE;
    }

    private static RtpTransceiverDirection direcaoDe(String sdp) {
        Matcher m = DIRECAO.matcher(sdp.substring(sdp.indexOf("m=audio")));
        if (!m.find()) return RtpTransceiverDirection.SEND_RECV;
        for (RtpTransceiverDirection d : RtpTransceiverDirection.values()) {
            if (d.sdp.equals(m.group(1))) return d;
        }
        return RtpTransceiverDirection.SEND_RECV;
    }

    private static boolean legivel(String sdp) {
        return sdp != null && sdp.startsWith("v=0") && Pattern.compile("(?m)^m=audio \\d+ ").matcher(sdp).find();
    }

    /**
     * The codecs are fixed at opus and telephone-event and an answer always takes setup:active,
     * whereas the native engine answers with the codecs it shares with the offer.
     */
    private String escrever(RtpTransceiverDirection direcao, boolean oferta) {
        return "v=0\r\n"
                + "o=- " + sessao + " " + (++versao) + " IN IP4 127.0.0.1\r\n"
                + "s=-\r\n"
                + "t=0 0\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111 126\r\n"
                + "c=IN IP4 0.0.0.0\r\n"
                + "a=ice-ufrag:" + ufrag + "\r\n"
                + "a=ice-pwd:" + senhaIce + "\r\n"
                + "a=fingerprint:sha-256 " + impressao + "\r\n"
                + "a=setup:" + (oferta ? "actpass" : "active") + "\r\n"
                + "a=mid:0\r\n"
                + "a=" + direcao.sdp + "\r\n"
                + "a=rtcp-mux\r\n"
                + "a=rtpmap:111 opus/48000/2\r\n"
                + "a=rtpmap:126 telephone-event/8000\r\n";
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }
}
