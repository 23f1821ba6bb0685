/*
 * Represents one self-managed Telecom call and forwards every system event to CallCenter together
 * with its callId. All answer variants map to answer. Every reject, disconnect and abort variant
 * maps to hangup, and the reason or message is dropped. Audio changes go to audioMudou with the
 * mute flag, or with null when only the endpoint changed. It also keeps the latest active and
 * available audio endpoints, which CallCenter reads back through endpointAtual() and endpoints().
 */
package br.com.pelverex.atendimento.telecom;

import android.telecom.CallAudioState;
import android.telecom.CallEndpoint;
import android.telecom.Connection;

import java.util.ArrayList;
import java.util.List;

/**
 * Conexão self-managed do Telecom; cada evento do sistema é repassado ao {@link CallCenter}.
 */
final class FluxConnection extends Connection {

    private final CallCenter center;
    final String callId;
    final boolean outgoing;

    /** Endpoints de áudio publicados pelo Telecom; sempre a lista mais recente. */
    private final List<Object> endpoints = new ArrayList<>();

    /** Endpoint ativo, guardado como Object (CallEndpoint só existe a partir do Android 14). */
    private Object endpointAtual;

    /** Último estado de mudo visto pelo Telecom; null até a primeira leitura. */
    Boolean ultimoMudoTelecom;

    FluxConnection(CallCenter center, String callId, boolean outgoing) {
        this.center = center;
        this.callId = callId;
        this.outgoing = outgoing;
        // Self-managed means the app draws its own call UI, which is why Telecom calls
        // onShowIncomingCallUi.
        setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
        setConnectionCapabilities(
                Connection.CAPABILITY_HOLD
                | Connection.CAPABILITY_SUPPORT_HOLD
                | Connection.CAPABILITY_MUTE);
        // Marks the call as VoIP so Telecom uses communication audio mode rather than a cellular
        // call path.
        setAudioModeIsVoip(true);
    }

    @Override
    public void onShowIncomingCallUi() {
        center.mostrarEntrada(callId);
    }

    @Override
    public void onAnswer() {
        center.answer(callId);
    }

    /**
     * The video state is ignored, and any answer is treated as audio.
     */
    @Override
    public void onAnswer(int videoState) {
        center.answer(callId);
    }

    @Override
    public void onReject() {
        center.hangup(callId);
    }

    @Override
    public void onReject(int rejectReason) {
        center.hangup(callId);
    }

    @Override
    public void onReject(String rejectMessage) {
        center.hangup(callId);
    }

    @Override
    public void onDisconnect() {
        center.hangup(callId);
    }

    @Override
    public void onAbort() {
        center.hangup(callId);
    }

    @Override
    public void onHold() {
        center.hold(callId, true, null);
    }

    @Override
    public void onUnhold() {
        center.hold(callId, false, null);
    }

    @Override
    public void onSilence() {
        center.silenciar();
    }

    @Override
    public void onPlayDtmfTone(char c) {
        center.dtmf(callId, String.valueOf(c));
    }

    /**
     * Passes the Telecom mute flag. CallCenter gets this same connection so it can compare against
     * ultimoMudoTelecom.
     */
    @Override
    public void onCallAudioStateChanged(CallAudioState state) {
        center.audioMudou(this, state.isMuted());
    }

    @Override
    public void onCallEndpointChanged(CallEndpoint endpoint) {
        endpointAtual = endpoint;
        // Null instead of a mute value signals that only the route changed.
        center.audioMudou(this, null);
    }

    @Override
    public void onAvailableCallEndpointsChanged(List<CallEndpoint> disponiveis) {
        // Clearing first keeps only the newest list, so removed devices do not linger.
        endpoints.clear();
        endpoints.addAll(disponiveis);
    }

    @Override
    public void onMuteStateChanged(boolean isMuted) {
        center.audioMudou(this, isMuted);
    }

    /**
     * Returns null until Telecom reports a first endpoint. The cast is only valid where
     * CallEndpoint exists.
     */
    CallEndpoint endpointAtual() {
        return (CallEndpoint) endpointAtual;
    }

    /**
     * Returns a fresh copy, so callers cannot change the stored list.
     */
    List<CallEndpoint> endpoints() {
        List<CallEndpoint> out = new ArrayList<>();
        for (Object endpoint : endpoints) out.add((CallEndpoint) endpoint);
        return out;
    }
}
