/*
 * Starts one JettyServer with two plain connectors built from properties and checks, for each
 * connector, what the echo app reports and which headers come back. The fwd connector should take
 * the client address and scheme from X-Forwarded-* headers and add no HSTS header. The proxy
 * connector should report a plain request as https and add Strict-Transport-Security from its
 * configured max age. The server extension builds the server from connectors() and passes it, with
 * an HTTP client from the client extension, to each test method as parameters.
 */
package zone.src.sheaf.web.server.jetty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.extension.RegisterExtension;

import zone.src.sheaf.properties.ApplicationProperties;
import zone.src.sheaf.properties.PropertiesInfo;
import zone.src.sheaf.web.TestSupport;
import zone.src.sheaf.web.server.AppContext;
import zone.src.sheaf.web.server.Server;
import zone.src.sheaf.web.test.client.HttpClientExtension;
import zone.src.sheaf.web.test.server.ServerExtension;

/**
 * The client extension supplies the HttpClient parameter that each test method takes.
 */
@ExtendWith(HttpClientExtension.class)
class ForwardedConnectorTest {

    /**
     * Two plain connectors: fwd reads forwarded headers, proxy sits behind a TLS proxy with HSTS.
     */
    static PropertiesInfo connectors() {
        final PropertiesInfo properties = new PropertiesInfo(ApplicationProperties.PROPS);
        // Names listed in web.connectors pick which web.connector.<name>.* groups apply, so the
        // keys below must use the names fwd and proxy that the tests pass to getUrl.
        properties.set("${_}web.connectors", "fwd, proxy");
        properties.set("${_}web.connector.fwd.insecure", "true");
        // Each connector gets its own free port so the two can bind side by side.
        properties.set("${_}web.connector.fwd.port", String.valueOf(TestSupport.freePort()));
        properties.set("${_}web.connector.fwd.forwarded", "true");
        properties.set("${_}web.connector.proxy.insecure", "true");
        properties.set("${_}web.connector.proxy.port", String.valueOf(TestSupport.freePort()));
        properties.set("${_}web.connector.proxy.proxySecureChannel", "true");
        // The HSTS test expects this value back exactly as max-age=100.
        properties.set("${_}web.connector.proxy.hstsMaxAge", "100");
        return properties;
    }

    @RegisterExtension
    static final ServerExtension<JettyServer> SERVER = new ServerExtension<>(() -> new JettyServer(connectors(), new AppContext(new TestSupport.EchoApp())));

    @Test
    void forwardedHeadersReachTheApp(Server server, HttpClient client) throws Exception {
        final ContentResponse response = client.newRequest(server.getUrl("fwd") + "echo/request")
            .header("X-Forwarded-For", "203.0.113.7").header("X-Forwarded-Proto", "https").send();
        // The echo shows the forwarded address and https in place of the loopback address, and no
        // HSTS header comes back because only the proxy connector sets hstsMaxAge.
        assertEquals(" 203.0.113.7 https true", response.getContentAsString());
        assertNull(response.getHeaders().get("Strict-Transport-Security"));
    }

    @Test
    void proxySecureChannelMakesRequestsSecureWithHsts(Server server, HttpClient client) throws Exception {
        final ContentResponse response = client.GET(server.getUrl("proxy") + "echo/request");
        assertEquals(" 127.0.0.1 https true", response.getContentAsString());
        assertEquals("max-age=100", response.getHeaders().get("Strict-Transport-Security"));
    }
}
