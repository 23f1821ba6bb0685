/*
 * Mutable dialog state for one SIP call, keyed by its SIP Call-ID and paired with the id exposed
 * to the app. Identity fields are fixed at construction. Tags, route set, CSeq counter, retry
 * counters and re-INVITE bookkeeping change as messages flow. snapshot projects it into a
 * CallSnapshot.
 */
package br.com.pelverex.atendimento.sip;

import java.util.ArrayList;
import java.util.List;

/** Estado de uma call-leg SIP, isolado por Call-ID. */
final class SipCall {
    enum State {
        RINGING("ringing"), ANSWERING("answering"), EARLY("early"), CONNECTED("connected"), ENDED("ended");

        /**
         * Lowercase name published as CallSnapshot.estado. ENDED maps to the value that
         * CallSnapshot.encerrada tests.
         */
        final String js;

        State(String js) {
            this.js = js;
        }
    }

    final String sipCallId;
    final String fluxCallId;
    final boolean outgoing;
    final String localTag;
    final String numero;
    final String localUri;
    final String remoteUri;

    String nome;
    String remoteTag;
    String remoteTarget = "";
    List<String> routeSet = new ArrayList<>();
    NativeMediaSession media;
    SipMessage invite;
    State state = State.RINGING;
    int localCseq = 1;
    int tentativas200 = 0;
    int authTentativas = 0;
    boolean emEspera = false;
    boolean mudoUsuario = false;
    boolean reinvitePendente = false;
    boolean reinvite491 = false;
    // Estado do reinvite de espera em voo.
    SipMessage reinvite;
    SipMessage reinviteExpirado;
    NativeSip.HoldCallback reinviteFim;
    String ultima200;
    int reinviteAuth = 0;
    // Último ACK de reinvite enviado e o seu CSeq.
    String ultimoAckReinvite;
    /**
     * Starts at -1, before any re-INVITE ACK is recorded.
     */
    int ultimoAckReinviteCseq = -1;
    boolean reinviteEspera = false;

    SipCall(
            String sipCallId,
            String fluxCallId,
            boolean outgoing,
            String localTag,
            String localUri,
            String remoteUri,
            String numero
    ) {
        this.sipCallId = sipCallId;
        this.fluxCallId = fluxCallId;
        this.outgoing = outgoing;
        this.localTag = localTag;
        this.localUri = localUri;
        this.remoteUri = remoteUri;
        this.numero = numero;
    }

    boolean ativa() {
        return state != State.ENDED;
    }

    /**
     * Request target: the learned remoteTarget, or remoteUri while none is known.
     */
    String alvo() {
        return remoteTarget.isEmpty() ? remoteUri : remoteTarget;
    }

    /**
     * Publishes fluxCallId, not the SIP Call-ID. Direction becomes "saida" or "entrada", and a
     * null nome becomes an empty string.
     */
    CallSnapshot snapshot() {
        return new CallSnapshot(
                fluxCallId,
                state.js,
                outgoing ? "saida" : "entrada",
                numero,
                nome == null ? "" : nome,
                emEspera
        );
    }
}
