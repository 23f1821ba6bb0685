package br.com.pelverex.atendimento.sip;

import java.util.concurrent.TimeUnit;

/**
 * Espera (hold) SIP por re-INVITE dentro do diálogo de uma chamada de
 * {@link NativeSip}. O re-INVITE reutiliza Call-ID/From/To do diálogo;
 * {@code falha()} limpa o estado da negociação e desfaz SDP e mudo.
 */
final class SipHold {
    // Atraso antes de repetir o re-INVITE após um 491.
    private static final long ESPERA_491_MS = 2500;
    // Tempo limite da transação do re-INVITE.
    private static final long TIMEOUT_REINVITE_S = 32;

    private final NativeSip sip;

    SipHold(NativeSip sip) { this.sip = sip; }

    /** Re-INVITE recebido do par dentro do diálogo. */
    void reInviteRecebido(SipCall call, SipMessage msg) {
        NativeMediaSession m = call.media;
        // Without a media session there is nothing to negotiate, so the offer is refused with 488.
        if (m == null) { sip.responder(msg, 488, "Not Acceptable Here", null, null, ""); return; }
        // While our own re-INVITE is outstanding or being prepared, or the media is not stable,
        // the peer gets 491 so it backs off and retries later.
        if (call.reinvite != null || call.reinvitePendente || !m.estavel()) {
            sip.responder(msg, 491, "Request Pending", null, null, "");
            return;
        }
        // O Contact do re-INVITE atualiza o alvo remoto do diálogo.
        String contact = msg.header("Contact");
        if (contact != null) call.remoteTarget = SipUtil.uri(contact);
        // These extras are used only on the 200 answers below. The error replies carry no Contact
        // or SDP.
        String[][] extras = {{"Contact", sip.contato()}, {"Content-Type", "application/sdp"}};
        // Oferta vazia ou igual à remota estável: responde com o último SDP local.
        String cached = m.lastLocalSdp();
        if (cached != null && (msg.body.isEmpty() || m.mesmoRemotoEstavel(msg.body))) {
            sip.responder(msg, 200, "OK", null, extras, cached);
            return;
        }
        // Applying the remote offer is asynchronous. A rejected offer gets 488 and leaves the
        // local description untouched.
        m.setRemote(msg.body, err -> {
            if (err != null) { sip.responder(msg, 488, "Not Acceptable Here", null, null, ""); return; }
            // The answer is built with the current local hold flag, so an offer from the peer
            // never takes this side off hold by itself.
            m.localDescription(call.emEspera, (sdp, erroSdp) -> {
                // An answer that could not be generated gets 500 and no SDP.
                if (sdp == null) { sip.responder(msg, 500, "Server Error", null, null, ""); return; }
                sip.responder(msg, 200, "OK", null, extras, sdp);
            });
        });
    }

    /** Pede a entrada ou a saída da espera na chamada ativa {@code id}. */
    void pedir(String id, boolean espera, NativeSip.HoldCallback cb) {
        SipCall call = sip.acharAtiva(id);
        if (call == null || call.state != SipCall.State.CONNECTED || call.media == null) {
            sip.log("espera: sem chamada conectada " + id); cb.done(false); return;
        }
        // estado já efetivo, não fabrica oferta; com negociação pendente, o pedido cai na recusa abaixo
        if (call.emEspera == espera && !call.reinvitePendente) { cb.done(true); return; }
        NativeMediaSession media = call.media;
        // A concurrent negotiation refuses the request outright instead of queuing it. The caller
        // gets false.
        if (call.reinvite != null || call.reinvitePendente || !media.estavel()) {
            sip.log("espera: negociação pendente call=" + id); cb.done(false); return;
        }
        // Clearing the flag here gives each new request exactly one retry after a 491.
        call.reinvite491 = false;
        iniciar(call, media, espera, cb);
    }

    /**
     * Gera a oferta local e envia o re-INVITE. Todo o contexto vem por
     * argumento, e não pelo estado mutável da chamada, para servir também
     * ao retry após 491.
     */
    private void iniciar(SipCall call, NativeMediaSession media, boolean espera, NativeSip.HoldCallback cb) {
        // This is set before the asynchronous offer is built. At that point call.reinvite is still
        // null, and this flag alone blocks new requests and incoming re-INVITEs.
        call.reinvitePendente = true;
        call.reinviteEspera = espera;
        // The callback is kept on the call. sucesso and falha read and clear it, so it fires only
        // once.
        call.reinviteFim = cb;
        // Na espera, silencia o áudio já antes da oferta.
        if (espera) media.setMuted(true);
        media.localDescription(espera, (sdp, err) -> {
            // A chamada pode ter saído do estado conectado enquanto a oferta era gerada.
            if (call.state != SipCall.State.CONNECTED) { falha(call); return; }
            if (sdp == null) { sip.log("espera: oferta falhou call=" + call.fluxCallId + ": " + err); falha(call); return; }
            // Each new offer gets a fresh challenge budget. The resend after 401/407 skips this
            // reset.
            call.reinviteAuth = 0;
            enviar(call, sdp, null, null);
            sip.log("re-INVITE " + (espera ? "espera" : "retomar") + " call=" + call.fluxCallId);
        });
    }

    /** Envia (ou reenvia com credenciais após 401/407) o re-INVITE. */
    private void enviar(SipCall call, String sdp, String authHeader, String authValue) {
        SipMessage m = SipMessage.request("INVITE", call.alvo());
        m.addHeader("Via", sip.viaNova());
        m.addHeader("Max-Forwards", "70");
        for (String r : call.routeSet) m.addHeader("Route", r);
        m.addHeader("From", "<" + call.localUri + ">;tag=" + call.localTag);
        m.addHeader("To", "<" + call.remoteUri + ">" + (call.remoteTag != null ? ";tag=" + call.remoteTag : ""));
        m.addHeader("Call-ID", call.sipCallId);
        // Every send, including the authenticated resend, takes a new CSeq. Responses and the
        // timeout are matched against this number.
        call.localCseq++;
        final int cseq = call.localCseq;
        m.addHeader("CSeq", cseq + " INVITE");
        m.addHeader("Contact", sip.contato());
        m.addHeader("Allow", NativeSip.ALLOW);
        m.addHeader("Content-Type", "application/sdp");
        if (authHeader != null) m.addHeader(authHeader, authValue);
        m.body = sdp;

        // This is stored before sending, so a fast response is already matched in tratarResposta.
        call.reinvite = m;
        sip.enviar(m);
        // Timeout of a nonresponding peer. The CSeq distinguishes this transaction from a later one.
        sip.q.schedule(() -> {
            SipMessage r = call.reinvite;
            if (r != null && r.cseqNum() == cseq) {
                sip.log("re-INVITE sem resposta call=" + call.fluxCallId);
                // The expired request is kept so a late final response can still be ACKed.
                call.reinviteExpirado = r;
                falha(call);
            }
        }, TIMEOUT_REINVITE_S, TimeUnit.SECONDS);
    }

    /* ── resposta (transação do re-INVITE ou 2xx retransmitida) ── */

    /** True se a resposta pertenceu a uma transação de re-INVITE e foi consumida aqui. */
    boolean tratarResposta(SipCall call, SipMessage msg) {
        final int cseq = msg.cseqNum();
        final boolean ok200 = msg.statusCode >= 200 && msg.statusCode < 300;
        SipMessage r = call.reinvite;
        // Matching uses only the CSeq number of the request in flight.
        if (r != null && cseq == r.cseqNum()) { resposta(call, r, msg); return true; }
        // 2xx retransmitida: reenvia o ACK já cacheado.
        if (ok200 && call.ultimoAckReinvite != null && cseq == call.ultimoAckReinviteCseq) {
            sip.enviarTexto(call.ultimoAckReinvite);
            return true;
        }
        SipMessage expirado = call.reinviteExpirado;
        // A final response that arrives after the timeout is only ACKed. The media state that
        // falha already rolled back stays as it is.
        if (expirado != null && cseq == expirado.cseqNum()) {
            if (ok200) {
                String contact = msg.header("Contact");
                if (contact != null) call.remoteTarget = SipUtil.uri(contact);
                String ack = ackDialogo(call, expirado, msg, cseq);
                call.ultimoAckReinviteCseq = cseq;
                call.ultimoAckReinvite = ack;
                sip.enviarTexto(ack);
                sip.log("2xx tardio do re-INVITE call=" + call.fluxCallId + " (ACK)");
            } else if (msg.statusCode >= 300) {
                // A FINAL late failure must receive the ACK required by the same transaction.
                sip.enviarTexto(ackDialogo(call, expirado, msg, cseq));
            }
            // Provisional responses to an expired request are also consumed, without any action.
            return true;
        }
        return false;
    }

    private void resposta(SipCall call, SipMessage req, SipMessage msg) {
        final int st = msg.statusCode;
        final int cseq = req.cseqNum();
        if (st < 200) return;  // interim (100, 180): provisório, não conclui nada
        if (st < 300) { sucesso(call, req, msg, cseq); return; }
        if (st == 401 || st == 407) {
            // The challenge is a final non-2xx response, so it is ACKed before the new request is
            // sent.
            sip.enviarTexto(ackDialogo(call, req, msg, cseq));
            SipConfig cfg = sip.config();
            final String senha = sip.password();
            // Apenas um desafio por re-INVITE.
            final String authValue = (call.reinviteAuth < 1 && cfg != null && senha != null)
                    ? SipUtil.digest(msg.header(st == 401 ? "WWW-Authenticate" : "Proxy-Authenticate"),
                    "INVITE", req.requestUri, cfg.user, senha, 1) : null;
            // A second challenge, missing config or a missing password all end the request as a
            // failure.
            if (authValue == null) { falha(call); return; }
            call.reinviteAuth++;
            final String authHeader = st == 401 ? "Authorization" : "Proxy-Authorization";
            // Reenvia a mesma oferta com as credenciais, em nova CSeq.
            enviar(call, req.body, authHeader, authValue);
            return;
        }
        recusado(call, req, msg, cseq);
    }

    private void sucesso(SipCall call, SipMessage req, SipMessage msg, int cseq) {
        // Clearing this makes the pending timeout for this CSeq a no-op. reinvitePendente stays
        // set until the answer is applied.
        call.reinvite = null;
        // O Contact da 2xx atualiza o alvo remoto.
        String contact = msg.header("Contact");
        if (contact != null) call.remoteTarget = SipUtil.uri(contact);
        // ACK da 2xx, guardado para responder a retransmissões.
        String ack = ackDialogo(call, req, msg, cseq);
        call.ultimoAckReinviteCseq = cseq;
        call.ultimoAckReinvite = ack;
        sip.enviarTexto(ack);
        NativeMediaSession media = call.media;
        // A 2xx without an SDP answer fails the request, after the ACK has already gone out.
        if (msg.body.isEmpty() || media == null) { falha(call); return; }
        final boolean espera = call.reinviteEspera;
        media.setRemote(msg.body, err -> {
            if (err != null) { sip.log("re-INVITE: answer inválido: " + err); falha(call); return; }
            // Hold state changes only here, after the peer's answer was accepted.
            call.reinvitePendente = false;
            call.emEspera = espera;
            // Mantém o mudo do usuário além do silêncio da espera.
            media.setMuted(call.mudoUsuario || espera);
            sip.log("espera=" + espera + " confirmada call=" + call.fluxCallId);
            NativeSip.HoldCallback cb = call.reinviteFim; call.reinviteFim = null;
            if (cb != null) cb.done(true);
            sip.emitirChamada(call);
        });
    }

    private void recusado(SipCall call, SipMessage req, SipMessage msg, int cseq) {
        final int st = msg.statusCode;
        // Every final non-2xx is ACKed, whether it ends in a retry or a failure.
        sip.enviarTexto(ackDialogo(call, req, msg, cseq));
        sip.log("re-INVITE recusado " + st + " call=" + call.fluxCallId);
        final NativeMediaSession m = call.media;
        final NativeSip.HoldCallback cb = call.reinviteFim;
        // These references retry the operation accepted by this method call, not current state.
        if (st == 491 && !call.reinvite491 && m != null && cb != null) {
            final boolean espera = call.reinviteEspera;
            call.reinvite491 = true;  // um único retry por pedido; um novo pedido recebe um novo orçamento
            call.reinvite = null;
            call.reinviteFim = null;
            // Hold state changes only on success, so emEspera still holds the pre-request
            // direction to roll back to.
            final boolean nominal = call.emEspera;
            m.rollback(nominal);
            // reinvitePendente segura novos pedidos e re-INVITEs recebidos (491) durante o intervalo.
            call.reinvitePendente = true;
            sip.q.schedule(() -> {
                // Cleared before retrying because iniciar sets it again. If it is not retried, it
                // must not block later requests.
                call.reinvitePendente = false;
                // No falha here: the media was already rolled back, and the callback no longer
                // sits on the call.
                if (call.state != SipCall.State.CONNECTED || !m.estavel()) { cb.done(false); return; }
                iniciar(call, m, espera, cb);
            }, ESPERA_491_MS, TimeUnit.MILLISECONDS);
            return;
        }
        // falha runs first, so the caller gets false before the call is ended.
        falha(call);
        // 481/408: o diálogo não existe mais; encerra a chamada.
        if (st == 481 || st == 408)
            sip.encerrar(call, SipEvents.EndReason.FAILED);
    }

    private void falha(SipCall call) {
        call.reinvite = null;
        call.reinvitePendente = false;
        // Devolve a mídia à direção nominal.
        if (call.media != null) {
            // Rolling back to emEspera restores the last confirmed direction, since a failed
            // request never changed it.
            call.media.rollback(call.emEspera);
            // Reaplica o mudo conforme o estado atual.
            call.media.setMuted(call.mudoUsuario || call.emEspera);
        }
        NativeSip.HoldCallback cb = call.reinviteFim; call.reinviteFim = null;
        if (cb != null) cb.done(false);
        // The call is emitted even on failure, so observers see the reverted state.
        sip.emitirChamada(call);
    }

    /**
     * ACK do re-INVITE: para resposta não-2xx reaproveita a Via da requisição;
     * para 2xx é uma nova transação com Via própria, enviada ao alvo do diálogo.
     */
    private String ackDialogo(SipCall call, SipMessage req, SipMessage msg, int cseq) {
        final boolean ok = msg.statusCode >= 200 && msg.statusCode < 300;
        // A 2xx ACK goes to the dialog target, whose Contact may have just been updated. A non-2xx
        // ACK goes to the original Request-URI.
        SipMessage ack = SipMessage.request("ACK", ok ? call.alvo() : req.requestUri);
        // If the request has no Via, a fresh branch is used.
        ack.addHeader("Via", ok ? sip.viaNova() : req.headerOr("Via", sip.viaNova()));
        ack.addHeader("Max-Forwards", "70");
        for (String r : call.routeSet) ack.addHeader("Route", r);
        ack.addHeader("From", req.headerOr("From", ""));
        // To comes from the response so the ACK carries the remote tag.
        ack.addHeader("To", msg.headerOr("To", ""));
        ack.addHeader("Call-ID", call.sipCallId);
        // The ACK reuses the INVITE's CSeq number, for example "102 INVITE" becomes "102 ACK".
        ack.addHeader("CSeq", cseq + " ACK");
        return ack.serialize();
    }
}
