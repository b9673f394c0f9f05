/*
 * Tests JNIDomain's cookie store, with each domain's cookies kept in a file named from the SHACode
 * of its URL in JNIFileLoader.cacheDir. It covers expiry, the local flag, reloading from the file
 * once the live domains are cleared, the encoded cookie query, URI encoding, and clearing a
 * domain, one domain's cookies, or all cookie files.
 */
package com.zennobex.HyperJGX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JNIDomainTest
{
    private static final String URL = "http://game.example/";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp()
    {
        // Each test gets its own empty folder, so no cookie file carries over.
        JNIFileLoader.cacheDir = tmp.getRoot();
        // With no live domains cached, the next getDomain must read the file.
        JNIDomain.clearLiveDomains();
    }

    private static File cookieFile(String url)
    {
        // Must match the activity test's file naming: "cookie_", the URL's code, ".ck".
        return new File(JNIFileLoader.cacheDir, "cookie_" + SHACode.getCode(url) + ".ck");
    }

    @Test
    public void cookiesExpireAndAreLoadedBackFromTheirFile()
    {
        assertNull(JNIDomain.getDomain(URL, false));
        JNIDomain d = JNIDomain.getDomain(URL, true);
        assertSame(d, JNIDomain.getDomain(URL, false));
        d.setCookie("name", "first", 60000, false);
        // Setting the same name again replaces both the value and the local flag.
        d.setCookie("name", "hero", 60000, true);
        // A negative lifetime expires the cookie at once, so it reads as the empty string, like a
        // missing cookie.
        d.setCookie("old", "gone", -1, false);
        assertEquals("hero", d.getCookie("name"));
        assertEquals("", d.getCookie("old"));
        assertEquals("", d.getCookie("missing"));
        assertTrue(cookieFile(URL).isFile());

        JNIDomain.clearLiveDomains();
        JNIDomain loaded = JNIDomain.getDomain(URL, true);
        assertNotSame(d, loaded);
        assertEquals("hero", loaded.getCookie("name"));
        // The expired cookie never reaches the reloaded table.
        assertFalse(loaded.htCookies.containsKey("old"));
        // The local flag survives the file: a local cookie stays out of the query.
        assertEquals("", loaded.getCookieURI("&"));
    }

    @Test
    public void cookieUriJoinsSentUnexpiredNonEmptyEncodedCookies()
    {
        JNIDomain d = JNIDomain.getDomain(URL, true);
        d.setCookie("a", "1", 60000, false);
        // Expected as x%20y%26%c3%a9: space and & escaped, é as its UTF-8 bytes in lowercase hex.
        d.setCookie("q", "x y&\u00e9", 60000, false);
        d.setCookie("local", "2", 60000, true);
        d.setCookie("old", "3", -1, false);
        d.setCookie("empty", "", 60000, false);
        // Local, expired and empty-valued cookies are left out; sets are compared because the
        // order of the pairs is not fixed.
        assertEquals(new HashSet<String>(Arrays.asList("a=1", "q=x%20y%26%c3%a9")),
                new HashSet<String>(Arrays.asList(d.getCookieURI(";").split(";"))));
    }

    @Test
    public void encodeEscapesUtf8AndKeepsReservedOnlyForFullUri()
    {
        // With false, only letters, digits and -_.!~*'() stay as they are; / and ? are escaped as
        // %2f and %3f.
        assertEquals("%c3%a9%e2%82%ac%f0%9f%98%80-_.!~*'()%20a%2fb%3f",
                JNIDomain.encode("\u00e9\u20ac\ud83d\ude00-_.!~*'() a/b?", false));
        // With true, the reserved characters / ? = & ; : @ + $ , # are kept, and only é is
        // escaped.
        assertEquals("%c3%a9/b?c=d&e;f:g@h+i$j,k#", JNIDomain.encode("\u00e9/b?c=d&e;f:g@h+i$j,k#", true));
        assertEquals("plain", JNIDomain.encode("plain", false));
    }

    @Test
    public void clearDomainAndClearCookiesEmptyTheStoreAndItsFile()
    {
        JNIDomain.getDomain(URL, true).setCookie("k", "v", 60000, false);
        JNIDomain.clearLiveDomains();
        // clearDomain leaves a live, empty domain, so getDomain with false returns it and not
        // null, and its file stays at zero bytes.
        JNIDomain.clearDomain(URL);
        assertEquals("", JNIDomain.getDomain(URL, false).getCookie("k"));
        assertEquals(0, cookieFile(URL).length());

        JNIDomain other = JNIDomain.getDomain("http://other.example/", true);
        other.setCookie("k", "v", 60000, false);
        // clearCookies empties the file as well, so reloading after clearLiveDomains finds
        // nothing.
        other.clearCookies();
        assertEquals("", other.getCookie("k"));
        JNIDomain.clearLiveDomains();
        assertEquals("", JNIDomain.getDomain("http://other.example/", true).getCookie("k"));
    }

    @Test
    public void clearAllDomainsDeletesOnlyCookieFilesAndSaveLiveDomainsWritesThemBack() throws Exception
    {
        JNIDomain d = JNIDomain.getDomain(URL, true);
        d.setCookie("k", "v", 60000, false);
        File other = tmp.newFile("save.dat");
        // Only the cookie files are deleted; the other file in the folder stays, and the live
        // domain still holds its cookie.
        JNIDomain.clearAllDomains();
        assertFalse(cookieFile(URL).exists());
        assertTrue(other.exists());
        assertEquals("v", d.getCookie("k"));

        // Saving writes the live cookie back, so the reload after clearing finds "v".
        JNIDomain.saveLiveDomains();
        JNIDomain.clearLiveDomains();
        assertEquals("v", JNIDomain.getDomain(URL, true).getCookie("k"));
    }
}
