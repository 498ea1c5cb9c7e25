/*
 * Helpers shared by the server tests: a free port, properties for one plain connector, a temporary
 * folder with a known file, and a small REST app that reports what it saw. Tests call useFreePort
 * from a static block that comes before their SERVER field, so the port is set before the server
 * extension is built.
 */
package zone.src.sheaf.web;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.Context;

import zone.src.sheaf.properties.ApplicationProperties;
import zone.src.sheaf.properties.PropertiesInfo;
import zone.src.sheaf.web.server.ServerInfo;
import zone.src.sheaf.web.server.app.ContextPathAware;
import zone.src.sheaf.web.server.app.RestApp;

public final class TestSupport {

    private TestSupport() {
    }

    public static int freePort() {
        // Port 0 asks the OS for any free port; the socket is closed on return so the server can
        // bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Points zone.src.web.connector.port, which ServerExtension and ServerRule read, at a free port.
     */
    public static void useFreePort() {
        System.setProperty("zone.src.web.connector.port", String.valueOf(freePort()));
    }

    /**
     * One unnamed plain connector on the given port.
     */
    public static PropertiesInfo insecure(int port) {
        // The parent is the application properties, so any key not set here still falls back to
        // them and then to system properties.
        final PropertiesInfo properties = new PropertiesInfo(ApplicationProperties.PROPS);
        // This key has no connector-name part, which makes these the unnamed connector's settings.
        properties.set("${_}web.connector.port", String.valueOf(port));
        properties.set("${_}web.connector.insecure", "true");
        return properties;
    }

    /**
     * A temporary folder holding a.txt with the content "hello".
     */
    public static File tempDir() {
        try {
            // Each call makes a new folder, so tests that call it more than once get separate
            // folders.
            final File dir = Files.createTempDirectory("sheaf").toFile();
            Files.write(new File(dir, "a.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));
            return dir;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Answers GET echo/request with the context path it had at init, the client address, the
     * scheme and whether the request is secure.
     */
    public static class EchoApp extends Application implements RestApp, ContextPathAware {
        private String contextPath;
        /**
         * contextPath arrives through ContextPathAware; contextPathAtInit keeps the value seen in
         * init, so the echo shows whether the path was set before init.
         */
        private String contextPathAtInit;

        @Override
        public void setContextPath(String contextPath) {
            this.contextPath = contextPath;
        }

        @Override
        public void init(ServerInfo serverInfo) {
            // If the path were set only after init, this would stay null and the echo would begin
            // with "null".
            contextPathAtInit = contextPath;
        }

        @Override
        public String getName() {
            return "echo";
        }

        @Override
        public String[] getUrlPatterns() {
            return new String[] {"/echo/*"};
        }

        @Override
        public Application getResourceConfig() {
            return this;
        }

        @Override
        public Set<Object> getSingletons() {
            // A new Echo is built on each call and bound to this app, so it reads
            // contextPathAtInit when a request comes in.
            return Collections.singleton(new Echo(this));
        }
    }

    @Path("request")
    public static class Echo {
        private final EchoApp app;

        Echo(EchoApp app) {
            this.app = app;
        }

        @GET
        public String get(@Context HttpServletRequest request) {
            return app.contextPathAtInit + " " + request.getRemoteAddr() + " " + request.getScheme() + " " + request.isSecure();
        }
    }
}
