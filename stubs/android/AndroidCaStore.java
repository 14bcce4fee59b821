/*
 * Stand-in for Android's "AndroidCAStore" key store, which Robolectric does not have: a
 * java.security provider with that one KeyStore type. As on Android, it is loaded with no stream
 * and lists certificates under "system:" and "user:" aliases. Its system half is empty; its user
 * half holds the CAs that ShadowCaDevicePolicyManager installs and removes.
 *
 * surefire's argLine registers it for every run through stubs/android/ca-store.security, so the
 * JVM's class loader loads it once. The Robolectric sandbox reaches its one user store only through
 * KeyStore, never through this class, so no second copy of that store can appear.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

public final class AndroidCaStore extends Provider {
    public AndroidCaStore() {
        super("AndroidCaStore", "1.0", "Stand-in for Android's AndroidCAStore");
        put("KeyStore.AndroidCAStore", UserCertificates.class.getName());
    }

    /** A CA store holds certificates only; keys are refused. */
    public static final class UserCertificates extends KeyStoreSpi {
        /** The user CAs of this JVM, by alias, shared by every KeyStore instance. */
        private static final Map<String, Certificate> USER =
                Collections.synchronizedMap(new LinkedHashMap<>());

        @Override public void engineLoad(InputStream stream, char[] password) {}

        @Override public Enumeration<String> engineAliases() {
            synchronized (USER) {
                return Collections.enumeration(new ArrayList<>(USER.keySet()));
            }
        }

        @Override public Certificate engineGetCertificate(String alias) { return USER.get(alias); }

        @Override public String engineGetCertificateAlias(Certificate certificate) {
            synchronized (USER) {
                for (Map.Entry<String, Certificate> entry : USER.entrySet()) {
                    if (entry.getValue().equals(certificate)) return entry.getKey();
                }
            }
            return null;
        }

        @Override public void engineSetCertificateEntry(String alias, Certificate certificate) {
            USER.put(alias, certificate);
        }

        @Override public void engineDeleteEntry(String alias) { USER.remove(alias); }

        @Override public boolean engineContainsAlias(String alias) {
            return USER.containsKey(alias);
        }

        @Override public int engineSize() { return USER.size(); }

        @Override public boolean engineIsCertificateEntry(String alias) {
            return USER.containsKey(alias);
        }

        @Override public boolean engineIsKeyEntry(String alias) { return false; }

        @Override public Key engineGetKey(String alias, char[] password) { return null; }

        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }

        @Override public Date engineGetCreationDate(String alias) { return null; }

        @Override public void engineSetKeyEntry(String alias, Key key, char[] password,
                Certificate[] chain) {
            throw new UnsupportedOperationException("AndroidCAStore holds no keys");
        }

        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("AndroidCAStore holds no keys");
        }

        @Override public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("AndroidCAStore is not stored to a stream");
        }
    }
}
