/*
 * Tests ServerLauncher's static start and stop around a JettyServer with one insecure connector.
 * One test starts the server, confirms a socket connects, stops it through the launcher and
 * confirms connections are refused. The other binds the port first so the server cannot start, and
 * checks that startServer returns within twenty seconds with the server not started.
 */
package zone.src.sheaf.web.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import zone.src.sheaf.web.TestSupport;
import zone.src.sheaf.web.server.UrlStaticContext;
import zone.src.sheaf.web.server.jetty.JettyServer;

// A wait that never ends holds the launcher's lock, so that case runs last.
@TestMethodOrder(MethodOrderer.MethodName.class)
class ServerLauncherTest {

    @Test
    void stopServerStopsAServerOutsideDebugMode() throws Exception {
        final int port = TestSupport.freePort();
        final JettyServer server = new JettyServer(TestSupport.insecure(port), new UrlStaticContext(TestSupport.tempDir()));

        ServerLauncher.startServer(server, true);
        assertTrue(server.isStarted());
        // Opening and closing a raw socket shows the port is actually listening.
        new Socket("localhost", port).close();

        ServerLauncher.stopServer();
        assertFalse(server.isStarted());
        // ConnectException after stopServer shows the port is no longer accepting connections.
        assertThrows(ConnectException.class, () -> new Socket("localhost", port).close());
    }

    @Test
    void waitEndsWhenTheServerFailsToStart() throws Exception {
        // Keeping this socket open holds the port for the whole start attempt, so the server
        // cannot bind it.
        try (ServerSocket taken = new ServerSocket(0)) {
            final JettyServer server = new JettyServer(TestSupport.insecure(taken.getLocalPort()), new UrlStaticContext(TestSupport.tempDir()));
            // The preemptive timeout runs the call on another thread and gives up after 20
            // seconds, so a wait that never ends fails the test instead of hanging it.
            assertTimeoutPreemptively(Duration.ofSeconds(20), () -> ServerLauncher.startServer(server, true));
            assertFalse(server.isStarted());
        }
        ServerLauncher.stopServer();
    }
}
