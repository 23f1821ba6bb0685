/*
 * Owns one audio-only WebRTC PeerConnection per call and turns its asynchronous SDP API into
 * callbacks that run on the shared executor. localDescription creates an offer or an answer,
 * chosen by signaling state, and sets it locally. It hands the SDP back only after ICE gathering
 * completes or a timeout fires, so the SDP already carries candidates. setRemote applies the
 * peer's SDP as an answer or an offer, depending on whether a local offer is pending, and skips
 * exact repeats while stable. Hold is expressed only as transceiver direction. close tears
 * everything down once and releases any caller still waiting on gathering.
 */
package br.com.pelverex.atendimento.sip;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.DtmfSender;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/** PeerConnection de áudio por chamada. */
final class NativeMediaSession {
    private static final String TAG = "NativeSip";

    /**
     * Call identifier used in the track and stream labels and in ICE log lines.
     */
    final String id;
    private final ScheduledExecutorService executor;
    private PeerConnection pc;
    private AudioSource source;
    private AudioTrack track;
    /**
     * Set once by close. After that, close returns early and setMuted does nothing.
     */
    private boolean fechada = false;
    /**
     * Guards gatheringDone and waiters, which are touched both from the WebRTC observer callbacks
     * and from close.
     */
    private final Object lock = new Object();
    /**
     * True between a COMPLETE gathering report and the next GATHERING report. It starts false, so
     * the first delivery always parks until gathering or the timeout. close also forces it true.
     */
    private boolean gatheringDone = false;
    /**
     * Delivery actions parked until gathering completes. The observer or close drains and clears
     * them under lock, then runs them outside it.
     */
    private final List<Runnable> waiters = new ArrayList<>();

    private NativeMediaSession(String id, ScheduledExecutorService executor) {
        this.id = id;
        this.executor = executor;
    }

    /**
     * Returns null instead of throwing when the factory gives no PeerConnection or any WebRTC call
     * fails, so callers must null-check. The session's Observer is passed at creation, so
     * gathering events reach this instance from the start.
     */
    static NativeMediaSession criar(Context context, String id, ScheduledExecutorService executor) {
        NativeMediaSession sessao = new NativeMediaSession(id, executor);
        try {
            PeerConnectionFactory factory = RtcFactory.get(context);
            PeerConnection pc = factory.createPeerConnection(RtcFactory.config(), sessao.new Observer());
            if (pc == null) return null;
            sessao.source = factory.createAudioSource(new MediaConstraints());
            sessao.track = factory.createAudioTrack("flx-sip-audio-" + id, sessao.source);
            // Adding the track before any negotiation creates the audio transceiver that
            // aplicarDirecao and sendDtmf later look for. Labels embed the id: for example, id "7"
            // gives track "flx-sip-audio-7" in stream "flx-sip-7".
            pc.addTrack(sessao.track, Collections.singletonList("flx-sip-" + id));
            // pc is assigned last, so if an earlier step throws, the method returns null and no
            // half-built session is handed out.
            sessao.pc = pc;
            return sessao;
        } catch (RuntimeException e) {
            Log.e(TAG, "falha ao criar PeerConnection", e);
            return null;
        }
    }

    // SDP local da última negociação concluída.
    private String lastLocalSdp;

    String lastLocalSdp() {
        return lastLocalSdp;
    }

    boolean estavel() {
        // Reads pc once into a local, so a close that nulls the field mid-call does not change the
        // reference being checked.
        PeerConnection p = pc;
        return p != null && p.signalingState() == PeerConnection.SignalingState.STABLE;
    }

    /** Só devolve true em STABLE, com o mesmo SDP remoto já aplicado. */
    boolean mesmoRemotoEstavel(String remoteSdp) {
        // Exact string equality against lastRemoteSdp, which setRemote records only after a
        // successful apply. A null argument gives false.
        return estavel() && remoteSdp != null && remoteSdp.equals(lastRemoteSdp);
    }

    /** localDescription completa com ICE coletado; direção conforme a espera. */
    void localDescription(boolean espera, SdpCallback cb) {
        PeerConnection p = pc;
        if (p == null) {
            cb.done(null, "sessão de mídia fechada");
            return;
        }
        // Direction is set before the SDP is created, so the generated offer or answer reflects
        // the hold flag.
        aplicarDirecao(espera);
        // With a remote offer pending, the session must answer. In any other state, including
        // STABLE, a fresh offer is created, so one method serves both answering and renegotiating.
        boolean vemOferta = p.signalingState() == PeerConnection.SignalingState.HAVE_REMOTE_OFFER;
        SdpObserver obs = new SdpAdapter() {
            @Override
            public void onCreateSuccess(SessionDescription desc) {
                // WebRTC calls SdpObserver on its own thread, so the result is moved to the
                // executor before aplicarLocal and cb run.
                executor.execute(() -> aplicarLocal(desc, cb));
            }
            @Override
            public void onCreateFailure(String erro) {
                executor.execute(() -> cb.done(null, "falha ao criar SDP: " + erro));
            }
        };
        if (vemOferta) p.createAnswer(obs, new MediaConstraints());
        else p.createOffer(obs, new MediaConstraints());
    }

    /**
     * Applies the created description, then waits for ICE gathering to end so that the SDP
     * returned includes candidates.
     */
    private void aplicarLocal(SessionDescription desc, SdpCallback cb) {
        PeerConnection p = pc;
        if (p == null) {
            cb.done(null, "sessão de mídia fechada");
            return;
        }
        p.setLocalDescription(new SdpAdapter() {
            @Override
            public void onSetSuccess() {
                // Delivery always goes through the executor, whether gathering completion, the
                // timeout or close triggers it.
                quandoColetaTerminar(() -> executor.execute(() -> entregarLocal(cb)));
            }
            @Override
            public void onSetFailure(String erro) {
                executor.execute(() -> cb.done(null, "setLocalDescription falhou: " + erro));
            }
        }, desc);
    }

    private void entregarLocal(SdpCallback cb) {
        PeerConnection p = pc;
        // Reads getLocalDescription again instead of reusing the created desc, because the current
        // local description is the one with gathered candidates. If close ran meanwhile, pc is
        // null and the callback gets an error.
        SessionDescription local = p == null ? null : p.getLocalDescription();
        if (local == null) {
            cb.done(null, "sem localDescription");
            return;
        }
        // Recorded only on success, so lastLocalSdp always matches the last SDP actually handed to
        // a caller.
        lastLocalSdp = local.description;
        cb.done(local.description, null);
    }

    private String lastRemoteSdp;

    /**
     * Reports through cb: null means success, otherwise an error string. A closed session also
     * answers through cb. sdp must be non-null, since equals is called on it.
     */
    void setRemote(String sdp, DoneCallback cb) {
        PeerConnection p = pc;
        if (p == null) {
            cb.done("sessão de mídia fechada");
            return;
        }
        PeerConnection.SignalingState state = p.signalingState();
        // An identical SDP arriving while STABLE is acknowledged without touching WebRTC, so a
        // repeated delivery does not trigger a renegotiation.
        if (state == PeerConnection.SignalingState.STABLE && sdp.equals(lastRemoteSdp)) {
            cb.done(null);
            return;
        }
        // The type is inferred from state. If a local offer is pending, this is its answer; any
        // other state, such as STABLE, treats it as a new OFFER.
        SessionDescription.Type tipo = state == PeerConnection.SignalingState.HAVE_LOCAL_OFFER
                ? SessionDescription.Type.ANSWER : SessionDescription.Type.OFFER;
        p.setRemoteDescription(new SdpAdapter() {
            @Override
            public void onSetSuccess() {
                executor.execute(() -> {
                    // Updated only after success, so a rejected SDP never short-circuits a later
                    // identical retry.
                    lastRemoteSdp = sdp;
                    cb.done(null);
                });
            }
            @Override
            public void onSetFailure(String erro) {
                executor.execute(() -> cb.done(erro != null ? erro : "SDP remoto inválido"));
            }
        }, new SessionDescription(tipo, sdp));
    }

    /**
     * Undoes a pending local offer so signaling goes back to STABLE, then reapplies the
     * transceiver direction for espera. In any other state only the direction changes. The empty
     * adapter ignores the rollback result.
     */
    void rollback(boolean espera) {
        PeerConnection p = pc;
        if (p == null) return;
        if (p.signalingState() == PeerConnection.SignalingState.HAVE_LOCAL_OFFER) {
            p.setLocalDescription(new SdpAdapter(), new SessionDescription(SessionDescription.Type.ROLLBACK, ""));
        }
        aplicarDirecao(espera);
    }

    void setMuted(boolean sim) {
        // Mutes by disabling the local track instead of renegotiating. This is ignored after
        // close.
        if (track != null && !fechada) track.setEnabled(!sim);
    }

    /**
     * Uses the first sender that carries an audio track: 100 ms per tone with 70 ms gaps. It
     * returns after that sender even if DTMF cannot be inserted, and does nothing when there is no
     * such sender.
     */
    void sendDtmf(String digitos) {
        PeerConnection p = pc;
        if (p == null) return;
        for (RtpSender sender : p.getSenders()) {
            MediaStreamTrack t = sender.track();
            if (t != null && "audio".equals(t.kind())) {
                DtmfSender dtmf = sender.dtmf();
                if (dtmf != null && dtmf.canInsertDtmf()) dtmf.insertDtmf(digitos, 100, 70);
                return;
            }
        }
    }

    /** Destruição singular e idempotente: libera também tracks/fontes. */
    void close() {
        if (fechada) return;
        fechada = true;
        List<Runnable> pendentes;
        // gatheringDone is forced true under lock, so any later quandoColetaTerminar runs at once
        // instead of parking a waiter that nobody would release.
        synchronized (lock) {
            gatheringDone = true;
            pendentes = new ArrayList<>(waiters);
            waiters.clear();
        }
        PeerConnection p = pc;
        // pc is nulled before dispose, so every method that reads the field then treats the
        // session as closed.
        pc = null;
        if (track != null) track.setEnabled(false);
        if (p != null) {
            try {
                p.dispose();
            } catch (RuntimeException e) {
                Log.w(TAG, "dispose falhou", e);
            }
        }
        if (source != null) source.dispose();
        source = null;
        track = null;
        // Waiters run last, after pc is null, so each pending localDescription ends in
        // entregarLocal reporting "sem localDescription" instead of hanging.
        for (Runnable r : pendentes) r.run();
    }

    interface SdpCallback {
        void done(String sdp, String erro);
    }

    interface DoneCallback {
        void done(String erro);
    }

    private void aplicarDirecao(boolean espera) {
        // Hold maps to SEND_ONLY and normal talk to SEND_RECV, applied to every audio transceiver
        // that is not stopped. This reads pc directly, so callers check it for null first.
        RtpTransceiver.RtpTransceiverDirection direcao = espera
                ? RtpTransceiver.RtpTransceiverDirection.SEND_ONLY
                : RtpTransceiver.RtpTransceiverDirection.SEND_RECV;
        for (RtpTransceiver t : pc.getTransceivers()) {
            if (t.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO && !t.isStopped()) {
                t.setDirection(direcao);
            }
        }
    }

    /**
     * If gathering is already done, the action runs immediately on the calling thread. Otherwise
     * it is parked and also scheduled after GATHERING_TIMEOUT_MS, so a stalled gathering still
     * delivers whatever candidates exist.
     */
    private void quandoColetaTerminar(Runnable acao) {
        // A coleta concluída e o timeout podem disparar a ação; ela roda uma única vez.
        boolean[] disparado = {false};
        Runnable seguro = () -> {
            // The one-element array is the per-call latch, and its own monitor makes the
            // check-and-set atomic, so the first of the two triggers wins.
            synchronized (disparado) {
                if (disparado[0]) return;
                disparado[0] = true;
            }
            acao.run();
        };
        // The check and the enqueue share lock with the observer, so a COMPLETE arriving between
        // them cannot be missed.
        synchronized (lock) {
            if (!gatheringDone) {
                waiters.add(seguro);
                executor.schedule(seguro, RtcFactory.GATHERING_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                return;
            }
        }
        seguro.run();
    }

    private class Observer implements PeerConnection.Observer {
        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
            // Released actions run after leaving lock, because each one calls into the executor.
            List<Runnable> liberados = null;
            synchronized (lock) {
                if (state == PeerConnection.IceGatheringState.GATHERING) {
                    // A new gathering round makes later deliveries wait again. States other than
                    // GATHERING and COMPLETE leave the flag as it is.
                    gatheringDone = false;
                } else if (state == PeerConnection.IceGatheringState.COMPLETE) {
                    gatheringDone = true;
                    liberados = new ArrayList<>(waiters);
                    waiters.clear();
                }
            }
            if (liberados != null) {
                for (Runnable r : liberados) r.run();
            }
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
            Log.i(TAG, "ICE " + id + " = " + state);
        }

        // Implementações vazias obrigatórias da interface Observer do WebRTC.
        @Override public void onSignalingChange(PeerConnection.SignalingState s) {}
        @Override public void onIceConnectionReceivingChange(boolean r) {}
        @Override public void onIceCandidate(IceCandidate c) {}
        @Override public void onIceCandidatesRemoved(IceCandidate[] c) {}
        @Override public void onAddStream(MediaStream s) {}
        @Override public void onRemoveStream(MediaStream s) {}
        @Override public void onDataChannel(DataChannel c) {}
        @Override public void onRenegotiationNeeded() {}
        @Override public void onAddTrack(RtpReceiver r, MediaStream[] s) {}
    }

    /**
     * No-op SdpObserver that callers subclass to override only what they need. It is used bare
     * where the result is ignored, as in rollback.
     */
    private class SdpAdapter implements SdpObserver {
        @Override public void onCreateSuccess(SessionDescription d) {}
        @Override public void onSetSuccess() {}
        @Override public void onCreateFailure(String e) {}
        @Override public void onSetFailure(String e) {}
    }
}
