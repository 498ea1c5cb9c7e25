/*
 * Jetty-specific server info that hands the Jetty server to the shared base.
 */
package zone.src.sheaf.web.server.jetty;

import zone.src.sheaf.web.server.ServerInfo;

class JettyServerInfo extends ServerInfo
{

    JettyServerInfo(JettyServer server)
    {
        super(server);
    }

}
