/*
 * Loads one pinned root CA certificate from a stream and checks it before returning it. `load`
 * reads at most 64 KiB into memory, parses exactly one X.509 certificate, and rejects any
 * non-whitespace bytes after it. It then requires, in order, a matching SHA-256 fingerprint, CA
 * basic constraints, permission to sign certificates, identical subject and issuer, and a valid
 * self-signature. `sha256` and `matches` let callers show and compare certificates without
 * repeating those checks.
 */
package ru.soldafen.tsd;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/** Loads and checks the pinned SoldaFen root CA certificate. */
public final class CertificateIdentity {
    /**
     * Fingerprint of the certificate's DER encoding as 64 hexadecimal characters, with no
     * separators; `load` compares it against `digest` of the parsed certificate.
     */
    private static final String EXPECTED_SHA256 =
            "116DD12FFC4BD40C7B6B9CCE2A7CDA475D40DB252C4DB5889B1D8ACF89B38C67";
    /**
     * Caps how much `readCertificateBytes` buffers, so an endless or huge stream fails before
     * parsing instead of filling memory.
     */
    private static final int MAX_CERTIFICATE_BYTES = 64 * 1024;
    /**
     * Decoded once during class initialisation; a non-hex character here would make the class fail
     * to load.
     */
    private static final byte[] EXPECTED_DIGEST = decodeFingerprint(EXPECTED_SHA256);

    private CertificateIdentity() {}

    public static X509Certificate load(InputStream input)
            throws IOException, CertificateException {
        if (input == null) {
            throw new CertificateException("Не задан поток сертификата SoldaFen CA");
        }
        // The whole stream is buffered first so the bytes left after the parser stops can be
        // examined from the same in-memory source.
        byte[] encoded = readCertificateBytes(input);
        ByteArrayInputStream source = new ByteArrayInputStream(encoded);
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        X509Certificate certificate = (X509Certificate) factory.generateCertificate(source);
        // Only whitespace may follow the single certificate.
        int trailing;
        // `generateCertificate` consumes only the first certificate, so a second PEM block or any
        // stray data stays unread in `source` and is caught here.
        while ((trailing = source.read()) != -1) {
            if (trailing != ' ' && trailing != '\t'
                    && trailing != '\r' && trailing != '\n') {
                throw new CertificateException("В файле должен быть ровно один сертификат");
            }
        }
        if (!MessageDigest.isEqual(EXPECTED_DIGEST, digest(certificate))) {
            throw new CertificateException("Отпечаток сертификата SoldaFen CA не совпадает");
        }
        // `getBasicConstraints` returns -1 when the certificate is not a CA, so any value of zero
        // or more passes.
        if (certificate.getBasicConstraints() < 0) {
            throw new CertificateException("Сертификат SoldaFen должен являться CA");
        }
        boolean[] keyUsage = certificate.getKeyUsage();
        // Index 5 of the key-usage array is keyCertSign; a null array means the extension is
        // absent and is accepted, while a short array or a false bit is rejected.
        if (keyUsage != null && (keyUsage.length <= 5 || !keyUsage[5])) {
            throw new CertificateException("Сертификату CA запрещено подписывать сертификаты");
        }
        if (!certificate.getSubjectX500Principal()
                .equals(certificate.getIssuerX500Principal())) {
            throw new CertificateException(
                    "Корневой сертификат SoldaFen не является самоподписанным");
        }
        try {
            // Checks the signature against the certificate's own public key, which only a
            // genuinely self-signed root passes.
            certificate.verify(certificate.getPublicKey());
        } catch (GeneralSecurityException exception) {
            throw new CertificateException(
                    "Неверная подпись сертификата SoldaFen CA", exception);
        }
        return certificate;
    }

    /**
     * Formats the digest as colon-separated uppercase hex pairs: 32 bytes give 32 * 3 - 1 = 95
     * characters, and a byte 0xAB (171) becomes 'A' from 171 >>> 4 = 10 and 'B' from 171 & 0x0f =
     * 11.
     */
    public static String sha256(X509Certificate certificate)
            throws CertificateEncodingException {
        if (certificate == null) throw new NullPointerException("certificate");
        byte[] bytes = digest(certificate);
        StringBuilder output = new StringBuilder(bytes.length * 3 - 1);
        String hex = "0123456789ABCDEF";
        for (int i = 0; i < bytes.length; i++) {
            if (i != 0) output.append(':');
            int value = bytes[i] & 0xff;
            output.append(hex.charAt(value >>> 4)).append(hex.charAt(value & 0x0f));
        }
        return output.toString();
    }

    /**
     * Compares the full DER encodings rather than fingerprints, and returns false when either
     * argument is null.
     */
    public static boolean matches(X509Certificate installed, X509Certificate expected)
            throws CertificateEncodingException {
        return installed != null && expected != null
                && MessageDigest.isEqual(
                        installed.getEncoded(), expected.getEncoded());
    }

    private static byte[] readCertificateBytes(InputStream input)
            throws IOException, CertificateException {
        ByteArrayOutputStream output = new ByteArrayOutputStream(2048);
        byte[] buffer = new byte[4096];
        int read;
        while ((read = input.read(buffer)) != -1) {
            // A zero-byte read does not mean end of stream; reading a single byte avoids spinning
            // on a stream that keeps returning 0.
            if (read == 0) {
                // A zero-length read falls back to reading a single byte.
                int value = input.read();
                if (value == -1) break;
                if (output.size() >= MAX_CERTIFICATE_BYTES) {
                    throw new CertificateException("Файл сертификата слишком большой");
                }
                output.write(value);
                continue;
            }
            // Written as a subtraction so the sum cannot overflow: with 65,000 bytes held and
            // 1,000 more read, only 536 bytes remain, so the read is rejected, while exactly
            // 65,536 bytes in total is still allowed.
            if (read > MAX_CERTIFICATE_BYTES - output.size()) {
                throw new CertificateException("Файл сертификата слишком большой");
            }
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    private static byte[] digest(X509Certificate certificate)
            throws CertificateEncodingException {
        try {
            return MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(
                    "В среде отсутствует обязательный SHA-256", exception);
        }
    }

    /**
     * Takes two characters per byte, so an odd-length string drops its last character, and non-hex
     * input throws NumberFormatException.
     */
    private static byte[] decodeFingerprint(String value) {
        byte[] output = new byte[value.length() / 2];
        for (int i = 0; i < output.length; i++) {
            output[i] = (byte) Integer.parseInt(value.substring(i * 2, i * 2 + 2), 16);
        }
        return output;
    }
}
