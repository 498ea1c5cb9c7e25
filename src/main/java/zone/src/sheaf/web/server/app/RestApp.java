/*
 * A web app that exposes a JAX-RS Application with its resource configuration.
 */
package zone.src.sheaf.web.server.app;

import javax.ws.rs.core.Application;

public interface RestApp extends WebApp
{
    Application getResourceConfig();
}
