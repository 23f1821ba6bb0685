/*
 * Stand-in for the service's PBX, which cannot be had here: a small SIP-over-WebSocket server on
 * 127.0.0.1 (TLS with a certificate it makes when it starts, subprotocol "sip"). OkHttp's
 * MockWebServer and okhttp-tls do the WebSocket and TLS; the SIP work is its own: a registrar
 * (Digest challenge and check, bindings kept with their sockets), the far end of the app's calls
 * (407 challenge, 100/180/200 with an SDP answer, busy and never-answering numbers, ACK, BYE,
 * CANCEL/487, re-INVITE) and calls placed to a registered user (INVITE with X-Flux-CallId, ACK,
 * BYE, CANCEL, hold by re-INVITE). Run alone: mvn -q test-compile exec:java (see the README).
 */
package pbx;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public final class Pbx {
    // Configurações.
    public String realm = "pelverex";
    public String usuario = "1001";
    public String senha = "segredo";
    public int expires = 300;
    /** Oferece qop=auth no desafio; sem ele, o Digest é o de RFC 2069. */
    public boolean qop = true;
    /** Quantos REGISTER com credencial válida ainda recebem novo desafio (nonce velho). */
    public int desafiosExtras = 0;
    /** Destinos: este responde 486, este nunca atende, este atende junto com o CANCEL. */
    public String ocupado = "4860";
    public String semResposta = "4080";
    public String cruzaCancel = "2002";
    public long atrasoAtender = 300;
    /** Responde o próximo re-INVITE do app com este código (0: responde 200). */
    public int proximoReinvite = 0;

    /** Toda mensagem recebida, em ordem. */
    public final List<String> recebidas = new CopyOnWriteArrayList<>();

    private static final SecureRandom RANDOM = new SecureRandom();
    private final MockWebServer servidor = new MockWebServer();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "pbx");
        t.setDaemon(true);
        return t;
    });
    private final Set<String> nonces = new HashSet<>();
    private final Map<String, WebSocket> bindings = new HashMap<>();
    private final Map<String, String> contatos = new HashMap<>();
    /** Chamadas por Call-ID: as do app (entrantes aqui) e as que o PBX faz. */
    private final Map<String, Chamada> chamadas = new HashMap<>();

    private static final class Chamada {
        WebSocket ws;
        Msg invite;
        String tagPbx = rand(8);
        String tagApp;
        boolean doPbx;
        boolean encerrada;
        int cseq = 1;
        String via;
    }

    /** Sobe em 127.0.0.1 na porta dada (0: uma livre) e faz este processo confiar no certificado. */
    public Pbx iniciar(int porta) throws Exception {
        HeldCertificate raiz = new HeldCertificate.Builder().certificateAuthority(0)
                .commonName("PBX stand-in CA").build();
        HeldCertificate cert = new HeldCertificate.Builder().signedBy(raiz)
                .commonName("127.0.0.1").addSubjectAlternativeName("127.0.0.1")
                .addSubjectAlternativeName("localhost").build();
        HandshakeCertificates tls = new HandshakeCertificates.Builder()
                .heldCertificate(cert, raiz.certificate()).build();
        confiar(raiz);
        servidor.useHttps(tls.sslSocketFactory(), false);
        servidor.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest req) {
                String proto = req.getHeader("Sec-WebSocket-Protocol");
                if (proto == null || !proto.contains("sip")) return new MockResponse().setResponseCode(400);
                return new MockResponse().setHeader("Sec-WebSocket-Protocol", "sip")
                        .withWebSocketUpgrade(new Escuta());
            }
        });
        servidor.start(InetAddress.getByName("127.0.0.1"), porta);
        return this;
    }

    public String url() {
        return "wss://127.0.0.1:" + servidor.getPort() + "/";
    }

    public void parar() throws Exception {
        timer.shutdownNow();
        servidor.shutdown();
    }

    /** O aparelho confia no certificado do serviço: a raiz vai para o trust store da JVM. */
    private static void confiar(HeldCertificate raiz) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setCertificateEntry("pbx", raiz.certificate());
        File f = File.createTempFile("pbx-confianca", ".p12");
        f.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(f)) {
            ks.store(out, "pbx".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", f.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "pbx");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    // ─── consultas e comandos ───────────────────────────────────────────

    public synchronized boolean registrado(String user) {
        return bindings.containsKey(user);
    }

    public int contar(String metodo) {
        int n = 0;
        for (String m : recebidas) if (m.startsWith(metodo + " ")) n++;
        return n;
    }

    /** Derruba o socket do usuário, como uma queda de rede. */
    public synchronized void derrubar(String user) {
        WebSocket ws = bindings.remove(user);
        if (ws != null) ws.close(1001, "derrubado");
    }

    /** Liga para o usuário registrado; devolve o Call-ID SIP. */
    public synchronized String ligar(String user, String fluxCallId, String numero, String nome) {
        WebSocket ws = bindings.get(user);
        if (ws == null) throw new IllegalStateException(user + " não está registrado");
        Chamada c = new Chamada();
        c.ws = ws;
        c.doPbx = true;
        c.via = "SIP/2.0/WSS pbx.invalid;branch=z9hG4bK" + rand(10);
        String callId = rand(16) + "@pbx";
        Msg inv = Msg.pedido("INVITE", contatos.get(user));
        inv.add("Via", c.via).add("Max-Forwards", "70")
                .add("From", "\"" + nome + "\" <sip:" + numero + "@" + realm + ">;tag=" + c.tagPbx)
                .add("To", "<sip:" + user + "@" + realm + ">").add("Call-ID", callId)
                .add("CSeq", "1 INVITE").add("Contact", "<sip:pbx@127.0.0.1;transport=ws>");
        if (fluxCallId != null) inv.add("X-Flux-CallId", fluxCallId);
        inv.add("Content-Type", "application/sdp");
        inv.corpo = sdp("sendrecv");
        c.invite = inv;
        chamadas.put(callId, c);
        ws.send(inv.texto());
        return callId;
    }

    /** BYE numa chamada atendida (qualquer lado). */
    public synchronized void desligar(String callId) {
        Chamada c = chamadas.get(callId);
        c.encerrada = true;
        c.ws.send(noDialogo(c, "BYE", null).texto());
    }

    /** CANCEL de uma chamada que o PBX faz e ainda toca; atendidaEmOutro leva o Reason. */
    public synchronized void cancelar(String callId, boolean atendidaEmOutro) {
        Chamada c = chamadas.get(callId);
        c.encerrada = true;
        Msg m = Msg.pedido("CANCEL", c.invite.uri).add("Via", c.via).add("Max-Forwards", "70")
                .add("From", c.invite.h("From")).add("To", c.invite.h("To")).add("Call-ID", callId)
                .add("CSeq", "1 CANCEL");
        if (atendidaEmOutro) m.add("Reason", "SIP;cause=200;text=\"Call completed elsewhere\"");
        c.ws.send(m.texto());
    }

    /** Re-INVITE do PBX: coloca o app em espera (sendonly) ou retoma (sendrecv). */
    public synchronized void espera(String callId, boolean emEspera) {
        Chamada c = chamadas.get(callId);
        Msg m = noDialogo(c, "INVITE", "application/sdp");
        m.corpo = sdp(emEspera ? "sendonly" : "sendrecv");
        c.ws.send(m.texto());
    }

    // ─── SIP ─────────────────────────────────────────────────────────────

    private final class Escuta extends WebSocketListener {
        @Override
        public void onMessage(WebSocket ws, String texto) {
            recebidas.add(texto);
            Msg m = Msg.ler(texto);
            if (m == null) return;
            synchronized (Pbx.this) {
                if (m.pedido) pedido(ws, m);
                else respostaDoApp(ws, m);
            }
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            ws.close(code, null);
            soltar(ws);
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, Response r) {
            soltar(ws);
        }
    }

    private synchronized void soltar(WebSocket ws) {
        bindings.values().removeIf(w -> w == ws);
    }

    private void pedido(WebSocket ws, Msg m) {
        Chamada c = chamadas.get(m.h("Call-ID"));
        switch (m.metodo) {
            case "REGISTER": registrar(ws, m); break;
            case "OPTIONS": ws.send(responder(m, 200, "OK", null).texto()); break;
            case "INVITE":
                if (c == null) inviteDoApp(ws, m);
                else reinviteDoApp(c, m);
                break;
            case "ACK":
                break;
            case "BYE":
                ws.send(responder(m, c == null ? 481 : 200, c == null ? "Call Does Not Exist" : "OK", null).texto());
                if (c != null) c.encerrada = true;
                break;
            case "CANCEL": cancelDoApp(ws, m, c); break;
            // This stub's 405 carries no Allow header, which RFC 3261 requires in a 405.
            default: ws.send(responder(m, 405, "Method Not Allowed", null).texto());
        }
    }

    private void registrar(WebSocket ws, Msg m) {
        String auth = m.h("Authorization");
        if (auth != null && nonces.contains(param(auth, "nonce")) && !autorizado(m, "Authorization")) {
            ws.send(responder(m, 403, "Forbidden", null).texto());
            return;
        }
        if (auth == null || !autorizado(m, "Authorization") || desafiosExtras-- > 0) {
            Msg r = responder(m, 401, "Unauthorized", null);
            r.add("WWW-Authenticate", desafio());
            ws.send(r.texto());
            return;
        }
        String user = usuarioDe(m.h("To"));
        String contato = m.h("Contact");
        // Keeps one socket per user, so a new REGISTER replaces the earlier binding. An RFC 3261
        // registrar can hold several contacts for one address of record.
        bindings.put(user, ws);
        contatos.put(user, uriDe(contato));
        // The request's own expiry (the Contact expires or an Expires header) is never read. A
        // REGISTER asking for expires=0 still binds and is granted the configured expires, whereas
        // under RFC 3261 it removes the binding.
        String semExpires = contato.replaceAll(";expires=\\d+", "");
        ws.send(responder(m, 200, "OK", null).add("Contact", semExpires + ";expires=" + expires)
                .add("Expires", String.valueOf(expires)).texto());
    }

    private void inviteDoApp(WebSocket ws, Msg m) {
        if (!autorizado(m, "Proxy-Authorization")) {
            Msg r = responder(m, 407, "Proxy Authentication Required", rand(8));
            r.add("Proxy-Authenticate", desafio());
            ws.send(r.texto());
            return;
        }
        Chamada c = new Chamada();
        c.ws = ws;
        c.invite = m;
        chamadas.put(m.h("Call-ID"), c);
        String destino = usuarioDe(m.uri);
        ws.send(responder(m, 100, "Trying", null).texto());
        if (destino.equals(ocupado)) {
            ws.send(responder(m, 486, "Busy Here", c.tagPbx).texto());
            c.encerrada = true;
            return;
        }
        ws.send(responder(m, 180, "Ringing", c.tagPbx).texto());
        if (destino.equals(semResposta) || destino.equals(cruzaCancel)) return;
        timer.schedule(() -> {
            synchronized (Pbx.this) {
                if (!c.encerrada) atender(c);
            }
        }, atrasoAtender, TimeUnit.MILLISECONDS);
    }

    private void atender(Chamada c) {
        Msg ok = responder(c.invite, 200, "OK", c.tagPbx).add("Contact", "<sip:pbx@127.0.0.1;transport=ws>")
                .add("Content-Type", "application/sdp");
        ok.corpo = sdpResposta(c.invite.corpo);
        c.ws.send(ok.texto());
    }

    private void reinviteDoApp(Chamada c, Msg m) {
        if (proximoReinvite != 0) {
            int codigo = proximoReinvite;
            proximoReinvite = 0;
            c.ws.send(responder(m, codigo, codigo == 491 ? "Request Pending" : "Rejected", null).texto());
            return;
        }
        Msg ok = responder(m, 200, "OK", null).add("Contact", "<sip:pbx@127.0.0.1;transport=ws>")
                .add("Content-Type", "application/sdp");
        ok.corpo = sdpResposta(m.corpo);
        c.ws.send(ok.texto());
    }

    private void cancelDoApp(WebSocket ws, Msg m, Chamada c) {
        if (c == null) {
            ws.send(responder(m, 481, "Call Does Not Exist", null).texto());
            return;
        }
        if (usuarioDe(c.invite.uri).equals(cruzaCancel)) {
            atender(c);  // o 200 do INVITE cruza com o CANCEL
            ws.send(responder(m, 200, "OK", null).texto());
            return;
        }
        c.encerrada = true;
        ws.send(responder(m, 200, "OK", null).texto());
        ws.send(responder(c.invite, 487, "Request Terminated", c.tagPbx).texto());
    }

    /** Respostas às chamadas que o PBX faz: ACK do final, guarda a tag do app. */
    private void respostaDoApp(WebSocket ws, Msg r) {
        Chamada c = chamadas.get(r.h("Call-ID"));
        if (c == null || !c.doPbx || !r.h("CSeq").endsWith("INVITE")) return;
        String tag = param(r.h("To"), "tag");
        if (tag != null) c.tagApp = tag;
        if (r.status < 200) return;
        if (r.status < 300) {
            ws.send(noDialogo(c, "ACK", null, r.cseq()).texto());
        } else {
            c.encerrada = true;
            ws.send(Msg.pedido("ACK", c.invite.uri).add("Via", c.via).add("Max-Forwards", "70")
                    .add("From", c.invite.h("From")).add("To", r.h("To")).add("Call-ID", r.h("Call-ID"))
                    .add("CSeq", "1 ACK").texto());
        }
    }

    private Msg noDialogo(Chamada c, String metodo, String tipo) {
        return noDialogo(c, metodo, tipo, ++c.cseq);
    }

    /** Pedido dentro do diálogo, no sentido certo conforme quem fez a chamada. */
    private Msg noDialogo(Chamada c, String metodo, String tipo, int cseq) {
        String de = c.invite.h("From");
        String para = c.invite.h("To");
        String alvo;
        Msg m;
        if (c.doPbx) {
            alvo = uriDe(c.invite.uri);
            m = Msg.pedido(metodo, alvo).add("Via", "SIP/2.0/WSS pbx.invalid;branch=z9hG4bK" + rand(10))
                    .add("Max-Forwards", "70").add("From", de)
                    .add("To", c.tagApp == null ? para : para.replaceAll(";tag=.*", "") + ";tag=" + c.tagApp);
        } else {
            alvo = uriDe(c.invite.h("Contact"));
            m = Msg.pedido(metodo, alvo).add("Via", "SIP/2.0/WSS pbx.invalid;branch=z9hG4bK" + rand(10))
                    .add("Max-Forwards", "70").add("From", para.replaceAll(";tag=.*", "") + ";tag=" + c.tagPbx)
                    .add("To", de);
        }
        m.add("Call-ID", c.invite.h("Call-ID")).add("CSeq", cseq + " " + metodo);
        if (tipo != null) m.add("Contact", "<sip:pbx@127.0.0.1;transport=ws>").add("Content-Type", tipo);
        return m;
    }

    private Msg responder(Msg req, int codigo, String frase, String tag) {
        Msg r = new Msg(false);
        r.status = codigo;
        r.frase = frase;
        for (String[] h : req.cab) if (h[0].equalsIgnoreCase("Via")) r.add("Via", h[1]);
        String to = req.h("To");
        if (tag != null && param(to, "tag") == null) to += ";tag=" + tag;
        return r.add("From", req.h("From")).add("To", to).add("Call-ID", req.h("Call-ID"))
                .add("CSeq", req.h("CSeq"));
    }

    // ─── Digest (RFC 2617) ──────────────────────────────────────────────

    private String desafio() {
        // Nonces stay valid for the life of the server. When desafiosExtras challenges a valid
        // request again, the new challenge carries no stale=TRUE.
        String nonce = rand(24);
        nonces.add(nonce);
        return "Digest realm=\"" + realm + "\", nonce=\"" + nonce + "\", algorithm=MD5"
                + (qop ? ", qop=\"auth\"" : "");
    }

    private boolean autorizado(Msg m, String cabecalho) {
        String a = m.h(cabecalho);
        if (a == null || !a.startsWith("Digest ")) return false;
        String nonce = param(a, "nonce");
        String uri = param(a, "uri");
        if (!usuario.equals(param(a, "username")) || !realm.equals(param(a, "realm"))
                || !nonces.contains(nonce) || !m.uri.equals(uri)) {
            return false;
        }
        String ha1 = md5(usuario + ":" + realm + ":" + senha);
        String ha2 = md5(m.metodo + ":" + uri);
        String esperado;
        if ("auth".equals(param(a, "qop"))) {
            esperado = md5(ha1 + ":" + nonce + ":" + param(a, "nc") + ":" + param(a, "cnonce") + ":auth:" + ha2);
        } else if (qop) {
            return false;
        } else {
            esperado = md5(ha1 + ":" + nonce + ":" + ha2);
        }
        return esperado.equals(param(a, "response"));
    }

    // ─── SDP ─────────────────────────────────────────────────────────────

    private static String sdp(String direcao) {
        return "v=0\r\no=pbx " + Math.abs(RANDOM.nextInt()) + " 1 IN IP4 127.0.0.1\r\ns=pbx\r\n"
                + "c=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio " + (20000 + RANDOM.nextInt(10000) * 2)
                + " RTP/AVP 0 101\r\na=rtpmap:0 PCMU/8000\r\na=rtpmap:101 telephone-event/8000\r\na="
                + direcao + "\r\n";
    }

    /** Answer de uma oferta: a direção é a contrapartida da oferta. */
    private static String sdpResposta(String oferta) {
        String direcao = "sendrecv";
        if (oferta.contains("a=sendonly")) direcao = "recvonly";
        else if (oferta.contains("a=recvonly")) direcao = "sendonly";
        else if (oferta.contains("a=inactive")) direcao = "inactive";
        return sdp(direcao);
    }

    // ─── texto SIP ───────────────────────────────────────────────────────

    static final class Msg {
        final boolean pedido;
        String metodo = "";
        String uri = "";
        int status;
        String frase = "";
        final List<String[]> cab = new ArrayList<>();
        String corpo = "";

        Msg(boolean pedido) {
            this.pedido = pedido;
        }

        static Msg pedido(String metodo, String uri) {
            Msg m = new Msg(true);
            m.metodo = metodo;
            m.uri = uri;
            return m;
        }

        static Msg ler(String texto) {
            int fim = texto.indexOf("\r\n\r\n");
            if (fim < 0) return null;
            String[] linhas = texto.substring(0, fim).split("\r\n");
            String[] p = linhas[0].split(" ", 3);
            if (p.length < 3) return null;
            Msg m;
            if (p[0].equals("SIP/2.0")) {
                m = new Msg(false);
                m.status = Integer.parseInt(p[1]);
                m.frase = p[2];
            } else {
                m = pedido(p[0], p[1]);
            }
            for (int i = 1; i < linhas.length; i++) {
                int dp = linhas[i].indexOf(':');
                if (dp > 0) m.add(linhas[i].substring(0, dp).trim(), linhas[i].substring(dp + 1).trim());
            }
            m.corpo = texto.substring(fim + 4);
            return m;
        }

        Msg add(String nome, String valor) {
            cab.add(new String[] {nome, valor});
            return this;
        }

        String h(String nome) {
            for (String[] c : cab) if (c[0].equalsIgnoreCase(nome)) return c[1];
            return null;
        }

        int cseq() {
            return Integer.parseInt(h("CSeq").trim().split(" +")[0]);
        }

        String texto() {
            StringBuilder s = new StringBuilder(pedido ? metodo + " " + uri + " SIP/2.0" : "SIP/2.0 " + status + " " + frase);
            s.append("\r\n");
            for (String[] c : cab) s.append(c[0]).append(": ").append(c[1]).append("\r\n");
            s.append("Content-Length: ").append(corpo.getBytes(StandardCharsets.UTF_8).length).append("\r\n\r\n");
            return s.append(corpo).toString();
        }
    }

    static String param(String valor, String nome) {
        if (valor == null) return null;
        for (String parte : valor.replaceFirst("^Digest ", "").split("[;,](?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")) {
            String[] kv = parte.trim().split("=", 2);
            if (kv.length == 2 && kv[0].trim().equalsIgnoreCase(nome)) return kv[1].trim().replaceAll("^\"|\"$", "");
        }
        return null;
    }

    private static String uriDe(String valor) {
        int a = valor.indexOf('<');
        return a >= 0 ? valor.substring(a + 1, valor.indexOf('>')) : valor.split(";")[0].trim();
    }

    private static String usuarioDe(String valor) {
        String u = uriDe(valor);
        u = u.substring(u.indexOf(':') + 1);
        return u.contains("@") ? u.substring(0, u.indexOf('@')) : u;
    }

    static String md5(String s) {
        try {
            StringBuilder out = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            }
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String rand(int n) {
        String abc = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) s.append(abc.charAt(RANDOM.nextInt(abc.length())));
        return s.toString();
    }

    /** Sozinho: -Dpbx.porta, -Dpbx.usuario, -Dpbx.senha, -Dpbx.expires. */
    public static void main(String[] args) throws Exception {
        Pbx pbx = new Pbx();
        pbx.usuario = System.getProperty("pbx.usuario", pbx.usuario);
        pbx.senha = System.getProperty("pbx.senha", pbx.senha);
        pbx.expires = Integer.parseInt(System.getProperty("pbx.expires", String.valueOf(pbx.expires)));
        pbx.iniciar(Integer.parseInt(System.getProperty("pbx.porta", "7443")));
        System.out.println("PBX em " + pbx.url() + " (usuário " + pbx.usuario + ", realm " + pbx.realm
                + "); confiança em " + System.getProperty("javax.net.ssl.trustStore"));
        Thread.currentThread().join();
    }
}
