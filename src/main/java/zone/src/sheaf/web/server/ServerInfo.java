/*
 * Information handed to contexts at init, chiefly a resource resolver context. That context is
 * built at construction from whatever server.getContexts() returns then, so the server's contexts
 * must exist before a ServerInfo is created.
 */
package zone.src.sheaf.web.server;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

import zone.src.sheaf.web.resource.ResourceResolverContext;
import zone.src.sheaf.web.resource.ResourceResolverContextImpl;

public class ServerInfo {
	
	private ResourceResolverContext resourceResolverContext;
	
	protected ServerInfo(Server server) {
		// A null server is rejected with NullPointerException before its contexts are read.
		Preconditions.checkNotNull(server);
		resourceResolverContext = new ResourceResolverContextImpl(server.getContexts());
	}
	
	public @Nonnull ResourceResolverContext getResourceResolverContext() {
		return resourceResolverContext;
	}
}
