package br.com.pelverex.atendimento;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import aparelho.AndroidKeyStore;
import aparelho.ProvedorWebView;

import br.com.pelverex.atendimento.sip.NativeSip;
import br.com.pelverex.atendimento.sip.Ringback;
import br.com.pelverex.atendimento.telecom.CallCenter;
import br.com.pelverex.atendimento.telecom.CallForegroundService;
import br.com.pelverex.atendimento.telecom.CallNotifications;

import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import pbx.Pbx;

/**
 * O app como o Android o inicia (intent de launcher na MainActivity, WebView instalada) e a página
 * web do outro lado do androidBridge: chamadas postadas como o JS do Capacitor posta, respostas e
 * eventos lidos do window.Capacitor.fromNative avaliado na WebView.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Bancada {
  protected MainActivity app;
  protected ActivityController<MainActivity> tela;
  protected final Pbx pbx = new Pbx();
  /** O serviço em primeiro plano iniciado por último. */
  protected CallForegroundService servico;
  private boolean pbxNoAr;
  private int proximoId = 1;
  private final Set<Integer> lidos = new HashSet<>();

  @Before
  public void ligarAparelho() throws Exception {
    AndroidKeyStore.instalar();
    ProvedorWebView.AVALIADOS.clear();
    ProvedorWebView.INICIO_DOCUMENTO.clear();
    PackageInfo webview = new PackageInfo();
    webview.packageName = "com.google.android.webview";
    webview.versionName = "131.0.6778.200";
    ShadowWebView.setCurrentWebViewPackage(webview);
    // O toque padrão do aparelho, que o MediaPlayer do Robolectric só abre se conhecer.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
        Settings.System.DEFAULT_RINGTONE_URI), new ShadowMediaPlayer.MediaInfo(3000, 0));
  }

  /** Inicia o app pelo launcher, como o Android. */
  protected MainActivity abrir() {
    Context ctx = RuntimeEnvironment.getApplication();
    // O Android cria os providers do manifesto ao subir o processo; o Robolectric não.
    Robolectric.setupContentProvider(com.google.firebase.provider.FirebaseInitProvider.class,
        ctx.getPackageName() + ".firebaseinitprovider");
    Intent launcher = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
    tela = Robolectric.buildActivity(MainActivity.class, launcher).setup();
    app = tela.get();
    return app;
  }

  /** PBX no ar, app aberto, página ouvindo "registration" e o ramal 1001 registrado. */
  protected String iniciarRegistrado() throws Exception {
    iniciarPbx();
    abrir();
    String ev = ouvir("NativeSip", "registration");
    dados("NativeSip", "configure", configuracao("segredo"));
    evento(ev, d -> !d.optBoolean("registrado"));
    evento(ev, d -> d.optBoolean("registrado"));
    return ev;
  }

  protected void iniciarPbx() throws Exception {
    pbx.iniciar(0);
    pbxNoAr = true;
  }

  protected String configuracao(String senha) {
    return "{\"user\":\"1001\",\"password\":\"" + senha + "\",\"domain\":\"pelverex\",\"wssUrl\":\""
        + pbx.url() + "\"}";
  }

  /**
   * A parte do Android a cada volta: roda a fila principal e inicia o serviço em primeiro plano
   * que o app pediu.
   */
  protected void rodar() {
    shadowOf(Looper.getMainLooper()).idle();
    Intent pedido;
    while ((pedido = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
      if (pedido.getComponent().getClassName().equals(CallForegroundService.class.getName())) {
        servico = Robolectric.buildService(CallForegroundService.class, pedido).create().startCommand(0, 1).get();
      }
    }
  }

  /** Espera o PBX receber a mensagem que atende a condição; devolve-a. */
  protected String noPbx(Predicate<String> condicao) {
    String[] achada = new String[1];
    aguardar("mensagem no PBX", () -> {
      for (String m : pbx.recebidas) {
        if (condicao.test(m)) achada[0] = m;
      }
      return achada[0] != null;
    }, 10_000);
    return achada[0];
  }

  /** Notificação de chamada postada (id compartilhado pelo serviço e pelas notificações). */
  protected Notification notificacao() {
    NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    return shadowOf(nm).getNotification(CallNotifications.NOTIF_ID);
  }

  @After
  public void desligarTudo() throws Exception {
    encerrarProcesso();
    if (pbxNoAr) pbx.parar();
  }

  /** Morte do processo: a fila do SIP para, o socket fecha e os singletons somem. */
  protected void encerrarProcesso() throws Exception {
    Object sip = estatico(NativeSip.class, "instance");
    if (sip != null) {
      ((ExecutorService) campo(sip, "q")).shutdownNow();
      Object transporte = campo(sip, "transport");
      java.lang.reflect.Method m = transporte.getClass().getDeclaredMethod("desconectar", boolean.class);
      m.setAccessible(true);
      m.invoke(transporte, true);
    }
    com.google.firebase.FirebaseApp.clearInstancesForTest();
    zerar(NativeSip.class, "instance");
    zerar(CallCenter.class, "instance");
    zerar(CallForegroundService.class, "ativo");
    Ringback.parar();
  }

  /** As linhas de diagnóstico que a página drena. */
  protected String log() {
    return dados("NativeSip", "drainLog", "{}").optJSONArray("linhas").toString();
  }

  /** Push voip_call entregue ao FluxMessagingService, como o Firebase entrega. */
  protected void push(String callId) {
    Map<String, String> d = new HashMap<>();
    d.put("type", "voip_call");
    d.put("callId", callId);
    d.put("caller", "Central");
    Robolectric.buildService(FluxMessagingService.class).create().get()
        .onMessageReceived(new RemoteMessage.Builder("pelverex").setData(d).build());
  }

  /** Posta uma chamada de plugin pelo androidBridge e devolve a resposta (fromNative). */
  protected JSONObject chamar(String plugin, String metodo, String opcoes) {
    return esperar(postar(plugin, metodo, opcoes), r -> true);
  }

  /** Dados de uma chamada resolvida; falha o teste se ela foi rejeitada. */
  protected JSONObject dados(String plugin, String metodo, String opcoes) {
    JSONObject r = chamar(plugin, metodo, opcoes);
    if (!r.optBoolean("success")) fail(metodo + " rejeitado: " + r);
    JSONObject d = r.optJSONObject("data");
    return d != null ? d : new JSONObject();
  }

  /** Mensagem de erro de uma chamada que deve ser rejeitada. */
  protected String rejeicao(String plugin, String metodo, String opcoes) {
    JSONObject r = chamar(plugin, metodo, opcoes);
    if (r.optBoolean("success")) fail(metodo + " devia ser rejeitado: " + r);
    return r.optJSONObject("error").optString("message");
  }

  protected String postar(String plugin, String metodo, String opcoes) {
    String id = String.valueOf(proximoId++);
    WebView web = app.getBridge().getWebView();
    Object ponte = ((ShadowWebView) shadowOf(web)).getJavascriptInterface("androidBridge");
    ((com.getcapacitor.MessageHandler) ponte).postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\""
        + plugin + "\",\"methodName\":\"" + metodo + "\",\"options\":" + opcoes + "}");
    return id;
  }

  /** Registra um ouvinte de evento, como addListener do JS; devolve o callbackId dos eventos. */
  protected String ouvir(String plugin, String evento) {
    return postar(plugin, "addListener", "{\"eventName\":\"" + evento + "\"}");
  }

  /** Próximo evento ainda não lido do ouvinte cujo data atende a condição. */
  protected JSONObject evento(String ouvinte, Predicate<JSONObject> condicao) {
    return esperar(ouvinte, r -> condicao.test(r.optJSONObject("data"))).optJSONObject("data");
  }

  protected JSONObject esperar(String callbackId, Predicate<JSONObject> condicao) {
    long limite = System.currentTimeMillis() + 15_000;
    String marca = "\"callbackId\":\"" + callbackId + "\"";
    while (System.currentTimeMillis() < limite) {
      rodar();
      for (int i = 0; i < ProvedorWebView.AVALIADOS.size(); i++) {
        String s = ProvedorWebView.AVALIADOS.get(i);
        if (!s.contains(marca) || lidos.contains(i)) continue;
        try {
          JSONObject r = new JSONObject(s.substring(s.indexOf('(') + 1, s.lastIndexOf(')')));
          if (condicao.test(r)) {
            lidos.add(i);
            return r;
          }
        } catch (org.json.JSONException e) {
          throw new AssertionError(e);
        }
      }
      pausa(20);
    }
    throw new AssertionError("sem resposta para o callbackId " + callbackId + "; recebido: "
        + ProvedorWebView.AVALIADOS);
  }

  /** Roda a fila principal enquanto espera a condição (tempo real: fila do SIP, sockets). */
  protected void aguardar(String oque, java.util.function.BooleanSupplier condicao, long ms) {
    long limite = System.currentTimeMillis() + ms;
    while (!condicao.getAsBoolean()) {
      if (System.currentTimeMillis() > limite) fail("esperando: " + oque);
      rodar();
      pausa(20);
    }
  }

  private static void pausa(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  static Object campo(Object alvo, String nome) {
    return ler(alvo.getClass(), alvo, nome);
  }

  static Object estatico(Class<?> c, String nome) {
    return ler(c, null, nome);
  }

  private static Object ler(Class<?> c, Object alvo, String nome) {
    try {
      Field f = c.getDeclaredField(nome);
      f.setAccessible(true);
      return f.get(alvo);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  static void zerar(Class<?> c, String nome) throws Exception {
    Field f = c.getDeclaredField(nome);
    f.setAccessible(true);
    f.set(null, null);
  }
}
