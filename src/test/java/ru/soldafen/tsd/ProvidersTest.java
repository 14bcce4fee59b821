/*
 * Checks the two content providers that hand files to other apps: the document provider and the
 * update provider. Each test writes a file where the provider serves from, checks the URI uriFor
 * builds and the MIME type it reports, reads the bytes back and expects writing to fail. It then
 * writes a file outside the served folder and asks for it through an encoded "../" path, which
 * must fail as a missing file, as must a name the folder does not hold.
 */
package ru.soldafen.tsd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    @Test
    public void documentProviderServesOnlyFilesOfItsFolderReadOnly() throws Exception {
        // Robolectric's MIME map holds no pdf entry unless one is registered, and getType depends
        // on it.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        File document = write(new File(DocumentProvider.directory(context), "a.pdf"));
        Uri uri = DocumentProvider.uriFor(context, document);

        assertEquals("content://ru.soldafen.tsd.documents/a.pdf", uri.toString());
        assertEquals("application/pdf", resolver.getType(uri));
        assertServedReadOnly(uri, document);
        write(new File(context.getFilesDir(), "secret.pdf"));
        // The encoded "../" must not let the provider reach a file in the folder above.
        assertNotServed(uri.buildUpon().path("..%2Fsecret.pdf").build());
        assertNotServed(uri.buildUpon().path("missing.pdf").build());
    }

    @Test
    public void updatesProviderServesOnlyTheUpdateFolderReadOnly() throws Exception {
        // The update provider serves from the updates folder in the cache directory, so the test
        // creates it.
        File folder = new File(context.getCacheDir(), "updates");
        folder.mkdirs();
        File apk = write(new File(folder, "update-1.apk"));
        Uri uri = UpdatesProvider.uriFor(context, apk);

        assertEquals("content://ru.soldafen.tsd.updates/update-1.apk", uri.toString());
        assertEquals("application/vnd.android.package-archive", resolver.getType(uri));
        assertServedReadOnly(uri, apk);
        write(new File(context.getCacheDir(), "other.apk"));
        assertNotServed(uri.buildUpon().path("..%2Fother.apk").build());
        // Only plain file names are served: a path naming the folder again is refused.
        assertNotServed(uri.buildUpon().path("updates/update-1.apk").build());
    }

    /**
     * Writes a short content that includes the file name, so files served by mistake would differ
     * in their bytes.
     */
    private static File write(File file) throws Exception {
        Files.write(file.toPath(), ("bytes of " + file.getName()).getBytes("UTF-8"));
        return file;
    }

    private void assertServedReadOnly(Uri uri, File file) throws Exception {
        try (InputStream input = resolver.openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(file.toPath()), input.readAllBytes());
        }
        // Both providers are read-only, so opening an output stream throws SecurityException.
        assertThrows(SecurityException.class, () -> resolver.openOutputStream(uri));
    }

    private void assertNotServed(Uri uri) {
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(uri));
    }
}
