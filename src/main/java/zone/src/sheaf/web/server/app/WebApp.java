package zone.src.sheaf.web.server.app;

import java.io.IOException;

import zone.src.sheaf.web.server.ServerInfo;

/**
 * An application mounted in an app context under its URL patterns. init runs before it is
 * registered, under its name.
 */
public interface WebApp
{
    void init(ServerInfo serverInfo) throws IOException;

    String getName();

    String[] getUrlPatterns();
}
