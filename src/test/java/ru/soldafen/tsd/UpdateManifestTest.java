/*
 * Checks that UpdateManifest.parse accepts a manifest built from fixed fields plus test-chosen
 * ones, and rejects with IOException any input that strays from that shape. Both tests build their
 * JSON through manifest().
 */
package ru.soldafen.tsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateManifestTest {
    /**
     * A 64-character digest with uppercase letters, so the first test can show that parse stores
     * it lowercased.
     */
    private static final String SHA = "AB" + "0".repeat(62);

    /**
     * The caller's fields go after the sizeBytes comma and before the closing brace, so they must
     * not start with a comma.
     */
    private static String manifest(String fields) {
        return "{\"schemaVersion\":1,\"packageName\":\"ru.soldafen.tsd\",\"minSdk\":26,"
                + "\"apkUrl\":\"https://updates.example/app.apk\",\"sizeBytes\":1024," + fields + "}";
    }

    @Test
    public void parseAcceptsTheFixedSourceAndWritesItBackUnchanged() throws Exception {
        UpdateManifest parsed = UpdateManifest.parse(manifest("\"versionCode\":12,"
                + "\"versionName\":\"2.0-beta.1\",\"sha256\":\"" + SHA + "\","
                + "\"publishedAt\":\"2026-12-16T10:00:00.5Z\""));
        assertEquals(12, parsed.versionCode);
        assertEquals("2.0-beta.1", parsed.versionName);
        assertEquals(SHA.toLowerCase(), parsed.sha256);
        // Parsing toJson output again and writing it back must give the same text, so
        // serialisation is stable.
        assertEquals(parsed.toJson(), UpdateManifest.parse(parsed.toJson()).toJson());
    }

    @Test
    public void parseRefusesAnythingOutsideTheSchema() {
        String valid = "\"versionCode\":2,\"versionName\":\"1.1\",\"sha256\":\"" + SHA + "\"";
        // Each entry changes one thing from a valid manifest. Examples include a repeated key, an
        // unknown key, trailing text, a leading zero, an int overflow, a fractional number, a
        // 63-character digest, month 13 and a missing sha256.
        String[] refused = {
                manifest(valid + ",\"versionCode\":3"),
                manifest(valid + ",\"extra\":1"),
                manifest(valid) + "{}",
                manifest(valid).replace("ru.soldafen.tsd", "ru.other.app"),
                manifest(valid).replace("https://updates.example/app.apk", "https://elsewhere.example/app.apk"),
                manifest(valid).replace("\"minSdk\":26", "\"minSdk\":21"),
                manifest(valid).replace("\"sizeBytes\":1024", "\"sizeBytes\":01024"),
                manifest(valid).replace("\"sizeBytes\":1024", "\"sizeBytes\":52428801"),
                manifest(valid).replace("\"versionCode\":2", "\"versionCode\":2147483648"),
                manifest(valid).replace("\"versionCode\":2", "\"versionCode\":2.0"),
                manifest(valid).replace("\"1.1\"", "1.1"),
                manifest(valid).replace("\"1.1\"", "\"v1.1\""),
                manifest(valid).replace(SHA, SHA.substring(1)),
                manifest(valid + ",\"publishedAt\":\"2026-13-01T00:00:00Z\""),
                manifest("\"versionCode\":2,\"versionName\":\"1.1\""),
        };
        // The JSON is the assertion message, so a failure names the input that was wrongly
        // accepted.
        for (String json : refused) {
            assertThrows(json, IOException.class, () -> UpdateManifest.parse(json));
        }
    }
}
