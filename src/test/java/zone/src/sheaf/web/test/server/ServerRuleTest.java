/*
 * JUnit 4 counterpart of the extension test: the rule starts a server for the test, reached
 * through rule.server(). The @AfterClass method checks, through the static field, that it was
 * stopped and shut down afterwards.
 */
package zone.src.sheaf.web.test.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Rule;
import org.junit.Test;

import zone.src.sheaf.web.TestSupport;
import zone.src.sheaf.web.server.Server;
import zone.src.sheaf.web.server.UrlStaticContext;

/**
 * JUnit 4: the rule starts a server with its TLS connector before the test and stops it after.
 */
public class ServerRuleTest {

    static {
        TestSupport.useFreePort();
    }

    private static Server started;

    @Rule
    public final ServerRule<Server> rule = ServerRule.of(new UrlStaticContext(TestSupport.tempDir()));

    @Test
    public void serverIsStartedDuringTheTest() {
        started = rule.server();
        assertTrue(started.isStarted());
        // The default URL is https, so the rule's server serves through a TLS connector.
        assertTrue(started.getUrl().startsWith("https://localhost:"));
    }

    @AfterClass
    public static void serverIsStoppedAfterTheTest() {
        assertFalse(started.isStarted());
        assertTrue(started.isShutdown());
    }
}
