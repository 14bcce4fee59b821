/*
 * Checks the rules an update APK must pass before install: the file's exact size and SHA-256, the
 * archive's package name, version and minimum SDK against the manifest, the installed version and
 * the device's SDK, and a matching set of signers. Each failure is a SecurityException, and for
 * package checks the test also compares its message.
 */
package ru.soldafen.tsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Test;

import ru.soldafen.tsd.UpdateInstallPolicy.PackageMetadata;

public class UpdateInstallPolicyTest {
    private static final String PACKAGE = "ru.soldafen.tsd";

    @Test
    public void fileMustHaveTheExactSizeAndSha256() throws Exception {
        File file = File.createTempFile("update", ".apk");
        file.deleteOnExit();
        byte[] content = "apk".getBytes(StandardCharsets.UTF_8);
        Files.write(file.toPath(), content);
        StringBuilder sha = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(content)) {
            // Upper-case hex, so the check is shown to accept either case.
            sha.append(String.format("%02X", value));
        }

        // The three bytes of "apk" with their hash pass; size 4 is refused even though the hash
        // matches.
        UpdateInstallPolicy.verifyFile(file, 3, sha.toString());
        assertThrows(SecurityException.class, () -> UpdateInstallPolicy.verifyFile(file, 4, sha.toString()));
        // Changes the first hex digit, giving a hash of the right form and length but the wrong
        // value.
        String other = (sha.charAt(0) == '0' ? "1" : "0") + sha.substring(1);
        assertThrows(SecurityException.class, () -> UpdateInstallPolicy.verifyFile(file, 3, other));
        // A value that is not hex of the right length is refused too.
        assertThrows(SecurityException.class, () -> UpdateInstallPolicy.verifyFile(file, 3, "zz"));
    }

    @Test
    public void packageMustMatchTheManifestAndBeNewerAndSupported() {
        // The arguments are package name, version code, version name and minimum SDK.
        PackageMetadata installed = new PackageMetadata(PACKAGE, 1, "1.0", 26);
        PackageMetadata update = new PackageMetadata(PACKAGE, 2, "1.1", 26);
        // The order is manifest, archive, installed app and device SDK; here the archive matches
        // the manifest, is newer and fits SDK 26.
        UpdateInstallPolicy.verifyPackage(update, update, installed, 26);

        assertRefused("APK предназначен для другого приложения", update,
                new PackageMetadata("ru.other", 2, "1.1", 26), installed, 26);
        assertRefused("Версия APK не совпадает с описанием обновления", update,
                new PackageMetadata(PACKAGE, 2, "1.2", 26), installed, 26);
        PackageMetadata same = new PackageMetadata(PACKAGE, 1, "1.0", 26);
        // A version code equal to the installed one is refused even when manifest and archive
        // agree.
        assertRefused("Версия APK должна быть новее установленной", same, same, installed, 26);
        // The archive needs SDK 28 while the manifest says 26; it is refused though the device
        // runs 35, because the two must match.
        assertRefused("Требования APK к Android не совпадают с описанием", update,
                new PackageMetadata(PACKAGE, 2, "1.1", 28), installed, 35);
        PackageMetadata newer = new PackageMetadata(PACKAGE, 2, "1.1", 30);
        // Manifest and archive agree on SDK 30, but the device runs 29.
        assertRefused("Обновление требует более новой версии Android", newer, newer, installed, 29);
    }

    private static void assertRefused(String message, PackageMetadata expected,
            PackageMetadata archived, PackageMetadata installed, int sdk) {
        assertEquals(message, assertThrows(SecurityException.class, () ->
                UpdateInstallPolicy.verifyPackage(expected, archived, installed, sdk)).getMessage());
    }

    @Test
    public void signersMustBeTheSameSetInAnyOrder() {
        byte[] a = { 1 };
        byte[] b = { 2 };
        byte[] c = { 3 };
        // The same signers in another order pass.
        UpdateInstallPolicy.verifySigners(new byte[][] { a, b }, new byte[][] { b, a });
        // One signer differing, one missing, a duplicated signer and two empty sets are each
        // refused.
        assertThrows(SecurityException.class, () ->
                UpdateInstallPolicy.verifySigners(new byte[][] { a, b }, new byte[][] { a, c }));
        assertThrows(SecurityException.class, () ->
                UpdateInstallPolicy.verifySigners(new byte[][] { a, b }, new byte[][] { a }));
        assertThrows(SecurityException.class, () ->
                UpdateInstallPolicy.verifySigners(new byte[][] { a, a }, new byte[][] { a, a }));
        assertThrows(SecurityException.class, () ->
                UpdateInstallPolicy.verifySigners(new byte[0][], new byte[0][]));
    }
}
