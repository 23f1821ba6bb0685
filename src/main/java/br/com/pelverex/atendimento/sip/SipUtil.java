/*
 * Parses and builds pieces of SIP messages. Random tokens and Via branch values come from a shared
 * SecureRandom; URI, user, display name and parameters are pulled from header values such as From,
 * To or Contact. Comma-separated header lists are split without breaking inside angle brackets,
 * and an MD5 Digest challenge is answered. Every method is static and stateless apart from that
 * random source. digest builds its Authorization value with md5 and aleatorio, and the caller's
 * counter becomes its nc field.
 */
package br.com.pelverex.atendimento.sip;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class SipUtil {
    /**
     * 36 symbols (lowercase letters and digits), so each generated character carries about 5.2
     * bits.
     */
    private static final String ALFABETO = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private SipUtil() {
    }

    /**
     * Each position is drawn independently from ALFABETO; tamanho 0 yields "", and a negative
     * tamanho makes the StringBuilder constructor throw.
     */
    public static String aleatorio(int tamanho) {
        StringBuilder builder = new StringBuilder(tamanho);
        for (int i = 0; i < tamanho; i++) {
            builder.append(ALFABETO.charAt(RANDOM.nextInt(ALFABETO.length())));
        }
        return builder.toString();
    }

    public static String branch() {
        // The fixed prefix is the RFC 3261 magic cookie for Via branches; 12 random characters
        // follow, 19 in total.
        return "z9hG4bK" + aleatorio(12);
    }

    /**
     * Returns the value of a header parameter matched case-insensitively, "" when it appears as a
     * bare flag, or null when absent; "<sip:a@b;transport=udp>;tag=xy" with "tag" gives "xy".
     */
    public static String param(String valor, String nomeParametro) {
        if (valor == null) {
            return null;
        }
        // With a closing '>', only text after it is searched, so parameters inside the bracketed
        // URI (like transport above) are not mistaken for header parameters.
        int fecha = valor.indexOf('>');
        String parametros;
        if (fecha >= 0) {
            parametros = valor.substring(fecha + 1);
        } else {
            int ptVirgula = valor.indexOf(';');
            parametros = ptVirgula >= 0 ? valor.substring(ptVirgula) : "";
        }
        for (String parte : parametros.split(";")) {
            if (parte.trim().isEmpty()) {
                continue;
            }
            String[] kv = parte.split("=", 2);
            if (kv[0].trim().equalsIgnoreCase(nomeParametro)) {
                if (kv.length > 1) {
                    return kv[1].trim();
                }
                return "";
            }
        }
        return null;
    }

    /**
     * The bracketed form returns the text between the first '<' and first '>' untrimmed; otherwise
     * everything before the first ';' is trimmed, and null gives "".
     */
    public static String uri(String valor) {
        if (valor == null) {
            return "";
        }
        int abre = valor.indexOf('<');
        int fecha = valor.indexOf('>');
        if (abre >= 0 && fecha > abre) {
            return valor.substring(abre + 1, fecha);
        }
        int ptVirgula = valor.indexOf(';');
        return (ptVirgula >= 0 ? valor.substring(0, ptVirgula) : valor).trim();
    }

    /**
     * "\"Ana\" <sip:1001@host>" gives uri "sip:1001@host", then "1001@host", then "1001"; without
     * '@' the whole remainder is returned.
     */
    public static String user(String valor) {
        String resultado = uri(valor);
        int posSip = resultado.indexOf("sip:");
        if (posSip >= 0) {
            resultado = resultado.substring(posSip + 4);
        }
        int arroba = resultado.indexOf('@');
        return arroba >= 0 ? resultado.substring(0, arroba) : resultado;
    }

    /**
     * Only the bracketed form has a name; one leading and one trailing quote are stripped, and a
     * blank name gives null, so "<sip:x@y>" yields null.
     */
    public static String displayName(String valor) {
        if (valor == null) {
            return null;
        }
        int abre = valor.indexOf('<');
        if (abre < 0) {
            return null;
        }
        String nome = valor.substring(0, abre).trim();
        if (nome.startsWith("\"")) {
            nome = nome.substring(1);
        }
        if (nome.endsWith("\"")) {
            nome = nome.substring(0, nome.length() - 1);
        }
        if (nome.isEmpty()) {
            return null;
        }
        return nome;
    }

    /**
     * Splits on commas outside angle brackets, so a comma inside a bracketed URI stays in its
     * item; "a,,b" gives [a, "", b] but a trailing "a," gives only [a], and null input throws.
     */
    public static List<String> separarLista(String valor) {
        List<String> itens = new ArrayList<>();
        StringBuilder atual = new StringBuilder();
        int nivel = 0;
        for (int i = 0; i < valor.length(); i++) {
            char c = valor.charAt(i);
            if (c == '<') {
                nivel++;
            }
            if (c == '>') {
                nivel--;
            }
            if (c == ',' && nivel == 0) {
                itens.add(atual.toString().trim());
                atual.setLength(0);
            } else {
                atual.append(c);
            }
        }
        String ultimo = atual.toString().trim();
        if (!ultimo.isEmpty()) {
            itens.add(ultimo);
        }
        return itens;
    }

    /**
     * Flattens several header lines of the same name into one ordered item list.
     */
    public static List<String> separarTodos(List<String> lista) {
        List<String> resultado = new ArrayList<>();
        for (String item : lista) {
            resultado.addAll(separarLista(item));
        }
        return resultado;
    }

    /**
     * Answers a Digest challenge with an Authorization value, or returns null when the header
     * isn't Digest, lacks realm or nonce, or names an algorithm other than MD5.
     */
    public static String digest(String cabecalho, String metodo, String uri, String usuario,
                                String senha, int contador) {
        if (cabecalho == null || !cabecalho.toLowerCase(Locale.ROOT).startsWith("digest")) {
            return null;
        }
        Map<String, String> mapa = new HashMap<>();
        // The prefix check is case-insensitive, but "Digest" has the same length in any case, so
        // this cut is correct for "digest" too.
        String parametros = cabecalho.substring("Digest".length());
        List<String> partes = new ArrayList<>();
        StringBuilder builder = new StringBuilder();
        boolean entreAspas = false;
        // Quote tracking keeps commas inside quoted values, such as qop="auth,auth-int", from
        // splitting the parameter.
        for (int pos = 0; pos < parametros.length(); pos++) {
            char c = parametros.charAt(pos);
            if (c == '"') {
                entreAspas = !entreAspas;
            }
            if (c == ',' && !entreAspas) {
                partes.add(builder.toString());
                builder.setLength(0);
            } else {
                builder.append(c);
            }
        }
        partes.add(builder.toString());
        for (String parte : partes) {
            String[] kv = parte.split("=", 2);
            if (kv.length != 2) {
                continue;
            }
            String valor = kv[1].trim();
            if (valor.startsWith("\"")) {
                valor = valor.substring(1);
            }
            if (valor.endsWith("\"")) {
                valor = valor.substring(0, valor.length() - 1);
            }
            // Keys are lowercased so "Realm" and "realm" match; a repeated key keeps its last
            // value.
            mapa.put(kv[0].trim().toLowerCase(Locale.ROOT), valor);
        }
        String realm = mapa.get("realm");
        String nonce = mapa.get("nonce");
        if (realm == null || nonce == null) {
            return null;
        }
        String algorithm = mapa.get("algorithm");
        if (algorithm != null && !algorithm.equalsIgnoreCase("MD5")) {
            return null;
        }
        String ha1 = md5(usuario + ":" + realm + ":" + senha);
        String ha2 = md5(metodo + ":" + uri);
        boolean qopAuth = false;
        String qop = mapa.get("qop");
        if (qop != null) {
            // Only an exact "auth" token counts; a challenge offering only auth-int falls back to
            // the response form without qop.
            for (String opcao : qop.split(",")) {
                if (opcao.trim().equals("auth")) {
                    qopAuth = true;
                }
            }
        }
        StringBuilder resposta = new StringBuilder("Digest username=\"").append(usuario)
                .append("\", realm=\"").append(realm)
                .append("\", nonce=\"").append(nonce)
                .append("\", uri=\"").append(uri)
                .append("\", algorithm=MD5");
        if (qopAuth) {
            // nc is eight lowercase hex digits: contador 1 gives "00000001" and 26 gives
            // "0000001a".
            String nc = String.format(Locale.ROOT, "%08x", contador);
            // A fresh client nonce is drawn on every call, so two calls with the same inputs
            // produce different responses.
            String cnonce = aleatorio(16);
            String response = md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2);
            resposta.append(", response=\"").append(response)
                    .append("\", qop=auth, nc=").append(nc)
                    .append(", cnonce=\"").append(cnonce).append('"');
        } else {
            // Without qop the response hashes only HA1, nonce and HA2.
            resposta.append(", response=\"").append(md5(ha1 + ":" + nonce + ":" + ha2)).append('"');
        }
        String opaque = mapa.get("opaque");
        if (opaque != null) {
            resposta.append(", opaque=\"").append(opaque).append('"');
        }
        return resposta.toString();
    }

    /**
     * Returns the 32-character lowercase hex MD5 of the UTF-8 bytes; masking with 0xFF keeps
     * negative bytes to two digits instead of eight.
     */
    public static String md5(String texto) {
        try {
            byte[] bytes =
                    MessageDigest.getInstance("MD5").digest(texto.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                builder.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("MD5 indisponível", e);
        }
    }
}
