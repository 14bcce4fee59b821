/*
 * Parses and writes the JSON document that describes an available APK update. parse walks the text
 * with a non-lenient JsonReader and sorts each known key into a number map or a string map. It
 * rejects duplicate keys, unknown keys and trailing content, then looks up the required values and
 * range-checks them. Only schema version 1, minimum SDK 26, this app's package name and the fixed
 * APK location are accepted, so the constructor assigns those constants instead of taking them as
 * input. toJson writes the stored fields back out in a fixed key order.
 */
package ru.soldafen.tsd;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Strict APK OTA metadata. The executable URL and package name are fixed for this app. */
public final class UpdateManifest {
    public static final String METADATA_URL = "https://updates.example/app-update.json";
    public static final String APK_URL = "https://updates.example/app.apk";
    public static final String PACKAGE_NAME = "ru.soldafen.tsd";
    /**
     * 50 MiB, the upper bound parse allows for sizeBytes.
     */
    public static final long MAX_APK_BYTES = 50L * 1024L * 1024L;
    /**
     * parse compares this limit with the string's char count.
     */
    public static final int MAX_JSON_BYTES = 64 * 1024;

    public final int schemaVersion;
    public final String packageName;
    public final int versionCode;
    public final String versionName;
    public final int minSdk;
    public final String apkUrl;
    public final String sha256;
    public final long sizeBytes;
    public final String publishedAt;

    /**
     * Only the values that can vary are parameters, because parse has already rejected any other
     * value for the fixed fields.
     */
    private UpdateManifest(int versionCode, String versionName, String sha256, long sizeBytes,
                           String publishedAt) {
        this.schemaVersion = 1;
        this.packageName = PACKAGE_NAME;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.minSdk = 26;
        this.apkUrl = APK_URL;
        this.sha256 = sha256;
        this.sizeBytes = sizeBytes;
        this.publishedAt = publishedAt;
    }

    public static UpdateManifest parse(String json) throws IOException {
        if (json == null || json.isEmpty() || json.length() > MAX_JSON_BYTES) {
            throw invalid("Invalid metadata length");
        }
        Map<String, Long> numbers = new HashMap<>();
        Map<String, String> strings = new HashMap<>();
        Set<String> keys = new HashSet<>();
        try (JsonReader reader = new JsonReader(new StringReader(json))) {
            reader.setLenient(false);
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                // keys.add returns false for a name already seen, so a repeated field is rejected
                // instead of overwriting the earlier value.
                if (!keys.add(name)) throw invalid("Duplicate metadata field");
                switch (name) {
                    case "schemaVersion":
                    case "versionCode":
                    case "minSdk":
                    case "sizeBytes":
                        numbers.put(name, readInteger(reader));
                        break;
                    case "packageName":
                    case "versionName":
                    case "apkUrl":
                    case "sha256":
                    case "publishedAt":
                        // Without this peek, nextString would also accept a JSON number and return
                        // its text, so a numeric versionName would slip through.
                        if (reader.peek() != JsonToken.STRING) throw invalid("String field required");
                        strings.put(name, reader.nextString());
                        break;
                    default:
                        throw invalid("Unknown metadata field");
                }
            }
            reader.endObject();
            // Checking for END_DOCUMENT rejects input such as two objects written back to back.
            if (reader.peek() != JsonToken.END_DOCUMENT) {
                throw invalid("Trailing metadata content");
            }
        } catch (IllegalStateException e) {
            throw invalid("Invalid metadata structure");
        }

        long schemaVersion = requiredInteger(numbers, "schemaVersion");
        long versionCode = requiredInteger(numbers, "versionCode");
        long minSdk = requiredInteger(numbers, "minSdk");
        long sizeBytes = requiredInteger(numbers, "sizeBytes");
        String versionName = requiredString(strings, "versionName");
        String sha256 = requiredString(strings, "sha256");
        // The Integer.MAX_VALUE bound matters because versionCode is narrowed to int at
        // construction. A value of 2147483648 is rejected here rather than wrapping to a negative
        // number.
        if (schemaVersion != 1L || minSdk != 26L || versionCode <= 0L || versionCode > Integer.MAX_VALUE
                || sizeBytes <= 0L || sizeBytes > MAX_APK_BYTES) {
            throw invalid("Unsupported metadata values");
        }
        if (!PACKAGE_NAME.equals(requiredString(strings, "packageName"))
                || !APK_URL.equals(requiredString(strings, "apkUrl"))) {
            throw invalid("Unexpected update source or package");
        }
        // Accepts dotted numeric versions with an optional suffix. For example, 1.2.3 and
        // 2.0-beta.1 pass, while 1..2 and v1.0 fail.
        if (versionName.length() > 40 || !versionName.matches("[0-9]+(?:\\.[0-9]+)*(?:[-+][A-Za-z0-9][A-Za-z0-9.-]*)?")) {
            throw invalid("Invalid version name");
        }
        if (!sha256.matches("[A-Fa-f0-9]{64}")) throw invalid("Invalid SHA-256");
        // publishedAt is optional. When absent it stays null, and toJson omits it.
        String publishedAt = strings.get("publishedAt");
        if (publishedAt != null) {
            // The pattern requires the UTC Z form. Instant.parse then rejects values the pattern
            // lets through, such as month 13.
            if (!publishedAt.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}(?:\\.[0-9]{1,9})?Z")) {
                throw invalid("Invalid publication time");
            }
            try {
                Instant.parse(publishedAt);
            } catch (DateTimeParseException e) {
                throw invalid("Invalid publication time");
            }
        }
        // The hash is stored lowercase, so toJson always emits lowercase hex whatever case the
        // input used.
        return new UpdateManifest((int) versionCode, versionName,
                sha256.toLowerCase(Locale.ROOT), sizeBytes, publishedAt);
    }

    /**
     * Because the constants and validated values are written with the same key names parse
     * expects, output from a parsed instance passes parse again.
     */
    public String toJson() throws IOException {
        StringWriter output = new StringWriter();
        try (JsonWriter writer = new JsonWriter(output)) {
            writer.beginObject();
            writer.name("schemaVersion").value(schemaVersion);
            writer.name("packageName").value(packageName);
            writer.name("versionCode").value(versionCode);
            writer.name("versionName").value(versionName);
            writer.name("minSdk").value(minSdk);
            writer.name("apkUrl").value(apkUrl);
            writer.name("sha256").value(sha256);
            writer.name("sizeBytes").value(sizeBytes);
            if (publishedAt != null) writer.name("publishedAt").value(publishedAt);
            writer.endObject();
        }
        return output.toString();
    }

    /**
     * The number is read as its literal text so that signs, fractions, exponents and leading zeros
     * can be rejected before conversion. 12 passes, but 012, 1.0, 1e3 and -1 fail. A digit string
     * beyond Long.MAX_VALUE ends in NumberFormatException.
     */
    private static long readInteger(JsonReader reader) throws IOException {
        if (reader.peek() != JsonToken.NUMBER) throw invalid("Integer field required");
        String raw = reader.nextString();
        if (!raw.matches("0|[1-9][0-9]*")) throw invalid("Positive integer required");
        try {
            return Long.parseLong(raw);
        } catch (NumberFormatException e) {
            throw invalid("Integer outside supported range");
        }
    }

    /**
     * This only checks that the field is present; parse applies the range checks.
     */
    private static long requiredInteger(Map<String, Long> values, String name) throws IOException {
        Long value = values.get(name);
        if (value == null) throw invalid("Missing integer field");
        return value;
    }

    private static String requiredString(Map<String, String> values, String name) throws IOException {
        String value = values.get(name);
        if (value == null) throw invalid("Missing string field");
        return value;
    }

    /**
     * Returns the exception rather than throwing it, so every call site can use throw and the
     * compiler sees each rejection path end.
     */
    private static IOException invalid(String reason) {
        return new IOException(reason);
    }
}
