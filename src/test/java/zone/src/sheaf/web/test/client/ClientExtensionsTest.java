package zone.src.sheaf.web.test.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * JUnit 5: the client extensions start a client for the test and stop it after; the HTTP/2
 * client's SSL factory is started and stopped with it.
 */
class ClientExtensionsTest {

    static final SslContextFactory HTTP2_SSL = new SslContextFactory.Client(true);

    @RegisterExtension
    static final HttpClientExtension CLIENTS = new HttpClientExtension();

    @RegisterExtension
    static final Http2SimpleClientExtension HTTP2_CLIENTS = new Http2SimpleClientExtension(HTTP2_SSL);

    private static HttpClient started;

    @Test
    void clientsAreStartedDuringTheTest(HttpClient client, Http2SimpleClient http2Client) {
        started = client;
        assertTrue(client.isStarted());
        assertTrue(HTTP2_SSL.isStarted());
    }

    @AfterAll
    static void clientsAreStoppedAfterTheTest() {
        assertTrue(started.isStopped());
        assertTrue(HTTP2_SSL.isStopped());
    }
}
