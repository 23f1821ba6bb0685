/*
 * Bridges web calls to CallCenter and its SIP layer, and pushes CallCenter events back as the
 * "registration", "call" and "audioRoute" listener events. load takes the shared CallCenter,
 * registers this plugin as its UI listener and asks for registration; handleOnDestroy unregisters
 * it. Web input is checked against regexes before it reaches SIP. Calls that change call state or
 * audio run through executeOnMainThread and often resolve from CallCenter callbacks, while mute,
 * DTMF, clear and the state read run on the calling thread.
 */
package br.com.pelverex.atendimento;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import br.com.pelverex.atendimento.sip.CallSnapshot;
import br.com.pelverex.atendimento.sip.NativeSip;
import br.com.pelverex.atendimento.sip.SipConfig;
import br.com.pelverex.atendimento.telecom.AudioRoute;
import br.com.pelverex.atendimento.telecom.AudioRoutes;
import br.com.pelverex.atendimento.telecom.CallCenter;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Plugin Capacitor do softphone nativo: expõe o CallCenter à web e repassa a ela os eventos de
 * registro, chamada e rota de áudio.
 */
@CapacitorPlugin(name = "NativeSip")
public class NativeSipPlugin extends Plugin implements CallCenter.UiListener {

  // Validação dos parâmetros vindos da web.
  private static final Pattern USER = Pattern.compile("^[0-9]{2,24}$");
  /**
   * Two to 32 of digits, *, # or +: "*98" passes, "9" is too short.
   */
  private static final Pattern DESTINO = Pattern.compile("^[0-9*#+]{2,32}$");
  /**
   * One to 32 DTMF symbols, with A to D in either case: "12#" passes, "E" fails.
   */
  private static final Pattern DTMF = Pattern.compile("^[0-9*#A-Da-d]{1,32}$");

  /**
   * Set in load; every plugin method assumes load has already run.
   */
  private CallCenter center;

  @Override
  public void load() {
    center = CallCenter.get(getContext());
    center.setUi(this);
    // "launch" is the reason passed here, next to "push" from the messaging service.
    center.sip().garantirRegistro("launch");
  }

  @Override
  protected void handleOnDestroy() {
    // Detaching stops CallCenter from notifying this plugin instance after it is destroyed.
    if (center != null) center.setUi(null);
  }

  // ---- eventos → web -------------------------------------------------------------------------

  @Override
  public void onRegistration(boolean registered) {
    JSObject o = new JSObject();
    o.put("registrado", registered);
    notifyListeners("registration", o);
  }

  @Override
  public void onCall(CallSnapshot snap) {
    notifyListeners("call", chamada(snap));
  }

  @Override
  public void onAudioRoute(AudioRoute route) {
    notifyListeners("audioRoute", rota(route));
  }

  // ---- codificação para a web ----------------------------------------------------------------

  private static JSObject chamada(CallSnapshot s) {
    JSObject o = new JSObject();
    o.put("callId", s.callId);
    o.put("estado", s.estado);
    o.put("direcao", s.direcao);
    o.put("numero", s.numero);
    o.put("nome", s.nome);
    o.put("espera", s.espera);
    return o;
  }

  private static JSObject rota(AudioRoute r) {
    JSObject o = new JSObject();
    o.put("saida", r.saida);
    o.put("nome", r.nome);
    return o;
  }

  // ---- métodos da interface TS ---------------------------------------------------------------

  @PluginMethod
  public void configure(PluginCall call) {
    String user = call.getString("user");
    String pass = call.getString("password");
    String domain = call.getString("domain");
    String wss = call.getString("wssUrl");
    if (user == null || !USER.matcher(user).matches() || pass == null || pass.isEmpty()
        || domain == null || domain.isEmpty() || wss == null || !wss.startsWith("wss://")) {
      call.reject("configuração SIP inválida");
      return;
    }
    String displayName = call.getString("displayName");
    // The display name defaults to the user; the password is passed apart from SipConfig.
    SipConfig config = new SipConfig(user, domain, wss,
      (displayName == null || displayName.isEmpty()) ? user : displayName);
    center.sip().configure(config, pass);
    // Asks for the permissions without waiting; configure resolves whether or not they are
    // granted.
    pedirPermissoes();
    call.resolve();
  }

  // Pede as permissões que ainda faltam: microfone, notificações (33+) e Bluetooth (31+).
  private void pedirPermissoes() {
    Activity a = getActivity();
    if (a == null) return;
    List<String> pedir = new ArrayList<>();
    pedir.add(android.Manifest.permission.RECORD_AUDIO);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      pedir.add(android.Manifest.permission.POST_NOTIFICATIONS);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      pedir.add(android.Manifest.permission.BLUETOOTH_CONNECT);
    }
    List<String> faltam = new ArrayList<>();
    for (String p : pedir) {
      // Only permissions not yet granted are requested; if none are missing, no dialog is shown.
      if (ContextCompat.checkSelfPermission(a, p) != PackageManager.PERMISSION_GRANTED) faltam.add(p);
    }
    if (!faltam.isEmpty()) {
      // Uses REQ_PERMISSOES, which MainActivity's permission handler ignores.
      a.runOnUiThread(() -> ActivityCompat.requestPermissions(a, faltam.toArray(new String[0]),
        REQ_PERMISSOES));
    }
  }

  @PluginMethod
  public void clear(PluginCall call) {
    center.sip().limparConfig();
    call.resolve();
  }

  @PluginMethod
  public void getState(PluginCall call) {
    NativeSip.Estado e = center.sip().estadoAtual();
    JSObject o = new JSObject();
    o.put("registrado", e.registrado);
    o.put("configurado", e.configurado);
    if (e.chamada != null) o.put("chamada", chamada(e.chamada));
    call.resolve(o);
  }

  @PluginMethod
  public void dial(PluginCall call) {
    String alvo = call.getString("destino");
    if (alvo == null || !DESTINO.matcher(alvo).matches()) {
      call.reject("destino inválido");
      return;
    }
    String nome = call.getString("nome");
    // Resolves or rejects from the callback: a null erro means success, otherwise erro becomes the
    // rejection message.
    getBridge().executeOnMainThread(() -> center.dial(alvo, nome, erro -> {
      if (erro != null) call.reject(erro);
      else call.resolve();
    }));
  }

  @PluginMethod
  public void answer(PluginCall call) {
    String id = call.getString("callId");
    if (id == null) { call.reject("callId ausente"); return; }
    // Resolves as soon as answer returns, without reporting how the answer went.
    getBridge().executeOnMainThread(() -> { center.answer(id); call.resolve(); });
  }

  @PluginMethod
  public void hangup(PluginCall call) {
    String id = call.getString("callId");
    if (id == null) { call.reject("callId ausente"); return; }
    getBridge().executeOnMainThread(() -> { center.hangup(id); call.resolve(); });
  }

  @PluginMethod
  public void setMuted(PluginCall call) {
    String id = call.getString("callId");
    if (id == null) { call.reject("callId ausente"); return; }
    // A missing "muted" reads as false; this runs on the calling thread, not the main thread.
    center.setMuted(id, Boolean.TRUE.equals(call.getBoolean("muted", false)));
    call.resolve();
  }

  @PluginMethod
  public void sendDtmf(PluginCall call) {
    String id = call.getString("callId");
    String tons = call.getString("tones");
    // Only the tones are pattern-checked; callId just needs to be present.
    if (id == null || tons == null || !DTMF.matcher(tons).matches()) {
      call.reject("DTMF inválido");
      return;
    }
    center.sip().sendDtmf(id, tons);
    call.resolve();
  }

  @PluginMethod
  public void hold(PluginCall call) {
    String id = call.getString("callId");
    if (id == null) { call.reject("callId ausente"); return; }
    // A missing "on" means put on hold.
    boolean on = Boolean.TRUE.equals(call.getBoolean("on", true));
    getBridge().executeOnMainThread(() -> center.hold(id, on, erro -> {
      if (erro != null) call.reject(erro);
      else call.resolve();
    }));
  }

  @PluginMethod
  public void setSpeaker(PluginCall call) {
    boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
    // Resolves with the route that setSpeaker hands back to its callback.
    getBridge().executeOnMainThread(() -> center.setSpeaker(on, r -> call.resolve(rota(r))));
  }

  @PluginMethod
  public void getAudioRoute(PluginCall call) {
    getBridge().executeOnMainThread(() -> call.resolve(rota(center.rotaAtual())));
  }

  @PluginMethod
  public void showAudioRoutes(PluginCall call) {
    Activity a = getActivity();
    if (a == null) { call.reject("sem tela"); return; }
    // The dialog must be built on the main thread. With no options it rejects; otherwise it
    // resolves once the dialog is shown, and a tap later runs that option's aplicar.
    getBridge().executeOnMainThread(() -> {
      List<AudioRoutes.Opcao> opcoes = center.opcoesAudio();
      if (opcoes.isEmpty()) {
        call.reject("seletor de áudio indisponível");
        return;
      }
      String[] rotulos = new String[opcoes.size()];
      for (int i = 0; i < rotulos.length; i++) rotulos[i] = opcoes.get(i).rotulo;
      new AlertDialog.Builder(a)
        .setTitle("Saída de áudio")
        .setItems(rotulos, (d, i) -> opcoes.get(i).aplicar.run())
        .setNegativeButton("Cancelar", null)
        .show();
      call.resolve();
    });
  }

  // Entrega à web as linhas de diagnóstico acumuladas pelo SIP.
  @PluginMethod
  public void drainLog(PluginCall call) {
    JSArray linhas = new JSArray();
    // Copies each line returned by drainLog, in order, into the "linhas" array.
    for (String l : center.sip().drainLog()) linhas.put(l);
    JSObject o = new JSObject();
    o.put("linhas", linhas);
    call.resolve(o);
  }

  /**
   * Request code used only by pedirPermissoes, distinct from MainActivity's REQ_MIC.
   */
  private static final int REQ_PERMISSOES = 4202;
}
