/*
 * Verifies a downloaded APK before it is installed as an update to the running app. It first
 * requires package name ru.soldafen.tsd and hands the file, expected size and SHA-256 from the
 * manifest to UpdateInstallPolicy. It then has PackageManager read both the archive and the
 * installed package with the signing flag for this Android release. Manifest metadata, archive
 * metadata, installed metadata and device SDK go to UpdateInstallPolicy.verifyPackage, and the
 * signer certificates of both packages go to verifySigners. Any failed step throws, so returning
 * normally means every check passed.
 */
package ru.soldafen.tsd;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.File;
import java.io.IOException;

public final class ApkUpdateVerifier {
    private ApkUpdateVerifier() {}

    /**
     * Проверяет APK перед установкой: имя пакета приложения, SHA-256/размер из
     * manifest, совпадение metadata и сертификаты подписи.
     */
    public static void verify(Context context, File apk, UpdateManifest manifest) throws Exception {
        if (context == null || manifest == null) {
            throw new IOException("Не заданы данные для проверки обновления");
        }
        // Verification refuses to run in any process whose package name differs from PACKAGE_NAME.
        if (!UpdateInstallPolicy.PACKAGE_NAME.equals(context.getPackageName())) {
            throw new SecurityException("Обновление доступно только для оболочки SoldaFen ТСД");
        }

        // The file is checked before PackageManager parses it, so a file that fails this check is
        // never opened as a package.
        UpdateInstallPolicy.verifyFile(apk, manifest.sizeBytes, manifest.sha256);

        PackageManager packageManager = context.getPackageManager();
        int signingFlag;
        // Android P and later report signers in signingInfo only with GET_SIGNING_CERTIFICATES,
        // and older releases fill signatures only with GET_SIGNATURES; signers reads the
        // field that matches this same SDK test.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            signingFlag = PackageManager.GET_SIGNING_CERTIFICATES;
        } else
        {
            //noinspection deprecation
            signingFlag = PackageManager.GET_SIGNATURES;
        }

        // getPackageArchiveInfo returns null when the file cannot be parsed as a package.
        PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(apk.getAbsolutePath(), signingFlag);
        if (archiveInfo == null || archiveInfo.applicationInfo == null) {
            throw new SecurityException("Android не смог проверить APK обновления");
        }
        // Any NameNotFoundException from getPackageInfo reaches the caller through the throws
        // clause.
        PackageInfo currentInfo = packageManager.getPackageInfo(context.getPackageName(), signingFlag);
        if (currentInfo.applicationInfo == null)
            throw new SecurityException("Не удалось прочитать установленную версию приложения");

        // verifyPackage receives the expected manifest values, the archive values, the installed
        // values and the device SDK, in that order.
        UpdateInstallPolicy.PackageMetadata expected = new UpdateInstallPolicy.PackageMetadata(
                manifest.packageName, manifest.versionCode, manifest.versionName, manifest.minSdk);
        UpdateInstallPolicy.verifyPackage(expected, metadata(archiveInfo), metadata(currentInfo),
                Build.VERSION.SDK_INT);
        // The installed signers come first and the archive signers second.
        UpdateInstallPolicy.verifySigners(signers(currentInfo), signers(archiveInfo));
    }

    /**
     * Callers must ensure applicationInfo is non-null; verify checks this for both packages before
     * calling. On releases before P the int versionCode is widened to long.
     */
    private static UpdateInstallPolicy.PackageMetadata metadata(PackageInfo packageInfo) {
        long versionCode;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            versionCode = packageInfo.getLongVersionCode();
        else
            //noinspection deprecation
            versionCode = packageInfo.versionCode;

        return new UpdateInstallPolicy.PackageMetadata(packageInfo.packageName, versionCode,
                packageInfo.versionName, packageInfo.applicationInfo.minSdkVersion);
    }

    @SuppressWarnings("deprecation")
    private static byte[][] signers(PackageInfo packageInfo) {
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (packageInfo.signingInfo == null) {
                throw new SecurityException("Android не предоставил сведения о подписи APK");
            }
            signatures = packageInfo.signingInfo.getApkContentsSigners();
        }
        else signatures = packageInfo.signatures;

        if (signatures == null || signatures.length == 0)
            throw new SecurityException("APK не содержит проверяемой подписи");

        byte[][] certificates = new byte[signatures.length][];
        for (int i = 0; i < signatures.length; i++) {
            if (signatures[i] == null)
                throw new SecurityException("Сертификат подписи APK не прочитан");

            certificates[i] = signatures[i].toByteArray();
        }
        return certificates;
    }
}
