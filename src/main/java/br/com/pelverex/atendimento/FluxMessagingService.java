/*
 * Intercepts data pushes whose type is "voip_call" and turns them into an incoming call, while
 * every other push falls through to the base Capacitor MessagingService. A voip push needs a
 * non-empty callId. The SIP layer is then asked to ensure registration with reason "push", and
 * reportarPush is posted to the main looper.
 */
package br.com.pelverex.atendimento;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import br.com.pelverex.atendimento.telecom.CallCenter;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Recebe pushes "voip_call" (mensagem de dados) e repassa o callId ao CallCenter; os demais pushes
 * seguem o comportamento padrão do plugin de notificações.
 */
public class FluxMessagingService extends MessagingService {

  private static final String TAG = "NativeSip";

  @Override
  public void onNewToken(String token) {
    // O tratamento do token fica no MessagingService base.
    super.onNewToken(token);
  }

  @Override
  public void onMessageReceived(RemoteMessage msg) {
    Map<String, String> d = msg.getData();
    // Tudo que não é voip_call segue o comportamento padrão.
    if (!"voip_call".equals(d.get("type"))) {
      super.onMessageReceived(msg);
      return;
    }

    String callId = d.get("callId");
    String caller = d.get("caller");
    if (callId == null || callId.isEmpty()) {
      Log.w(TAG, "push voip_call sem callId — ignorada");
      return;
    }
    Log.i(TAG, "push voip_call " + callId
      + " ramal=" + d.get("extension")
      + " tenant=" + d.get("tenantSlug")
      + " prioridade=" + msg.getPriority());

    CallCenter center = CallCenter.get(getApplicationContext());
    // A missing or empty caller falls back to the label "Chamada".
    String nome = (caller == null || caller.isEmpty()) ? "Chamada" : caller;

    center.sip().garantirRegistro("push");
    // Posted to the main looper so reportarPush runs on the main thread; garantirRegistro above
    // runs on the messaging thread first.
    new Handler(Looper.getMainLooper()).post(() -> center.reportarPush(callId, nome));
  }
}
