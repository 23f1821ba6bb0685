package br.com.pelverex.atendimento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.os.Vibrator;

import br.com.pelverex.atendimento.sip.Ringback;
import br.com.pelverex.atendimento.telecom.CallForegroundService;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ChamadaTest extends Bancada {

  private String discar(String ev, String numero) throws Exception {
    dados("NativeSip", "dial", "{\"destino\":\"" + numero + "\",\"nome\":\"Fulano\"}");
    return evento(ev, d -> d.optString("estado").equals("early")).getString("callId");
  }

  private void push(String callId) {
    Map<String, String> d = new HashMap<>();
    d.put("type", "voip_call");
    d.put("callId", callId);
    d.put("caller", "Central");
    Robolectric.buildService(FluxMessagingService.class).create().get()
        .onMessageReceived(new RemoteMessage.Builder("pelverex").setData(d).build());
    aguardar("push na fila principal", () -> notificacao() != null, 5_000);
  }

  /** O PBX liga para o ramal; devolve o Call-ID SIP depois do evento ringing. */
  private String entrando(String ev, String callId) throws Exception {
    String sip = pbx.ligar("1001", callId, "3000", "Maria");
    evento(ev, d -> d.optString("estado").equals("ringing"));
    return sip;
  }

  private void conectada(String ev) throws Exception {
    evento(ev, d -> d.optString("estado").equals("connected"));
  }

  private static PendingIntent acao(Notification n, String acao) {
    for (Notification.Action a : n.actions) {
      if (acao.equals(shadowOf(a.actionIntent).getSavedIntent().getAction())) return a.actionIntent;
    }
    throw new AssertionError("sem ação " + acao);
  }

  @Test
  public void discarConectaComDigestERingback() throws Exception {
    iniciarRegistrado();
    pbx.atrasoAtender = 1500;
    String ev = ouvir("NativeSip", "call");
    discar(ev, "2000");
    pbx.esperar(m -> m.startsWith("INVITE ") && m.contains("Proxy-Authorization: Digest"), 10_000);
    aguardar("ringback no 180", () -> {
      try {
        return estatico(Ringback.class, "track") != null;
      } catch (Exception e) {
        throw new AssertionError(e);
      }
    }, 5_000);
    conectada(ev);
    assertNull(estatico(Ringback.class, "track"));
    pbx.esperar(m -> m.startsWith("ACK ") && m.contains("2 ACK"), 5_000);
  }

  @Test
  public void discagemOcupadaOuInvalida() throws Exception {
    iniciarRegistrado();
    String ev = ouvir("NativeSip", "call");
    assertEquals("destino inválido", rejeicao("NativeSip", "dial", "{\"destino\":\"9\"}"));
    discar(ev, pbx.ocupado);
    evento(ev, d -> d.optString("estado").equals("ended"));
    assertFalse(dados("NativeSip", "getState", "{}").has("chamada"));
  }

  @Test
  public void pushEInviteTocam() throws Exception {
    iniciarRegistrado();
    String ev = ouvir("NativeSip", "call");
    push("flux-1");
    String sip = pbx.ligar("1001", "flux-1", "3000", "Maria");
    JSONObject tocando = evento(ev, d -> d.optString("estado").equals("ringing"));
    assertEquals("flux-1", tocando.getString("callId"));
    assertEquals("3000", tocando.getString("numero"));
    assertEquals("Maria", tocando.getString("nome"));
    Notification n = notificacao();
    assertEquals(Notification.CATEGORY_CALL, n.category);
    acao(n, "app.pelverex.chat.ANSWER_CALL");
    acao(n, "app.pelverex.chat.DECLINE_CALL");
    assertTrue(shadowOf(RuntimeEnvironment.getApplication().getSystemService(Vibrator.class)).isVibrating());
    assertNotNull(sip);
  }

  @Test
  public void inviteSemPushTambemToca() throws Exception {
    iniciarRegistrado();
    String ev = ouvir("NativeSip", "call");
    entrando(ev, "flux-2");
    assertNotNull(notificacao());
    assertTrue(shadowOf(RuntimeEnvironment.getApplication().getSystemService(Vibrator.class)).isVibrating());
  }

  @Test
  public void atenderPelaWeb() throws Exception {
    iniciarRegistrado();
    String ev = ouvir("NativeSip", "call");
    entrando(ev, "flux-3");
    dados("NativeSip", "answer", "{\"callId\":\"flux-3\"}");
    String ok = pbx.esperar(m -> m.startsWith("SIP/2.0 200") && m.contains("INVITE"), 10_000);
    assertTrue(ok.contains("a=sendrecv"));
    conectada(ev);
    CallForegroundService servico = servicoPedido();
    assertNotNull(servico);
    aguardar("notificação em curso", () -> notificacao() != null
        && notificacao().extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER), 5_000);
    assertFalse(shadowOf(RuntimeEnvironment.getApplication().getSystemService(Vibrator.class)).isVibrating());
  }
}
