/*
 * Runs a SpringServerContext mounted at spring, beside bower and webjars contexts, in one server
 * started by the extension. One test calls a REST endpoint that lists links from the bower and
 * webjars resolvers. It also checks that the server's resolver context returns the very resolver
 * objects of contexts 1 and 2. The other test reaches a Spring MVC controller under the same path.
 * Both tests expect X-Frame-Options DENY on the response.
 */
package zone.src.sheaf.web.server.spring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.extension.RegisterExtension;

import zone.src.sheaf.web.TestSupport;
import zone.src.sheaf.web.example.Example;
import zone.src.sheaf.web.resource.ResourceResolverContext;
import zone.src.sheaf.web.resource.bower.BowerContext;
import zone.src.sheaf.web.resource.webjars.WebjarsContext;
import zone.src.sheaf.web.server.Server;
import zone.src.sheaf.web.server.ServerContext;
import zone.src.sheaf.web.test.client.HttpClientExtension;
import zone.src.sheaf.web.test.server.ServerExtension;

/**
 * The example's Spring configuration beside a bower and a webjars context, whose resolvers its
 * RestApp bean uses.
 */
@ExtendWith(HttpClientExtension.class)
class SpringServerContextTest {

    static {
        // This block comes before SERVER in the class, so it runs first and whatever useFreePort
        // sets is in place when the server is created.
        TestSupport.useFreePort();
    }

    static ServerContext[] contexts() {
        final SpringServerContext spring = new SpringServerContext(Example.SpringConfig.class);
        // The Spring context is mounted at spring, which is why the tests request spring/api/links
        // and spring/hello.
        spring.setPath("spring");
        // Order matters: the resolver assertions look up the bower and webjars contexts by index 1
        // and 2.
        return new ServerContext[] {spring, new BowerContext(), new WebjarsContext()};
    }

    @RegisterExtension
    static final ServerExtension<Server> SERVER = ServerExtension.of(false, contexts());

    @Test
    void restAppBeanIsServedBehindTheSecurityFilterWithTheServersResolvers(Server server, HttpClient client) throws Exception {
        final ContentResponse response = client.GET(server.getUrl() + "spring/api/links");
        // Each line is a resolved URL, bower first; the webjars version is part of the path, so a
        // different jquery webjar version changes this expectation.
        assertEquals("/bower/hello/hello.js\n/webjars/jquery/3.7.1/jquery.min.js\n", response.getContentAsString());
        assertEquals("DENY", response.getHeaders().get("X-Frame-Options"));

        final ResourceResolverContext resolvers = server.getServerInfo().getResourceResolverContext();
        // assertSame demands the very same resolver instances, not equal ones, registered under
        // each name.
        assertSame(server.getContexts()[1].getResourceResolver(), resolvers.getResolver("bower"));
        assertSame(server.getContexts()[2].getResourceResolver(), resolvers.getResolver("webjars"));
    }

    @Test
    void dispatcherServletControllerAnswersBehindTheSecurityFilter(Server server, HttpClient client) throws Exception {
        final ContentResponse response = client.GET(server.getUrl() + "spring/hello");
        assertEquals("Hello from Spring MVC\n", response.getContentAsString());
        assertEquals("DENY", response.getHeaders().get("X-Frame-Options"));
    }
}
