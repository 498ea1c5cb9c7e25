/*
 * Callback handed a server so it can adjust that server's configuration.
 */
package zone.src.sheaf.web.server;

public interface ServerConfigurator {
	void configure(Server server);
}
