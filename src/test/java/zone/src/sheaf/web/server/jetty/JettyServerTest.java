/*
 * Runs JettyServer with a static file context over two connectors, plain HTTP on PLAIN and TLS on
 * TLS, and fetches a.txt with both an HTTP/1.1 client and a simple HTTP/2 client. Both client
 * extensions are built from the same SSL context factory that JettyServer creates from the
 * application properties. Other tests check that a confidential path spec redirects plain requests
 * to the TLS port, that construction fails with an empty run type, and how the web.connectors list
 * maps to connector names. The ports and directory are static fields, so the properties, the
 * expected URLs and the assertions all share them.
 */
package zone.src.sheaf.web.server.jetty;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import zone.src.sheaf.properties.ApplicationProperties;
import zone.src.sheaf.properties.PropertiesInfo;
import zone.src.sheaf.web.TestSupport;
import zone.src.sheaf.web.server.Server;
import zone.src.sheaf.web.server.UrlStaticContext;
import zone.src.sheaf.web.test.client.Http2ContentResponse;
import zone.src.sheaf.web.test.client.Http2SimpleClient;
import zone.src.sheaf.web.test.client.Http2SimpleClientExtension;
import zone.src.sheaf.web.test.client.HttpClientExtension;
import zone.src.sheaf.web.test.server.ServerExtension;

class JettyServerTest {

    /**
     * Root for UrlStaticContext; the tests expect a.txt with the body hello to be served from it.
     */
    static final File DIR = TestSupport.tempDir();
    /**
     * Ports are picked once when the class loads, so twoConnectors() and the URL assertions agree
     * on them.
     */
    static final int PLAIN = TestSupport.freePort();
    static final int TLS = TestSupport.freePort();

    /**
     * A plain connector and a TLS one with the key beside JettyServer; /secret/* is confidential.
     */
    static PropertiesInfo twoConnectors() {
        final PropertiesInfo properties = new PropertiesInfo(ApplicationProperties.PROPS);
        properties.set("${_}web.connectors", "plain, tls");
        properties.set("${_}web.connector.plain.insecure", "true");
        properties.set("${_}web.connector.plain.port", String.valueOf(PLAIN));
        // The tls connector has no insecure flag, and the first test expects an https URL for it.
        properties.set("${_}web.connector.tls.port", String.valueOf(TLS));
        properties.set("${_}web.confidential.pathSpecs", "/secret/*");
        return properties;
    }

    @RegisterExtension
    static final ServerExtension<JettyServer> SERVER = new ServerExtension<>(() -> new JettyServer(twoConnectors(), new UrlStaticContext(DIR)));

    // The server's own key is the client's trusted certificate.
    @RegisterExtension
    static final HttpClientExtension CLIENTS = new HttpClientExtension(JettyServer.createSslContextFactory(ApplicationProperties.PROPS));

    @RegisterExtension
    static final Http2SimpleClientExtension HTTP2_CLIENTS = new Http2SimpleClientExtension(JettyServer.createSslContextFactory(ApplicationProperties.PROPS));

    @Test
    void servesOnNamedPlainAndTlsConnectors(Server server, HttpClient client) throws Exception {
        assertArrayEquals(new String[] {"plain", "tls"}, server.getConnectorNames());
        // getUrl() with no name resolves to the plain connector, the first in web.connectors, and
        // URLs end in a slash so paths are appended directly.
        assertEquals("http://localhost:" + PLAIN + "/", server.getUrl());
        assertEquals("https://localhost:" + TLS + "/", server.getUrl("tls"));
        // The reported port is the one the tls connector was configured with.
        assertEquals(TLS, ((JettyServer) server).getConnectorPort("tls"));

        // The same file must come back from both connectors; the URL is the failure message, so a
        // failure shows which connector broke.
        for (String url : new String[] {server.getUrl("plain"), server.getUrl("tls")}) {
            final ContentResponse response = client.GET(url + "a.txt");
            assertEquals(200, response.getStatus(), url);
            assertEquals("hello", response.getContentAsString());
        }
    }

    @Test
    void servesHttp2CleartextAndOverAlpn(Server server, Http2SimpleClient client) throws Exception {
        // One HTTP/2 client fetches from both the plain and the tls URL, so both connectors must
        // accept HTTP/2.
        for (String url : new String[] {server.getUrl("plain"), server.getUrl("tls")}) {
            final Http2ContentResponse response = client.get(url + "a.txt");
            assertEquals(200, response.getStatus(), url);
            assertEquals("hello", new String(response.getContent(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void confidentialPathSpecSendsPlainRequestsToTheSecurePort(Server server, HttpClient client) throws Exception {
        // A plain request under /secret/ gets a 303 whose Location keeps the path but switches to
        // https and the TLS port, while a path outside the spec is still served on the plain port.
        final ContentResponse redirected = client.GET(server.getUrl() + "secret/a.txt");
        assertEquals(303, redirected.getStatus());
        assertEquals("https://localhost:" + TLS + "/secret/a.txt", redirected.getHeaders().get("Location"));
        assertEquals(200, client.GET(server.getUrl() + "a.txt").getStatus());
    }

    @Test
    void constructorFailsWithoutRunMode() {
        final PropertiesInfo properties = new PropertiesInfo(ApplicationProperties.PROPS);
        properties.set(PropertiesInfo.RUN_TYPE, "");
        assertThrows(IllegalStateException.class, () -> new JettyServer(properties, new UrlStaticContext(DIR)));
    }

    @Test
    void connectorNamesGiveTheUnnamedConnectorForEmptyEntriesAndRejectRepeats() {
        // With these properties the name list is a single null, the unnamed connector.
        final PropertiesInfo properties = TestSupport.insecure(PLAIN);
        final JettyServer server = new JettyServer(properties, new UrlStaticContext(DIR));
        assertArrayEquals(new String[] {null}, server.getConnectorNames());
        // getConnectorNames reads the properties on each call, so changing web.connectors after
        // construction changes its result, and an empty entry between commas becomes null, giving
        // a, null, b.
        properties.set("${_}web.connectors", "a,,b");
        assertArrayEquals(new String[] {"a", null, "b"}, server.getConnectorNames());
        // Spaces around names are dropped, so "a, a" names a twice and is rejected with
        // IllegalArgumentException.
        properties.set("${_}web.connectors", "a, a");
        assertThrows(IllegalArgumentException.class, server::getConnectorNames);
    }
}
