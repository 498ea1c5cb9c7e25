/*
 * Checks the server lifecycle under ServerExtension: the server passed into the test is started,
 * and by @AfterAll it is no longer started and reports shut down. The static field carries the
 * instance out of the test so the after-all method can inspect it.
 */
package zone.src.sheaf.web.test.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import zone.src.sheaf.web.TestSupport;
import zone.src.sheaf.web.server.Server;
import zone.src.sheaf.web.server.UrlStaticContext;

/**
 * JUnit 5: the extension starts a server with its plain connector for the test and stops it after.
 */
class ServerExtensionTest {

    static {
        // Placed above SERVER, this static block runs first, so the free-port setting is in place
        // when ServerExtension.of builds the server.
        TestSupport.useFreePort();
    }

    private static Server started;

    @RegisterExtension
    static final ServerExtension<Server> SERVER = ServerExtension.of(false, new UrlStaticContext(TestSupport.tempDir()));

    @Test
    void serverIsStartedDuringTheTest(Server server) {
        started = server;
        assertTrue(server.isStarted());
    }

    @AfterAll
    static void serverIsStoppedAfterTheTest() {
        assertFalse(started.isStarted());
        assertTrue(started.isShutdown());
    }
}
