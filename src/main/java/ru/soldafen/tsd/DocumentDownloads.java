/*
 * Downloads a document on a background thread and opens it with an external viewer. `download`
 * admits one transfer at a time through a shared flag. `fetch` follows at most five HTTPS
 * redirects by hand and shares cookies with the WebView cookie store in both directions. `save`
 * streams the body into a temporary file, enforcing the size limit and checking completeness,
 * picks a file extension, and renames the file into place. Back on the UI thread, `open` refuses
 * APKs and otherwise sends a read-only content URI to a viewer, showing a dialog when something
 * fails.
 */
package ru.soldafen.tsd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/** Stores SoldaFen browser downloads and opens them in a viewer app. */
public final class DocumentDownloads {
    /**
     * 50 MiB, i.e. 52,428,800 bytes, enforced both on the announced Content-Length and on the
     * bytes actually read.
     */
    private static final long MAX_BYTES = 50L * 1024L * 1024L;
    /**
     * Process-wide single-download guard: `compareAndSet` lets only one caller start, and the
     * worker always clears the flag in its finally block.
     */
    private static final AtomicBoolean DOWNLOADING = new AtomicBoolean(false);

    private DocumentDownloads() {}

    public static void download(Activity activity, String address, String userAgent) {
        if (!DOWNLOADING.compareAndSet(false, true)) {
            Toast.makeText(activity, "Дождитесь завершения загрузки документа",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(activity, "Загрузка документа…", Toast.LENGTH_SHORT).show();
        // The worker holds only the application context and a weak reference, so a long download
        // does not keep a closed activity alive.
        Context application = activity.getApplicationContext();
        WeakReference<Activity> activityRef = new WeakReference<>(activity);
        new Thread(() -> {
            File result = null;
            try {
                result = fetch(application, address, userAgent);
            } catch (IOException | RuntimeException error) {
                // The user sees the same failure dialog as a network error.
            } finally {
                // The flag is cleared before the activity checks, so a new download can start even
                // when the activity is gone and no UI is shown.
                DOWNLOADING.set(false);
            }
            File downloaded = result;
            Activity owner = activityRef.get();
            if (owner == null) return;
            owner.runOnUiThread(() -> {
                Activity current = activityRef.get();
                // The activity is looked up again on the UI thread because it may have finished
                // between posting and running.
                if (current == null || current.isFinishing() || current.isDestroyed())
                    return;
                if (downloaded == null) {
                    new AlertDialog.Builder(current)
                            .setTitle("Документ не загружен")
                            .setMessage("Проверьте подключение и вход в систему. Размер "
                                    + "документа должен быть не больше 50 МиБ.")
                            .setPositiveButton("Понятно", null)
                            .show();
                } else {
                    open(current, downloaded);
                }
            });
        }, "soldafen-document-download").start();
    }

    private static File fetch(Context context, String address, String userAgent)
            throws IOException {
        URL url = new URL(address);
        // Allows the first request plus five redirects, which is six requests in total.
        for (int redirects = 0; redirects <= 5; redirects++) {
            // Checked on every hop, so a redirect to plain HTTP, to a URL with no host, or to one
            // carrying user credentials is refused.
            if (!"https".equalsIgnoreCase(url.getProtocol())
                    || url.getHost().isEmpty() || url.getUserInfo() != null)
                throw new IOException("HTTPS document URL required");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                // Redirects are handled manually so that each hop is scheme-checked and receives
                // the cookies for its own URL.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                connection.setUseCaches(false);
                // Asking for no compression keeps Content-Length equal to the body bytes, which
                // `save` compares against the bytes it counts.
                connection.setRequestProperty("Accept-Encoding", "identity");
                if (userAgent != null)
                    connection.setRequestProperty("User-Agent", userAgent);
                String cookie = CookieManager.getInstance()
                        .getCookie(url.toExternalForm());
                if (cookie != null && !cookie.isEmpty())
                    connection.setRequestProperty("Cookie", cookie);
                int status = connection.getResponseCode();
                // Cookies from every response, redirects included, go back into the WebView store
                // before the status is acted on, so a session set during a redirect is sent on the
                // next hop.
                for (Map.Entry<String, List<String>> header
                        : connection.getHeaderFields().entrySet()) {
                    if ("Set-Cookie".equalsIgnoreCase(header.getKey())
                            && header.getValue() != null) {
                        for (String value : header.getValue())
                            CookieManager.getInstance()
                                    .setCookie(url.toExternalForm(), value);
                    }
                }
                if (status == 301 || status == 302 || status == 303
                        || status == 307 || status == 308) {
                    String location = connection.getHeaderField("Location");
                    // On the sixth request (redirects == 5), a further redirect is refused instead
                    // of being followed.
                    if (location == null || redirects == 5)
                        throw new IOException("Invalid redirect chain");
                    // Resolves a relative Location against the current URL, for example
                    // "/files/a.pdf" on the current host.
                    url = new URL(url, location);
                    continue;
                }
                if (status != 200) throw new IOException("Document unavailable");
                // Rejects early when the length is announced; an unknown length (-1) passes and is
                // limited while reading instead.
                if (connection.getContentLengthLong() > MAX_BYTES)
                    throw new IOException("Document too large");
                return save(context, connection, url.toExternalForm());
            } finally {
                // Safe to disconnect here because `save` has already read the whole body before
                // returning.
                connection.disconnect();
            }
        }
        throw new IOException("Too many redirects");
    }

    private static File save(Context context, HttpURLConnection connection, String address)
            throws IOException {
        File directory = DocumentProvider.directory(context);
        // The temporary file is made in the target directory so the final rename stays within one
        // directory.
        File partial = File.createTempFile("download-", ".part", directory);
        try {
            long total = 0L;
            try (InputStream input = connection.getInputStream();
                    FileOutputStream output = new FileOutputStream(partial)) {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    total += count;
                    // The limit is checked before each write, so at most `MAX_BYTES` bytes ever
                    // reach the disk.
                    if (total > MAX_BYTES) throw new IOException("Document too large");
                    output.write(buffer, 0, count);
                }
            }
            if (total == 0) throw new IOException("Empty document");
            long announced = connection.getContentLengthLong();
            // A short body against a known Content-Length, such as from a dropped connection, is
            // rejected rather than opened truncated.
            if (announced >= 0 && announced != total) throw new IOException("Incomplete document");
            String type = connection.getContentType();
            // Removes parameters and normalises case: "Application/PDF; charset=binary" becomes
            // "application/pdf".
            if (type != null) type = type.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
            // A generic binary type says nothing about the format, so it falls through to guessing
            // from Content-Disposition or the URL.
            String extension = type == null || "application/octet-stream".equals(type)
                    ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
            if (extension == null) {
                String name = URLUtil.guessFileName(address,
                        connection.getHeaderField("Content-Disposition"), type);
                int dot = name.lastIndexOf('.');
                extension = dot < 0 ? "bin" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
            }
            // Any extension that is not 1–10 lowercase letters or digits becomes "bin", so the
            // header-derived part cannot add odd characters to the file name.
            if (!extension.matches("[a-z0-9]{1,10}")) extension = "bin";
            File result = new File(directory, "document-" + UUID.randomUUID() + "." + extension);
            if (!partial.renameTo(result)) throw new IOException("Cannot finish document");
            return result;
        } finally {
            // After a successful rename the partial file no longer exists, so this only removes
            // leftovers from failures.
            if (partial.exists()) partial.delete();
        }
    }

    private static void open(Activity activity, File file) {
        Uri uri = DocumentProvider.uriFor(activity, file);
        // The MIME type comes from the content resolver for the provider URI, not from the
        // server's header.
        String type = activity.getContentResolver().getType(uri);
        // APKs are recognised by either type or name and are never passed to an installer from
        // this path.
        if ("application/vnd.android.package-archive".equals(type)
                || file.getName().toLowerCase(Locale.ROOT).endsWith(".apk")) {
            new AlertDialog.Builder(activity)
                    .setTitle("Установка приложения")
                    .setMessage("Обновляйте SoldaFen через меню «Проверить обновления». "
                            + "APK из обычных загрузок документов не устанавливаются.")
                    .setPositiveButton("Понятно", null)
                    .show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, type)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Attaching the URI as ClipData as well as data lets the read-permission flag reach the
        // receiving app through the clip.
        intent.setClipData(ClipData.newRawUri("Документ Талант", uri));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            new AlertDialog.Builder(activity)
                    .setTitle("Нужен просмотрщик документов")
                    .setMessage("Документ загружен. Установите приложение для его "
                            + "формата и повторите открытие из ТСД.")
                    .setPositiveButton("Понятно", null)
                    .show();
        }
    }
}
