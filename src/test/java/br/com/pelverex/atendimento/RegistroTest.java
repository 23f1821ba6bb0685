/*
 * Drives the NativeSip plugin through its JSON calls against the Pbx registrar and checks
 * registration from both ends: what the plugin reports in getState, its events and its log, and
 * what the registrar received and bound. Tests that need a different registrar set the Pbx fields
 * (qop, extra challenges) before starting it. Every wait has a time limit because registration,
 * refresh and reconnection happen asynchronously.
 */
package br.com.pelverex.atendimento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class RegistroTest extends Bancada {
  @Before
  public void expiresCurto() {
    // Every test gets a registrar that grants only 20 s, in both the Contact expires and the
    // Expires header of its 200. The refresh test relies on this short grant.
    pbx.expires = 20;
  }

  @Test
  public void configureRegistraComDigest() throws Exception {
    iniciarRegistrado();
    JSONObject estado = dados("NativeSip", "getState", "{}");
    assertTrue(estado.getBoolean("configurado"));
    assertTrue(estado.getBoolean("registrado"));
    assertTrue(pbx.registrado("1001"));
    // Index 1 is the second message the registrar saw. The first REGISTER carries no credentials
    // and gets a 401, so the Digest for user 1001 must be in the retry.
    assertTrue(pbx.recebidas.get(1).contains("Authorization: Digest username=\"1001\""));
  }

  @Test
  public void configureRejeitaEntradaInvalida() throws Exception {
    iniciarPbx();
    abrir();
    String invalida = "configuração SIP inválida";
    assertEquals(invalida, rejeicao("NativeSip", "configure", configuracao("segredo").replace("1001", "1")));
    assertEquals(invalida, rejeicao("NativeSip", "configure", configuracao("")));
    assertEquals(invalida, rejeicao("NativeSip", "configure", configuracao("segredo").replace("wss://", "https://")));
    // None of the rejected calls may leave the plugin configured.
    assertFalse(dados("NativeSip", "getState", "{}").getBoolean("configurado"));
  }

  @Test
  public void senhaErradaNaoRegistra() throws Exception {
    iniciarPbx();
    abrir();
    String ev = ouvir("NativeSip", "registration");
    dados("NativeSip", "configure", configuracao("errada"));
    // The app did answer the 401 with credentials. The registrar knows the nonce but the response
    // does not match its password, so it answers 403 rather than another 401.
    noPbx(m -> m.contains("Authorization: Digest"));
    aguardar("REGISTER falhou", () -> log().contains("REGISTER falhou: 403"), 10_000);
    assertFalse(evento(ev, d -> true).getBoolean("registrado"));
    assertFalse(pbx.registrado("1001"));
  }

  @Test
  public void clearDesconectaEApagaAConfiguracao() throws Exception {
    String ev = iniciarRegistrado();
    dados("NativeSip", "clear", "{}");
    evento(ev, d -> !d.optBoolean("registrado"));
    assertFalse(dados("NativeSip", "getState", "{}").getBoolean("configurado"));
    // Clearing also removes the user saved in the plugin's private preferences, not only the state
    // in memory.
    assertNull(RuntimeEnvironment.getApplication()
        .getSharedPreferences("app.pelverex.nativesip", Context.MODE_PRIVATE).getString("user", null));
  }

  @Test
  public void configuracaoSalvaRegistraNoProximoInicio() throws Exception {
    iniciarRegistrado();
    // The count is taken before the restart, so the wait below needs two new REGISTERs: the
    // unauthenticated one that gets a 401 and the Digest retry that the registrar accepts.
    int registros = pbx.contar("REGISTER");
    encerrarProcesso();
    abrir();
    aguardar("registro no início", () -> pbx.contar("REGISTER") >= registros + 2
        && dados("NativeSip", "getState", "{}").optBoolean("registrado"), 10_000);
  }

  @Test
  public void refreshAntesDoExpiresEReconexaoAposQueda() throws Exception {
    String ev = iniciarRegistrado();
    int registros = pbx.contar("REGISTER");
    // expires=20 concedido: o refresh sai no piso de 30 s.
    aguardar("refresh", () -> pbx.contar("REGISTER") > registros, 40_000);
    evento(ev, d -> d.optBoolean("registrado"));
    // Closing the socket also removes the binding. The app must first report the loss and then
    // register again on a new socket.
    pbx.derrubar("1001");
    evento(ev, d -> !d.optBoolean("registrado"));
    evento(ev, d -> d.optBoolean("registrado"));
    assertTrue(pbx.registrado("1001"));
  }

  @Test
  public void pushVoipReRegistra() throws Exception {
    iniciarRegistrado();
    int registros = pbx.contar("REGISTER");
    push("push-1");
    aguardar("re-REGISTER do push", () -> pbx.contar("REGISTER") > registros, 10_000);
  }

  @Test
  public void digestSemQopRegistra() throws Exception {
    pbx.qop = false;
    iniciarRegistrado();
    // With no qop in the challenge, the app's Digest must leave qop= out. The registrar then
    // checks the RFC 2069 form md5(HA1:nonce:HA2).
    assertFalse(pbx.recebidas.get(1).contains("qop="));
  }

  @Test
  public void desisteDepoisDeDoisDesafios() throws Exception {
    // Every REGISTER with valid credentials is challenged again, so the app can never register in
    // this test.
    pbx.desafiosExtras = 99;
    iniciarPbx();
    abrir();
    dados("NativeSip", "configure", configuracao("segredo"));
    aguardar("REGISTER falhou: 401", () -> log().contains("REGISTER falhou: 401"), 10_000);
    // Three REGISTERs: the first without credentials, then two Digest retries, each answered with
    // 401. A third retry would make the count 4.
    assertEquals(3, pbx.contar("REGISTER"));
  }
}
