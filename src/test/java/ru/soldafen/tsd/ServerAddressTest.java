/*
 * Checks how a typed server address becomes the start URL and how page URLs are sorted into TSD
 * pages, pages of the tsd-server.example server and PDF links, all over HTTPS only.
 */
package ru.soldafen.tsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ServerAddressTest {
    @Test
    public void startupUrlNormalizesHttpsAddressesAndRefusesTheRest() {
        // Spaces are trimmed and the missing scheme and path are filled in.
        assertEquals("https://tsd.example/store/tsd/index.php", ServerAddress.startupUrl(" tsd.example "));
        // Scheme and host go to lower case, the default port 443 is dropped and a bare "/" becomes
        // the TSD path.
        assertEquals("https://tsd.example/store/tsd/index.php",
                ServerAddress.startupUrl("HTTPS://Tsd.Example:443/"));
        // A non-default port and an explicit path are kept.
        assertEquals("https://tsd.example:8443/login.php",
                ServerAddress.startupUrl("tsd.example:8443/login.php"));
        // Each address here gives null: blank input, other schemes, user info, a query, a
        // fragment, ports outside 1 to 65535 and an empty host.
        for (String refused : new String[] { "", "   ", "http://tsd.example", "ftp://tsd.example",
                "https://user@tsd.example", "https://tsd.example/?a=1", "https://tsd.example/#top",
                "https://tsd.example:0", "https://tsd.example:65536", "https:///path" }) {
            assertNull(refused, ServerAddress.startupUrl(refused));
        }
    }

    @Test
    public void pagesAreClassifiedByHttpsOriginAndPath() {
        // The TSD path matches whole segments only, so "/store/tsdx" is not a TSD page.
        assertTrue(ServerAddress.isTsdPage("https://tsd.example/store/tsd"));
        assertTrue(ServerAddress.isTsdPage("https://tsd.example/store/tsd/index.php?a=/x#b"));
        // The "?" comes after "#", so it belongs to the fragment and the path is still
        // "/store/tsd".
        assertTrue(ServerAddress.isTsdPage("https://tsd.example/store/tsd#x?y"));
        assertFalse(ServerAddress.isTsdPage("https://tsd.example/store/tsdx"));
        assertFalse(ServerAddress.isTsdPage("http://tsd.example/store/tsd/"));

        // Subdomains of the server count, and host case and the default port do not.
        assertTrue(ServerAddress.isSoldafenServer("https://TSD-SERVER.example:443/a"));
        assertTrue(ServerAddress.isSoldafenServer("https://depot.tsd-server.example"));
        // A host that only ends in the same letters, with no dot before them, does not count.
        assertFalse(ServerAddress.isSoldafenServer("https://eviltsd-server.example"));
        assertFalse(ServerAddress.isSoldafenServer("http://tsd-server.example"));

        // A PDF link is recognised by the path's extension in any case, not by a name in the
        // query.
        assertTrue(ServerAddress.isPdf("https://tsd.example/docs/A.PDF?download=1"));
        assertFalse(ServerAddress.isPdf("https://tsd.example/view?file=a.pdf"));
        assertFalse(ServerAddress.isPdf("http://tsd.example/a.pdf"));
    }
}
