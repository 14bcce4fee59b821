/*
 * Robolectric tests of the SoldaFen CA certificate, reached through the app's menu as a user
 * would. The first test checks the dialog's details and exports the certificate to a file chosen
 * through ACTION_CREATE_DOCUMENT, with PickedFiles standing in for the chosen place. The second
 * checks that without a delegated certificate-install scope the install goes through system
 * security settings. Once a fake device owner grants that scope, the app installs and removes the
 * CA itself after a confirmation. The last test checks the error messages from
 * CertificateIdentity.load. Background work is awaited with Launch.await.
 */
package ru.soldafen.tsd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.soldafen.tsd.Launch.find;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.widget.Button;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CaCertificateTest {
    @Test
    public void caDialogShowsThePlaceholderAndExportsIt() throws Exception {
        MainActivity activity = Launch.app().get();
        // The expected certificate is read from the same raw resource that the app ships.
        X509Certificate placeholder = CertificateIdentity.load(
                activity.getResources().openRawResource(R.raw.soldafen_ca));

        Launch.chooseMenuItem(activity, "Сертификат SoldaFen_CA");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The details are filled in after background work, so the test polls for them.
        Launch.await(() -> find(dialog, "Субъект: ") != null);
        String details = find(dialog, "Субъект: ").getText().toString();
        // Subject and issuer carry the same name, so the shipped certificate is self-signed.
        assertTrue(details.startsWith("Субъект: CN=SoldaFen_CA\nИздатель: CN=SoldaFen_CA\n"));
        assertTrue(details.endsWith("SHA-256: " + CertificateIdentity.sha256(placeholder)));
        Button export = (Button) find(dialog, "Сохранить SoldaFenCA.crt");
        assertTrue(export.isEnabled());

        // The export button must start a document-creation request; the test then answers it
        // itself.
        export.performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.getAction());
        Robolectric.setupContentProvider(PickedFiles.class, "picked.files");
        File picked = new File(activity.getCacheDir(), "SoldaFenCA.crt");
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://picked.files/SoldaFenCA.crt")));
        // The file is written in the background, so the test waits for its first bytes.
        Launch.await(() -> picked.length() > 0);
        // The saved file must hold exactly the certificate's DER encoding, byte for byte.
        assertArrayEquals(placeholder.getEncoded(), Files.readAllBytes(picked.toPath()));
    }

    @Test
    public void caIsInstalledByHandWithoutTheDelegationAndByTheAppWithIt() throws Exception {
        MainActivity activity = Launch.app().get();
        Launch.chooseMenuItem(activity, "Сертификат SoldaFen_CA");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Without any delegation, the line beginning "Срок действия" must end with the ca_manual
        // text.
        awaitStatus(dialog, "не установлен");
        assertTrue(find(dialog, "Срок действия").getText().toString()
                .endsWith(activity.getString(R.string.ca_manual)));
        find(dialog, "Установить CA…").performClick();
        // The security settings intent may start after background work, so the test polls the next
        // started activity.
        Launch.await(() -> {
            Intent started = shadowOf(activity).peekNextStartedActivity();
            return started != null && Settings.ACTION_SECURITY_SETTINGS.equals(started.getAction());
        });

        // The MDM, as device owner, gives the app the delegation.
        DevicePolicyManager policy = activity.getSystemService(DevicePolicyManager.class);
        // The owner component exists only in this test. As the shadow's device owner, it may grant
        // the app the DevicePolicyManager certificate-install scope.
        ComponentName owner = new ComponentName("ru.soldafen.mdm", "ru.soldafen.mdm.Admin");
        shadowOf(policy).setDeviceOwner(owner);
        policy.setDelegatedScopes(owner, "ru.soldafen.tsd", List.of("delegation-cert-install"));
        // The status is refreshed so the dialog rereads the delegation; afterwards the tail of the
        // same line must switch to ca_automatic.
        find(dialog, "Обновить статус").performClick();
        awaitStatus(dialog, "не установлен");
        assertTrue(find(dialog, "Срок действия").getText().toString()
                .endsWith(activity.getString(R.string.ca_automatic)));

        // With the delegation, installing and removing each ask for confirmation, and then the
        // status flips between the two states.
        find(dialog, "Установить CA…").performClick();
        confirm("Установить");
        awaitStatus(dialog, "установлен");
        find(dialog, "Удалить / отключить CA…").performClick();
        confirm("Удалить этот CA");
        awaitStatus(dialog, "не установлен");
    }

    private static void awaitStatus(AlertDialog dialog, String state) throws InterruptedException {
        String status = "Сертификат SoldaFen_CA: " + state;
        // find matches by prefix, so the equals check also rejects a line that starts with the
        // status and goes on.
        Launch.await(() -> find(dialog, status) != null
                && find(dialog, status).getText().toString().equals(status));
    }

    private static void confirm(String button) {
        // Settling lets the confirmation dialog appear before it becomes the latest dialog.
        Launch.settle();
        Button positive =
                ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE);
        // The check that the positive button bears the expected label comes before the click, so
        // the click hits the intended dialog.
        assertEquals(button, positive.getText().toString());
        positive.performClick();
    }

    /** The place that the system's file picker hands back, writable by this app. */
    public static final class PickedFiles extends ContentProvider {
        @Override public boolean onCreate() { return true; }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
                throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(),
                    uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments,
                String order) { return null; }

        @Override public String getType(Uri uri) { return null; }

        @Override public Uri insert(Uri uri, ContentValues values) { return null; }

        @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
            return 0;
        }
    }

    @Test
    public void loadRefusesAnotherCertificateASecondOneAndAnOversizedStream() throws Exception {
        CertificateException other = assertThrows(CertificateException.class, () ->
                CertificateIdentity.load(getClass().getResourceAsStream("other_ca.pem")));
        assertEquals("Отпечаток сертификата SoldaFen CA не совпадает", other.getMessage());

        byte[] pem;
        try (InputStream input = RuntimeEnvironment.getApplication().getResources()
                .openRawResource(R.raw.soldafen_ca)) {
            pem = input.readAllBytes();
        }
        // twice holds the PEM followed by a second copy of itself.
        byte[] twice = Arrays.copyOf(pem, pem.length * 2);
        System.arraycopy(pem, 0, twice, pem.length, pem.length);
        assertTrue(assertThrows(CertificateException.class, () ->
                CertificateIdentity.load(new ByteArrayInputStream(twice)))
                .getMessage().contains("ровно один сертификат"));

        // copyOf extends the array to 65537 bytes with zeros, and fill turns everything after the
        // PEM into spaces, so the stream differs from a valid one only in length.
        byte[] padded = Arrays.copyOf(pem, 64 * 1024 + 1);
        Arrays.fill(padded, pem.length, padded.length, (byte) ' ');
        assertEquals("Файл сертификата слишком большой", assertThrows(CertificateException.class, () ->
                CertificateIdentity.load(new ByteArrayInputStream(padded))).getMessage());
    }
}
