/*
 * Starts a JettyServer with a LogbackAccessLogConfigurator and checks the access log file written
 * under the config directory. startWithAccessLog adds the configurator before init and only then
 * calls start(false). One test reads the last two log lines after stopping the server. The other
 * switches the run type system property to production, for which no logback-access file exists,
 * and checks that serving still works and the log does not grow.
 */
package zone.src.sheaf.web.server.jetty;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.jetty.client.HttpClient;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import zone.src.sheaf.properties.ApplicationProperties;
import zone.src.sheaf.web.TestSupport;
import zone.src.sheaf.web.server.UrlStaticContext;
import zone.src.sheaf.web.test.client.HttpClientExtension;

@ExtendWith(HttpClientExtension.class)
class LogbackAccessLogConfiguratorTest {

    /**
     * Written by config/logback-access-testing.xml among the test resources.
     */
    static final File ACCESS_LOG = new File(ApplicationProperties.CONFIG_DIR, "access.log");

    static JettyServer startWithAccessLog() throws Exception {
        final JettyServer server = new JettyServer(TestSupport.insecure(TestSupport.freePort()), new UrlStaticContext(TestSupport.tempDir()));
        server.addConfigurator(new LogbackAccessLogConfigurator());
        server.init();
        server.start(false);
        return server;
    }

    @Test
    void writesALinePerRequest(HttpClient client) throws Exception {
        final JettyServer server = startWithAccessLog();
        try {
            client.GET(server.getUrl() + "a.txt");
            client.GET(server.getUrl() + "missing.txt");
        } finally {
            server.stop();
        }
        // The file is read only after stop, and its last two lines must match the two requests in
        // order, the missing file logged with 404.
        final List<String> lines = Files.readAllLines(ACCESS_LOG.toPath());
        assertEquals("GET /a.txt HTTP/1.1 200", lines.get(lines.size() - 2));
        assertEquals("GET /missing.txt HTTP/1.1 404", lines.get(lines.size() - 1));
    }

    @Test
    void serverServesWithoutAConfigFile(HttpClient client) throws Exception {
        // No logback-access file exists for the production run type, nor a plain one.
        System.setProperty("zone.src.runType", "production");
        // The length is taken before the server starts; an unchanged length afterwards shows
        // nothing was appended under the production run type.
        final long logLength = ACCESS_LOG.length();
        try {
            final JettyServer server = startWithAccessLog();
            try {
                assertEquals("hello", client.GET(server.getUrl() + "a.txt").getContentAsString());
            } finally {
                server.stop();
            }
            assertEquals(logLength, ACCESS_LOG.length());
        } finally {
            // Restores the testing run type so later tests run under it again.
            System.setProperty("zone.src.runType", "testing");
        }
    }
}
