/*
 * Serves the jquery webjar and checks three things: ${version} in a resource name becomes the
 * version found on the classpath, the file is sent with a one-year Cache-Control, and names
 * resolve relative to each other.
 */
package zone.src.sheaf.web.resource.webjars;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.util.concurrent.UncheckedExecutionException;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.extension.RegisterExtension;

import zone.src.sheaf.web.TestSupport;
import zone.src.sheaf.web.server.Server;
import zone.src.sheaf.web.test.client.HttpClientExtension;
import zone.src.sheaf.web.test.server.ServerExtension;

/**
 * The jquery webjar, a test dependency.
 */
@ExtendWith(HttpClientExtension.class)
class WebjarsTest {

    static {
        // Runs during class initialization, before the SERVER field below is built, so the server
        // gets the free port.
        TestSupport.useFreePort();
    }

    static final String JQUERY = "/jquery/${version}/jquery.min.js";

    @RegisterExtension
    static final ServerExtension<Server> SERVER = ServerExtension.of(false, new WebjarsContext());

    @Test
    void versionIsResolvedAndTheFileServedForAYear(Server server, HttpClient client) throws Exception {
        final WebjarsResolver resolver = WebjarsResolver.create();
        // These assertions fix jquery at 3.7.1, so they change with the version of the test
        // dependency.
        assertEquals("/webjars/jquery/3.7.1/jquery.min.js", resolver.href(JQUERY));
        assertEquals("/assets/jquery/3.7.1/jquery.min.js", new WebjarsContext("assets").getResourceResolver().href(JQUERY));
        // The URL points inside the webjar's jar, which is why the entry path comes after !/.
        assertTrue(resolver.url(JQUERY).toExternalForm().endsWith("!/META-INF/resources/webjars/jquery/3.7.1/jquery.min.js"));

        final ContentResponse response = client.GET(server.getUrl() + "webjars/jquery/3.7.1/jquery.min.js");
        assertEquals(200, response.getStatus());
        assertTrue(response.getContentAsString().startsWith("/*! jQuery v3.7.1"));
        assertEquals("public, max-age=31536000", response.getHeaders().get("Cache-Control"));
    }

    @Test
    void aRefWithoutVersionOrWithoutMatchFails() {
        final WebjarsResolver resolver = WebjarsResolver.create();
        for (String ref : new String[] {"/jquery/3.7.1/jquery.min.js", "/jquery/${version}/missing.js"}) {
            // A literal version in place of ${version}, or a file the webjar lacks, makes href
            // fail with an IllegalStateException wrapped in Guava's UncheckedExecutionException.
            assertInstanceOf(IllegalStateException.class, assertThrows(UncheckedExecutionException.class, () -> resolver.href(ref)).getCause());
        }
    }

    @Test
    void relativeResolvesAgainstTheFolder() {
        final WebjarsResource resource = new WebjarsResource(JQUERY);
        // ${version} is kept through relative resolution; only the resolver fills it in.
        assertEquals(new WebjarsResource("/jquery/${version}/jquery.js"), resource.relative("jquery.js"));
        assertEquals(new WebjarsResource("/jquery/x.js"), resource.relative("../x.js"));
        assertEquals(new WebjarsResource("/x.js"), resource.relative("/x.js"));
    }
}
