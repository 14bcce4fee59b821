/*
 * Checks a downloaded update APK before it is installed, using three independent static checks
 * that each throw, mostly SecurityException, on any mismatch. verifyFile streams the file to
 * confirm its exact length and SHA-256 digest. verifyPackage compares package name, version and
 * minimum SDK across the expected metadata, the archive and the installed app. verifySigners
 * requires the archive's signer set to equal the installed one. No state is shared, so a caller
 * can run the checks in any order, and it may continue only when every check returns normally.
 */
package ru.soldafen.tsd;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Strict OTA integrity, package identity, downgrade, Android compatibility, and signer checks. */
public final class UpdateInstallPolicy {
    public static final String PACKAGE_NAME = "ru.soldafen.tsd";

    private UpdateInstallPolicy() {
    }

    /**
     * Length is checked three times: before reading, during reading, and after reading. The middle
     * check caps the hashed data at expectedSize. The last one catches a file that grew or shrank
     * while it was being hashed.
     */
    public static void verifyFile(File file, long expectedSize, String expectedSha256)
            throws IOException, NoSuchAlgorithmException {
        if (file == null || !file.isFile()) throw new IOException("Файл обновления отсутствует или недоступен");
        if (expectedSize <= 0L || file.length() != expectedSize)
            throw new SecurityException("Размер файла обновления не совпадает с описанием");

        // Decoding the expected hash first means a malformed hex string fails before the file is
        // opened.
        byte[] expected = decodeSha256(expectedSha256);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long total = 0L;
        int read;
        byte[] buffer = new byte[32 * 1024];
        try (FileInputStream input = new FileInputStream(file)) {
            while ((read = input.read(buffer)) != -1) {
                // expectedSize - total is the number of bytes still allowed. For example, with
                // expectedSize 100, total 90 and a read of 20, the method throws before those
                // bytes reach the digest.
                if (read > expectedSize - total)
                    throw new SecurityException("Файл обновления содержит лишние данные");
                digest.update(buffer, 0, read);
                total += read;
            }
        }
        if (total != expectedSize || file.length() != expectedSize)
            throw new SecurityException("Файл обновления изменён или скачан не полностью");
        // MessageDigest.isEqual takes time that does not depend on where the two digests first
        // differ.
        if (!MessageDigest.isEqual(expected, digest.digest()))
            throw new SecurityException("Контрольная сумма файла обновления не совпадает");
    }

    /**
     * All three records must name this app, and the archive must match the metadata exactly on
     * versionCode, versionName and minSdkVersion. Only then are the archive's version and SDK
     * checked against the installed app and the device.
     */
    public static void verifyPackage(PackageMetadata expected, PackageMetadata archived,
                                     PackageMetadata installed, int deviceSdk) {
        if (expected == null || archived == null || installed == null)
            throw new SecurityException("Не удалось прочитать сведения об обновлении");
        if (!PACKAGE_NAME.equals(expected.packageName)
                || !PACKAGE_NAME.equals(archived.packageName)
                || !PACKAGE_NAME.equals(installed.packageName))
            throw new SecurityException("APK предназначен для другого приложения");
        if (expected.versionCode <= 0L || archived.versionCode != expected.versionCode
                || expected.versionName == null || expected.versionName.length() == 0
                || !expected.versionName.equals(archived.versionName))
            throw new SecurityException("Версия APK не совпадает с описанием обновления");
        // Equal codes fail too, so installing 7 over 7 is rejected just like a downgrade.
        if (archived.versionCode <= installed.versionCode)
            throw new SecurityException("Версия APK должна быть новее установленной");
        if (expected.minSdkVersion <= 0
                || archived.minSdkVersion != expected.minSdkVersion)
            throw new SecurityException("Требования APK к Android не совпадают с описанием");
        // For example, an archive declaring 26 on a device reporting 25 throws here.
        if (archived.minSdkVersion > deviceSdk)
            throw new SecurityException("Обновление требует более новой версии Android");
    }

    /**
     * Both arrays are treated as sets, because validateSignerSet rejects null, empty and repeated
     * entries. Equal lengths plus every installed signer being found in the archive therefore
     * means the two sets are identical in any order. Installed {A,B} against archived {B,A}
     * passes, while {A,C} fails on B.
     */
    public static void verifySigners(byte[][] installedSigners, byte[][] archivedSigners) {
        validateSignerSet(installedSigners);
        validateSignerSet(archivedSigners);
        if (installedSigners.length != archivedSigners.length) {
            throw new SecurityException("Подпись обновления отличается от установленной");
        }
        for (byte[] installed : installedSigners) {
            boolean matched = false;
            for (byte[] archived : archivedSigners) {
                if (MessageDigest.isEqual(installed, archived)) {
                    matched = true;
                    break;
                }
            }
            if (!matched) throw new SecurityException("Подпись обновления отличается от установленной");
        }
    }

    private static void validateSignerSet(byte[][] signers) {
        if (signers == null || signers.length == 0)
            throw new SecurityException("Не удалось проверить сертификат подписи APK");
        for (int i = 0; i < signers.length; i++) {
            if (signers[i] == null || signers[i].length == 0)
                throw new SecurityException("Сертификат подписи APK отсутствует");
            // Each entry is compared with every earlier one, which catches any duplicate pair.
            for (int j = 0; j < i; j++) {
                if (MessageDigest.isEqual(signers[j], signers[i]))
                    throw new SecurityException("APK содержит повторяющийся сертификат подписи");
            }
        }
    }

    /**
     * The regex guarantees exactly 64 hex digits, so each of the 32 two-character slices parses to
     * 0..255. The byte cast keeps the low eight bits, so "ff" becomes -1.
     */
    private static byte[] decodeSha256(String value) {
        if (value == null || !value.matches("[0-9a-fA-F]{64}"))
            throw new SecurityException("Неверная контрольная сумма в описании обновления");
        byte[] result = new byte[32];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(value.substring(i * 2, i * 2 + 2), 16);
        }
        return result;
    }

    /**
     * Plain value carrier that performs no validation itself; verifyPackage does all the checking.
     */
    public static final class PackageMetadata {
        public final String packageName;
        public final long versionCode;
        public final String versionName;
        public final int minSdkVersion;

        public PackageMetadata(String packageName, long versionCode, String versionName, int minSdkVersion) {
            this.packageName = packageName;
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.minSdkVersion = minSdkVersion;
        }
    }
}
