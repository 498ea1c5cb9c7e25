/*
 * Runs a server with two bower contexts and checks both caching modes over HTTP, then the
 * resolver's hrefs and versions, then BowerResource on its own. In ETag mode the release is sent
 * as the ETag and a ?v= query is refused. In versioned-URL mode the ?v= value must equal the
 * release, and the answer may be cached for a year.
 */
package zone.src.sheaf.web.resource.bower;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.extension.RegisterExtension;

import zone.src.sheaf.web.TestSupport;
import zone.src.sheaf.web.resource.ResourceResolverContext;
import zone.src.sheaf.web.resource.ResourceResolverContextImpl;
import zone.src.sheaf.web.server.Server;
import zone.src.sheaf.web.server.resolver.ResolveException;
import zone.src.sheaf.web.test.client.HttpClientExtension;
import zone.src.sheaf.web.test.server.ServerExtension;

/**
 * Components under src/test/resources/META-INF/resources/bower: hello (release 1.0.0), dev
 * (D-VERSION) and norelease (no _release).
 */
@ExtendWith(HttpClientExtension.class)
class BowerTest {

    static {
        // Static initializers run in source order, so this sets the port before the SERVER field
        // below is built.
        TestSupport.useFreePort();
    }

    /**
     * A path relative to the bower root, used both as a resource name and as a URL suffix.
     */
    static final String HELLO = "/hello/hello.js";

    /**
     * ETag mode at /bower, versioned-URL mode at /versioned.
     */
    @RegisterExtension
    static final ServerExtension<Server> SERVER = ServerExtension.of(false, new BowerContext(),
        new BowerContext("versioned", BowerResolver.create(null, "/versioned", true)));

    @Test
    void etagModeGivesTheQuotedReleaseAndNotModifiedOnAMatch(Server server, HttpClient client) throws Exception {
        final ContentResponse response = client.GET(server.getUrl() + "bower" + HELLO);
        assertEquals("console.log(\"hello\");\n", response.getContentAsString());
        // The release 1.0.0 comes back in quotes, which is the ETag form.
        assertEquals("\"1.0.0\"", response.getHeaders().get("ETag"));
        assertEquals(304, client.newRequest(server.getUrl() + "bower" + HELLO).header("If-None-Match", "\"1.0.0\"").send().getStatus());
        // In ETag mode a ?v= query gives 404, so the two URL styles cannot stand in for each
        // other.
        assertEquals(404, client.GET(server.getUrl() + "bower" + HELLO + "?v=1.0.0").getStatus());
    }

    @Test
    void versionedModeServesTheRightVersionForAYear(Server server, HttpClient client) throws Exception {
        final ContentResponse response = client.GET(server.getUrl() + "versioned" + HELLO + "?v=1.0.0");
        assertEquals(200, response.getStatus());
        assertEquals("public, max-age=31536000", response.getHeaders().get("Cache-Control"));
        // In versioned mode a wrong version and a missing version both give 404.
        assertEquals(404, client.GET(server.getUrl() + "versioned" + HELLO + "?v=0.9").getStatus());
        assertEquals(404, client.GET(server.getUrl() + "versioned" + HELLO).getStatus());
    }

    @Test
    void resolverVersionsAndHrefs() throws Exception {
        assertEquals("/bower/hello/hello.js", BowerResolver.create().href(HELLO));
        // In versioned mode the href carries the release as ?v=; by default it is the bare path
        // under /bower.
        assertEquals("/versioned/hello/hello.js?v=1.0.0", BowerResolver.create(null, "/versioned", true).href(HELLO));

        final URLConnection dev = BowerResolver.class.getResource("/META-INF/resources/bower/dev/dev.js").openConnection();
        // dev has no numeric release, so its version is built from the file itself: last-modified
        // time, a dot, then the length in bytes.
        assertEquals(dev.getLastModified() + "." + dev.getContentLengthLong(), BowerResolver.create().version("/dev/dev.js"));

        // A component with no _release cannot be resolved, so href throws.
        assertThrows(ResolveException.class, () -> BowerResolver.create().href("/norelease/x.js"));
    }

    @Test
    void resourceHrefStreamAndRelative() throws Exception {
        final ResourceResolverContext resolvers = new ResourceResolverContextImpl(new BowerContext());
        final BowerResource resource = new BowerResource(HELLO);
        assertEquals("/bower/hello/hello.js", resource.href(resolvers));
        // The href prefix follows the context's path, here assets instead of bower.
        assertEquals("/assets/hello/hello.js", resource.href(new ResourceResolverContextImpl(new BowerContext("assets"))));
        try (InputStream stream = resource.openStream(resolvers)) {
            assertEquals("console.log(\"hello\");\n", new String(stream.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals(new BowerResource("/hello/lib/x.js"), resource.relative("lib/x.js"));
        // relative resolves like a file path: ../ leaves the component folder, and a leading slash
        // starts from the bower root.
        assertEquals(new BowerResource("/dev/dev.js"), resource.relative("../dev/dev.js"));
        assertEquals(new BowerResource("/dev/dev.js"), resource.relative("/dev/dev.js"));
    }
}
