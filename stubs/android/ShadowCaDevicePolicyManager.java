/*
 * Stand-in for the part of Android's DevicePolicyManager that Robolectric's
 * ShadowDevicePolicyManager lacks: installCaCert and uninstallCaCert, called with a null admin by
 * an app that an MDM has given the "delegation-cert-install" scope. Like Android, they refuse a
 * caller without that delegation with a SecurityException. An installed CA goes into the user half
 * of the AndroidCAStore stand-in (AndroidCaStore.java) as a "user:" alias, and uninstalling
 * removes it; both go through KeyStore, so the app's store inspection sees the same certificates.
 *
 * Everything else stays Robolectric's shadow: a device owner set through it grants the delegation
 * with setDelegatedScopes. robolectric.properties registers this shadow for every run.
 */
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;

@Implements(DevicePolicyManager.class)
public class ShadowCaDevicePolicyManager extends ShadowDevicePolicyManager {
    @Implementation
    protected boolean installCaCert(ComponentName admin, byte[] certBuffer) {
        requireDelegation();
        try {
            Certificate certificate = parse(certBuffer);
            KeyStore store = caStore();
            if (store.getCertificateAlias(certificate) == null) {
                store.setCertificateEntry(
                        "user:" + Integer.toHexString(certificate.hashCode()) + ".0", certificate);
            }
            return true;
        } catch (GeneralSecurityException | IOException e) {
            return false;
        }
    }

    @Implementation
    protected void uninstallCaCert(ComponentName admin, byte[] certBuffer) {
        requireDelegation();
        try {
            KeyStore store = caStore();
            String alias = store.getCertificateAlias(parse(certBuffer));
            if (alias != null) store.deleteEntry(alias);
        } catch (GeneralSecurityException | IOException ignored) {
            // As on Android, a certificate that can't be read or found is left alone.
        }
    }

    private void requireDelegation() {
        String caller = RuntimeEnvironment.getApplication().getPackageName();
        String scope = DevicePolicyManager.DELEGATION_CERT_INSTALL;
        if (!getDelegatedScopes(null, caller).contains(scope)) {
            throw new SecurityException(caller + " has no " + scope);
        }
    }

    private static Certificate parse(byte[] der) throws GeneralSecurityException {
        return CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der));
    }

    private static KeyStore caStore() throws GeneralSecurityException, IOException {
        KeyStore store = KeyStore.getInstance("AndroidCAStore");
        store.load(null);
        return store;
    }
}
