/*
 * Saves SIP account settings in private SharedPreferences and keeps the password there only as
 * AES-GCM ciphertext, under a key held in the Android keystore. lerConfig returns null until user,
 * domain and wssUrl have all been saved. host lazily creates and keeps a random placeholder host
 * name. apagar drops the account fields and the password, but leaves host and the keystore key in
 * place.
 */
package br.com.pelverex.atendimento.sip;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Persistência passiva: não conecta, autentica nem inicia qualquer transporte. */
final class SipConfigStore {
    private static final String TAG = "NativeSip";
    private static final String PREFS = "app.pelverex.nativesip";
    private static final String KEY_ALIAS = "app.pelverex.nativesip.senha";
    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
    private static final int GCM_TAG_BITS = 128;

    private final SharedPreferences prefs;

    SipConfigStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    SipConfig lerConfig() {
        String user = prefs.getString("user", null);
        String domain = prefs.getString("domain", null);
        String wssUrl = prefs.getString("wssUrl", null);
        // Any missing required field means there is no configuration. displayName defaults to user
        // when absent.
        if (user == null || domain == null || wssUrl == null) return null;
        return new SipConfig(user, domain, wssUrl, prefs.getString("displayName", user));
    }

    void gravarConfig(SipConfig config) {
        // apply writes to disk asynchronously, while reads from this same prefs object see the new
        // values at once.
        prefs.edit()
                .putString("user", config.user)
                .putString("domain", config.domain)
                .putString("wssUrl", config.wssUrl)
                .putString("displayName", config.displayName)
                .apply();
    }

    void apagar() {
        prefs.edit()
                .remove("user").remove("domain").remove("wssUrl").remove("displayName").remove("senha")
                .apply();
    }

    /** Segmento estável opaco; nunca contém IP real nem identidade pessoal. */
    String host() {
        String salvo = prefs.getString("host", null);
        if (salvo != null) return salvo;
        // Created once and persisted, so every later call returns the same value. The .invalid
        // suffix keeps it from naming a real host.
        String novo = SipUtil.aleatorio(12) + ".invalid";
        prefs.edit().putString("host", novo).apply();
        return novo;
    }

    void gravarSenha(String senha) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the cipher generates a fresh one for each encryption. getIV
            // reads it back so it can be stored next to the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, chave());
            byte[] cifrado = cipher.doFinal(senha.getBytes(StandardCharsets.UTF_8));
            // Stored as base64(iv) + ":" + base64(ciphertext with tag), on one line thanks to
            // NO_WRAP. A colon never appears in standard base64, so lerSenha can split at the
            // first one.
            String valor = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
                    + ":" + Base64.encodeToString(cifrado, Base64.NO_WRAP);
            prefs.edit().putString("senha", valor).apply();
        } catch (Exception e) {
            Log.e(TAG, "falha ao cifrar senha SIP", e);
            // On failure the previous value is removed, so an older password is never left behind.
            prefs.edit().remove("senha").apply();
        }
    }

    /**
     * Returns null when nothing is saved, when the entry has no separator, or on any decode or
     * decryption failure, for example a replaced keystore key. Callers cannot tell these cases
     * apart.
     */
    String lerSenha() {
        String salvo = prefs.getString("senha", null);
        if (salvo == null) return null;
        int sep = salvo.indexOf(':');
        if (sep < 0) return null;
        try {
            byte[] iv = Base64.decode(salvo.substring(0, sep), Base64.NO_WRAP);
            byte[] cifrado = Base64.decode(salvo.substring(sep + 1), Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length matches the key's GCM mode. doFinal fails if the ciphertext
            // was altered or the key differs.
            cipher.init(Cipher.DECRYPT_MODE, chave(), new GCMParameterSpec(GCM_TAG_BITS, iv));
            return new String(cipher.doFinal(cifrado), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e(TAG, "falha ao decifrar senha SIP", e);
            return null;
        }
    }

    /**
     * Fetches the AES key by alias, and generates a 256-bit GCM key with no padding the first time
     * none exists. ks.load(null) must run before the Android keystore can be queried.
     */
    private static SecretKey chave() throws Exception {
        KeyStore ks = KeyStore.getInstance(ANDROID_KEYSTORE);
        ks.load(null);
        KeyStore.Entry existente = ks.getEntry(KEY_ALIAS, null);
        if (existente instanceof KeyStore.SecretKeyEntry) {
            return ((KeyStore.SecretKeyEntry) existente).getSecretKey();
        }
        KeyGenerator gerador = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE);
        gerador.init(new KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return gerador.generateKey();
    }
}
