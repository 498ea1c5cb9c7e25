package zone.src.sheaf.web;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.file.Files;

import zone.src.sheaf.properties.ApplicationProperties;
import zone.src.sheaf.properties.PropertiesInfo;

public final class TestSupport {

    private TestSupport() {
    }

    public static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Points zone.src.web.connector.port, which ServerExtension and ServerRule read, at a free port.
     */
    public static int useFreePort() {
        final int port = freePort();
        System.setProperty("zone.src.web.connector.port", String.valueOf(port));
        return port;
    }

    /**
     * One unnamed plain connector on the given port.
     */
    public static PropertiesInfo insecure(int port) {
        final PropertiesInfo properties = new PropertiesInfo(ApplicationProperties.PROPS);
        properties.set("${_}web.connector.port", String.valueOf(port));
        properties.set("${_}web.connector.insecure", "true");
        return properties;
    }

    public static File tempDir() {
        try {
            return Files.createTempDirectory("sheaf").toFile();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
