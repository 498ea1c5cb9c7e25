/*
 * App context whose web apps are fixed at construction and whose static resources, if any, are
 * classpath resources looked up relative to a library class and stored as URIs. Both input arrays
 * are copied, so later changes to the caller's arrays do not reach the context. Null or empty
 * inputs are reported as empty lists.
 */
package zone.src.sheaf.web.server;

import com.google.common.base.Preconditions;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;

import javax.annotation.Nullable;

import zone.src.sheaf.web.server.app.WebApp;

public class AppContext extends AbstractAppContext {
	
	private URI[] resources;
	
	private WebApp[] apps;
	
	public AppContext(@Nullable WebApp ... webApps) {
		// Null varargs yield an empty app array.
		this.apps = webApps == null ? new WebApp[0] : Arrays.copyOf(webApps, webApps.length);
	}
	
	public AppContext(Class<?> libraryClass, @Nullable String paths, @Nullable WebApp ... webApps) {
		this(libraryClass, paths == null ? null : new String[] {paths}, webApps);
	}
	
	public AppContext(Class<?> libraryClass, @Nullable String[] paths, @Nullable WebApp ... webApps) {
		// Null or empty paths leave resources null, which getResources reports as an empty list.
		this.resources = paths == null || paths.length == 0 ? null : new URI[paths.length];
		for (int i = 0 ; paths != null && i != paths.length; ++i) {
			try {
				// Class.getResource resolves a relative name against the class's package and a
				// name starting with '/' from the classpath root.
				URL resource = libraryClass.getResource(paths[i]);
				this.resources[i] = resource == null ? null : resource.toURI();
			}
			catch (URISyntaxException e) {
				throw new IllegalArgumentException(e);
			}
			// Every path must exist; a missing one throws NullPointerException naming that path.
			Preconditions.checkNotNull(this.resources[i], "Not a valid resource: %s", paths[i]);
		}
		// Unlike the other constructor, null apps stay null here; getWebApps treats both as empty.
		this.apps = webApps == null ? null : Arrays.copyOf(webApps, webApps.length);
	}
	
	@Override
	public Iterable<URI> getResources() {
		return resources == null ? Collections.<URI>emptyList() : Arrays.asList(resources);
	}
	

	@Override
	protected Iterable<WebApp> getWebApps() {
		return apps == null ? Collections.<WebApp>emptyList() : Arrays.asList(apps);
	}
	
}
