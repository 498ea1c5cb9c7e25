package zone.src.sheaf.web;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.file.Files;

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

    public static File tempDir() {
        try {
            return Files.createTempDirectory("sheaf").toFile();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
