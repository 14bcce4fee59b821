/*
 * Runs the update and document jobs of the running app against a real HTTPS stub server started in
 * a separate Java process, which serves files from a shared temporary folder. The stub starts once
 * before all tests and stops after them; each test writes the files it needs into that folder with
 * serve before starting the activity. Update tests publish an APK with its JSON manifest, register
 * the archive's metadata with Robolectric's package manager, wait for the update icon, choose the
 * update in the menu and then check the installer intent or the error dialog. Document tests open
 * a PDF link or start a download and check the viewer intent or the failure dialog.
 */
package ru.soldafen.tsd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.soldafen.tsd.Launch.find;
import static ru.soldafen.tsd.Launch.menuButton;
import static ru.soldafen.tsd.Launch.webView;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The update and document jobs against stubs/StubServer.java on port 443. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    /**
     * The served APK content; its length and SHA-256 go into the manifest.
     */
    private static final byte[] APK = "the APK of version 1.1".getBytes(StandardCharsets.UTF_8);
    /**
     * Both fields are shared by every test and set once in startStub.
     */
    private static Path folder;
    private static Process stub;

    @BeforeClass
    public static void startStub() throws Exception {
        folder = Files.createTempDirectory("stub-folder");
        // Runs the stub as a single-file Java program with the JVM running the tests, on port 443
        // and serving the folder.
        stub = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/StubServer.java", "443", folder.toString()).redirectErrorStream(true).start();
        // Blocks until the stub prints its first line; stderr is merged in so a startup error
        // becomes the assertion message.
        String line = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
        assertTrue(line, line != null && line.startsWith("Stub server on port 443"));
    }

    @AfterClass
    public static void stopStub() throws Exception {
        stub.destroy();
        // Waits for the process to end so the port is free for the next run.
        stub.waitFor();
    }

    private static void serve(String name, byte[] content) throws Exception {
        Path file = folder.resolve(name);
        // Creates subfolders such as docs/ before writing.
        Files.createDirectories(file.getParent());
        Files.write(file, content);
    }

    @Test
    public void updateIsFoundVerifiedAndHandedToTheInstaller() throws Exception {
        // The manifest carries the real hash, so the download passes the check and reaches the
        // installer.
        MainActivity activity = offerUpdate(sha256(APK));

        ShadowActivity.IntentForResult installer = awaitInstaller(activity);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.intent.getAction());
        Uri apk = installer.intent.getData();
        // The installer reads the APK through the update provider, and the bytes must be those
        // served.
        assertEquals("ru.soldafen.tsd.updates", apk.getAuthority());
        assertArrayEquals(APK, read(activity, apk));
    }

    @Test
    public void updateWhoseFileDoesNotMatchItsSha256IsNotInstalled() throws Exception {
        // The manifest names the hash of other content, so the downloaded file fails verification.
        MainActivity activity = offerUpdate(sha256("another file".getBytes(StandardCharsets.UTF_8)));

        String error = activity.getString(R.string.update_download_error);
        Launch.await(() -> error.equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // No installer was started after the failure.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    /**
     * Serves version 1.1 with the given SHA-256 in its manifest, lets the running app find it, and
     * asks for it from the menu's update row.
     */
    private static MainActivity offerUpdate(String sha256) throws Exception {
        serve("app.apk", APK);
        // The manifest describes version 1.1 with version code 2, minimum SDK 26, the APK address,
        // the given hash and the exact byte size.
        serve("app-update.json", ("{\"schemaVersion\":1,\"packageName\":\"ru.soldafen.tsd\","
                + "\"versionCode\":2,\"versionName\":\"1.1\",\"minSdk\":26,"
                + "\"apkUrl\":\"https://updates.example/app.apk\",\"sha256\":\"" + sha256 + "\","
                + "\"sizeBytes\":" + APK.length + "}").getBytes(StandardCharsets.UTF_8));
        Context context = RuntimeEnvironment.getApplication();
        // The metadata is registered under the path where the download is saved, a name built from
        // the hash in the updates folder of the canonical cache directory, so the app's lookup
        // finds it.
        signArchive(new File(context.getCacheDir().getCanonicalFile(),
                "updates/update-" + sha256 + ".apk"));

        MainActivity activity = Launch.app().get();
        ImageView button = menuButton(activity);
        // The menu icon turns into the update icon once the app has found the newer version.
        Launch.await(() -> shadowOf(button.getDrawable()).getCreatedFromResId()
                == R.drawable.ic_update_available);
        assertEquals(activity.getString(R.string.update_menu_description),
                button.getContentDescription());
        // The update row opens a dialog, its download item opens a confirmation and the positive
        // button starts the job.
        Launch.chooseMenuItem(activity, "Доступна версия 1.1");
        find(ShadowAlertDialog.getLatestAlertDialog(), "Загрузить и установить").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return activity;
    }

    /**
     * Robolectric's package manager can't read a signed APK: it is told the archive's metadata,
     * and the installed app and the archive get the same signer.
     */
    private static void signArchive(File apk) {
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        SigningInfo signing = new SigningInfo();
        // One SigningInfo is given to the installed app and to the archive, so their signers
        // match.
        shadowOf(signing).setSignatures(new Signature[] { new Signature(new byte[] { 1, 2, 3 }) });
        shadowOf(packages).getInternalMutablePackageInfo("ru.soldafen.tsd").signingInfo = signing;
        PackageInfo archive = new PackageInfo();
        archive.packageName = "ru.soldafen.tsd";
        // Version code, name and minimum SDK match the manifest, which the install policy
        // requires.
        archive.setLongVersionCode(2);
        archive.versionName = "1.1";
        archive.applicationInfo = new ApplicationInfo();
        archive.applicationInfo.minSdkVersion = 26;
        archive.signingInfo = signing;
        shadowOf(packages).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
        // Lets the app request installs without first sending the user to the settings screen.
        shadowOf(packages).setCanRequestPackageInstalls(true);
    }

    private static ShadowActivity.IntentForResult awaitInstaller(MainActivity activity)
            throws Exception {
        // A one-element array carries the started intent out of the lambda.
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        Launch.await(() -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        return started[0];
    }

    @Test
    public void pdfLinkIsDownloadedAndOpenedInAViewer() throws Exception {
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        byte[] pdf = "%PDF-1.4 накладная".getBytes(StandardCharsets.UTF_8);
        serve("docs/invoice.pdf", pdf);
        MainActivity activity = Launch.app().get();
        WebView web = webView(activity);

        // The PDF link is taken over by the app: true means the web view does not load it itself.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                link("https://tsd-server.example/docs/invoice.pdf")));
        Intent[] started = new Intent[1];
        Launch.await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, started[0].getAction());
        assertEquals("application/pdf", started[0].getType());
        assertEquals("ru.soldafen.tsd.documents", started[0].getData().getAuthority());
        // The viewer gets the document through the document provider with the served bytes.
        assertArrayEquals(pdf, read(activity, started[0].getData()));
    }

    @Test
    public void missingDocumentEndsInTheFailureDialog() throws Exception {
        MainActivity activity = Launch.app().get();

        // The stub serves no such file, so the download fails and shows the failure dialog instead
        // of a viewer.
        shadowOf(webView(activity)).getDownloadListener().onDownloadStart(
                "https://tsd-server.example/docs/missing.pdf", "agent", null, "application/pdf", 0);
        Launch.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Документ не загружен".equals(
                        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * A request as for a link the user tapped: a GET in the main frame, with a gesture, not a
     * redirect.
     */
    private static WebResourceRequest link(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static byte[] read(Context context, Uri uri) throws Exception {
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            return input.readAllBytes();
        }
    }

    /**
     * Lower-case hex of the SHA-256, as written into the manifest.
     */
    private static String sha256(byte[] content) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(content)) {
            hex.append(String.format("%02x", value));
        }
        return hex.toString();
    }
}
