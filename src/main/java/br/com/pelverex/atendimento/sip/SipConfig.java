/*
 * Immutable value holding the non-secret SIP account settings. Two configs are equal only when all
 * four fields match.
 */
package br.com.pelverex.atendimento.sip;

import java.util.Objects;

/** Configuração não secreta; a senha SIP nunca entra nesta classe. */
public final class SipConfig {
    public final String user;
    public final String domain;
    public final String wssUrl;
    public final String displayName;

    public SipConfig(String user, String domain, String wssUrl, String displayName) {
        this.user = user;
        this.domain = domain;
        this.wssUrl = wssUrl;
        // A null display name falls back to user, so stored configs always carry a display name
        // when user is set.
        this.displayName = displayName != null ? displayName : user;
    }

    @Override
    public boolean equals(Object outro) {
        if (this == outro) return true;
        if (!(outro instanceof SipConfig)) return false;
        SipConfig that = (SipConfig) outro;
        return user.equals(that.user)
                && domain.equals(that.domain)
                && wssUrl.equals(that.wssUrl)
                && displayName.equals(that.displayName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(user, domain, wssUrl, displayName);
    }
}
