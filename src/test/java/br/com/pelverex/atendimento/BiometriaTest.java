/*
 * Exercises the FluxBiometria plugin through the bridge. Each test opens the app with a shadowed
 * BiometricManager, posts plugin calls and drives the shadowed system prompt to success,
 * cancellation or error. It then checks the resolved data or the error code. A saved account is
 * read back only after a successful prompt. Deleting the key from AndroidKeyStore, or calling
 * apagar, makes ler answer nao_encontrada and makes estado drop conta.
 */
package br.com.pelverex.atendimento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;

import java.security.KeyStore;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

public class BiometriaTest extends Bancada {
  /**
   * Options passed to salvar; ler is expected to return both conta and segredo unchanged after a
   * successful prompt.
   */
  private static final String CONTA = "{\"conta\":\"ana@pelverex\",\"segredo\":\"s3nh4\"}";

  /** Aparelho com ou sem biometria forte cadastrada. */
  private void sensor(boolean forte) {
    BiometricManager bm = RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class);
    ShadowBiometricManager sensor = Shadow.extract(bm);
    // Whether the shadow can authenticate decides estado's disponivel; the authenticator type is
    // set to strong biometry in both cases.
    sensor.setCanAuthenticate(forte);
    sensor.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
    // The app is opened only after the shadow is configured, so the first estado call sees this
    // sensor state.
    abrir();
  }

  private void comBiometria() {
    sensor(true);
  }

  /** Posta a chamada e espera o prompt do sistema aparecer. */
  private String comPrompt(String metodo, String opcoes) {
    String id = postar("FluxBiometria", metodo, opcoes);
    // postar does not wait for a response and the prompt appears asynchronously, so the main
    // looper is run until the shadow reports a current prompt, failing after 10 s.
    aguardar("prompt biométrico", () -> ShadowBiometricPrompt.getCurrentPrompt() != null, 10_000);
    return id;
  }

  private void salvar() {
    String id = comPrompt("salvar", CONTA);
    // The pending callback is resolved only after the prompt session succeeds, so esperar comes
    // after authenticating.
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    assertTrue(esperar(id, r -> true).optBoolean("success"));
  }

  private String codigo(JSONObject r) {
    // Asserts the call was rejected and returns error.code, not the message text.
    assertFalse(r.optBoolean("success"));
    return r.optJSONObject("error").optString("code");
  }

  @Test
  public void estadoSemEComBiometria() throws Exception {
    sensor(false);
    assertFalse(dados("FluxBiometria", "estado", "{}").getBoolean("disponivel"));
    // Clearing the singletons and Firebase lets the second abrir start like a new process, this
    // time with a strong sensor.
    encerrarProcesso();
    comBiometria();
    JSONObject estado = dados("FluxBiometria", "estado", "{}");
    assertTrue(estado.getBoolean("disponivel"));
    assertEquals("biometria", estado.getString("tipo"));
    assertFalse(estado.has("conta"));
    salvar();
    assertEquals("ana@pelverex", dados("FluxBiometria", "estado", "{}").getString("conta"));
  }

  @Test
  public void salvarELerComODedo() throws Exception {
    comBiometria();
    // Before anything is saved, ler is rejected without any prompt being driven.
    assertEquals("nao_encontrada", codigo(chamar("FluxBiometria", "ler", "{}")));
    salvar();
    String id = comPrompt("ler", "{}");
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    JSONObject lido = esperar(id, r -> true).getJSONObject("data");
    assertEquals("ana@pelverex", lido.getString("conta"));
    assertEquals("s3nh4", lido.getString("segredo"));
  }

  @Test
  public void salvarRecusaEntradaCancelamentoErroEPromptAberto() throws Exception {
    comBiometria();
    // Without segredo, salvar is refused as invalido before any prompt opens.
    assertEquals("invalido", codigo(chamar("FluxBiometria", "salvar", "{\"conta\":\"ana\"}")));
    String id = comPrompt("salvar", CONTA);
    // While the first prompt is still open, a second salvar is rejected as ocupado instead of
    // waiting.
    assertEquals("ocupado", codigo(chamar("FluxBiometria", "salvar", CONTA)));
    ShadowBiometricPrompt.cancelCurrentSession();
    assertEquals("cancelado", codigo(esperar(id, r -> true)));
    id = comPrompt("salvar", CONTA);
    // A lockout error from the prompt maps to falhou, distinct from the cancelado of a cancelled
    // session.
    ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "bloqueado");
    assertEquals("falhou", codigo(esperar(id, r -> true)));
  }

  @Test
  public void chaveInvalidadaApagaACredencial() throws Exception {
    comBiometria();
    salvar();
    KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
    ks.load(null);
    // Removes the key alias directly from AndroidKeyStore, outside the plugin; ler then reports
    // nao_encontrada and estado loses conta, so the stored credential goes with its key.
    ks.deleteEntry("pelverex_biometria");
    assertEquals("nao_encontrada", codigo(chamar("FluxBiometria", "ler", "{}")));
    assertFalse(dados("FluxBiometria", "estado", "{}").has("conta"));
  }

  @Test
  public void apagarEsqueceAConta() throws Exception {
    comBiometria();
    salvar();
    dados("FluxBiometria", "apagar", "{}");
    assertFalse(dados("FluxBiometria", "estado", "{}").has("conta"));
    assertEquals("nao_encontrada", codigo(chamar("FluxBiometria", "ler", "{}")));
  }
}
