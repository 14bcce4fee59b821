/*
 * Loads the CA certificate bundled as a raw resource and reports whether an equal certificate is
 * in Android's CA store and under which alias kind. It also reports whether this app holds the
 * certificate-install delegation scope. Install and remove go through DevicePolicyManager with a
 * null admin, so they are attempted only after that delegation is confirmed.
 */
package ru.soldafen.tsd;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.List;

/** Проверка и установка CA-сертификата SoldaFen через делегированную область установки сертификатов. */
public final class CaCertificateStore {
    private final Context context;

    public CaCertificateStore(Context context) {
        if (context == null) throw new IllegalArgumentException("Context is required");
        // Only the application context is kept, so the store does not hold on to the caller.
        this.context = context.getApplicationContext();
    }

    public Snapshot inspect() throws Exception {
        X509Certificate certificate = loadCertificate();
        KeyStore keyStore = KeyStore.getInstance("AndroidCAStore");
        // The AndroidCAStore keystore is loaded with no stream.
        keyStore.load(null);
        boolean installed = false;
        boolean system = false;
        boolean user = false;
        // Every alias is scanned so a certificate found under both the system: and user: prefixes
        // sets both flags; matching is left to CertificateIdentity.matches.
        for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements();) {
            String alias = aliases.nextElement();
            Certificate candidate = keyStore.getCertificate(alias);
            if (!(candidate instanceof X509Certificate)
                    || !CertificateIdentity.matches((X509Certificate) candidate, certificate)) {
                continue;
            }
            installed = true;
            system |= alias != null && alias.startsWith("system:");
            user |= alias != null && alias.startsWith("user:");
        }
        // automatic reports only whether the delegation scope is present.
        return new Snapshot(certificate, installed, system, user,
                hasCertificateDelegation(getPolicyManager()));
    }

    public void installAutomatically() throws Exception {
        X509Certificate certificate = loadCertificate();
        // checkValidity throws for a certificate that has expired or is not yet valid, so no
        // install is attempted with it.
        certificate.checkValidity();
        byte[] encoded = certificate.getEncoded();
        // The null admin is passed because the caller acts as a delegate; a false result is turned
        // into an exception.
        if (!requireCertificateDelegation().installCaCert(null, encoded)) {
            throw new IllegalStateException(
                    "Android did not install the SoldaFen CA certificate");
        }
    }

    public void removeAutomatically() throws Exception {
        byte[] encoded = loadCertificate().getEncoded();
        // uninstallCaCert returns nothing, so the removal result is not checked here.
        requireCertificateDelegation().uninstallCaCert(null, encoded);
    }

    private X509Certificate loadCertificate() throws Exception {
        try (InputStream input = context.getResources().openRawResource(R.raw.soldafen_ca)) {
            return CertificateIdentity.load(input);
        }
    }

    private DevicePolicyManager getPolicyManager() {
        return (DevicePolicyManager) context.getSystemService(
                Context.DEVICE_POLICY_SERVICE);
    }

    private boolean hasCertificateDelegation(DevicePolicyManager policyManager) {
        if (policyManager == null) return false;
        try {
            // With a null admin this asks for the calling package's own delegated scopes. A
            // SecurityException is treated as no delegation.
            List<String> scopes = policyManager.getDelegatedScopes(
                    null, context.getPackageName());
            return scopes != null && scopes.contains(DevicePolicyManager.DELEGATION_CERT_INSTALL);
        } catch (SecurityException ignored) {
            return false;
        }
    }

    private DevicePolicyManager requireCertificateDelegation() {
        DevicePolicyManager policyManager = getPolicyManager();
        if (!hasCertificateDelegation(policyManager)) {
            throw new SecurityException(
                    "Certificate installation delegation is not available");
        }
        return policyManager;
    }

    /**
     * Immutable result of inspect; installed is true if any alias matched, and system and user
     * tell which alias kinds matched.
     */
    public static final class Snapshot {
        public final X509Certificate certificate;
        public final boolean installed;
        public final boolean system;
        public final boolean user;
        public final boolean automatic;

        private Snapshot(X509Certificate certificate, boolean installed, boolean system,
                boolean user, boolean automatic) {
            this.certificate = certificate;
            this.installed = installed;
            this.system = system;
            this.user = user;
            this.automatic = automatic;
        }
    }
}
