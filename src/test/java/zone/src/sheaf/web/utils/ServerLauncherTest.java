package zone.src.sheaf.web.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ConnectException;
import java.net.Socket;

import org.junit.jupiter.api.Test;

import zone.src.sheaf.web.TestSupport;
import zone.src.sheaf.web.server.UrlStaticContext;
import zone.src.sheaf.web.server.jetty.JettyServer;

class ServerLauncherTest {

    @Test
    void stopServerStopsAServerOutsideDebugMode() throws Exception {
        final int port = TestSupport.freePort();
        final JettyServer server = new JettyServer(TestSupport.insecure(port), new UrlStaticContext(TestSupport.tempDir()));

        ServerLauncher.startServer(server, true);
        assertTrue(server.isStarted());
        new Socket("localhost", port).close();

        ServerLauncher.stopServer();
        assertFalse(server.isStarted());
        assertThrows(ConnectException.class, () -> new Socket("localhost", port).close());
    }
}
