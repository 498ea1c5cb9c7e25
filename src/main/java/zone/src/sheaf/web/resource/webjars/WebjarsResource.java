/*
 * Describes a webjar resource by a context-absolute location and delegates URL, stream and href
 * lookups to whichever resolver the given context has registered under the webjars id. Relative
 * paths resolve against the directory of the location. Equality and hashing use the exact location
 * string, and every response gets the static versioned-resource headers.
 */
package zone.src.sheaf.web.resource.webjars;

import com.google.common.base.Preconditions;
import com.google.common.io.Files;

import java.io.IOException;
import java.io.InputStream;

import zone.src.sheaf.web.header.Header;
import zone.src.sheaf.web.resource.ResourceDefinition;
import zone.src.sheaf.web.resource.ResourceResolverContext;

public class WebjarsResource implements ResourceDefinition {

	private String location;
	
	public WebjarsResource(String location) {
		this.location = location;
	}

	@Override
	public String toExternalForm(ResourceResolverContext ctx) {
		return ctx.getResolver(WebjarsResolver.WEBJARS_RESOLVER_ID).url(location).toExternalForm();
	}

	@Override
	public InputStream openStream(ResourceResolverContext ctx) throws IOException {
		return ctx.getResolver(WebjarsResolver.WEBJARS_RESOLVER_ID).stream(location);
	}

	@Override
	public String href(ResourceResolverContext ctx) {
		return ctx.getResolver(WebjarsResolver.WEBJARS_RESOLVER_ID).href(location);
	}

	@Override
	public ResourceDefinition relative(String path) {
		Preconditions.checkNotNull(path);
		// A path starting with '/' replaces the location outright.
		if (path.startsWith("/")) {
			return new WebjarsResource(path);
		}
		else {
			// Appending "/../" drops the last segment before adding path, e.g.
			// /jquery/${version}/a/b.js with ../c.css simplifies to /jquery/${version}/c.css.
			return new WebjarsResource(Files.simplifyPath(location + "/../" + path));
		}
	}
	
	@Override
	public Iterable<Header> createHeaders(ResourceResolverContext ctx) {
		return STATIC_VERSIONED_RESOURCE_HEADERS;
	}

	@Override
	public int hashCode() {
		// Consistent with equals: both use the raw string, so differently spelled paths to one
		// file count as different resources.
		return this.location.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof WebjarsResource) {
			WebjarsResource other = (WebjarsResource)obj;
			return this.location.equals(other.location);
		}
		return false;
	}

	@Override
	public String toString() {
		return "WebjarsResource [location=" + location + "]";
	}
}
