/*
 * Checks what launching the app sets up. This covers the Capacitor bridge with its three plugins,
 * the plugin script injected at document start for the pelverex origins, and the initial
 * unregistered state with its log line. It also checks that pushes which are not VoIP reach the
 * PushNotifications plugin without creating a call.
 */
package br.com.pelverex.atendimento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import aparelho.ProvedorWebView;

import br.com.pelverex.atendimento.telecom.CallCenter;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class LancamentoTest extends Bancada {

  @Test
  public void oLauncherAbreAPonteComOsTresPlugins() {
    abrir();
    assertNotNull(app.getBridge().getPlugin("NativeSip"));
    assertNotNull(app.getBridge().getPlugin("FluxBiometria"));
    assertNotNull(app.getBridge().getPlugin("PushNotifications"));
  }

  @Test
  public void getStateEDrainLogRespondemAPagina() throws Exception {
    abrir();
    JSONObject estado = dados("NativeSip", "getState", "{}");
    assertFalse(estado.getBoolean("registrado"));
    assertFalse(estado.getBoolean("configurado"));
    // load pediu o registro sem configuração: a linha fica no log até a página drenar.
    JSONObject log = dados("NativeSip", "drainLog", "{}");
    // The first line is the one logged when registration was requested at launch without a
    // configuration.
    assertTrue(log.getJSONArray("linhas").getString(0).endsWith("garantirRegistro(launch): sem config"));
    // drainLog empties the buffer, so a second call right after returns zero lines.
    assertEquals(0, dados("NativeSip", "drainLog", "{}").getJSONArray("linhas").length());
  }

  @Test
  public void registrarPushNaoDerrubaAThreadDosPlugins() throws Exception {
    abrir();
    // register resolves with success, and the NativeSip call answered afterwards shows the plugin
    // thread still serves requests.
    assertTrue(chamar("PushNotifications", "register", "{}").getBoolean("success"));
    assertFalse(dados("NativeSip", "getState", "{}").getBoolean("registrado"));
  }

  @Test
  public void oScriptDosPluginsVaiParaAsOrigensDeAllowNavigation() {
    abrir();
    Object[] injetado = null;
    // Each item holds the script at index 0 and its origin set at index 1; the last item whose set
    // includes the pelverex wildcard origin is kept.
    for (Object[] item : ProvedorWebView.INICIO_DOCUMENTO) {
      if (((Set<?>) item[1]).contains("https://*.pelverex.com.br")) injetado = item;
    }
    assertNotNull("script não injetado nas centrais", injetado);
    String script = (String) injetado[0];
    assertTrue(script.startsWith("if (!(window.Capacitor && window.Capacitor.PluginHeaders)) {"));
    assertTrue(script.contains("NativeSip"));
  }

  @Test
  public void pushQueNaoEhVoipSegueParaOPluginDeNotificacoes() throws Exception {
    abrir();
    String ev = ouvir("PushNotifications", "pushNotificationReceived");
    // A data message of type chat goes straight to the service; its data must reach the
    // pushNotificationReceived listener while CallCenter reports no call.
    Robolectric.buildService(FluxMessagingService.class).create().get().onMessageReceived(
        new RemoteMessage.Builder("pelverex").addData("type", "chat").addData("texto", "oi").build());
    assertEquals("oi", evento(ev, d -> true).getJSONObject("data").getString("texto"));
    assertFalse(CallCenter.get(app).temChamada());
  }
}
