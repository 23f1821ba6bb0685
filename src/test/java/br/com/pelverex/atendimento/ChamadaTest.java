/*
 * Drives SIP calls end to end between the app and the fake Pbx. Tests register extension 1001 and
 * listen for call events, then either dial out, have the PBX ring the extension, or deliver a
 * voip_call push first. They act through plugin calls or notification actions. They then assert
 * both the estado values the page receives (early, ringing, connected, ended) and the SIP messages
 * recorded in pbx.recebidas. The helpers build on each other: entrando waits for ringing, atendida
 * answers and waits for connected, and discar returns the callId taken from the early event.
 * Reflection into NativeSip, CallCenter and Ringback lets tests check the ringtone, the ringback
 * track and the media session.
 */
package br.com.pelverex.atendimento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.pm.PackageManager;
import android.os.Vibrator;

import br.com.pelverex.atendimento.sip.NativeSip;
import br.com.pelverex.atendimento.sip.Ringback;
import br.com.pelverex.atendimento.telecom.CallCenter;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;

public class ChamadaTest extends Bancada {

  /**
   * The callId later passed to hangup comes from the early event, not from dial's response.
   */
  private String discar(String ev, String numero) throws Exception {
    dados("NativeSip", "dial", "{\"destino\":\"" + numero + "\",\"nome\":\"Fulano\"}");
    return evento(ev, d -> d.optString("estado").equals("early")).getString("callId");
  }

  /** O PBX liga para o ramal; devolve o Call-ID SIP depois do evento ringing. */
  private String entrando(String ev, String callId) throws Exception {
    // Returns the SIP Call-ID that pbx.desligar, cancelar and espera need; callId is the separate
    // id also used in push payloads.
    String sip = pbx.ligar("1001", callId, "3000", "Maria");
    evento(ev, d -> d.optString("estado").equals("ringing"));
    return sip;
  }

  private void conectada(String ev) throws Exception {
    evento(ev, d -> d.optString("estado").equals("connected"));
  }

  /** O Ringer pôs o toque para tocar e vibra. */
  private boolean tocando() {
    // True only when the Ringer held by CallCenter has a non-null ringtone field and the shadow
    // Vibrator also reports vibrating.
    return campo(campo(CallCenter.get(app), "ringer"), "ringtone") != null
        && shadowOf(RuntimeEnvironment.getApplication().getSystemService(Vibrator.class)).isVibrating();
  }

  private static PendingIntent acao(Notification n, String acao) {
    // Actions are matched by the action string of the intent saved in each PendingIntent; a
    // missing action fails the test at once.
    for (Notification.Action a : n.actions) {
      if (acao.equals(shadowOf(a.actionIntent).getSavedIntent().getAction())) return a.actionIntent;
    }
    throw new AssertionError("sem ação " + acao);
  }

  @Test
  public void discarConectaComDigestERingback() throws Exception {
    iniciarRegistrado();
    // Delaying the PBX answer by 1500 ms keeps the 180 phase long enough to observe Ringback's
    // track before the 200 arrives.
    pbx.atrasoAtender = 1500;
    String ev = ouvir("NativeSip", "call");
    discar(ev, "2000");
    // Matching the INVITE that carries a Digest Proxy-Authorization header checks that the dialed
    // call was authenticated.
    noPbx(m -> m.startsWith("INVITE ") && m.contains("Proxy-Authorization: Digest"));
    aguardar("ringback no 180", () -> estatico(Ringback.class, "track") != null, 5_000);
    conectada(ev);
    // Ringback's static track must be cleared once the call connects.
    assertNull(estatico(Ringback.class, "track"));
    // The text "2 ACK" matches a CSeq of 2 with method ACK, the acknowledgement for the INVITE
    // sent with CSeq 2.
    noPbx(m -> m.startsWith("ACK ") && m.contains("2 ACK"));
  }

  @Test
  public void discagemOcupadaOuInvalida() throws Exception {
    iniciarRegistrado();
    String ev = ouvir("NativeSip", "call");
    // A one-digit destino is rejected with this message and no call is started.
    assertEquals("destino inválido", rejeicao("NativeSip", "dial", "{\"destino\":\"9\"}"));
    // The busy number goes from early to ended, after which getState reports no chamada.
    discar(ev, pbx.ocupado);
    evento(ev, d -> d.optString("estado").equals("ended"));
    assertFalse(dados("NativeSip", "getState", "{}").has("chamada"));
  }

  @Test
  public void pushEInviteTocam() throws Exception {
    iniciarRegistrado();
    String ev = ouvir("NativeSip", "call");
    // The push for flux-1 posts the notification before any INVITE. The later INVITE with that
    // same callId yields a ringing event carrying flux-1, plus the number and name sent by the
    // PBX.
    push("flux-1");
    aguardar("notificação do push", () -> notificacao() != null, 5_000);
    pbx.ligar("1001", "flux-1", "3000", "Maria");
    JSONObject tocando = evento(ev, d -> d.optString("estado").equals("ringing"));
    assertEquals("flux-1", tocando.getString("callId"));
    assertEquals("3000", tocando.getString("numero"));
    assertEquals("Maria", tocando.getString("nome"));
    Notification n = notificacao();
    assertEquals(Notification.CATEGORY_CALL, n.category);
    // The call notification uses CallStyle, checked through the template extra, and must offer
    // both answer and decline actions.
    assertEquals(Notification.CallStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
    acao(n, "app.pelverex.chat.ANSWER_CALL");
    acao(n, "app.pelverex.chat.DECLINE_CALL");
    assertTrue(tocando());
  }

  @Test
  public void inviteSemPushTambemToca() throws Exception {
    iniciarRegistrado();
    String ev = ouvir("NativeSip", "call");
    entrando(ev, "flux-2");
    // Without a push, the INVITE alone still posts the notification and starts ringing.
    assertNotNull(notificacao());
    assertTrue(tocando());
  }

  @Test
  public void atenderPelaWeb() throws Exception {
    iniciarRegistrado();
    String ev = ouvir("NativeSip", "call");
    entrando(ev, "flux-3");
    dados("NativeSip", "answer", "{\"callId\":\"flux-3\"}");
    // Answering from the page sends 200 OK to the INVITE with sendrecv SDP. After connected, rodar
    // has started the foreground service. The notification switches to a chronometer and ringing
    // stops.
    String ok = noPbx(m -> m.startsWith("SIP/2.0 200") && m.contains("INVITE"));
    assertTrue(ok.contains("a=sendrecv"));
    conectada(ev);
    assertNotNull(servico);
    aguardar("notificação em curso", () -> notificacao() != null
        && notificacao().extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER), 5_000);
    assertFalse(tocando());
  }

  private String atendida(String ev, String callId) throws Exception {
    String sip = entrando(ev, callId);
    dados("NativeSip", "answer", "{\"callId\":\"" + callId + "\"}");
    conectada(ev);
    return sip;
  }

  /** O toque em Atender abre a MainActivity (singleTask) com a intent da notificação. */
  private void tocarEmAtender() throws Exception {
    // Sending only records the started activity in the shadow application; the test takes that
    // intent and delivers it to the running activity through newIntent.
    acao(notificacao(), "app.pelverex.chat.ANSWER_CALL").send();
    tela.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
  }

  @Test
  public void atenderPelaNotificacaoComMicrofone() throws Exception {
    iniciarRegistrado();
    // With RECORD_AUDIO already granted, answering from the notification connects without any
    // permission request.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    String ev = ouvir("NativeSip", "call");
    entrando(ev, "flux-4");
    tocarEmAtender();
    conectada(ev);
  }

  @Test
  public void atenderPelaNotificacaoComMicrofoneNegado() throws Exception {
    iniciarRegistrado();
    String ev = ouvir("NativeSip", "call");
    entrando(ev, "flux-5");
    tocarEmAtender();
    // Without the grant, the activity asks for RECORD_AUDIO; the test answers DENIED and the call
    // still connects.
    ShadowActivity.PermissionsRequest pedido = shadowOf(app).getLastRequestedPermission();
    assertEquals(Manifest.permission.RECORD_AUDIO, pedido.requestedPermissions[0]);
    app.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions,
        new int[] {PackageManager.PERMISSION_DENIED});
    conectada(ev);
  }

  @Test
  public void desligarConectadaEnviaByeESoltaOServico() throws Exception {
    iniciarRegistrado();
    String ev = ouvir("NativeSip", "call");
    atendida(ev, "flux-6");
    dados("NativeSip", "hangup", "{\"callId\":\"flux-6\"}");
    noPbx(m -> m.startsWith("BYE "));
    evento(ev, d -> d.optString("estado").equals("ended"));
    // After BYE and the ended event, the foreground service has stopped itself and the call
    // notification is gone.
    assertTrue(shadowOf(servico).isStoppedBySelf());
    assertNull(notificacao());
  }

  @Test
  public void desligarSaidaTocandoCancela() throws Exception {
    iniciarRegistrado();
    String ev = ouvir("NativeSip", "call");
    // pbx.semResposta never answers, so a hangup while it rings must send CANCEL, and an ACK with
    // CSeq 2 then closes the INVITE.
    String id = discar(ev, pbx.semResposta);
    noPbx(m -> m.startsWith("INVITE ") && m.contains("Proxy-Authorization"));
    dados("NativeSip", "hangup", "{\"callId\":\"" + id + "\"}");
    noPbx(m -> m.startsWith("CANCEL "));
    noPbx(m -> m.startsWith("ACK ") && m.contains("2 ACK"));
  }

  @Test
  public void recusarPelaWebEPelaNotificacaoResponde486() throws Exception {
    iniciarRegistrado();
    String ev = ouvir("NativeSip", "call");
    entrando(ev, "flux-7");
    // Hanging up a ringing inbound call declines it with 486. Declining the second call from the
    // notification action brings the count of 486 responses to two.
    dados("NativeSip", "hangup", "{\"callId\":\"flux-7\"}");
    noPbx(m -> m.startsWith("SIP/2.0 486"));
    entrando(ev, "flux-8");
    acao(notificacao(), "app.pelverex.chat.DECLINE_CALL").send();
    aguardar("486 da notificação", () -> pbx.recebidas.stream().filter(m -> m.startsWith("SIP/2.0 486")).count() == 2, 5_000);
  }

  @Test
  public void desligarPelaNotificacaoEmCurso() throws Exception {
    iniciarRegistrado();
    String ev = ouvir("NativeSip", "call");
    atendida(ev, "flux-9");
    // The hangup action is sent only once the notification is in its in-call form with a
    // chronometer, and must produce exactly one BYE.
    aguardar("notificação em curso", () -> notificacao().extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER), 5_000);
    acao(notificacao(), "app.pelverex.chat.HANGUP_CALL").send();
    aguardar("BYE", () -> pbx.contar("BYE") == 1, 5_000);
  }

  @Test
  public void byeECancelDoServidorEncerram() throws Exception {
    iniciarRegistrado();
    String ev = ouvir("NativeSip", "call");
    // atendida returns the SIP Call-ID that pbx.desligar uses to send BYE, which the app must
    // answer with 200.
    pbx.desligar(atendida(ev, "flux-10"));
    evento(ev, d -> d.optString("estado").equals("ended"));
    noPbx(m -> m.startsWith("SIP/2.0 200") && m.contains("BYE"));
    // After the PBX cancels the ringing call, the app replies 487 and the drained log is expected
    // to contain atendidaEmOutro=true.
    pbx.cancelar(entrando(ev, "flux-11"), true);
    evento(ev, d -> d.optString("estado").equals("ended"));
    noPbx(m -> m.startsWith("SIP/2.0 487"));
    assertTrue(log().contains("atendidaEmOutro=true"));
  }

  @Test
  public void esperaPorReinvite() throws Exception {
    iniciarRegistrado();
    String ev = ouvir("NativeSip", "call");
    String sip = atendida(ev, "flux-12");
    // Hold on sends a re-INVITE with sendonly and raises an event with espera. Hold off sends a
    // sendrecv re-INVITE to 3000 and leaves getState's espera false.
    dados("NativeSip", "hold", "{\"callId\":\"flux-12\",\"on\":true}");
    noPbx(m -> m.startsWith("INVITE ") && m.contains("a=sendonly"));
    evento(ev, d -> d.optBoolean("espera"));
    dados("NativeSip", "hold", "{\"callId\":\"flux-12\",\"on\":false}");
    noPbx(m -> m.startsWith("INVITE ") && m.contains("a=sendrecv") && m.contains("To: <sip:3000"));
    assertFalse(dados("NativeSip", "getState", "{}").getJSONObject("chamada").getBoolean("espera"));
    // When the PBX puts the call on hold itself, the app answers 200 with recvonly.
    pbx.espera(sip, true);
    noPbx(m -> m.startsWith("SIP/2.0 200") && m.contains("a=recvonly"));
  }

  @Test
  public void esperaRepeteUmaVezApos491() throws Exception {
    iniciarRegistrado();
    String ev = ouvir("NativeSip", "call");
    atendida(ev, "flux-13");
    // The PBX answers the next re-INVITE with 491. The pending hold still resolves with success
    // after the app resends it once, so exactly two sendonly INVITEs reach the PBX.
    pbx.proximoReinvite = 491;
    String espera = postar("NativeSip", "hold", "{\"callId\":\"flux-13\",\"on\":true}");
    // Retomar com a espera ainda pendente é recusado, não dado por feito.
    assertEquals("espera recusada", rejeicao("NativeSip", "hold", "{\"callId\":\"flux-13\",\"on\":false}"));
    assertTrue(esperar(espera, r -> true).optBoolean("success"));
    aguardar("espera confirmada", () -> pbx.recebidas.stream()
        .filter(m -> m.startsWith("INVITE ") && m.contains("a=sendonly")).count() == 2, 10_000);
    assertTrue(evento(ev, d -> d.optBoolean("espera")).getBoolean("espera"));
  }

  @Test
  public void mudoEDtmf() throws Exception {
    iniciarRegistrado();
    String ev = ouvir("NativeSip", "call");
    atendida(ev, "flux-14");
    // Reaches the single call's media session by reflection so the test can watch the audio track
    // and PeerConnection directly.
    Object media = midia();
    dados("NativeSip", "setMuted", "{\"callId\":\"flux-14\",\"muted\":true}");
    MediaStreamTrack faixa = (MediaStreamTrack) campo(media, "track");
    aguardar("faixa muda", () -> !faixa.enabled(), 5_000);
    // The tones are read back from the first sender's DTMF sender; a tone outside the accepted
    // set, such as E, is rejected.
    dados("NativeSip", "sendDtmf", "{\"callId\":\"flux-14\",\"tones\":\"12#\"}");
    PeerConnection pc = (PeerConnection) campo(media, "pc");
    aguardar("DTMF", () -> pc.getSenders().get(0).dtmf().tones().equals("12#"), 5_000);
    assertEquals("DTMF inválido", rejeicao("NativeSip", "sendDtmf", "{\"callId\":\"flux-14\",\"tones\":\"E\"}"));
  }

  /** A sessão de mídia da única chamada do NativeSip. */
  private Object midia() {
    // Expects exactly one entry in calls; iterator().next() throws if the map is empty.
    Map<?, ?> chamadas = (Map<?, ?>) campo(estatico(NativeSip.class, "instance"), "calls");
    return campo(chamadas.values().iterator().next(), "media");
  }

  @Test
  public void vivaVozERotasDeAudio() throws Exception {
    // Audio routing works without the PBX or registration: setSpeaker returns the new route and
    // also emits an audioRoute event.
    abrir();
    String ev = ouvir("NativeSip", "audioRoute");
    assertEquals("vivavoz", dados("NativeSip", "setSpeaker", "{\"on\":true}").getString("saida"));
    assertEquals("vivavoz", evento(ev, d -> true).getString("saida"));
    assertEquals("telefone", dados("NativeSip", "setSpeaker", "{\"on\":false}").getString("saida"));
    assertEquals("telefone", dados("NativeSip", "getAudioRoute", "{}").getString("saida"));
    dados("NativeSip", "showAudioRoutes", "{}");
    // showAudioRoutes opens a dialog whose second item is Viva-voz; clicking it and idling the
    // looper 500 ms lets the route change emit its event.
    ShadowAlertDialog dialogo = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    assertEquals("Viva-voz", dialogo.getItems()[1].toString());
    dialogo.clickOnItem(1);
    ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    assertEquals("vivavoz", evento(ev, d -> d.optString("saida").equals("vivavoz")).getString("saida"));
  }

  @Test
  public void doisCentosCruzandoOCancelRecebemAckEBye() throws Exception {
    iniciarRegistrado();
    String ev = ouvir("NativeSip", "call");
    // With cruzaCancel the PBX's 200 crosses the CANCEL; the app must still acknowledge it and
    // send BYE, leaving two ACKs in total at the PBX.
    String id = discar(ev, pbx.cruzaCancel);
    noPbx(m -> m.startsWith("INVITE ") && m.contains("Proxy-Authorization"));
    dados("NativeSip", "hangup", "{\"callId\":\"" + id + "\"}");
    noPbx(m -> m.startsWith("BYE "));
    assertEquals(2, pbx.contar("ACK"));
  }

  @Test
  public void inviteTardioOuComOutraChamadaRecebe486() throws Exception {
    iniciarRegistrado();
    // A push for flux-15 hung up before its INVITE arrives leaves that INVITE answered with 486.
    push("flux-15");
    dados("NativeSip", "hangup", "{\"callId\":\"flux-15\"}");
    pbx.ligar("1001", "flux-15", "3000", "Maria");
    noPbx(m -> m.startsWith("SIP/2.0 486"));
    // Um INVITE sem push, com outra chamada já avisada, também recebe 486.
    push("flux-16");
    // flux-17 arrives while the flux-16 push is pending, so the 486 count must reach two.
    pbx.ligar("1001", "flux-17", "3000", "Maria");
    aguardar("486 do segundo INVITE", () -> pbx.recebidas.stream().filter(m -> m.startsWith("SIP/2.0 486")).count() == 2, 5_000);
  }
}
