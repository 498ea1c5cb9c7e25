/*
 * Lifecycle contract for a web server: init, start, stop and destroy, with queries for its
 * contexts, connectors, URLs and ServerInfo, plus registration of configurators.
 */
package zone.src.sheaf.web.server;

import java.io.IOException;

public interface Server extends ServerConstants {
	void init() throws IOException;
	void start(boolean join) throws IOException;
	void start() throws IOException;
	void stop() throws IOException;
	boolean isStarted();
	boolean isShutdown();
	void destroy() throws IOException;
	ServerContext[] getContexts();
	String[] getConnectorNames();
	String getUrl();
	String getUrl(String name);
	ServerInfo getServerInfo();
	
	void addConfigurator(ServerConfigurator configurator);
}
