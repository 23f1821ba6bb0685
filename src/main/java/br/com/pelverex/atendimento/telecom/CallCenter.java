package br.com.pelverex.atendimento.telecom;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.text.TextUtils;
import android.util.Log;

import br.com.pelverex.atendimento.R;
import br.com.pelverex.atendimento.sip.CallSnapshot;
import br.com.pelverex.atendimento.sip.NativeSip;
import br.com.pelverex.atendimento.sip.Ringback;
import br.com.pelverex.atendimento.sip.SipEvents;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * O ponto único de comando e de estado das chamadas. A UI chama
 * {@code answer}/{@code hangup}/{@code dial}, as {@link FluxConnection}
 * repassam HOLD/MUTE/AUDIO, {@code reportarPush} avisa da chegada por push
 * e o {@link NativeSip} (que chega como {@link SipEvents}) avisa do que
 * acontece na linha real.
 *
 * <p>Ciclo de vida por chamada:
 * <pre>
 * dial()/reportarPush() → Entry criada → Connection (se houver Telecom)
 *                  → INVITE/dial no sip → onIncoming / onOutgoingConnected
 *                  → answer|hangup|onEnded → Entry e Connection encerrados
 * </pre>
 *
 * <p>É singleton do processo: a FluxConnection precisa falar com ele
 * depois que a Activity some.
 */
public final class CallCenter implements SipEvents {

    /**
     * The SIP callbacks post to the main looper before touching this state. The maps are plain
     * HashMaps with no locking, so every other caller must also run on the main thread.
     */
    private static final String TAG = "NativeSip";

    /** Chave do callId nos extras trocados com o Telecom. */
    static final String EXTRA_CALL_ID = "br.com.pelverex.CALL_ID";

    private static final String CONTA_ID = "pelverex-softphone";

    /**
     * Tempo máximo entre "chamada vista" e "chamada atendida" (ou, depois de
     * atender, até o INVITE aparecer).
     */
    private static final long PENDING_TIMEOUT_MS = 30_000;

    /** Prazo para uma chamada de entrada com INVITE recebido ser atendida. */
    private static final long RING_TIMEOUT_MS = 60_000;

    /**
     * Prazo para o Telecom criar a Connection de saída depois do
     * {@code placeCall}.
     */
    private static final long DIAL_TIMEOUT_MS = 10_000;

    /** Quanto tempo um callId encerrado é lembrado. */
    private static final long ENCERRADA_MEMORIA_MS = 2 * 60_000;

    /** Números de emergência: discados sem passar pelo {@link TelecomManager}. */
    private static final Pattern EMERGENCIA =
            Pattern.compile("^(1(00|12|28|8[0-9]|9[0-9])|911|999|000|110|118|119)$");

    /** Estado de uma chamada, de entrada ou de saída. */
    private static final class Entry {
        final String callId;
        final boolean outgoing;
        String numero;
        String nome;
        FluxConnection conn;
        boolean answered;
        /**
         * True once the INVITE for this callId has been seen; outgoing calls set it at dial time.
         */
        boolean matched;
        /** Instante em que a chamada conectou; 0 enquanto não conectou. */
        long conectadaDesde;
        /**
         * At most one pending deadline per Entry; armarTimeout always cancels the previous one
         * first.
         */
        Runnable timeout;
        /**
         * Pending dial result. Whoever consumes it sets it to null first, so the caller is
         * answered exactly once.
         */
        Resultado dialCb;

        Entry(String callId, boolean outgoing, String numero) {
            this.callId = callId;
            this.outgoing = outgoing;
            this.numero = numero == null ? "" : numero;
        }

        /** O nome que o usuário lê. */
        String titulo() {
            if (!TextUtils.isEmpty(nome)) return nome;
            return numero.isEmpty() ? "Chamada" : numero;
        }
    }

    private final Context ctx;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final NativeSip sip;
    private final Ringer ringer;
    private final PhoneAccountHandle conta;
    /** Se a PhoneAccount foi registrada no Telecom. */
    private final boolean telecom;

    private final Map<String, Entry> entries = new HashMap<>();
    /** callId → instante do encerramento, para responder 486 a INVITE tardio. */
    private final Map<String, Long> encerradas = new HashMap<>();

    /**
     * Read once into a local before use, because the UI can swap or clear it from another thread.
     */
    private volatile UiListener ui;
    private boolean modoComunicacao;

    private static CallCenter instance;

    /**
     * Lazily created under the class lock. It keeps only the application context, so no Activity
     * is retained.
     */
    public static synchronized CallCenter get(Context context) {
        if (instance == null) instance = new CallCenter(context);
        return instance;
    }

    private CallCenter(Context context) {
        ctx = context.getApplicationContext();
        sip = NativeSip.get(ctx);
        ringer = new Ringer(ctx);
        conta = new PhoneAccountHandle(
                new ComponentName(ctx, FluxConnectionService.class), CONTA_ID);
        telecom = registrarConta();
        CallNotifications.criarCanais(ctx);
        // Registered last, after every field is assigned, so SIP events never see a half-built
        // instance.
        sip.setEvents(this);
    }

    public void setUi(UiListener ui) { this.ui = ui; }

    public NativeSip sip() { return sip; }

    // ------------------------------------------------------------------
    // PhoneAccount
    // ------------------------------------------------------------------

    private boolean registrarConta() {
        PackageManager pm = ctx.getPackageManager();
        if (!pm.hasSystemFeature(PackageManager.FEATURE_CONNECTION_SERVICE)) {
            Log.w(TAG, "aparelho sem ConnectionService: chamadas sem Telecom");
            return false;
        }
        TelecomManager tm = ctx.getSystemService(TelecomManager.class);
        if (tm == null) return false;
        try {
            // A self-managed account handles both tel and sip URIs. Any runtime failure leaves the
            // class in the non-Telecom path.
            PhoneAccount conta = PhoneAccount.builder(this.conta, "PelveRex")
                    .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                    .setSupportedUriSchemes(Arrays.asList("tel", "sip"))
                    .setIcon(Icon.createWithResource(ctx, R.mipmap.ic_launcher))
                    .build();
            tm.registerPhoneAccount(conta);
            return true;
        } catch (RuntimeException e) {
            Log.e(TAG, "registerPhoneAccount falhou", e);
            return false;
        }
    }

    // ------------------------------------------------------------------
    // Entrada
    // ------------------------------------------------------------------

    public boolean temChamada() { return !entries.isEmpty(); }

    /**
     * Um push avisou da chamada: a entrada nasce na hora, sem esperar o
     * INVITE.
     */
    public void reportarPush(String callId, String numero) {
        // This drops a duplicate push and a push for a call that ended less than two minutes ago.
        if (entries.containsKey(callId) || encerradaRecente(callId)) {
            Log.i(TAG, "push repetida/antiga pra " + callId + " — ignorada");
            return;
        }
        // Only one call exists at a time, so a second push is ignored while the line is busy.
        if (!entries.isEmpty()) {
            // Linha ocupada: a chamada nova é ignorada.
            Log.i(TAG, "push " + callId + " com outra chamada ativa — ignorada");
            return;
        }
        Entry nova = new Entry(callId, false, numero);
        entries.put(callId, nova);
        // 30 s to receive the INVITE; onIncoming replaces this with the 60 s ringing deadline.
        armarTimeout(nova, SipEvents.EndReason.UNANSWERED);
        reportarEntrada(nova);
    }

    private void reportarEntrada(Entry e) {
        if (telecom) {
            Bundle extras = new Bundle();
            extras.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, endereco(e.numero));
            Bundle incoming = new Bundle();
            incoming.putString(EXTRA_CALL_ID, e.callId);
            extras.putBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS, incoming);
            extras.putString(EXTRA_CALL_ID, e.callId);
            try {
                TelecomManager tm = ctx.getSystemService(TelecomManager.class);
                tm.addNewIncomingCall(conta, extras);
                // O Telecom também pode RECUSAR sem lançar exceção. Sem isto,
                // a entrada nascia mas a tela não subia nunca.
                main.postDelayed(() -> {
                    // Shows the UI only if this same Entry is still current and Telecom never
                    // created its Connection. If Telecom rejects silently, the ringer and
                    // notification take over after 3 s.
                    if (entries.get(e.callId) == e && e.conn == null && !e.answered) {
                        mostrarEntrada(e.callId);
                    }
                }, 3000);
                return;
            } catch (RuntimeException ex) {
                // Sem Telecom, a notificação de chamada assume.
                Log.e(TAG, "addNewIncomingCall falhou — notificação sem Telecom", ex);
            }
        }
        mostrarEntrada(e.callId);
    }

    @Override
    public void onIncoming(final String callId, final String numero, final String nome) {
        // Vem da thread do SIP: o estado é tratado na thread principal.
        main.post(() -> {
            Entry e = entries.get(callId);
            if (e == null) {
                // Late INVITEs are recognised only within the two-minute memory of encerradas.
                if (encerradaRecente(callId)) {
                    // INVITE tardio de uma chamada já encerrada: recusa com 486.
                    Log.i(TAG, "INVITE tardio de chamada já encerrada " + callId + " → 486");
                    sip.desligar(callId);
                    return;
                }
                // Same one-call rule as pushes and dial: with another call present it is refused.
                if (!entries.isEmpty()) {
                    Log.i(TAG, "INVITE " + callId + " com outra chamada ativa → 486");
                    sip.desligar(callId);
                    return;
                }
                // Sem push antes: a entrada nasce do INVITE.
                e = new Entry(callId, false, numero);
                e.nome = nome;
                e.matched = true;
                entries.put(callId, e);
                armarTimeout(e, SipEvents.EndReason.UNANSWERED, RING_TIMEOUT_MS);
                reportarEntrada(e);
                return;
            }
            e.matched = true;
            // Cancels the push-stage deadline. If the call was already answered, this also cancels
            // the FAILED deadline from answer(), since the INVITE has now arrived.
            cancelarTimeout(e);
            if (!e.answered) {
                armarTimeout(e, SipEvents.EndReason.UNANSWERED, RING_TIMEOUT_MS);
            }
            // O número do INVITE prevalece sobre o do push.
            e.numero = numero;
            // Um nome vazio no INVITE não apaga o que o push já trouxe.
            if (!TextUtils.isEmpty(nome)) e.nome = nome;
            if (e.conn != null) {
                e.conn.setAddress(endereco(numero), TelecomManager.PRESENTATION_ALLOWED);
                e.conn.setCallerDisplayName(e.titulo(), TelecomManager.PRESENTATION_ALLOWED);
            }
            // The user answered before the INVITE existed, so the answer is sent to SIP now.
            if (e.answered) {
                sip.atender(callId);
            } else {
                atualizarNotificacao(e);
            }
        });
    }

    /** A Telecom pediu uma conexão de entrada: devolve a que esperava. */
    Connection criarConexaoEntrada(ConnectionRequest request) {
        String callId = callIdDe(request);
        Entry e = callId == null ? null : entries.get(callId);
        // The call ended before Telecom asked for its Connection, so Telecom gets a cancelled
        // connection.
        if (e == null) return Connection.createFailedConnection(new DisconnectCause(DisconnectCause.CANCELED));

        FluxConnection conn = new FluxConnection(this, callId, false);
        conn.setAddress(endereco(e.numero), TelecomManager.PRESENTATION_ALLOWED);
        conn.setCallerDisplayName(e.titulo(), TelecomManager.PRESENTATION_ALLOWED);
        conn.setInitializing();
        conn.setRinging();
        e.conn = conn;
        // Answered before Telecom created the Connection: the Connection starts active instead of
        // ringing.
        if (e.answered) conn.setActive();
        return conn;
    }

    void falhaConexao(ConnectionRequest request, boolean saida) {
        String callId = callIdDe(request);
        Entry e = callId == null ? null : entries.get(callId);
        Log.w(TAG, "Telecom recusou a chamada " + callId + (saida ? " (saída)" : " (entrada)"));
        if (e == null) return;
        if (e.dialCb != null) {
            e.dialCb.done("o sistema recusou a ligação (outra chamada em andamento?)");
            e.dialCb = null;
        }
        // Hangs up in SIP before the local teardown, so the line is released even though Telecom
        // refused.
        sip.desligar(callId);
        finalizar(e, new DisconnectCause(DisconnectCause.ERROR));
    }

    // ------------------------------------------------------------------
    // Comandos vindos da UI (e das ações dos Connections)
    // ------------------------------------------------------------------

    void mostrarEntrada(String callId) {
        Entry e = entries.get(callId);
        if (e == null || e.answered) return;
        ringer.tocar();
        atualizarNotificacao(e);
    }

    void silenciar() { ringer.parar(); }

    public void answer(String callId) {
        Entry e = entries.get(callId);
        // This makes repeated taps and answer() on outgoing calls no-ops.
        if (e == null || e.outgoing || e.answered) return;
        e.answered = true;
        ringer.parar();
        cancelarTimeout(e);
        if (!e.matched) {
            // Atendida antes do INVITE: se ele não chegar, a chamada falha.
            armarTimeout(e, SipEvents.EndReason.FAILED);
        }
        entrarModoComunicacao();
        if (e.conn != null) e.conn.setActive();
        // Sem SIP configurado não há para onde mandar o atendimento.
        if (sip.configurado()) sip.atender(callId);
        atualizarNotificacao(e);
    }

    public void dial(final String numero, final String nome, final Resultado cb) {
        if (!sip.configurado()) { cb.done("SIP nativo não configurado"); return; }
        // Same one-call rule as incoming pushes.
        if (!entries.isEmpty()) { cb.done("já existe uma chamada em andamento"); return; }

        // Outgoing ids are "out-" plus a lowercase random UUID, so they cannot collide with ids
        // from incoming calls.
        String callId = "out-" + UUID.randomUUID().toString().toLowerCase(Locale.ROOT);
        Entry e = new Entry(callId, true, numero);
        e.nome = nome;
        entries.put(callId, e);

        // Emergency numbers and devices without Telecom dial directly and report success at once.
        if (telecom && !padraoEmergencia(numero)) {
            // Answered later by criarConexaoSaida, falhaConexao, endCall or the DIAL_TIMEOUT_MS
            // check below, whichever runs first.
            e.dialCb = cb;
            Bundle outgoing = new Bundle();
            outgoing.putString(EXTRA_CALL_ID, callId);
            Bundle extras = new Bundle();
            extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, conta);
            extras.putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, outgoing);
            try {
                ctx.getSystemService(TelecomManager.class).placeCall(endereco(numero), extras);
            } catch (RuntimeException ex) {
                Log.e(TAG, "placeCall falhou", ex);
                // Cleared before finalizar so the delayed check never fires a second callback.
                e.dialCb = null;
                finalizar(e, new DisconnectCause(DisconnectCause.ERROR));
                cb.done("não foi possível iniciar a ligação: " + ex.getMessage());
                return;
            }
            // O placeCall pode aceitar sem que o Telecom chegue a criar a
            // Connection: sem isto a ligação morria em silêncio.
            main.postDelayed(() -> {
                // A null value means createConnection already answered, or falhaConexao or endCall
                // did.
                if (e.dialCb == null) return; // o createConnection já respondeu
                Resultado p = e.dialCb;
                e.dialCb = null;
                finalizar(e, new DisconnectCause(DisconnectCause.ERROR));
                p.done("o sistema não iniciou a ligação");
            }, DIAL_TIMEOUT_MS);
        } else {
            // Sem Telecom (ou número de emergência) a discagem sai na hora.
            iniciarSaida(e);
            cb.done(null);
        }
    }

    /** O Telecom entregou a Connection de saída: discar agora. */
    Connection criarConexaoSaida(ConnectionRequest request) {
        String callId = callIdDe(request);
        Entry e = callId == null ? null : entries.get(callId);
        if (e == null) return Connection.createFailedConnection(new DisconnectCause(DisconnectCause.CANCELED));

        FluxConnection conn = new FluxConnection(this, callId, true);
        conn.setAddress(endereco(e.numero), TelecomManager.PRESENTATION_ALLOWED);
        conn.setCallerDisplayName(e.titulo(), TelecomManager.PRESENTATION_ALLOWED);
        conn.setDialing();
        e.conn = conn;
        // Dialing starts before the caller is told of success, so a success result means SIP was
        // already asked to dial.
        iniciarSaida(e);
        if (e.dialCb != null) {
            Resultado cb = e.dialCb;
            e.dialCb = null;
            cb.done(null);
        }
        return conn;
    }

    private void iniciarSaida(Entry e) {
        // Outgoing calls count as answered and matched from the start. answer() then ignores them,
        // and the notification shows "Chamando…".
        e.answered = true;
        e.matched = true;
        entrarModoComunicacao();
        sip.discar(e.callId, e.numero);
        atualizarNotificacao(e);
    }

    @Override
    public void onOutgoingConnected(final String callId) {
        main.post(() -> {
            Entry e = entries.get(callId);
            if (e == null) return;
            if (e.conn != null) e.conn.setActive();
            // Only the first connect time is kept; onCall can set it too, whichever runs first.
            if (e.conectadaDesde == 0) e.conectadaDesde = System.currentTimeMillis();
            atualizarNotificacao(e);
        });
    }

    /** Desliga no SIP e encerra a chamada localmente. */
    public void hangup(String callId) {
        Entry e = entries.get(callId);
        // SIP is told even when no Entry exists, so an id unknown here still gets hung up.
        sip.desligar(callId);
        if (e == null) return;
        // An unanswered incoming call ends as REJECTED; anything else ends as LOCAL.
        boolean recusou = !e.outgoing && !e.answered; // REJECTED é "recusada", não "encerrada"
        finalizar(e, new DisconnectCause(recusou ? DisconnectCause.REJECTED : DisconnectCause.LOCAL));
    }

    // ------------------------------------------------------------------
    // Encerramento
    // ------------------------------------------------------------------

    @Override
    public void onEnded(final String callId, final SipEvents.EndReason motivo) {
        main.post(() -> endCall(callId, motivo));
    }

    private void endCall(String callId, SipEvents.EndReason motivo) {
        Entry e = entries.get(callId);
        if (e == null) return; // já encerrada
        if (e.dialCb != null) {
            e.dialCb.done("ligação não completada");
            e.dialCb = null;
        }
        finalizar(e, new DisconnectCause(causa(e, motivo)));
    }

    private static int causa(Entry e, SipEvents.EndReason motivo) {
        switch (motivo) {
            case BUSY: return DisconnectCause.BUSY;
            case FAILED: return DisconnectCause.ERROR;
            case ANSWERED_ELSEWHERE: return DisconnectCause.ANSWERED_ELSEWHERE;
            case UNANSWERED:
                // Entrada sem atendimento é "perdida"; saída sem resposta
                // termina como encerrada pelo outro lado.
                return e.outgoing ? DisconnectCause.REMOTE : DisconnectCause.MISSED;
            default:
                // For other reasons, an unanswered incoming call counts as missed; everything else
                // counts as remote.
                return !e.outgoing && !e.answered ? DisconnectCause.MISSED : DisconnectCause.REMOTE;
        }
    }

    /**
     * The order matters. Cancelling the deadline first keeps it from firing after removal, and
     * remembering the id lets a late INVITE be refused. Shared teardown runs only after the last
     * call is gone.
     */
    private void finalizar(Entry e, DisconnectCause causa) {
        cancelarTimeout(e);
        entries.remove(e.callId);
        lembrarEncerrada(e.callId);
        if (e.conn != null) {
            e.conn.setDisconnected(causa);
            e.conn.destroy();
            e.conn = null;
        }
        if (!entries.isEmpty()) return;
        ringer.parar();
        Ringback.parar();
        CallForegroundService.parar(ctx);
        CallNotifications.cancelar(ctx);
        sairModoComunicacao();
    }

    // ------------------------------------------------------------------
    // Espera, mudo e DTMF
    // ------------------------------------------------------------------

    /** Coloca ou tira de espera; a Connection só muda quando o SIP confirma. */
    public void hold(final String callId, final boolean colocar, final Resultado cb) {
        Entry e = entries.get(callId);
        if (e == null) { if (cb != null) cb.done("chamada não encontrada"); return; }
        sip.espera(callId, colocar, ok -> main.post(() -> {
            // The SIP answer can come after the call ended, so only the still-registered Entry
            // changes its Connection.
            if (ok && e.conn != null && entries.get(callId) == e) {
                if (colocar) e.conn.setOnHold();
                else e.conn.setActive();
            }
            // The callback runs even when the call ended meanwhile, carrying the SIP result.
            if (cb != null) cb.done(ok ? null : "espera recusada");
        }));
    }

    public void setMuted(String callId, boolean mudo) {
        sip.setMuted(callId, mudo);
    }

    void dtmf(String callId, String digito) {
        sip.sendDtmf(callId, digito);
    }

    // ------------------------------------------------------------------
    // Áudio
    // ------------------------------------------------------------------

    /** A Connection avisou mudança de áudio (rota ou mudo) no Telecom. */
    void audioMudou(FluxConnection conn, Boolean mudoTelecom) {
        // A null value means only the route changed.
        if (mudoTelecom != null) {
            // Repassa ao SIP só quando o mudo do Telecom muda em relação ao
            // último valor visto.
            if (conn.ultimoMudoTelecom != null
                    && !conn.ultimoMudoTelecom.equals(mudoTelecom)) {
                sip.setMuted(conn.callId, mudoTelecom);
            }
            conn.ultimoMudoTelecom = mudoTelecom;
        }
        UiListener listener = ui;
        if (listener != null) listener.onAudioRoute(AudioRoutes.atual(ctx, conn));
    }

    private FluxConnection conexaoAtiva() {
        for (Entry e : entries.values()) {
            if (e.conn != null) return e.conn;
        }
        return null;
    }

    public AudioRoute rotaAtual() {
        return AudioRoutes.atual(ctx, conexaoAtiva());
    }

    public void setSpeaker(boolean ligar, final AudioRoutes.Pronto pronto) {
        AudioRoutes.setSpeaker(ctx, conexaoAtiva(), ligar, route -> {
            UiListener listener = ui;
            if (listener != null) listener.onAudioRoute(route);
            pronto.done(route);
        });
    }

    public List<AudioRoutes.Opcao> opcoesAudio() {
        // The route is re-read 500 ms after an option is picked, then reported to the UI.
        return AudioRoutes.opcoes(ctx, conexaoAtiva(), () -> main.postDelayed(() -> {
            UiListener listener = ui;
            if (listener != null) listener.onAudioRoute(rotaAtual());
        }, 500));
    }

    private void entrarModoComunicacao() {
        // These flags make enter and exit idempotent, so repeated calls never reset the audio mode
        // twice.
        if (modoComunicacao) return;
        AudioManager am = ctx.getSystemService(AudioManager.class);
        if (am == null) return;
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        modoComunicacao = true;
    }

    private void sairModoComunicacao() {
        if (!modoComunicacao) return;
        AudioManager am = ctx.getSystemService(AudioManager.class);
        if (am != null) {
            am.setMode(AudioManager.MODE_NORMAL);
            // Sem Connection ninguém devolve o alto-falante ao normal.
            if (conexaoAtiva() == null) am.setSpeakerphoneOn(false);
        }
        modoComunicacao = false;
    }

    // ------------------------------------------------------------------
    // Eventos da conta, repassados à UI
    // ------------------------------------------------------------------

    @Override
    public void onRegistration(final boolean registrado) {
        main.post(() -> {
            UiListener listener = ui;
            if (listener != null) listener.onRegistration(registrado);
        });
    }

    @Override
    public void onCall(final CallSnapshot snapshot) {
        // Vem da thread do SIP: passa pela thread principal.
        main.post(() -> {
            Entry e = entries.get(snapshot.callId);
            if (e != null) {
                if ("connected".equals(snapshot.estado) && e.conectadaDesde == 0) {
                    e.conectadaDesde = System.currentTimeMillis();
                }
                atualizarNotificacao(e);
            }
            UiListener listener = ui;
            if (listener != null) listener.onCall(snapshot);
        });
    }

    // ------------------------------------------------------------------
    // Notificação
    // ------------------------------------------------------------------

    private void atualizarNotificacao(Entry e) {
        // Só a entrada ainda registrada em `entries` atualiza a notificação.
        if (entries.get(e.callId) != e) return;
        if (e.outgoing || e.answered) {
            // The label runs "Conectando…" or "Chamando…" until a connect time exists, then
            // switches to "Em chamada".
            String modo = e.conectadaDesde > 0 ? "Em chamada"
                    : e.outgoing ? "Chamando…" : "Conectando…";
            CallForegroundService.mostrar(ctx,
                    CallNotifications.emCurso(ctx, e.callId, e.titulo(), modo, e.conectadaDesde), true);
        } else {
            CallForegroundService.mostrar(ctx,
                    CallNotifications.entrada(ctx, e.callId, e.titulo()), false);
            // Postada também direto, além do foreground.
            postar(CallNotifications.entrada(ctx, e.callId, e.titulo()));
        }
    }

    private void postar(Notification n) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm != null) {
            // A fixed id, so each incoming post replaces the previous one instead of stacking.
            try { nm.notify(CallNotifications.NOTIF_ID, n); }
            catch (SecurityException ex) { Log.w(TAG, "sem permissão de notificação", ex); }
        }
    }

    // ------------------------------------------------------------------
    // Prazos
    // ------------------------------------------------------------------

    private void armarTimeout(final Entry e, final SipEvents.EndReason motivo) {
        armarTimeout(e, motivo, PENDING_TIMEOUT_MS);
    }

    private void armarTimeout(final Entry e, final SipEvents.EndReason motivo, final long ms) {
        cancelarTimeout(e);
        // Cleared before acting, so later cancelarTimeout calls from endCall find nothing to
        // remove.
        e.timeout = () -> {
            e.timeout = null;
            Log.w(TAG, "chamada " + e.callId + " expirou (" + (ms / 1000) + "s, " + motivo + ") — encerrando");
            sip.desligar(e.callId);
            // If the Entry was already removed, endCall does nothing.
            endCall(e.callId, motivo);
        };
        main.postDelayed(e.timeout, ms);
    }

    private void cancelarTimeout(Entry e) {
        if (e.timeout != null) main.removeCallbacks(e.timeout);
        e.timeout = null;
    }

    private void lembrarEncerrada(String callId) {
        long agora = System.currentTimeMillis();
        // Poda no mesmo passo: sem isso o mapa cresce com a vida do processo.
        Iterator<Map.Entry<String, Long>> it = encerradas.entrySet().iterator();
        while (it.hasNext()) {
            // Entries older than ENCERRADA_MEMORIA_MS are pruned here. Example: an id ended at t=0
            // is still checked at 119 s and is no longer recent at 120 s (strict <). It is pruned
            // on the first lembrarEncerrada call after 120 s (strict >).
            if (agora - it.next().getValue() > ENCERRADA_MEMORIA_MS) it.remove();
        }
        encerradas.put(callId, agora);
    }

    private boolean encerradaRecente(String callId) {
        Long quando = encerradas.get(callId);
        return quando != null && System.currentTimeMillis() - quando < ENCERRADA_MEMORIA_MS;
    }

    /** Números de emergência, discados sem passar pelo {@code TelecomManager}. */
    static boolean padraoEmergencia(String numero) {
        // This is an anchored full match. For example, "190" and "112" match, but "1900" and
        // "+112" do not.
        return numero != null && EMERGENCIA.matcher(numero).matches();
    }

    private static Uri endereco(String numero) {
        return Uri.fromParts(PhoneAccount.SCHEME_TEL,
                numero == null || numero.isEmpty() ? "0" : numero, null);
    }

    /**
     * Looks at the top-level key first, then the incoming bundle, then the outgoing one. It
     * returns null when none holds the id.
     */
    private static String callIdDe(ConnectionRequest request) {
        Bundle extras = request.getExtras();
        if (extras == null) return null;
        String id = extras.getString(EXTRA_CALL_ID);
        if (id != null) return id;
        Bundle incoming = extras.getBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS);
        if (incoming != null && incoming.getString(EXTRA_CALL_ID) != null) return incoming.getString(EXTRA_CALL_ID);
        Bundle outgoing = extras.getBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS);
        return outgoing == null ? null : outgoing.getString(EXTRA_CALL_ID);
    }

    /** Ouvinte da UI, separado do {@link SipEvents}. */
    public interface UiListener {
        void onRegistration(boolean registrado);
        void onCall(CallSnapshot snapshot);
        void onAudioRoute(AudioRoute rota);
    }

    /** Resultado de um comando: {@code null} = sucesso, senão o motivo da falha. */
    public interface Resultado {
        void done(String motivo);
    }
}
