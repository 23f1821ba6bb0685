/*
 * Stores one account name and secret encrypted with an AES-GCM key kept in the Android Keystore,
 * and releases the secret only after a strong-biometric prompt. salvar wipes any earlier key and
 * data, creates a fresh key and an encrypting cipher, and hands the cipher to pedirBiometria;
 * after the user authenticates, the callback encrypts and stores the ciphertext and IV as Base64
 * in private SharedPreferences. ler rebuilds a decrypting cipher from the stored IV and goes
 * through the same prompt path. The emAndamento flag allows only one prompt at a time and must be
 * cleared on every exit path.
 */
package br.com.pelverex.atendimento;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Cofre da biometria nativa (Android Keystore → Biometric Prompt). A credencial é cifrada com uma
 * chave AES do Keystore que exige autenticação biométrica a cada uso e é invalidada quando a
 * biometria do aparelho muda.
 */
@CapacitorPlugin(name = "FluxBiometria")
public class FluxBiometriaPlugin extends Plugin {

  /**
   * KEY_ALIAS and PREFS hold the same text but live in different stores, the Keystore and
   * SharedPreferences, so they do not collide.
   */
  private static final String KEY_ALIAS = "pelverex_biometria";
  private static final String PREFS = "pelverex_biometria";
  private static final String P_CONTA = "conta";
  private static final String P_IV = "iv";
  private static final String P_DADOS = "dados";
  /**
   * The same value drives both the availability check in estado and setAllowedAuthenticators, so
   * "disponivel" and the prompt agree on strong biometrics only.
   */
  private static final int AUTH = BiometricManager.Authenticators.BIOMETRIC_STRONG;

  /**
   * Set by salvar and ler before prompting. Cleared on early rejection, on prompt success or
   * error, and on destroy; any call made while it is true is rejected with "ocupado".
   */
  private final AtomicBoolean emAndamento = new AtomicBoolean(false);

  private SharedPreferences prefs() {
    return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  @PluginMethod
  public void estado(PluginCall call) {
    BiometricManager bm = BiometricManager.from(getContext());
    // Any result other than BIOMETRIC_SUCCESS, such as no hardware or nothing enrolled, reports
    // unavailable and leaves out tipo and conta.
    boolean disponivel = bm.canAuthenticate(AUTH) == BiometricManager.BIOMETRIC_SUCCESS;
    JSObject out = new JSObject();
    out.put("disponivel", disponivel);
    if (disponivel) {
      // This checks only whether the device has a fingerprint sensor, not which biometric the user
      // enrolled; it just picks the label.
      boolean digital = getContext().getPackageManager()
        .hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
      out.put("tipo", digital ? "digital" : "biometria");
      String conta = prefs().getString(P_CONTA, null);
      // conta is reported only when ciphertext also exists, so an account name alone never
      // advertises a saved credential.
      if (conta != null && prefs().contains(P_DADOS)) out.put("conta", conta);
    }
    call.resolve(out);
  }

  @PluginMethod
  public void salvar(PluginCall call) {
    String conta = call.getString("conta");
    String segredo = call.getString("segredo");
    if (conta == null || conta.isEmpty() || segredo == null || segredo.isEmpty()) {
      call.reject("conta e segredo são obrigatórios", "invalido");
      return;
    }
    // compareAndSet claims the flag atomically; from here on every return path must reset it.
    if (!emAndamento.compareAndSet(false, true)) {
      call.reject("biometria já em andamento", "ocupado");
      return;
    }
    final Cipher cipher;
    try {
      // Clearing first deletes the old key and all prefs, so if key creation fails or the prompt
      // is cancelled, the previous credential is already gone.
      limparTudo();
      cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // In encrypt mode the Keystore generates a random GCM IV itself, which the callback reads
      // back with getIV; the key needs authentication per use, so doFinal only works after the
      // prompt authorizes this cipher.
      cipher.init(Cipher.ENCRYPT_MODE, criarChave());
    } catch (Exception e) {
      emAndamento.set(false);
      call.reject("não foi possível preparar a chave: " + e.getMessage(), "falhou");
      return;
    }
    pedirBiometria(call, cipher, call.getString("motivo", "Ativar a entrada com digital"), c -> {
      // The output is the ciphertext followed by the GCM tag; ler decrypts with a 128-bit tag,
      // which matches the default tag length used here.
      byte[] cifrado = c.doFinal(segredo.getBytes(StandardCharsets.UTF_8));
      // apply updates the in-memory prefs at once and writes to disk asynchronously, so resolve
      // does not wait for the disk write.
      prefs().edit()
        .putString(P_CONTA, conta)
        .putString(P_IV, Base64.encodeToString(c.getIV(), Base64.NO_WRAP))
        .putString(P_DADOS, Base64.encodeToString(cifrado, Base64.NO_WRAP))
        .apply();
      call.resolve();
    });
  }

  @PluginMethod
  public void ler(PluginCall call) {
    // Both IV and ciphertext are required; a missing conta is not checked here and is read back as
    // "".
    String ivB64 = prefs().getString(P_IV, null);
    String dadosB64 = prefs().getString(P_DADOS, null);
    if (ivB64 == null || dadosB64 == null) {
      call.reject("credencial não encontrada", "nao_encontrada");
      return;
    }
    if (!emAndamento.compareAndSet(false, true)) {
      call.reject("biometria já em andamento", "ocupado");
      return;
    }
    final Cipher cipher;
    try {
      KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
      ks.load(null);
      SecretKey key = (SecretKey) ks.getKey(KEY_ALIAS, null);
      // A missing key, for example prefs present but the alias deleted, takes the same path as an
      // invalidated key, so the stale data is cleared too.
      if (key == null) throw new KeyPermanentlyInvalidatedException();
      cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // init throws KeyPermanentlyInvalidatedException when biometrics were enrolled after the key
      // was created, because the key was built with setInvalidatedByBiometricEnrollment.
      cipher.init(Cipher.DECRYPT_MODE, key,
        new GCMParameterSpec(128, Base64.decode(ivB64, Base64.NO_WRAP)));
    } catch (KeyPermanentlyInvalidatedException e) {
      // Wiping makes estado stop reporting conta, and the "nao_encontrada" code lets the caller
      // treat this exactly like no saved credential.
      limparTudo();
      emAndamento.set(false);
      call.reject("biometria do aparelho mudou", "nao_encontrada");
      return;
    } catch (Exception e) {
      emAndamento.set(false);
      call.reject("não foi possível abrir a chave: " + e.getMessage(), "falhou");
      return;
    }
    pedirBiometria(call, cipher, call.getString("motivo", "Entrar no Pelverex"), c -> {
      // A changed ciphertext or IV makes GCM tag verification fail; doFinal throws and
      // pedirBiometria rejects with "falhou".
      byte[] decifrado = c.doFinal(Base64.decode(dadosB64, Base64.NO_WRAP));
      JSObject out = new JSObject();
      out.put("conta", prefs().getString(P_CONTA, ""));
      out.put("segredo", new String(decifrado, StandardCharsets.UTF_8));
      call.resolve(out);
    });
  }

  @PluginMethod
  public void apagar(PluginCall call) {
    limparTudo();
    call.resolve();
  }

  @Override
  protected void handleOnDestroy() {
    // Clears the flag so a prompt lost together with the activity does not block later calls with
    // "ocupado".
    emAndamento.set(false);
    super.handleOnDestroy();
  }

  /**
   * Runs only after successful authentication, with the authorized cipher; any exception it throws
   * becomes a "falhou" rejection.
   */
  private interface ComCipher {
    void usar(Cipher c) throws Exception;
  }

  private void pedirBiometria(PluginCall call, Cipher cipher, String motivo, ComCipher depois) {
    FragmentActivity activity = getActivity();
    if (activity == null) {
      // The prompt never starts here, so the flag must be reset before rejecting.
      emAndamento.set(false);
      call.reject("app em segundo plano", "falhou");
      return;
    }
    // BiometricPrompt must be built and shown on the main thread, while plugin methods may run off
    // it.
    activity.runOnUiThread(() -> {
      BiometricPrompt prompt = new BiometricPrompt(activity,
        ContextCompat.getMainExecutor(activity),
        new BiometricPrompt.AuthenticationCallback() {
          @Override
          public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
            // Cleared before running the callback, so the flag is already released if the callback
            // throws.
            emAndamento.set(false);
            // Prefere o cipher devolvido no resultado; o local fica como reserva.
            BiometricPrompt.CryptoObject co = result.getCryptoObject();
            Cipher autorizado = (co != null && co.getCipher() != null) ? co.getCipher() : cipher;
            try {
              depois.usar(autorizado);
            } catch (Exception e) {
              call.reject("falha ao usar a credencial: " + e.getMessage(), "falhou");
            }
          }

          @Override
          public void onAuthenticationError(int code, CharSequence msg) {
            emAndamento.set(false);
            // The negative "Usar senha" button counts as a cancel like the user and system
            // cancels; lockouts, timeouts and hardware errors become "falhou".
            boolean cancelado = code == BiometricPrompt.ERROR_USER_CANCELED
              || code == BiometricPrompt.ERROR_NEGATIVE_BUTTON
              || code == BiometricPrompt.ERROR_CANCELED;
            call.reject(msg.toString(), cancelado ? "cancelado" : "falhou");
          }
        });
      BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
        .setTitle("Pelverex Atendimento")
        .setSubtitle(motivo)
        .setNegativeButtonText("Usar senha")
        .setAllowedAuthenticators(AUTH)
        .build();
      // Wrapping the cipher in a CryptoObject ties the authentication to this cipher, which is
      // what lets doFinal succeed with a per-use key.
      prompt.authenticate(info, new BiometricPrompt.CryptoObject(cipher));
    });
  }

  private SecretKey criarChave() throws Exception {
    KeyGenParameterSpec.Builder b = new KeyGenParameterSpec.Builder(KEY_ALIAS,
      KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
      .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
      .setKeySize(256)
      .setUserAuthenticationRequired(true)
      .setInvalidatedByBiometricEnrollment(true);
    // On older releases the defaults set by setUserAuthenticationRequired apply instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // Só biometria forte, e exige autenticação a cada uso (timeout zero).
      b.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG);
    }
    KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    kg.init(b.build());
    return kg.generateKey();
  }

  private void apagarChave() {
    try {
      KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
      ks.load(null);
      // Deleting an alias that does not exist does nothing, and any Keystore error is swallowed so
      // clearing always goes on to the prefs.
      ks.deleteEntry(KEY_ALIAS);
    } catch (Exception e) {
      // best-effort
    }
  }

  private void limparTudo() {
    apagarChave();
    // clear removes every entry of this prefs file: conta, IV and ciphertext together.
    prefs().edit().clear().apply();
  }
}
