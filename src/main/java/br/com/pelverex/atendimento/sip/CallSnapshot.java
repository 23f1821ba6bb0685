/*
 * Immutable value holding one call's public state as plain strings plus a hold flag. It has a
 * helper that tests for the ended state.
 */
package br.com.pelverex.atendimento.sip;

/** Projeção mínima publicada ao JS. */
public final class CallSnapshot {
    public final String callId, estado, direcao, numero, nome;
    public final boolean espera;

    public CallSnapshot(String callId, String estado, String direcao, String numero, String nome, boolean espera) {
        this.callId = callId;
        this.estado = estado;
        this.direcao = direcao;
        this.numero = numero;
        this.nome = nome;
        this.espera = espera;
    }

    /**
     * This is null-safe: a null estado gives false.
     */
    public boolean encerrada() {
        return "ended".equals(estado);
    }
}
