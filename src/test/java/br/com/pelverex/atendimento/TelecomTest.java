/*
 * Places and receives calls through Android Telecom in Robolectric, with the Pbx at the far end.
 * The test lets each Telecom request through by hand and takes the Connection that the app's
 * service creates. It then drives that Connection with the callbacks Telecom would invoke (onHold,
 * onUnhold, onAnswer, onDisconnect). After each step it checks the Connection state and the SIP
 * messages or plugin events that follow.
 */
package br.com.pelverex.atendimento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telecom.Connection;
import android.telecom.TelecomManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelecomManager;

/** Aparelho com ConnectionService: o Telecom do Robolectric cria as conexões pelo FluxConnectionService. */
public class TelecomTest extends Bancada {
  private ShadowTelecomManager telecom;

  @Before
  public void comTelecom() {
    Context ctx = RuntimeEnvironment.getApplication();
    shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CONNECTION_SERVICE, true);
    telecom = shadowOf(ctx.getSystemService(TelecomManager.class));
    // In MANUAL mode, each placeCall and addNewIncomingCall is held until the test calls
    // allowOutgoingCall or allowIncomingCall. That call returns the Connection the service
    // created.
    telecom.setCallRequestMode(ShadowTelecomManager.CallRequestMode.MANUAL);
  }

  private void estado(Connection c, int estado) {
    // Polls because the state changes only after SIP replies arrive asynchronously.
    aguardar("conexão no estado " + estado, () -> c.getState() == estado, 10_000);
  }

  @Test
  public void discarPeloTelecom() throws Exception {
    iniciarRegistrado();
    String ev = ouvir("NativeSip", "call");
    // 2000 is not the Pbx's busy, never-answering or cancel-crossing number. After its 407
    // challenge, the Pbx answers the call once atrasoAtender (300 ms) has passed.
    String discagem = postar("NativeSip", "dial", "{\"destino\":\"2000\"}");
    aguardar("placeCall", () -> !telecom.getAllOutgoingCalls().isEmpty(), 5_000);
    Connection c = telecom.allowOutgoingCall(telecom.getLastOutgoingCall());
    assertEquals(Connection.STATE_DIALING, c.getState());
    assertTrue(esperar(discagem, r -> true).getBoolean("success"));
    evento(ev, d -> d.optString("estado").equals("connected"));
    estado(c, Connection.STATE_ACTIVE);
    c.onHold();
    estado(c, Connection.STATE_HOLDING);
    c.onUnhold();
    estado(c, Connection.STATE_ACTIVE);
    // The state is DISCONNECTED as soon as onDisconnect returns. The BYE reaching the PBX is
    // checked after that.
    c.onDisconnect();
    assertEquals(Connection.STATE_DISCONNECTED, c.getState());
    noPbx(m -> m.startsWith("BYE "));
  }

  @Test
  public void entradaPeloTelecomAtendidaNoOnAnswer() throws Exception {
    iniciarRegistrado();
    String ev = ouvir("NativeSip", "call");
    // The push comes before any INVITE, so Telecom is asked for an incoming call first. The PBX
    // then sends its INVITE with X-Flux-CallId tel-1, the same id as the push.
    push("tel-1");
    aguardar("addNewIncomingCall", () -> !telecom.getAllIncomingCalls().isEmpty(), 5_000);
    Connection c = telecom.allowIncomingCall(telecom.getLastIncomingCall());
    assertEquals(Connection.STATE_RINGING, c.getState());
    String sip = pbx.ligar("1001", "tel-1", "3000", "Maria");
    evento(ev, e -> e.optString("estado").equals("ringing"));
    c.onAnswer();
    evento(ev, e -> e.optString("estado").equals("connected"));
    assertEquals(Connection.STATE_ACTIVE, c.getState());
    pbx.desligar(sip);
    estado(c, Connection.STATE_DISCONNECTED);
  }
}
