/*
 * Converts SIP text to and from a SipMessage. parse splits the headers from the body at the first
 * blank line and reads either a status line or a request line. It then joins continuation lines
 * onto the header before them and maps compact header names to their long forms. serialize
 * rebuilds the start line, writes the headers in stored order and ends with a Content-Length
 * computed from the body. Headers live in one ordered list of name/value pairs that is searched
 * case-insensitively, so repeated headers keep their arrival order.
 */
package br.com.pelverex.atendimento.sip;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Mensagem SIP: parsing e serialização.
 *
 * {@link #serialize()} emite o {@code Content-Length} real;
 * {@link #parse(String)} aceita a forma compacta dos nomes e linhas de continuação.
 */
public final class SipMessage {

    /** Forma compacta dos nomes de cabeçalho, canonizada para o nome longo. */
    private static final Map<String, String> COMPACTAS = new HashMap<>();

    static {
        // Keys are lowercase because normalizar lowercases the name before lookup, so both "V" and
        // "v" become Via.
        COMPACTAS.put("v", "Via");
        COMPACTAS.put("f", "From");
        COMPACTAS.put("t", "To");
        COMPACTAS.put("i", "Call-ID");
        COMPACTAS.put("m", "Contact");
        COMPACTAS.put("l", "Content-Length");
        COMPACTAS.put("c", "Content-Type");
        COMPACTAS.put("k", "Supported");
    }

    /**
     * A request keeps statusCode 0 and an empty reason, and a response keeps an empty method and
     * requestUri; serialize picks the start line from this flag.
     */
    public final boolean isRequest;
    public String method = "";
    public String requestUri = "";
    public int statusCode = 0;
    public String reason = "";
    public String body = "";

    /** Cabeçalhos na ordem de chegada. */
    private final List<String[]> headers = new ArrayList<String[]>();

    public SipMessage(boolean isRequest) {
        this.isRequest = isRequest;
    }

    public static SipMessage request(String method, String requestUri) {
        SipMessage m = new SipMessage(true);
        m.method = method;
        m.requestUri = requestUri;
        return m;
    }

    public static SipMessage response(int statusCode, String reason) {
        SipMessage m = new SipMessage(false);
        m.statusCode = statusCode;
        m.reason = reason;
        return m;
    }

    /** Forma compacta ({@code v: ...}) no nome canônico; o valor passa intacto. */
    static String normalizar(String nome) {
        String limpo = nome.trim();
        // After trimming, only an exact compact name matches; a long name such as "Via" lowercases
        // to "via", misses the map and is returned trimmed but with its own casing.
        String canonico = COMPACTAS.get(limpo.toLowerCase(Locale.ROOT));
        return canonico != null ? canonico : limpo;
    }

    /** Retorna null se o bloco não é SIP reconhecível. */
    public static SipMessage parse(String datagrama) {
        if (datagrama == null) return null;
        // The body is everything after the first CRLF CRLF and is not checked against any received
        // Content-Length; without that separator the whole text is treated as headers and the body
        // is empty.
        int sep = datagrama.indexOf("\r\n\r\n");
        String cabecalhos = sep >= 0 ? datagrama.substring(0, sep) : datagrama;
        String body = sep >= 0 ? datagrama.substring(sep + 4) : "";
        if (cabecalhos.isEmpty()) return null;

        String[] linhas = cabecalhos.split("\r\n", -1);
        if (linhas.length == 0) return null;
        SipMessage msg;
        String primeira = linhas[0];
        if (primeira.startsWith("SIP/2.0 ")) {
            // A limit of 3 keeps a reason phrase with spaces whole: "SIP/2.0 486 Busy Here" gives
            // ["SIP/2.0", "486", "Busy Here"], and a non-numeric code makes parse return null.
            String[] partes = primeira.split(" ", 3);
            if (partes.length < 2) return null;
            int status;
            try {
                status = Integer.parseInt(partes[1].trim());
            } catch (NumberFormatException e) {
                return null;
            }
            msg = SipMessage.response(status, partes.length > 2 ? partes[2] : "");
        } else {
            // A request line needs exactly three tokens ending in "SIP/2.0", so "invite sip:a@b
            // SIP/2.0" yields method INVITE, while a fourth token rejects the message.
            String[] partes = primeira.trim().split(" +");
            if (partes.length != 3 || !"SIP/2.0".equals(partes[2])) return null;
            msg = SipMessage.request(partes[0].toUpperCase(Locale.ROOT), partes[1]);
        }

        String atualNome = null;
        StringBuilder atualValor = null;
        // A header is only stored once the next non-continuation line or the end is reached,
        // because later continuation lines may still extend its value.
        for (int i = 1; i < linhas.length; i++) {
            String linha = linhas[i];
            if (linha.startsWith(" ") || linha.startsWith("\t")) {
                // Each continuation is trimmed and joined with one space, so "Via: a" followed by
                // " b" stores "a b".
                if (atualValor != null) atualValor.append(' ').append(linha.trim());
                continue; // continuação sem cabeçalho anterior é ignorada, sem erro
            }
            if (atualNome != null) msg.addHeader(atualNome, atualValor.toString());
            int dp = linha.indexOf(':');
            // A line without a colon is dropped, and any continuation lines after it are dropped
            // as well because there is no current value.
            if (dp < 0) {
                atualNome = null;
                atualValor = null;
            } else {
                atualNome = normalizar(linha.substring(0, dp));
                atualValor = new StringBuilder(linha.substring(dp + 1).trim());
            }
        }
        if (atualNome != null) msg.addHeader(atualNome, atualValor.toString());
        msg.body = body;
        return msg;
    }

    /** Primeira ocorrência do cabeçalho, ou null. */
    public String header(String nome) {
        for (String[] par : headers) {
            if (par[0].equalsIgnoreCase(nome)) return par[1];
        }
        return null;
    }

    public String headerOr(String nome, String padrao) {
        String valor = header(nome);
        return valor != null ? valor : padrao;
    }

    /** Todas as ocorrências - {@code Route} e {@code Record-Route} repetem-se. */
    public List<String> allHeaders(String nome) {
        List<String> out = new ArrayList<String>();
        for (String[] par : headers) {
            if (par[0].equalsIgnoreCase(nome)) out.add(par[1]);
        }
        return out;
    }

    public void setHeader(String nome, String valor) {
        Iterator<String[]> it = headers.iterator();
        while (it.hasNext()) {
            // Every existing header with this name, in any casing, is removed, and the new pair is
            // then appended at the end of the order.
            if (it.next()[0].equalsIgnoreCase(nome)) it.remove();
        }
        headers.add(new String[]{nome, valor});
    }

    public void addHeader(String nome, String valor) {
        // A null value is stored as empty so that serialize never writes "null".
        headers.add(new String[]{nome, valor != null ? valor : ""});
    }

    /** Call-ID completo. */
    public String callId() {
        return headerOr("Call-ID", "");
    }

    public int cseqNum() {
        // "12 INVITE" gives 12; a missing or non-numeric CSeq gives 0.
        String[] p = headerOr("CSeq", "").trim().split(" +");
        try {
            return Integer.parseInt(p[0]);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String cseqMethod() {
        String[] p = headerOr("CSeq", "").trim().split(" +");
        return p.length > 1 ? p[1].toUpperCase(Locale.ROOT) : "";
    }

    /** Serializa em texto; {@code Content-Length} é recalculado no byte UTF-8 real. */
    public String serialize() {
        StringBuilder out = new StringBuilder();
        if (isRequest) {
            out.append(method).append(' ').append(requestUri).append(" SIP/2.0");
        } else {
            out.append("SIP/2.0 ").append(statusCode).append(' ').append(reason);
        }
        out.append("\r\n");
        for (String[] par : headers) {
            // Any stored Content-Length, parsed or added, is skipped and rewritten from the UTF-8
            // byte count, so a body "é" is declared as length 2.
            if ("content-length".equalsIgnoreCase(par[0])) continue;
            out.append(par[0]).append(": ").append(par[1]).append("\r\n");
        }
        int tamanho = body.getBytes(StandardCharsets.UTF_8).length;
        out.append("Content-Length: ").append(tamanho).append("\r\n\r\n").append(body);
        return out.toString();
    }
}
