/*
 * Hosts the Capacitor bridge. It registers NativeSipPlugin and FluxBiometriaPlugin, exposes the
 * plugin script to the allowed remote origins, and handles call intents. SHOW_CALL and ANSWER_CALL
 * put the window over the lock screen; ANSWER_CALL also answers through CallCenter. When the
 * microphone permission is missing, the answer waits in atenderAposPermissao until the permission
 * result arrives. onStop undoes the lock-screen display once no call remains.
 */
package br.com.pelverex.atendimento;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import br.com.pelverex.atendimento.telecom.CallCenter;
import br.com.pelverex.atendimento.telecom.CallNotifications;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

/**
 * Atividade principal: registra os plugins nativos e trata as intents de chamada.
 */
public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins must be registered before super.onCreate, which builds the bridge and loads the
    // registered plugins.
    registerPlugin(NativeSipPlugin.class);
    registerPlugin(FluxBiometriaPlugin.class);
    super.onCreate(savedInstanceState);
    // Must follow super.onCreate, since the bridge field is only set there.
    injetarPluginsNasCentrais();
    tratarIntentDeChamada(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent keeps getIntent pointing at the newest intent, whose action tratarIntentDeChamada
    // then clears.
    setIntent(intent);
    tratarIntentDeChamada(intent);
  }

  @Override
  public void onStop() {
    super.onStop();
    // A tela só fica sobre o bloqueio enquanto houver chamada.
    if (!CallCenter.get(this).temChamada()) telaBloqueada(false);
  }

  /**
   * Mostra a atividade sobre a tela bloqueada e acende a tela, ou desfaz isso.
   */
  private void telaBloqueada(boolean bloquear) {
    // From API 27 activity methods replace the window flags used on older releases.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(bloquear);
      setTurnScreenOn(bloquear);
    } else if (bloquear) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    } else {
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }
  }

  private static final int REQ_MIC = 4203;

  // callId que o toque na notificação pediu para atender: guarda enquanto o sistema pede o
  // microfone e retoma ao concluir a permissão.
  private String atenderAposPermissao;

  private void tratarIntentDeChamada(Intent intent) {
    if (intent == null) return;
    String acao = intent.getAction();
    boolean mostrar = CallNotifications.ACTION_SHOW_CALL.equals(acao);
    boolean atender = CallNotifications.ACTION_ANSWER.equals(acao);
    // Any other action, including a normal launcher start, returns here without touching the
    // lock-screen display.
    if (!mostrar && !atender) return;
    telaBloqueada(true);
    String callId = intent.getStringExtra(CallNotifications.EXTRA_CALL_ID);
    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO)
        != PackageManager.PERMISSION_GRANTED) {
      // Only an answer with a callId is remembered; a show intent just asks for the permission. A
      // second answer before the result overwrites the stored callId.
      if (atender && callId != null) atenderAposPermissao = callId;
      ActivityCompat.requestPermissions(this,
        new String[] { android.Manifest.permission.RECORD_AUDIO }, REQ_MIC);
    } else if (atender && callId != null) {
      CallCenter.get(this).answer(callId);
    }
    // Clearing the action makes a repeat pass over the same intent return early instead of
    // answering again.
    intent.setAction(null);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Other request codes, such as NativeSipPlugin's permission request, are ignored here.
    if (requestCode == REQ_MIC && atenderAposPermissao != null) {
      String cid = atenderAposPermissao;
      atenderAposPermissao = null;
      // Sem concessão a chamada ainda atende (áudio só de entrada).
      if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
        Log.w("NativeSip", "microfone negado — atendendo mesmo assim (áudio só de entrada)");
      }
      CallCenter.get(this).answer(cid);
    }
  }

  /**
   * Injeta o script de plugins do Capacitor no início dos documentos das origens de
   * allowNavigation, quando a página ainda não tem a bridge do Capacitor. O injetor é obtido por
   * reflexão na Bridge.
   */
  private void injetarPluginsNasCentrais() {
    // Needs the bridge and WebView support for document-start scripts; otherwise injection is
    // skipped.
    if (bridge == null
        || !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return;
    String[] origens = bridge.getConfig().getAllowNavigation();
    if (origens == null || origens.length == 0) return;
    try {
      // getJSInjector and getScriptString are reached by reflection, so if either cannot be found
      // the exception is logged and nothing is injected.
      Method getInjector = Bridge.class.getDeclaredMethod("getJSInjector");
      getInjector.setAccessible(true);
      Object injector = getInjector.invoke(bridge);
      if (injector == null) return;
      Method getScript = injector.getClass().getDeclaredMethod("getScriptString");
      getScript.setAccessible(true);
      Set<String> regras = new HashSet<>();
      for (String o : origens) regras.add(o.startsWith("http") ? o : ("https://" + o));
      // The guard skips pages whose Capacitor bridge already has PluginHeaders, so the plugin
      // script is not applied twice.
      String script = "if (!(window.Capacitor && window.Capacitor.PluginHeaders)) {\n"
        + getScript.invoke(injector) + "\n}";
      WebViewCompat.addDocumentStartJavaScript(bridge.getWebView(), script, regras);
    } catch (Exception e) {
      Log.e("FluxBridge", "falha ao injetar plugins nas centrais", e);
    }
  }
}
