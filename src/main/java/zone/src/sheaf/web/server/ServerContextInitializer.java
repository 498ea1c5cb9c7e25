/*
 * Hooks run with the servlet context when it starts up and shuts down; either may fail with
 * ServletException.
 */
package zone.src.sheaf.web.server;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

public interface ServerContextInitializer {
	void onStartup(ServletContext servletContext) throws ServletException;
	void onShutdown(ServletContext servletContext) throws ServletException;
}
