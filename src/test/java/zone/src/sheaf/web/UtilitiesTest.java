/*
 * Small checks of UrlResource, UrlUtils and HtmlUtils that need no running server.
 */
package zone.src.sheaf.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import zone.src.sheaf.web.html.HtmlUtils;
import zone.src.sheaf.web.resource.url.UrlResource;
import zone.src.sheaf.web.util.UrlUtils;

class UtilitiesTest {

    @Test
    void urlResourceRelativeStreamAndEquality() throws Exception {
        final UrlResource resource = new UrlResource("http://localhost/lib/a.js");
        // A relative name replaces the last path segment, so lib/a.js with b.js gives lib/b.js; a
        // leading slash resolves from the host root instead.
        assertEquals(new UrlResource("http://localhost/lib/b.js"), resource.relative("b.js"));
        assertEquals(new UrlResource("http://localhost/b.js"), resource.relative("/b.js"));
        // A resource built from a URL string and one built from the same URL object have the same
        // hash code.
        assertEquals(new UrlResource(new URL("http://localhost/lib/a.js")).hashCode(), resource.hashCode());
        assertNotEquals(new UrlResource("http://localhost/lib/b.js"), resource);

        final URL file = new File(TestSupport.tempDir(), "a.txt").toURI().toURL();
        // A file URL into the temp folder reads back the "hello" written by tempDir; openStream is
        // given null in place of a resolver context.
        try (InputStream stream = new UrlResource(file).openStream(null)) {
            assertEquals("hello", new String(stream.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void urlUtilsJoinAndTrimSlashes() {
        // join adds one leading slash and collapses the slashes between parts; passing false
        // leaves out the leading slash.
        assertEquals("/a/b/c", UrlUtils.join("a/", "/b/", "c"));
        assertEquals("a/b", UrlUtils.join(false, "/", "a/", "/b"));
        assertEquals("a/b", UrlUtils.trimSlashes("//a/b/"));
        // A string made only of slashes trims to the empty string.
        assertEquals("", UrlUtils.trimSlashes("///"));
    }

    @Test
    void customElementNames() {
        // In these cases a valid name has a hyphen and a lowercase first letter, and font-face is
        // refused despite its hyphen.
        assertTrue(HtmlUtils.isValidCustomElementName("my-element"));
        assertFalse(HtmlUtils.isValidCustomElementName("element"));
        assertFalse(HtmlUtils.isValidCustomElementName("My-element"));
        assertFalse(HtmlUtils.isValidCustomElementName("font-face"));
    }
}
