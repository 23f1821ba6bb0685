/*
 * Immutable pair of a route kind key and a display label; a null label is stored as "".
 */
package br.com.pelverex.atendimento.telecom;

public final class AudioRoute {
    public final String saida;
    public final String nome;

    public AudioRoute(String saida, String nome) {
        this.saida = saida;
        this.nome = nome == null ? "" : nome;
    }
}
