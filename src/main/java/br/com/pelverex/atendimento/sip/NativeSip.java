/*
 * Runs a SIP user agent over a WebSocket transport, outside the WebView. It registers with the
 * server, places and answers calls, attaches a media session to each call, and reports state back
 * through SipEvents callbacks. Public entry points post work onto the single-threaded scheduler q,
 * where transport callbacks also run. Because of that, the config, registration flags, call map
 * and log buffer are touched from one thread only. Incoming SIP text goes from onTexto through
 * processar into request or response handlers keyed by Call-ID, and those handlers move each
 * SipCall through its states. encerrar is the common exit for every call: it releases media,
 * settles any pending hold, emits the final snapshot and drops the call from the map later.
 */
package br.com.pelverex.atendimento.sip;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Núcleo por fora da WebView: dono da conexão WSS, do REGISTER, das chamadas,
 * da mídia e da ponte para a JS via callbacks ({@link SipEvents}).
 *
 * <p>CONCORRÊNCIA: todo o estado daqui é lido e alterado numa única thread
 * ({@link #q}). As bordas públicas ({@code configure}, {@code discar},
 * {@code atender}, ...) enfileiram; {@link #estadoAtual()} e
 * {@link #drainLog()} aguardam a resposta da fila.
 */
public final class NativeSip implements SipTransport.Listener {

    private static final String TAG = "NativeSip";
    /**
     * Advertised in the Allow header of every REGISTER, outgoing INVITE and 200 OK answer built
     * here.
     */
    static final String ALLOW = "INVITE,ACK,CANCEL,BYE,OPTIONS,INFO,NOTIFY";
    /**
     * Requested lifetime in seconds, sent both as the Contact expires parameter and as the Expires
     * header. It is also the fallback when a 200 carries no readable value, which gives a refresh
     * after 255 s.
     */
    private static final int EXPIRES = 300;
    /** Cap da fila de log local (evita estouro entre drenagens). */
    private static final int LOG_MAX = 200;

    /**
     * Lazily created singleton; get guards creation with the class lock.
     */
    private static NativeSip instance;

    /**
     * Receives the outcome of a hold request; encerrar calls it with false when the call ends
     * while the request is still pending.
     */
    public interface HoldCallback {
        void done(boolean mantida);
    }

    /** Registro compacto para a WebView perguntar o estado ao voltar do background. */
    public static final class Estado {
        public final boolean registrado;
        public final boolean configurado;
        /**
         * Snapshot of the first active call found in the map, or null when none is active.
         */
        public final CallSnapshot chamada;

        Estado(boolean registrado, boolean configurado, CallSnapshot chamada) {
            this.registrado = registrado;
            this.configurado = configurado;
            this.chamada = chamada;
        }
    }

    private final Context ctx;
    private final SipConfigStore store;
    /**
     * Read once from the store; used in Contact and Via, and to pick this device's own binding out
     * of a REGISTER 200.
     */
    private final String host;
    /**
     * The transport is given the same queue and this object as listener, so its callbacks land on
     * the state thread.
     */
    private final SipTransport transport;
    private final SipHold hold;
    /**
     * Volatile because setEvents may run on any thread. Readers copy it to a local before the null
     * check, so a concurrent swap cannot cause a null dereference.
     */
    private volatile SipEvents events;

    /** Fila única onde roda tudo que mexe no estado do NativeSip. */
    final ScheduledExecutorService q = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "pelverex-nativesip");
        t.setDaemon(true);
        return t;
    });

    /**
     * Volatile so configurado() can be read from outside the queue; atualizarConfigurado sets it
     * true only when both config and password are non-null.
     */
    private volatile boolean configurado = false;
    private SipConfig config;
    private String password;

    private boolean registrado = false;
    /**
     * Call-ID and From tag stay fixed for the object's lifetime, so refreshes and auth retries
     * update the same registration.
     */
    private final String regCallId = SipUtil.aleatorio(20);
    private final String regTag = SipUtil.aleatorio(8);
    /**
     * Pre-incremented in registrar, so the first REGISTER goes out with CSeq 2 and each later one
     * counts up by one.
     */
    private int regCseq = 1;
    /**
     * Counts digest retries for the current REGISTER cycle; it is reset whenever registrar starts
     * a fresh cycle and is capped at 2.
     */
    private int regAuthTentativas = 0;
    private ScheduledFuture<?> regTimer;
    /**
     * Keeps at most one reconnect timer pending at a time.
     */
    private boolean reconexaoAgendada = false;

    /**
     * Keyed by the SIP Call-ID, not the app's call id. Ended calls linger here for 30 s so late
     * responses or retransmissions still find them.
     */
    private final Map<String, SipCall> calls = new HashMap<>();
    private final List<String> logBuffer = new ArrayList<>();

    private NativeSip(Context ctx) {
        // Keeping the application context means the singleton holds no reference to an Activity.
        this.ctx = ctx.getApplicationContext();
        this.store = new SipConfigStore(this.ctx);
        this.host = store.host();
        this.transport = new SipTransport(q, this);
        this.hold = new SipHold(this);
        // Carrega a config e a senha salvas, fora da thread principal.
        q.execute(() -> {
            config = store.lerConfig();
            // The password is only read when a config exists, so a missing config leaves both null
            // and configurado false.
            password = config != null ? store.lerSenha() : null;
            atualizarConfigurado();
        });
    }

    public static synchronized NativeSip get(Context ctx) {
        // The ctx argument matters only on the first call; later calls return the existing
        // instance unchanged.
        if (instance == null) instance = new NativeSip(ctx);
        return instance;
    }

    public void setEvents(SipEvents events) {
        this.events = events;
    }

    // ─── LOG LOCAL ────────────────────────────────────────────────────────

    void log(String msg) {
        // logBuffer is a plain ArrayList, so this method must only be called on q.
        Log.i(TAG, msg);
        logBuffer.add(System.currentTimeMillis() + " " + msg);
        // Drops the oldest lines once the list exceeds LOG_MAX; for example, at 201 entries the
        // first 1 is removed.
        if (logBuffer.size() > LOG_MAX) logBuffer.subList(0, logBuffer.size() - LOG_MAX).clear();
    }

    /** Entrega as linhas buffered e esvazia (a JS drena periodicamente). */
    public List<String> drainLog() {
        // Blocks the caller for up to 3 s; if the queue does not answer, an empty list comes back.
        return chamarNaFila(() -> {
            List<String> copia = new ArrayList<>(logBuffer);
            logBuffer.clear();
            return copia;
        }, Collections.<String>emptyList());
    }

    // ─── CICLO DE VIDA ────────────────────────────────────────────────────

    public boolean configurado() {
        return configurado;
    }

    private void atualizarConfigurado() {
        configurado = config != null && password != null;
    }

    /** Conecta+registra; trocou a config, reconecta do zero. */
    public void configure(SipConfig novaConfig, String novaSenha) {
        q.execute(() -> {
            // The change is detected by equals on both the config and the password; persisting
            // happens whether or not anything changed.
            boolean mudou = !novaConfig.equals(config) || !novaSenha.equals(password);
            config = novaConfig;
            password = novaSenha;
            store.gravarConfig(novaConfig);
            store.gravarSenha(novaSenha);
            atualizarConfigurado();
            log("configure user=" + novaConfig.user + " domain=" + novaConfig.domain
                    + " mudou=" + mudou);
            // A changed config tears everything down before reconnecting. An unchanged but
            // unregistered one just connects, and conectar does nothing if a socket already
            // exists.
            if (mudou) {
                desconectar();
                conectar("configure");
            } else if (!registrado) {
                conectar("configure");
            }
        });
    }

    /** Logout: apaga a config salva e desconecta. */
    public void limparConfig() {
        q.execute(() -> {
            // Clearing config first makes configurado false, so the socket close that desconectar
            // triggers does not schedule a reconnect.
            config = null;
            password = null;
            store.apagar();
            atualizarConfigurado();
            desconectar();
        });
    }

    // ─── getters (usados na fila) ─────────────────────────────────────────

    SipConfig config() {
        return config;
    }

    String password() {
        return password;
    }

    // ─── REGISTRO & CONEXÃO ───────────────────────────────────────────────

    /** Ao voltar do background: religa ou re-REGISTRA; sem resposta em
     *  3 s → reconexão do zero. */
    public void garantirRegistro(String motivo) {
        q.execute(() -> {
            if (config == null || password == null) {
                log("garantirRegistro(" + motivo + "): sem config");
                return;
            }
            // Records whether a call was active before the re-REGISTER, for use when the 3-second
            // check fires.
            boolean vivo = temChamadaAtiva();
            if (!transport.conectado()) {
                desconectar();
                conectar(motivo);
                return;
            }
            // Cleared so the timer below can tell whether a 200 arrived within the 3 seconds.
            registrado = false;
            registrar(true, null, null);
            q.schedule(() -> {
                if (registrado) return;
                log("re-REGISTER sem resposta (" + motivo + ") → reconexão do zero");
                // A full desconectar runs only if no call was active either before or now.
                // Otherwise only the socket is dropped, with the same flag desconectar passes
                // during a call, and then a fresh connection is opened.
                if (!vivo && !temChamadaAtiva()) desconectar();
                else transport.desconectar(false);
                conectar(motivo);
            }, 3, TimeUnit.SECONDS);
        });
    }

    private boolean temChamadaAtiva() {
        for (SipCall c : calls.values()) if (c.ativa()) return true;
        return false;
    }

    private void conectar(String motivo) {
        // No-op without a config or when the transport already holds a socket, so repeated
        // triggers never open parallel sockets.
        if (config == null || transport.temSocket()) return;
        log("conectar (" + motivo + ") " + config.wssUrl);
        try {
            transport.conectar(config.wssUrl);
        } catch (IllegalArgumentException e) {
            log("wssUrl inválida: " + e.getMessage());
        }
    }

    private void desconectar() {
        if (regTimer != null) regTimer.cancel(false);
        regTimer = null;
        registrado = false;
        // Passes true only when no call is active.
        transport.desconectar(!temChamadaAtiva());
        notificarRegistro();
    }

    private void agendarReconexao() {
        // Skips when a reconnect is already pending or there is nothing configured to reconnect
        // with.
        if (reconexaoAgendada || !configurado) return;
        reconexaoAgendada = true;
        q.schedule(() -> {
            // The flag is cleared when the timer fires, so a later close can schedule again; the
            // connect happens only if no socket appeared in the meantime.
            reconexaoAgendada = false;
            if (!transport.temSocket()) conectar("reconexão");
        }, 3, TimeUnit.SECONDS);
    }

    // ─── CALLBACKS DO TRANSPORTE (na fila) ───────────────────────────────

    @Override
    public void onAberto() {
        log("WSS aberto");
        // Every new socket starts a fresh REGISTER cycle, resetting the digest retry counter.
        registrar(true, null, null);
    }

    @Override
    public void onFechado(String motivo) {
        log("WSS " + motivo);
        registrado = false; // o REGISTER não sobrevive ao socket
        notificarRegistro();
        agendarReconexao();
    }

    @Override
    public void onTexto(String texto) {
        processar(texto);
    }

    // ─── ENVIO ────────────────────────────────────────────────────────────

    void enviarTexto(String texto) {
        // When sending fails on a configured instance, a reconnect is started; this message itself
        // is not resent here.
        if (!transport.enviar(texto) && configurado) conectar("envio pendente");
    }

    void enviar(SipMessage msg) {
        enviarTexto(msg.serialize());
    }

    private String aorUri() {
        return config == null ? "" : "sip:" + config.user + "@" + config.domain;
    }

    String contato() {
        // Uses the device host rather than the SIP domain, and marks the ws transport so the
        // server reaches this socket.
        return config == null ? "" : "<sip:" + config.user + "@" + host + ";transport=ws>";
    }

    String viaNova() {
        // Each call creates a new branch and therefore a new transaction. CANCEL and non-2xx ACK
        // instead copy the INVITE's Via to stay in its transaction.
        return "SIP/2.0/WSS " + host + ";branch=" + SipUtil.branch();
    }

    // ─── REGISTER ────────────────────────────────────────────────────────

    private void registrar(boolean novo, String authHeaderName, String authValue) {
        if (config == null) return;
        // Challenge retries pass novo=false, so the retry counter survives until a fresh cycle
        // resets it.
        if (novo) regAuthTentativas = 0;
        SipMessage msg = SipMessage.request("REGISTER", "sip:" + config.domain);
        msg.addHeader("Via", viaNova());
        msg.addHeader("Max-Forwards", "70");
        msg.addHeader("From", "<" + aorUri() + ">;tag=" + regTag);
        msg.addHeader("To", "<" + aorUri() + ">");
        msg.addHeader("Call-ID", regCallId);
        msg.addHeader("CSeq", (++regCseq) + " REGISTER");
        msg.addHeader("Contact", contato() + ";expires=" + EXPIRES);
        msg.addHeader("Expires", String.valueOf(EXPIRES));
        msg.addHeader("X-Flux-Push", "android");
        msg.addHeader("Allow", ALLOW);
        msg.addHeader("User-Agent", "PelveRex-Android-NativeSip");
        // Credentials are attached only on retries answering a 401/407 challenge.
        if (authHeaderName != null) msg.addHeader(authHeaderName, authValue);
        enviar(msg);
    }

    private void agendarRefresh(int expiresSeg) {
        // Cancelling the previous timer keeps a single pending refresh or backoff.
        if (regTimer != null) regTimer.cancel(false);
        // Refreshes at 85% of the granted lifetime, but never sooner than 30 s. For example, 300
        // gives 255 s, 60 gives 51 s, and 20 gives 30 s.
        long segundos = Math.max(30, (long) (expiresSeg * 0.85));
        regTimer = q.schedule(() -> registrar(true, null, null), segundos, TimeUnit.SECONDS);
    }

    private void notificarRegistro() {
        SipEvents e = events;
        if (e != null) e.onRegistration(registrado);
    }

    // ─── PROCESSAMENTO SIP (na fila) ───────────────────────────────────

    private void processar(String texto) {
        // Empty or whitespace-only frames are treated as keepalives and dropped before parsing.
        if (texto.trim().isEmpty()) return; // keepalive
        // parse returns null for text it cannot read; only the length is logged.
        SipMessage msg = SipMessage.parse(texto);
        if (msg == null) {
            log("mensagem SIP ilegível (" + texto.length() + " bytes)");
            return;
        }
        try {
            if (msg.isRequest) processarRequisicao(msg);
            else processarResposta(msg);
        } catch (RuntimeException e) {
            // Mensagem malformada da rede não mata a fila.
            Log.e(TAG, "erro processando SIP", e);
            log("erro processando " + (msg.isRequest ? msg.method : msg.statusCode)
                    + ": " + e);
        }
    }

    private void processarResposta(SipMessage msg) {
        // Responses are routed by the CSeq method, so REGISTER replies are handled without
        // consulting the call map.
        String met = msg.cseqMethod();
        if ("REGISTER".equals(met)) {
            respostaRegister(msg);
            return;
        }
        SipCall c = calls.get(msg.callId());
        if (c == null) return; // resposta a algo que encerramos
        // SipHold gets the first look at INVITE responses; a true result means it consumed a hold
        // or unhold reply.
        if ("INVITE".equals(met) && hold.tratarResposta(c, msg)) return; // hold/unhold
        // Other INVITE responses are acted on only for outgoing calls; for incoming calls only BYE
        // and CANCEL results are logged.
        if ("INVITE".equals(met) && c.outgoing) respostaInviteSaida(c, msg);
        else if ("BYE".equals(met) || "CANCEL".equals(met))
            log(met + " → " + msg.statusCode);
    }

    private void respostaRegister(SipMessage msg) {
        int code = msg.statusCode;
        if (code == 200) {
            String contato = "";
            // Several bindings may come back; the one containing this device's host is chosen.
            for (String v : SipUtil.separarTodos(msg.allHeaders("Contact")))
                if (v.contains(host)) { contato = v; break; }
            // Lifetime comes from the chosen binding's expires parameter, then the Expires header,
            // then 300. For example, a binding ending in expires=120 leads to a refresh after 102
            // s.
            int expires = parseIntOr(SipUtil.param(contato, "expires"),
                    parseIntOr(msg.header("Expires"), EXPIRES));
            registrado = true;
            log("registrado (expires=" + expires + ")");
            notificarRegistro();
            agendarRefresh(expires);
            return;
        }
        // At most two digest retries are made per cycle. If digest returns null, the code falls
        // through to the failure branch below.
        if ((code == 401 || code == 407) && regAuthTentativas < 2 && config != null
                && password != null) {
            String challHeader = code == 401 ? "WWW-Authenticate" : "Proxy-Authenticate";
            String auth = SipUtil.digest(msg.header(challHeader), "REGISTER",
                    "sip:" + config.domain, config.user, password, 1);
            if (auth != null) {
                regAuthTentativas++;
                registrar(false,
                        code == 401 ? "Authorization" : "Proxy-Authorization", auth);
                return;
            }
        }
        // Provisional 1xx replies are ignored. Any other final failure marks the device
        // unregistered and retries after max(30, 51) = 51 s.
        if (code >= 200) {
            registrado = false;
            log("REGISTER falhou: " + code + " " + msg.reason);
            notificarRegistro();
            agendarRefresh(60); // backoff
        }
    }

    private void processarRequisicao(SipMessage req) {
        SipCall c = calls.get(req.callId());
        switch (req.method) {
            case "INVITE":
                // An INVITE with an unknown Call-ID starts a new incoming call.
                if (c == null) {
                    inviteEntrada(req);
                } else if (SipUtil.param(req.headerOr("To", ""), "tag") != null) {
                    hold.reInviteRecebido(c, req); // hold/unhold do outro lado
                } else if (c.state == SipCall.State.RINGING) {
                    responder(req, 180, "Ringing", c.localTag, null, "");
                }
                break;
            case "ACK":
                if (c != null) {
                    c.ultima200 = null; // para a retransmissão de 200
                    // Only a call waiting for ACK moves to CONNECTED; an ACK after hold or a late
                    // ACK just stops retransmission.
                    if (c.state == SipCall.State.ANSWERING) {
                        c.state = SipCall.State.CONNECTED;
                        emitirChamada(c);
                    }
                    log("ACK call=" + c.fluxCallId);
                }
                break;
            case "BYE":
                // The 200 is sent even for unknown Call-IDs, so the peer's BYE transaction
                // completes.
                responder(req, 200, "OK", null, null, "");
                if (c != null) {
                    log("BYE remoto call=" + c.fluxCallId);
                    encerrar(c, SipEvents.EndReason.REMOTE_ENDED);
                }
                break;
            case "CANCEL":
                cancelRecebido(req, c);
                break;
            case "OPTIONS": case "INFO": case "UPDATE": case "MESSAGE": case "NOTIFY":
                responder(req, 200, "OK",
                        c != null ? c.localTag : SipUtil.aleatorio(8), null, "");
                break;
            default:
                // The 405 carries a throwaway tag because no dialog exists for it.
                responder(req, 405, "Method Not Allowed", SipUtil.aleatorio(8), null, "");
        }
    }

    private void cancelRecebido(SipMessage req, SipCall c) {
        // The CANCEL transaction itself is always answered 200, whether or not the call exists.
        responder(req, 200, "OK",
                c != null ? c.localTag : SipUtil.aleatorio(8), null, "");
        if (c == null || c.invite == null) return;
        // A 487 is sent only while no 200 has gone out, meaning the call is RINGING or is
        // ANSWERING before enviar200.
        if (!(c.state == SipCall.State.RINGING
                || c.state == SipCall.State.ANSWERING && c.ultima200 == null)) {
            return; // já atendida: BYE encerra
        }
        responder(c.invite, 487, "Request Terminated", c.localTag, null, "");
        String motivo = req.headerOr("Reason", "");
        // A Reason header with cause=200, or containing 'elsewhere' in any case, marks the call as
        // answered on another device.
        boolean atendidaEmOutro = motivo.contains("cause=200")
                || motivo.toLowerCase(Locale.ROOT).contains("elsewhere");
        log("CANCEL call=" + c.fluxCallId + " atendidaEmOutro=" + atendidaEmOutro);
        encerrar(c, atendidaEmOutro ? SipEvents.EndReason.ANSWERED_ELSEWHERE
                : SipEvents.EndReason.REMOTE_ENDED);
    }

    /** Resposta a um pedido, copiando Via, Record-Route, From, To, Call-ID e CSeq. */
    void responder(SipMessage req, int code, String reason, String toTag,
                          String[][] extraHeaders, String corpo) {
        SipMessage r = SipMessage.response(code, reason);
        for (String v : req.allHeaders("Via")) r.addHeader("Via", v);
        // Record-Route is echoed only above 100, since 100 Trying creates no dialog.
        if (code > 100) {
            for (String v : req.allHeaders("Record-Route")) r.addHeader("Record-Route", v);
        }
        r.addHeader("From", req.headerOr("From", ""));
        String to = req.headerOr("To", "");
        // The local tag is appended only when To has no tag yet; callers pass null to keep it
        // untagged, as with 100 Trying.
        if (toTag != null && SipUtil.param(to, "tag") == null) to += ";tag=" + toTag;
        r.addHeader("To", to);
        r.addHeader("Call-ID", req.callId());
        r.addHeader("CSeq", req.headerOr("CSeq", ""));
        if (extraHeaders != null) {
            for (String[] h : extraHeaders) r.addHeader(h[0], h[1]);
        }
        // A null body is sent as an empty body.
        r.body = corpo == null ? "" : corpo;
        enviar(r);
    }

    // ─── CHAMADA DE ENTRADA ────────────────────────────────────────────

    private void inviteEntrada(SipMessage invite) {
        // The app-level id comes from X-Flux-CallId when present, otherwise from the SIP Call-ID;
        // the map key is always the SIP Call-ID.
        String callId = invite.headerOr("X-Flux-CallId", invite.callId());
        // While another call is active, the INVITE is refused with 486 and no SipCall is created.
        if (temChamadaAtiva()) {
            log("INVITE com outra chamada ativa → 486");
            responder(invite, 486, "Busy Here", SipUtil.aleatorio(8), null, "");
            return;
        }
        String fromRaw = invite.headerOr("From", "");
        String de = SipUtil.user(fromRaw);
        SipCall c = new SipCall(invite.callId(), callId, false, SipUtil.aleatorio(8),
                SipUtil.uri(invite.headerOr("To", "")), SipUtil.uri(fromRaw), de);
        c.invite = invite;
        c.remoteTag = SipUtil.param(fromRaw, "tag");
        c.remoteTarget = SipUtil.uri(invite.headerOr("Contact", ""));
        // Record-Route values are kept in received order for the incoming side; outgoing calls
        // reverse them in atendidaSaida.
        c.routeSet = SipUtil.separarTodos(invite.allHeaders("Record-Route"));
        c.nome = SipUtil.displayName(fromRaw);
        calls.put(invite.callId(), c);
        responder(invite, 100, "Trying", null, null, "");
        // Contact no 180 = alvo do futuro re-INVITE/BYE.
        responder(invite, 180, "Ringing", c.localTag,
                new String[][]{{"Contact", contato()}}, "");
        log("INVITE entrada call=" + callId + " de " + de);
        SipEvents e = events;
        // onIncoming is sent before the first snapshot, so the app hears of the call before its
        // state.
        if (e != null) e.onIncoming(callId, de, c.nome);
        emitirChamada(c);
    }

    /** Atender (tocando → conectando). A mídia nasce aqui. */
    public void atender(String fluxCallId) {
        q.execute(() -> {
            SipCall c = acharEntrada(fluxCallId);
            // Only a call that is still ringing and holds its INVITE can be answered; repeated
            // taps are ignored.
            if (c == null || c.state != SipCall.State.RINGING || c.invite == null) {
                log("atender: call " + fluxCallId + " não está tocando");
                return;
            }
            SipMessage invite = c.invite;
            // ANSWERING is set before media starts. A CANCEL or hang-up during SDP work still
            // counts as "before 200" and ends the call, and the state check once the answer is
            // built then drops it.
            c.state = SipCall.State.ANSWERING;
            // Media is created on demand; failure answers 500 and ends the call as FAILED.
            NativeMediaSession media = NativeMediaSession.criar(ctx, c.sipCallId, q);
            if (media == null) {
                log("atender: falha ao criar mídia");
                responder(invite, 500, "Server Error", c.localTag, null, "");
                encerrar(c, SipEvents.EndReason.FAILED);
                return;
            }
            c.media = media;
            emitirChamada(c); // "conectando"
            String offer = invite.body;
            // Offer is applied first, then the local answer is generated, then the 200 carries it.
            // A rejected offer gets 488, and a failed answer gets 500.
            media.setRemote(offer, erro -> {
                if (erro != null) {
                    log("atender: oferta inválida: " + erro);
                    responder(invite, 488, "Not Acceptable Here", c.localTag, null, "");
                    encerrar(c, SipEvents.EndReason.FAILED);
                    return;
                }
                media.localDescription(false, (answer, erroSdp) -> {
                    if (answer == null) {
                        log("atender: answer falhou: " + erroSdp);
                        responder(invite, 500, "Server Error", c.localTag, null, "");
                        encerrar(c, SipEvents.EndReason.FAILED);
                        return;
                    }
                    if (c.state != SipCall.State.ANSWERING) return; // cancelada antes de a mídia subir
                    enviar200(c, invite, answer);
                    emitirChamada(c);
                });
            });
        });
    }

    /**
     * Only incoming, still-active calls match; the first one found in map iteration order is
     * returned.
     */
    private SipCall acharEntrada(String fluxCallId) {
        for (SipCall c : calls.values()) {
            if (!c.outgoing && c.fluxCallId.equals(fluxCallId) && c.ativa()) return c;
        }
        return null;
    }

    /**
     * Matches calls in either direction; used by hang-up, mute, DTMF and hold.
     */
    SipCall acharAtiva(String fluxCallId) {
        for (SipCall c : calls.values()) {
            if (c.fluxCallId.equals(fluxCallId) && c.ativa()) return c;
        }
        return null;
    }

    /**
     * Built here rather than through responder so Contact, Allow and the SDP body are included,
     * and so the serialized text can be kept for retransmission.
     */
    private void enviar200(SipCall c, SipMessage invite, String sdpAnswer) {
        SipMessage r = SipMessage.response(200, "OK");
        for (String v : invite.allHeaders("Via")) r.addHeader("Via", v);
        for (String v : invite.allHeaders("Record-Route")) r.addHeader("Record-Route", v);
        r.addHeader("From", invite.headerOr("From", ""));
        String to = invite.headerOr("To", "");
        if (SipUtil.param(to, "tag") == null) to += ";tag=" + c.localTag;
        r.addHeader("To", to);
        r.addHeader("Call-ID", invite.callId());
        r.addHeader("CSeq", invite.headerOr("CSeq", ""));
        r.addHeader("Contact", contato());
        r.addHeader("Allow", ALLOW);
        r.addHeader("Content-Type", "application/sdp");
        r.body = sdpAnswer;
        String wire = r.serialize();
        // The kept text drives retransmission; ACK, CANCEL handling and encerrar clear it to stop
        // the loop.
        c.ultima200 = wire;
        c.tentativas200 = 0;
        enviarTexto(wire);
        log("200 OK enviado call=" + c.fluxCallId);
        retransmitir200(c);
    }

    // Retransmite o 200 a cada 1 s até chegar o ACK (no máximo 6 vezes).
    private void retransmitir200(SipCall c) {
        q.schedule(() -> {
            // Stops silently once the ACK has arrived or the call has left ANSWERING.
            if (c.state != SipCall.State.ANSWERING || c.ultima200 == null) return;
            // Counting: ticks at 1 through 6 s each resend, for 7 sends in total, and the tick at
            // about 7 s gives up.
            if (c.tentativas200 >= 6) {
                // sem ACK após as tentativas: considera a chamada conectada.
                c.state = SipCall.State.CONNECTED;
                c.ultima200 = null;
                emitirChamada(c);
                return;
            }
            c.tentativas200++;
            enviarTexto(c.ultima200);
            retransmitir200(c);
        }, 1, TimeUnit.SECONDS);
    }

    // ─── CHAMADA DE SAÍDA ─────────────────────────────────────────────

    public void discar(String fluxCallId, String destino) {
        q.execute(() -> {
            // Without a config, no call object is created and the app gets FAILED right away.
            if (config == null) {
                log("discar: sem config");
                SipEvents e = events;
                if (e != null) e.onEnded(fluxCallId, SipEvents.EndReason.FAILED);
                return;
            }
            String callId = SipUtil.aleatorio(22);
            SipCall c = new SipCall(callId, fluxCallId, true, SipUtil.aleatorio(8),
                    aorUri(), "sip:" + destino + "@" + config.domain, destino);
            // The call is EARLY from the start, which governs cancellation and the 90 s timeout
            // below.
            c.state = SipCall.State.EARLY;
            calls.put(callId, c);
            // The socket is opened now so it can be ready by the time the SDP offer exists and the
            // INVITE is sent.
            if (!transport.temSocket()) conectar("discar");
            NativeMediaSession media = NativeMediaSession.criar(ctx, callId, q);
            if (media == null) {
                encerrar(c, SipEvents.EndReason.FAILED);
                return;
            }
            c.media = media;
            emitirChamada(c); // "chamando"
            media.localDescription(false, (offer, erro) -> {
                // The offer may arrive after the user already hung up; in that case nothing is
                // sent.
                if (c.state == SipCall.State.ENDED) return;
                if (offer == null) {
                    log("discar: oferta falhou: " + erro);
                    encerrar(c, SipEvents.EndReason.FAILED);
                    return;
                }
                // The INVITE is kept for CANCEL, non-2xx ACK and the authenticated resend.
                c.invite = montarInvite(c, offer, null, null);
                enviar(c.invite);
                // Sem resposta em 90 s → desiste (CANCEL + não atendida).
                q.schedule(() -> {
                    // Fires only if no final answer has moved the call out of EARLY.
                    if (c.state != SipCall.State.EARLY) return;
                    enviarCancel(c);
                    encerrar(c, SipEvents.EndReason.UNANSWERED);
                }, 90, TimeUnit.SECONDS);
                log("INVITE saída call=" + fluxCallId + " para " + destino);
            });
        });
    }

    private SipMessage montarInvite(SipCall c, String offer, String authHeaderName,
            String authValue) {
        SipMessage inv = SipMessage.request("INVITE", c.remoteUri);
        inv.addHeader("Via", viaNova());
        inv.addHeader("Max-Forwards", "70");
        // Double quotes are stripped from the display name so the quoted From value stays well
        // formed.
        inv.addHeader("From", "\"" + (config != null
                ? config.displayName.replace("\"", "") : "") + "\" <" + c.localUri + ">;tag="
                + c.localTag);
        inv.addHeader("To", "<" + c.remoteUri + ">");
        inv.addHeader("Call-ID", c.sipCallId);
        // Uses the call's current local CSeq; authSaida increments it before building the resend.
        inv.addHeader("CSeq", c.localCseq + " INVITE");
        inv.addHeader("Contact", contato());
        inv.addHeader("Allow", ALLOW);
        inv.addHeader("Content-Type", "application/sdp");
        if (authHeaderName != null) inv.addHeader(authHeaderName, authValue);
        inv.body = offer;
        return inv;
    }

    private void respostaInviteSaida(SipCall c, SipMessage resp) {
        int code = resp.statusCode;
        // 100 Trying only confirms receipt and changes nothing.
        if (code == 100) return;
        if (code > 100 && code < 200) {
            provisoriaSaida(c, resp);
        } else if (code >= 200 && code < 300) {
            atendidaSaida(c, resp);
        } else if (code == 401 || code == 407) {
            authSaida(c, resp);
        } else if (code >= 300) {
            enviarAck(c, resp);
            log("saída falhou call=" + c.fluxCallId + ": " + code + " " + resp.reason);
            // 486 and 600 are reported as BUSY; every other final failure is reported as FAILED.
            encerrar(c, code == 486 || code == 600 ? SipEvents.EndReason.BUSY
                    : SipEvents.EndReason.FAILED);
        }
    }

    private void provisoriaSaida(SipCall c, SipMessage resp) {
        String toTag = SipUtil.param(resp.headerOr("To", ""), "tag");
        // Keeps the latest early-dialog tag, which a later BYE uses if no 2xx tag replaces it.
        if (toTag != null) c.remoteTag = toTag;
        // A body means early media from the network, so local ringback is stopped and the SDP is
        // applied; errors there are ignored.
        if (!resp.body.isEmpty()) {
            // Provisória com SDP: para o ringback local e aplica a mídia antecipada.
            Ringback.parar();
            if (c.media != null) c.media.setRemote(resp.body, erro -> {});
        } else if (resp.statusCode == 180 && c.state == SipCall.State.EARLY) {
            Ringback.tocar();
        }
    }

    private void atendidaSaida(SipCall c, SipMessage resp) {
        c.remoteTag = SipUtil.param(resp.headerOr("To", ""), "tag");
        c.remoteTarget = SipUtil.uri(resp.headerOr("Contact", ""));
        List<String> rr = SipUtil.separarTodos(resp.allHeaders("Record-Route"));
        // Reversed so later in-dialog requests list the Route headers in the order the caller side
        // needs.
        Collections.reverse(rr);
        c.routeSet = rr;
        // A hang-up during EARLY sent CANCEL and ended the call, but the 2xx still won the race.
        // The dialog must be confirmed and then closed.
        if (c.state == SipCall.State.ENDED) {
            // Cancelada por desligar antes do 2xx: confirma + derruba.
            enviarAck(c, resp);
            enviarBye(c);
            return;
        }
        enviarAck(c, resp);
        // A retransmitted 2xx is ACKed again but causes no second connect event.
        if (c.state == SipCall.State.CONNECTED) return; // 2xx retransmitido
        Ringback.parar();
        c.state = SipCall.State.CONNECTED;
        if (!resp.body.isEmpty() && c.media != null) {
            c.media.setRemote(resp.body, erro -> {
                if (erro != null) log("answer remoto inválido: " + erro);
            });
        }
        log("saída atendida call=" + c.fluxCallId);
        SipEvents e = events;
        if (e != null) e.onOutgoingConnected(c.fluxCallId);
        emitirChamada(c);
    }

    private void authSaida(SipCall c, SipMessage resp) {
        int code = resp.statusCode;
        SipMessage invite = c.invite;
        String auth = null;
        // At most two retries per call, and only when credentials and the original INVITE exist;
        // otherwise auth stays null.
        if (c.authTentativas < 2 && config != null && password != null && invite != null) {
            String header = code == 401 ? "WWW-Authenticate" : "Proxy-Authenticate";
            auth = SipUtil.digest(resp.header(header), "INVITE", c.remoteUri,
                    config.user, password, 1);
        }
        // The ACK is sent whether or not a retry follows, since every final non-2xx must be
        // acknowledged.
        enviarAck(c, resp); // ACK do 401/407
        if (auth == null) {
            encerrar(c, SipEvents.EndReason.FAILED);
            return;
        }
        c.authTentativas++;
        // The retry reuses the previous SDP body, but gets a higher CSeq and a new Via branch.
        c.localCseq++;
        c.invite = montarInvite(c, invite.body,
                code == 401 ? "Authorization" : "Proxy-Authorization", auth);
        enviar(c.invite);
    }

    private void enviarAck(SipCall c, SipMessage resp) {
        SipMessage ack = SipMessage.request("ACK", "");
        // The ACK branch depends on the response class. A 2xx ACK is its own transaction addressed
        // through the dialog target and route set. An error ACK reuses the INVITE's Request-URI
        // and Via.
        if (resp.statusCode >= 200 && resp.statusCode < 300) {
            // ACK do 2xx: nova transação, vai pelo alvo/rota da chamada.
            ack.requestUri = c.alvo();
            ack.addHeader("Via", viaNova());
            for (String rota : c.routeSet) ack.addHeader("Route", rota);
        } else {
            // ACK de erro: mesma transação do INVITE, mesmo topo de Via.
            ack.requestUri = c.invite != null ? c.invite.requestUri : c.remoteUri;
            ack.addHeader("Via", c.invite != null ? c.invite.headerOr("Via", viaNova()) : viaNova());
        }
        ack.addHeader("Max-Forwards", "70");
        ack.addHeader("From", c.invite != null ? c.invite.headerOr("From", "") : "");
        ack.addHeader("To", resp.headerOr("To", ""));
        ack.addHeader("Call-ID", c.sipCallId);
        // The ACK's CSeq number always matches the INVITE being answered.
        ack.addHeader("CSeq", (c.invite != null ? c.invite.cseqNum() : c.localCseq) + " ACK");
        enviar(ack);
    }

    // ─── ENCERRAR ────────────────────────────────────────────────────

    public void desligar(String fluxCallId) {
        q.execute(() -> {
            SipCall c = acharAtiva(fluxCallId);
            if (c == null) return;
            // An incoming call counts as refusable while ringing, or while answering before the
            // 200 went out.
            boolean recusavel = c.state == SipCall.State.RINGING
                    || c.state == SipCall.State.ANSWERING && c.ultima200 == null;
            if (!c.outgoing && recusavel) {
                if (c.invite != null)
                    responder(c.invite, 486, "Busy Here", c.localTag, null, "");
            } else if (c.outgoing && c.state == SipCall.State.EARLY) enviarCancel(c);
            else enviarBye(c);
            // The call ends without an end event, so the side that hung up is not notified of its
            // own action.
            encerrar(c, null); // silencioso: quem desliga não recebe evento
        });
    }

    private void enviarBye(SipCall c) {
        SipMessage bye = SipMessage.request("BYE", c.alvo());
        bye.addHeader("Via", viaNova());
        bye.addHeader("Max-Forwards", "70");
        // Routes and the target come from the dialog, so the BYE follows the same path as the
        // call.
        for (String rota : c.routeSet) bye.addHeader("Route", rota);
        bye.addHeader("From", "<" + c.localUri + ">;tag=" + c.localTag);
        bye.addHeader("To", "<" + c.remoteUri + ">"
                + (c.remoteTag != null ? ";tag=" + c.remoteTag : ""));
        bye.addHeader("Call-ID", c.sipCallId);
        // The local CSeq is incremented before use, so each BYE is numbered above the last INVITE.
        c.localCseq++;
        bye.addHeader("CSeq", c.localCseq + " BYE");
        enviar(bye);
        log("BYE enviado call=" + c.fluxCallId);
    }

    private void enviarCancel(SipCall c) {
        SipMessage invite = c.invite;
        // No-op when the offer is still pending; discar's callback then sees ENDED and never sends
        // the INVITE.
        if (invite == null) return;
        SipMessage cancel = SipMessage.request("CANCEL", invite.requestUri);
        // The CANCEL copies the INVITE's Via, Request-URI, From, untagged To and CSeq number, so
        // it matches that INVITE transaction.
        cancel.addHeader("Via", invite.headerOr("Via", viaNova()));
        cancel.addHeader("Max-Forwards", "70");
        cancel.addHeader("From", invite.headerOr("From", ""));
        cancel.addHeader("To", invite.headerOr("To", ""));
        cancel.addHeader("Call-ID", c.sipCallId);
        cancel.addHeader("CSeq", invite.cseqNum() + " CANCEL");
        enviar(cancel);
        log("CANCEL enviado call=" + c.fluxCallId);
    }

    /** Fim de chamada: fecha a mídia, para o toque, mantém a chamada no mapa
     *  por 30 s e emite o evento (null = silencioso). */
    void encerrar(SipCall c, SipEvents.EndReason reason) {
        // Idempotent, so racing paths such as a CANCEL during SDP generation end a call only once.
        if (c.state == SipCall.State.ENDED) return;
        if (c.outgoing) Ringback.parar();
        c.state = SipCall.State.ENDED;
        c.ultima200 = null;
        c.reinvite = null;
        HoldCallback pend = c.reinviteFim;
        c.reinviteFim = null;
        if (pend != null) pend.done(false); // hold pendente encerrado junto com a chamada
        if (c.media != null) c.media.close();
        c.media = null;
        emitirChamada(c); // "encerrada"
        // The entry is removed only if the map still holds this same object under the Call-ID.
        q.schedule(() -> {
            if (calls.get(c.sipCallId) == c) calls.remove(c.sipCallId);
        }, 30, TimeUnit.SECONDS);
        SipEvents e = events;
        // A null reason means a silent end.
        if (reason != null && e != null) e.onEnded(c.fluxCallId, reason);
    }

    // ─── ÁUDIO ──────────────────────────────────────────────────────────

    public void setMuted(String fluxCallId, boolean mudo) {
        q.execute(() -> {
            SipCall c = acharAtiva(fluxCallId);
            if (c == null) return;
            c.mudoUsuario = mudo;
            // Media stays muted while either the user mute or hold is set.
            if (c.media != null) c.media.setMuted(mudo || c.emEspera);
        });
    }

    public void sendDtmf(String fluxCallId, String digitos) {
        q.execute(() -> {
            SipCall c = acharAtiva(fluxCallId);
            // Ignored when no active call or media exists.
            if (c != null && c.media != null) c.media.sendDtmf(digitos);
        });
    }

    // ─── HOLD (tudo em SipHold) ─────────────────────────────────────────

    public void espera(String fluxCallId, boolean emEspera, HoldCallback done) {
        // Only the hop onto the queue happens here; all hold logic runs in SipHold.
        q.execute(() -> hold.pedir(fluxCallId, emEspera, done));
    }

    // ─── EVENTOS ─────────────────────────────────────────────────────────

    void emitirChamada(SipCall c) {
        SipEvents e = events;
        if (e != null) e.onCall(c.snapshot());
    }

    /** Estado atual para a WebView perguntar ao voltar do background. */
    public Estado estadoAtual() {
        // Reports only the first active call in HashMap iteration order. If the queue does not
        // answer, the result says unregistered, along with the last configurado value.
        return chamarNaFila(() -> {
            CallSnapshot snap = null;
            for (SipCall c : calls.values()) {
                if (c.ativa()) {
                    snap = c.snapshot();
                    break;
                }
            }
            return new Estado(registrado, configurado, snap);
        }, new Estado(false, configurado, null));
    }

    // ─── UTILITÁRIOS ─────────────────────────────────────────────────────

    /** Executa a ação na fila do NativeSip e espera até 3 s pelo resultado;
     *  em falha ou timeout devolve {@code padrao}. */
    private <T> T chamarNaFila(Callable<T> acao, T padrao) {
        // Waits up to 3 s; timeouts, interruptions and exceptions from the action all return the
        // default.
        try {
            return q.submit(acao).get(3, TimeUnit.SECONDS);
        } catch (Exception e) {
            Log.w(TAG, "fila do SIP não respondeu", e);
            return padrao;
        }
    }

    private static int parseIntOr(String s, int padrao) {
        try {
            // Trims before parsing, so " 120 " gives 120, while null or non-numeric text gives the
            // default.
            return s != null ? Integer.parseInt(s.trim()) : padrao;
        } catch (NumberFormatException e) {
            return padrao;
        }
    }
}
