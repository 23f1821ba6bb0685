package br.com.pelverex.atendimento.sip;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

/**
 * WebSocket SIP de {@link NativeSip}; os eventos chegam ao {@link Listener}
 * serializados na fila {@code q}. Mensagens enviadas antes da abertura ficam
 * pendentes e saem na abertura, em ordem. O ping mantém a conexão viva
 * diante de timeouts ociosos de proxies intermediários.
 */
final class SipTransport {
    /** Código de fechamento "going away". */
    private static final int CLOSE_GOING_AWAY = 1001;

    interface Listener {
        void onTexto(String payload);
        void onAberto();
        void onFechado(String motivo);
    }

    /**
     * A read timeout of 0 disables it, so an idle socket is not dropped by the client. Ping frames
     * run every 25 s.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .pingInterval(25, TimeUnit.SECONDS)
            .build();

    /** Fila onde os callbacks do socket são processados. */
    private final ScheduledExecutorService q;
    private final Listener listener;
    private WebSocket ws;
    /** True após o onOpen do socket atual. */
    private boolean conectado = false;

    /** Enviados antes de {@code onOpen}: saem na abertura, em ordem. */
    private final List<String> pendentes = new ArrayList<String>();

    SipTransport(ScheduledExecutorService q, Listener listener) {
        this.q = q;
        this.listener = listener;
    }

    /** Há socket alocado (conectando ou já aberto). */
    boolean temSocket() {
        return ws != null;
    }

    /** True somente após o socket atual ter aberto. */
    boolean conectado() {
        return ws != null && conectado;
    }

    void conectar(String url) {
        // Does nothing while a socket exists, whether connecting or open.
        if (ws != null) return;
        Request req = new Request.Builder()
                .url(url)
                .header("Sec-WebSocket-Protocol", "sip")  // subprotocolo SIP
                .build();
        conectado = false;
        ws = client.newWebSocket(req, new Escuta());
    }

    /** Fecha o socket atual; opcionalmente descarta as mensagens pendentes. */
    void desconectar(boolean limparEnviosPendentes) {
        // Detach before closing so onClosing/onFailure cannot emit an unwanted transition.
        WebSocket w = ws;
        ws = null;
        conectado = false;
        if (w != null) w.close(CLOSE_GOING_AWAY, null);
        // Unless asked to clear them, pending messages survive and go out when the next socket
        // opens.
        if (limparEnviosPendentes) pendentes.clear();
    }

    /** Envia, ou guarda até a abertura; false se não há socket. */
    boolean enviar(String payload) {
        WebSocket w = ws;
        // Returns false but still queues. The message is sent if a socket is opened later.
        if (w == null) { pendentes.add(payload); return false; }  // sem socket: fica pendente
        if (!conectado) { pendentes.add(payload); return true; } // aguardando a abertura
        w.send(payload);
        return true;
    }

    private final class Escuta extends WebSocketListener {
        @Override public void onOpen(WebSocket socket, Response response) {
            q.execute(() -> {
                // Callbacks hop onto q, and the identity check drops events from a replaced or
                // detached socket.
                if (socket != ws) return;  // socket já substituído ou desconectado
                conectado = true;
                // Drena uma cópia das pendentes, em ordem.
                List<String> antigas = new ArrayList<String>(pendentes);
                // The list is cleared before sending, so the drain never sends anything twice.
                pendentes.clear();
                for (String texto : antigas) socket.send(texto);
                // The listener is told only after the drain, so queued messages go out before
                // anything onAberto sends.
                listener.onAberto();
            });
        }

        @Override public void onMessage(WebSocket socket, String text) {
            q.execute(() -> {
                if (socket != ws) return;
                listener.onTexto(text);
            });
        }

        @Override public void onMessage(WebSocket socket, ByteString bytes) {
            q.execute(() -> {
                if (socket != ws) return;
                listener.onTexto(bytes.utf8());  // frame binário é tratado como texto UTF-8
            });
        }

        @Override public void onClosing(WebSocket socket, int code, String reason) {
            // Answers the peer's close handshake with the same code.
            socket.close(code, null);
            perdido(socket, "fechado code=" + code);
        }

        @Override public void onClosed(WebSocket socket, int code, String reason) {
            perdido(socket, "fechado code=" + code);
        }

        @Override public void onFailure(WebSocket socket, Throwable t, Response response) {
            String motivo = "erro: " + (t == null ? "-" : t.getMessage());
            perdido(socket, motivo);
        }

        /** Trata a perda da conexão, ignorando callbacks de um socket já substituído. */
        private void perdido(WebSocket socket, String motivo) {
            q.execute(() -> {
                if (socket != ws) return;
                // onClosing and onClosed both arrive here. The first clears ws, so the second
                // fails the identity check and onFechado fires once.
                ws = null;
                conectado = false;
                listener.onFechado(motivo);
            });
        }
    }
}
