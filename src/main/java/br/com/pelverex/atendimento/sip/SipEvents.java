/*
 * Callback interface through which the SIP layer reports registration changes, call snapshots,
 * incoming and connected calls, and call endings with a reason.
 */
package br.com.pelverex.atendimento.sip;

/** Eventos SIP publicados ao controlador. */
public interface SipEvents {
    void onRegistration(boolean registered);

    void onCall(CallSnapshot call);

    void onIncoming(String callId, String numero, String nome);

    void onOutgoingConnected(String callId);

    void onEnded(String callId, EndReason motivo);

    enum EndReason {
        REMOTE_ENDED,
        ANSWERED_ELSEWHERE,
        UNANSWERED,
        BUSY,
        FAILED,
    }
}
