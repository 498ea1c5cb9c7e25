/*
 * Serves one temporary folder twice, under /etag with ETags and at the root without them. It
 * checks caching headers, conditional requests, the answers for a folder and for a missing file,
 * and that building ETag headers leaves no file descriptors open.
 */
package zone.src.sheaf.web.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.management.UnixOperatingSystemMXBean;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.Collections;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.extension.RegisterExtension;

import zone.src.sheaf.web.TestSupport;
import zone.src.sheaf.web.test.client.HttpClientExtension;
import zone.src.sheaf.web.test.server.ServerExtension;

@ExtendWith(HttpClientExtension.class)
class UrlStaticContextTest {

    /**
     * Created once for the class with a.txt inside; it comes before the static block below, which
     * adds an empty subfolder to it.
     */
    static final File DIR = TestSupport.tempDir();

    static {
        TestSupport.useFreePort();
        // The folder exists before any request is made, so the 403 test finds a real directory.
        new File(DIR, "folder").mkdir();
    }

    /**
     * The folder under /etag with ETags, and at the root without them. A context at the root
     * answers every path it is asked for, so it comes last.
     */
    static UrlStaticContext[] contexts() {
        final UrlStaticContext etag = new UrlStaticContext(DIR);
        etag.setPath("etag");
        etag.setUsingEtag(true);
        return new UrlStaticContext[] {etag, new UrlStaticContext(DIR)};
    }

    @RegisterExtension
    static final ServerExtension<Server> SERVER = ServerExtension.of(false, contexts());

    @Test
    void servesFileFromFolderWithNoCachingHeaders(Server server, HttpClient client) throws Exception {
        ContentResponse response = client.GET(server.getUrl() + "a.txt");
        assertEquals(200, response.getStatus());
        assertEquals("hello", response.getContentAsString());
        // Without ETags the response tells clients not to cache at all, using the Cache-Control
        // and Expires values from Header.
        assertEquals("no-store, no-cache, must-revalidate", response.getHeaders().get("Cache-Control"));
        assertEquals("0", response.getHeaders().get("Expires"));
        assertNull(response.getHeaders().get("ETag"));
    }

    @Test
    void etagComesBackAndAMatchGivesNotModified(Server server, HttpClient client) throws Exception {
        final String etag = client.GET(server.getUrl() + "etag/a.txt").getHeaders().get("ETag");
        assertNotNull(etag);
        final ContentResponse notModified = client.newRequest(server.getUrl() + "etag/a.txt").header("If-None-Match", etag).send();
        assertEquals(304, notModified.getStatus());
        // The 304 answer has an empty body.
        assertEquals("", notModified.getContentAsString());
        // An ETag that does not match gets the full 200 answer.
        assertEquals(200, client.newRequest(server.getUrl() + "etag/a.txt").header("If-None-Match", "\"other\"").send().getStatus());
    }

    @Test
    void etagLeavesNoFileOpen() {
        // A fresh context that the server does not use; createHeaders is called directly, without
        // an HTTP request.
        final UrlStaticContext etag = contexts()[0];
        // The cast needs a JVM on Unix that exposes com.sun.management; on other systems this line
        // throws ClassCastException.
        final UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        final long before = os.getOpenFileDescriptorCount();
        for (int i = 0; i != 100; i++) {
            etag.createHeaders("/a.txt", "http", "/etag/a.txt", null, Collections.emptyMap(), null);
        }
        // The margin allows for unrelated descriptors: if each of the 100 calls left a file open,
        // the count would rise by about 100 and go past before + 50.
        assertTrue(os.getOpenFileDescriptorCount() < before + 50);
    }

    @Test
    void folderIsForbiddenAndAMissingFileNotFound(Server server, HttpClient client) throws Exception {
        assertEquals(403, client.GET(server.getUrl() + "folder/").getStatus());
        // A folder path, even the etag context's root, gets 403 and is not listed.
        assertEquals(403, client.GET(server.getUrl() + "etag/").getStatus());
        assertEquals(404, client.GET(server.getUrl() + "missing.txt").getStatus());
    }
}
