/* Stand-in for the device's Android Keystore, which Robolectric lacks: a JCA provider named
 * "AndroidKeyStore" with the key store and AES key generator calls the app makes. Keys are kept by
 * alias for the life of the process; the start and the tests install it, as the device has it. */
package aparelho;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class AndroidKeyStore extends Provider {
    private static final Map<String, SecretKey> CHAVES = new ConcurrentHashMap<>();

    public AndroidKeyStore() {
        super("AndroidKeyStore", "1.0", "Android Keystore (stand-in)");
        put("KeyStore.AndroidKeyStore", Loja.class.getName());
        put("KeyGenerator.AES", Gerador.class.getName());
    }

    public static void instalar() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStore());
    }

    public static final class Loja extends KeyStoreSpi {
        @Override public void engineLoad(InputStream stream, char[] password) {}

        @Override public void engineStore(OutputStream stream, char[] password) {}

        @Override public Key engineGetKey(String alias, char[] password) {
            return CHAVES.get(alias);
        }

        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter p) {
            SecretKey chave = CHAVES.get(alias);
            return chave == null ? null : new KeyStore.SecretKeyEntry(chave);
        }

        @Override public void engineDeleteEntry(String alias) {
            CHAVES.remove(alias);
        }

        @Override public boolean engineContainsAlias(String alias) {
            return CHAVES.containsKey(alias);
        }

        @Override public Enumeration<String> engineAliases() {
            return Collections.enumeration(CHAVES.keySet());
        }

        @Override public int engineSize() {
            return CHAVES.size();
        }

        @Override public boolean engineIsKeyEntry(String alias) {
            return CHAVES.containsKey(alias);
        }

        @Override public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException("chaves só nascem no KeyGenerator");
        }

        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("chaves só nascem no KeyGenerator");
        }

        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("sem certificados");
        }
    }

    public static final class Gerador extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("esperado KeyGenParameterSpec");
            }
            spec = (KeyGenParameterSpec) params;
        }

        @Override protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("esperado KeyGenParameterSpec");
        }

        @Override protected void engineInit(int keysize, SecureRandom random) {
            throw new IllegalStateException("esperado KeyGenParameterSpec");
        }

        /**
         * This stub returns a plain SunJCE AES key, whose getEncoded gives the raw bytes, and it
         * ignores the purposes, block modes, paddings and authentication rules in the spec. In the
         * Android Keystore, getEncoded on such a key gives null, and a key works only for the uses
         * its spec allows.
         */
        @Override protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator aes = KeyGenerator.getInstance("AES", "SunJCE");
                aes.init(spec.getKeySize() > 0 ? spec.getKeySize() : 256);
                SecretKey chave = aes.generateKey();
                CHAVES.put(spec.getKeystoreAlias(), chave);
                return chave;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
