package zone.src.sheaf.web.utils;

import java.io.IOException;

import zone.src.sheaf.web.server.Server;
import zone.src.sheaf.web.server.ServerConstants;

/**
 * Starts a standalone server in a separate thread.
 * 
 */
public class ServerLauncher implements ServerConstants {

    /**
     * Web server thread.
     */
    private static Thread webServerThread;

    /**
     * Starts the web server in a new thread.
     * 
     * @param server
     *            the Web server
     * @param waitForInit
     *            if true, it waits for end of initialization before continuing
     */
    public synchronized static void startServer(final Server server, boolean waitForInit) {
        // Only the first call starts a thread. Later calls do nothing, even with another server,
        // until stopServer clears the field.
        if (webServerThread == null) {
            webServerThread = new Thread() {

                @Override
                public void run() {
                    try {
                        server.init();
                        server.start();
                    } catch (IOException e) {
                        // The failure surfaces on this thread only; startServer's caller does not
                        // receive it.
                        throw new IllegalStateException(e);
                    }
                }
            };
            webServerThread.start();

            // Polls every 100 ms until the server is started or the thread has ended, as it does
            // when init or start fails. An interrupt restores the flag and ends the wait.
            while (waitForInit && !server.isStarted() && webServerThread.isAlive()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
    }

    /**
     * Stops the web server if started.
     */
    public static synchronized void stopServer() {
        if (webServerThread != null) {
            // Waits for the thread to finish. The field is cleared either way, so the next
            // startServer creates a new thread.
            webServerThread.interrupt();
            try {
                webServerThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        webServerThread = null;
    }

    static synchronized Thread _getThread() {
        return webServerThread;
    }
}
