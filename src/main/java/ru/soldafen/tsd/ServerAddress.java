/*
 * Validates and normalizes server addresses, accepting only HTTPS URLs with a host, no user info
 * and a port in range. origin() is the shared check every other method runs first. It lower-cases
 * the host and drops the default port, so variants of one server compare equal. startupUrl turns
 * user input into a page URL, while isTsdPage, isSoldafenServer and isPdf classify URLs by host or
 * path.
 */
package ru.soldafen.tsd;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

public final class ServerAddress {
    public static final String DEFAULT_URL = "https://tsd-server.example/login.php";
    public static final String TSD_DIRECTORY = "/store/tsd";
    public static final String TSD_PATH = "/store/tsd/index.php";

    private ServerAddress() {}

    /** Returns a normalized HTTPS origin or null for unsupported input. */
    public static String origin(String value) {
        if (value == null) {
            return null;
        }
        try {
            URI uri = new URI(value);
            String host = uri.getHost();
            int port = uri.getPort();
            // Port -1 means no port was given; 0 and values outside 1 to 65535 are rejected, as is
            // any user info before the host.
            if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null || host.isEmpty()
                    || uri.getRawUserInfo() != null || port == 0 || port > 65535 || port < -1) {
                return null;
            }
            return "https://" + host.toLowerCase(Locale.ROOT)
                    + ((port == -1 || port == 443) ? "" : ":" + port);
        } catch (URISyntaxException error) {
            return null;
        }
    }

    public static boolean isSoldafenServer(String value) {
        String normalized = origin(value);
        if (normalized == null) {
            return false;
        }
        try {
            String host = new URI(normalized).getHost();
            // Matches the domain itself or any subdomain; the leading dot stops names that merely
            // end in the same text from matching.
            return "tsd-server.example".equals(host) || host.endsWith(".tsd-server.example");
        } catch (URISyntaxException error) {
            return false;
        }
    }

    /**
     * Normalizes an entered address to HTTPS; an empty or root path becomes the TSD page.
     * Addresses with a query or fragment are rejected.
     */
    public static String startupUrl(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        // Bare input such as host/path gets an https scheme; input with any other scheme is then
        // rejected by origin().
        if (!trimmed.contains("://")) {
            trimmed = "https://" + trimmed;
        }
        String normalized = origin(trimmed);
        if (normalized == null) {
            return null;
        }
        try {
            URI uri = new URI(trimmed);
            // Query and fragment are checked on the original text, since origin() discards them.
            if (uri.getRawQuery() != null || uri.getRawFragment() != null) {
                return null;
            }
            String path = uri.getRawPath();
            if (path == null || path.isEmpty() || "/".equals(path)) {
                path = TSD_PATH;
            }
            return normalized + path;
        } catch (URISyntaxException error) {
            return null;
        }
    }

    /** Valid HTTPS origin and the TSD module path; query string and fragment do not matter. */
    public static boolean isTsdPage(String value) {
        if (value == null) {
            return false;
        }
        // The URL is cut at the first ? or # so the path check ignores them; ...?a#b is cut at ?,
        // and ...#x?y is cut at #.
        int queryOrFragment = value.length();
        int query = value.indexOf('?');
        int fragment = value.indexOf('#');
        if (query >= 0) {
            queryOrFragment = query;
        }
        if (fragment >= 0 && fragment < queryOrFragment) {
            queryOrFragment = fragment;
        }
        String candidate = value.substring(0, queryOrFragment);
        if (origin(candidate) == null) {
            return false;
        }
        try {
            String path = new URI(candidate).getPath();
            // Accepts the directory itself or anything under it, but not a sibling such as
            // /store/tsdx.
            return path != null && (path.equals(TSD_DIRECTORY) || path.startsWith(TSD_DIRECTORY + "/"));
        } catch (URISyntaxException error) {
            return false;
        }
    }

    /** PDF detection requires a valid HTTPS origin. */
    public static boolean isPdf(String value) {
        if (origin(value) == null) {
            return false;
        }
        try {
            // The path is decoded and lower-cased, so .PDF also matches; the query is not part of
            // the path.
            String path = new URI(value).getPath();
            return path != null && path.toLowerCase(Locale.ROOT).endsWith(".pdf");
        } catch (URISyntaxException error) {
            return false;
        }
    }
}
