package br.com.pelverex.atendimento;

import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;

/**
 * O início do README: sobe o PBX de mentira, abre o app como o Android o abre e faz uma vez a parte
 * da página web (getState, configure com a URL e as credenciais do PBX, drainLog), imprimindo o que
 * veio. Ajustes: -Dusuario, -Dsenha, -Ddominio.
 */
public class Inicio extends Bancada {

  @Test
  public void iniciar() throws Exception {
    pbx.usuario = System.getProperty("usuario", pbx.usuario);
    pbx.senha = System.getProperty("senha", pbx.senha);
    iniciarPbx();
    System.out.println("PBX em " + pbx.url() + " (ramal " + pbx.usuario + ")");
    abrir();
    Map<?, ?> plugins = (Map<?, ?>) campo(app.getBridge(), "plugins");
    System.out.println("Plugins carregados: " + plugins.keySet());
    System.out.println("getState: " + chamar("NativeSip", "getState", "{}"));
    String ev = ouvir("NativeSip", "registration");
    System.out.println("configure: " + chamar("NativeSip", "configure", "{\"user\":\"" + pbx.usuario
        + "\",\"password\":\"" + pbx.senha + "\",\"domain\":\"" + System.getProperty("dominio", "pelverex")
        + "\",\"wssUrl\":\"" + pbx.url() + "\"}"));
    for (int i = 0; i < 2; i++) System.out.println("registration: " + evento(ev, d -> true));
    System.out.println("getState: " + dados("NativeSip", "getState", "{}"));
    JSONArray linhas = dados("NativeSip", "drainLog", "{}").getJSONArray("linhas");
    for (int i = 0; i < linhas.length(); i++) System.out.println("log: " + linhas.getString(i));
  }
}
