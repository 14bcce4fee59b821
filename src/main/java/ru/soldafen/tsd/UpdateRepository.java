/*
 * Fetches a small JSON update manifest and the matching APK from one fixed HTTPS host, each under
 * a 120-second wall-clock budget. Both public calls run their work on a throwaway daemon thread
 * through bounded. One Deadline object is shared by the caller and that worker, and every network
 * step checks it and sizes connection timeouts from the time left. The APK is hashed while it
 * streams into a temporary file in a private cache subdirectory. It is then renamed to a name
 * built from the expected SHA-256, and that name serves as a reuse cache that is verified on each
 * later call.
 */
package ru.soldafen.tsd;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.HttpsURLConnection;

public final class UpdateRepository {
    private static final long DEADLINE_MILLIS = 120_000L;
    private static final int CONNECT_MILLIS = 15_000;
    private static final int READ_MILLIS = 30_000;

    private final Context context;

    public UpdateRepository(Context context) {
        // Only the application context is kept, so the repository never holds an activity; a null
        // context, or one whose application context is null, is rejected up front.
        if (context == null || context.getApplicationContext() == null) {
            throw new IllegalArgumentException("Application context required");
        }
        this.context = context.getApplicationContext();
    }

    public UpdateManifest check() throws Exception {
        Deadline deadline = new Deadline();
        return bounded(deadline, () -> {
            // The hex nanoTime query value differs on each call, so every request URL is distinct,
            // in addition to the no-cache headers set in open.
            URL url = new URL(UpdateManifest.METADATA_URL
                    + "?check=" + Long.toHexString(System.nanoTime()));
            HttpsURLConnection connection =
                    open(url, "application/json", deadline);
            try {
                long expected = contentLength(connection);
                // A declared length of zero or above 64 KiB fails before any reading; a missing
                // header yields -1 and passes, and copy then stops at 64 KiB.
                if (expected == 0 || expected > UpdateManifest.MAX_JSON_BYTES) {
                    throw new IOException("Invalid metadata size");
                }
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                try (InputStream input = connection.getInputStream()) {
                    copy(input, buffer, connection,
                            UpdateManifest.MAX_JSON_BYTES, null, deadline);
                }
                byte[] bytes = buffer.toByteArray();
                // When the header was present, the body must match it exactly, so a declared 500
                // with 480 bytes received fails; an empty body always fails.
                if (bytes.length == 0 || (expected >= 0
                        && expected != bytes.length)) {
                    throw new IOException("Incomplete metadata");
                }
                // The decoder reports bad byte sequences rather than replacing them, so invalid
                // UTF-8 throws a CharacterCodingException before the parser sees it.
                CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT);
                String value = decoder.decode(
                        ByteBuffer.wrap(bytes)).toString();
                UpdateManifest manifest = UpdateManifest.parse(value);
                deadline.check();
                return manifest;
            } finally {
                connection.disconnect();
            }
        });
    }

    /**
     * Returns a file whose size and SHA-256 match the manifest, downloading only if no such file
     * exists yet; manifest.sha256 must be lowercase hex, because hex emits lowercase and equals is
     * case-sensitive.
     */
    public File download(UpdateManifest manifest) throws Exception {
        if (manifest == null) {
            throw new IllegalArgumentException("Verified metadata required");
        }
        Deadline deadline = new Deadline();
        return bounded(deadline, () -> {
            File directory = directory();
            File target = new File(directory,
                    "update-" + manifest.sha256 + ".apk");
            // An existing file is fully re-hashed before reuse; if it no longer matches,
            // verifyFile throws and the call fails without downloading again.
            if (target.exists()) {
                verifyFile(target, manifest, deadline);
                return target;
            }
            URL url = new URL(UpdateManifest.APK_URL
                    + "?sha256=" + manifest.sha256);
            HttpsURLConnection connection = open(
                    url, "application/vnd.android.package-archive", deadline);
            File temporary = null;
            try {
                long expected = contentLength(connection);
                if (expected >= 0 && expected != manifest.sizeBytes) {
                    throw new IOException(
                            "APK size differs from metadata");
                }
                // The temporary file is created in the target's own directory, so the later
                // renameTo stays within one file system.
                temporary = File.createTempFile("pending-",
                        ".part", directory);
                MessageDigest digest =
                        MessageDigest.getInstance("SHA-256");
                try (InputStream input = connection.getInputStream();
                        FileOutputStream output =
                                new FileOutputStream(temporary)) {
                    long read = copy(input, output, connection,
                            manifest.sizeBytes, digest, deadline);
                    output.flush();
                    // Data is synced to storage before the hash decision and the rename, so the
                    // renamed file holds exactly the bytes that were hashed.
                    output.getFD().sync();
                    if (read != manifest.sizeBytes || !hex(
                            digest.digest()).equals(manifest.sha256)) {
                        throw new IOException(
                                "APK integrity check failed");
                    }
                }
                deadline.check();
                // Locking on the class serialises the final existence check and rename across all
                // instances; if a concurrent download finished first, this one verifies that file
                // instead of replacing it.
                synchronized (UpdateRepository.class) {
                    if (target.exists()) {
                        verifyFile(target, manifest, deadline);
                    } else {
                        deadline.check();
                        if (!temporary.renameTo(target)) {
                            throw new IOException(
                                    "Cannot finish APK file");
                        }
                    }
                }
                return target;
            } finally {
                connection.disconnect();
                // After a successful rename the temporary path no longer exists, so this only
                // removes partial or rejected downloads.
                if (temporary != null && temporary.exists()) {
                    temporary.delete();
                }
            }
        });
    }

    /**
     * Returns cache/updates, creating it when absent, and fails if its canonical parent is not the
     * canonical cache directory, for example when the directory resolves through a symbolic link
     * to somewhere else.
     */
    private File directory() throws IOException {
        File cache = context.getCacheDir().getCanonicalFile();
        File directory = new File(cache, "updates");
        if ((!directory.isDirectory() && !directory.mkdirs())
                || !cache.equals(directory.getCanonicalFile()
                        .getParentFile())) {
            throw new IOException("Private update cache unavailable");
        }
        return directory;
    }

    private static HttpsURLConnection open(URL url, String accept,
            Deadline deadline) throws IOException {
        deadline.check();
        // The URL must use https to the fixed host on the default port, with no user info and no
        // fragment. A process that has a default CookieHandler installed is also refused.
        if (!"https".equals(url.getProtocol())
                || !"updates.example"
                .equals(url.getHost())
                || url.getPort() != -1
                || url.getUserInfo() != null
                || url.getRef() != null
                || CookieHandler.getDefault() != null) {
            throw new IOException(
                    "Isolated official HTTPS source required");
        }
        HttpsURLConnection connection =
                (HttpsURLConnection) url.openConnection();
        // Until committed is set, the finally block disconnects, so every failure below releases
        // the connection and only a fully checked one is returned.
        boolean committed = false;
        try {
            // With redirects off, a 3xx response reaches getResponseCode and fails the exact-200
            // test.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(
                    deadline.timeout(CONNECT_MILLIS));
            connection.setReadTimeout(deadline.timeout(READ_MILLIS));
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", accept);
            connection.setRequestProperty(
                    "Accept-Encoding", "identity");
            connection.setRequestProperty(
                    "Cache-Control", "no-cache, no-store");
            connection.setRequestProperty("Pragma", "no-cache");
            connection.setRequestProperty(
                    "User-Agent", "SoldaFen-Android-Updater/1");
            if (connection.getResponseCode() != 200) {
                throw new IOException(
                        "Update endpoint unavailable");
            }
            deadline.check();
            String encoding = connection.getHeaderField(
                    "Content-Encoding");
            // Only an absent or identity encoding passes, so Content-Length and the hashed bytes
            // describe the same raw body.
            if (encoding != null && !"identity"
                    .equalsIgnoreCase(encoding.trim())) {
                throw new IOException(
                        "Unsupported update encoding");
            }
            committed = true;
            return connection;
        } finally {
            if (!committed) connection.disconnect();
        }
    }

    /**
     * Returns -1 when the header is absent. The pattern rejects signs, spaces and empty values,
     * and a digit run too long for a long, such as twenty nines, fails parseLong and becomes the
     * same IOException.
     */
    private static long contentLength(HttpURLConnection connection)
            throws IOException {
        String value = connection.getHeaderField(
                "Content-Length");
        if (value == null) return -1;
        if (!value.matches("[0-9]+")) {
            throw new IOException("Invalid content length");
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException error) {
            throw new IOException("Invalid content length");
        }
    }

    /**
     * Copies until end of stream and returns the byte count, optionally feeding digest; expected
     * is a ceiling, not a required length, so callers compare the result themselves.
     */
    private static long copy(InputStream input,
            OutputStream output, HttpURLConnection connection,
            long expected, MessageDigest digest,
            Deadline deadline) throws IOException {
        byte[] buffer = new byte[16 * 1024];
        long total = 0;
        while (true) {
            deadline.check();
            // The read timeout is recomputed before every read, so a single blocked read cannot
            // outlast the overall deadline.
            connection.setReadTimeout(deadline.timeout(READ_MILLIS));
            int count = input.read(buffer);
            deadline.check();
            if (count == -1) return total;
            total += count;
            // The check runs before the write, so at most expected bytes reach output. With
            // expected 100 and two reads of 64, the second read brings total to 128 and throws
            // with only 64 bytes written.
            if (total > expected) {
                throw new IOException(
                        "Update response too large");
            }
            output.write(buffer, 0, count);
            if (digest != null) {
                digest.update(buffer, 0, count);
            }
        }
    }

    private static void verifyFile(File file,
            UpdateManifest manifest, Deadline deadline)
            throws Exception {
        // Size is compared first so a wrong-length file fails without hashing; during the read,
        // the running total guards against the file growing.
        if (!file.isFile()
                || file.length() != manifest.sizeBytes) {
            throw new IOException("Cached APK size invalid");
        }
        MessageDigest digest =
                MessageDigest.getInstance("SHA-256");
        long total = 0;
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[16 * 1024];
            int count;
            while ((count = input.read(buffer)) != -1) {
                deadline.check();
                total += count;
                if (total > manifest.sizeBytes) {
                    throw new IOException("Cached APK changed");
                }
                digest.update(buffer, 0, count);
            }
        }
        deadline.check();
        if (total != manifest.sizeBytes
                || !hex(digest.digest()).equals(manifest.sha256)) {
            throw new IOException("Cached APK integrity invalid");
        }
    }

    /**
     * Renders each byte as two lowercase hex digits, so 0xFF becomes "ff" and 0x3A becomes "3a";
     * masking with 255 stops sign extension of negative bytes before the shift.
     */
    private static String hex(byte[] value) {
        char[] alphabet = "0123456789abcdef".toCharArray();
        char[] result = new char[value.length * 2];
        for (int i = 0; i < value.length; i++) {
            result[i * 2] = alphabet[(value[i] & 255) >>> 4];
            result[i * 2 + 1] = alphabet[value[i] & 15];
        }
        return new String(result);
    }

    /**
     * Runs operation on a new daemon thread and waits no longer than the time left on the
     * deadline; the daemon flag keeps a stuck worker from holding the process open.
     */
    private static <T> T bounded(Deadline deadline,
            Callable<T> operation) throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor(
                runnable -> {
                    Thread thread = new Thread(runnable,
                            "soldafen-update-io");
                    thread.setDaemon(true);
                    return thread;
                });
        Future<T> future = executor.submit(operation);
        try {
            T value = future.get(deadline.remainingNanos(),
                    TimeUnit.NANOSECONDS);
            deadline.check();
            return value;
        } catch (TimeoutException error) {
            // cancel(true) interrupts the worker. Deadline also reads the calling thread's
            // interrupt flag, so the worker's next check throws and ends its work.
            future.cancel(true);
            throw new IOException("Update deadline exceeded");
        } catch (InterruptedException error) {
            future.cancel(true);
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Update cancelled");
        } catch (ExecutionException error) {
            Throwable cause = error.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IOException("Update failed");
        } finally {
            executor.shutdownNow();
        }
    }

    /**
     * Holds an end time fixed at construction, 120 seconds ahead; the caller and the worker share
     * one instance, and because the end is final, reading it needs no locking.
     */
    private static final class Deadline {
        private final long end = System.nanoTime()
                + TimeUnit.MILLISECONDS.toNanos(DEADLINE_MILLIS);

        long remainingNanos() throws InterruptedIOException {
            long remaining = end - System.nanoTime();
            // The interrupt test applies to whichever thread calls, so timing out and cancellation
            // both make the same call throw.
            if (Thread.currentThread().isInterrupted()
                    || remaining <= 0) {
                throw new InterruptedIOException(
                        "Update cancelled or timed out");
            }
            return remaining;
        }

        void check() throws InterruptedIOException {
            remainingNanos();
        }

        /**
         * Caps the remaining time at maximum and never goes below 1, because 0 means no timeout
         * for URLConnection. With 5.4 s left and a maximum of 30000 it returns 5400; with 0.4 ms
         * left, toMillis gives 0, so it returns 1.
         */
        int timeout(int maximum) throws InterruptedIOException {
            return (int) Math.min(maximum, Math.max(
                    1, TimeUnit.NANOSECONDS.toMillis(
                            remainingNanos())));
        }
    }
}
