/*
 * Contract for a context mounted on a server: its path, optional hosts, optional resource resolver
 * and resource roots, initialised through init with the server's ServerInfo.
 */
package zone.src.sheaf.web.server;

import java.io.IOException;
import java.net.URI;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import zone.src.sheaf.web.server.resolver.ResourceResolver;

public interface ServerContext {
	void init(ServerInfo serverInfo) throws IOException;

	@Nonnull
	String getPath();
	@Nullable
	String[] getHosts();
	
	/**
	 * May return null; AbstractServerContext does unless overridden.
	 */
	ResourceResolver getResourceResolver();
	
	Iterable<URI> getResources();
}
