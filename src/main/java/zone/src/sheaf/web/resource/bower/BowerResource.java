/*
 * Names a bower resource by a path relative to the bower context. It hands URL, stream and href
 * requests to whatever resolver the context holds under the bower ID. Its headers depend on
 * whether that resolver puts versions in URLs.
 */
package zone.src.sheaf.web.resource.bower;

import com.google.common.base.Preconditions;
import com.google.common.io.Files;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

import zone.src.sheaf.web.header.Header;
import zone.src.sheaf.web.resource.ResourceDefinition;
import zone.src.sheaf.web.resource.ResourceResolverContext;
import zone.src.sheaf.web.server.resolver.ResourceResolver;

/**
 * <p>Definition of a bower resource.</p>
 *
*/
public class BowerResource
    implements ResourceDefinition
{

    private String location;

    public BowerResource(String location) {
        this.location = location;
    }

    @Override
    public String toExternalForm(ResourceResolverContext ctx)
    {
        return getResolver(ctx).url(location).toExternalForm();
    }

    @Override
    public InputStream openStream(ResourceResolverContext ctx)
        throws IOException
    {
        return getResolver(ctx).stream(location);
    }

    @Override
    public String href(ResourceResolverContext ctx)
    {
        return getResolver(ctx).href(location);
    }

    protected ResourceResolver getResolver(ResourceResolverContext ctx)
    {
        return ctx.getResolver(BowerResolver.BOWER_RESOLVER_ID);
    }

    /**
     * Paths starting with a slash are taken as they are. Other paths are resolved against this
     * resource's folder, so "/jq/dist/a.js" with "b.js" gives "/jq/dist/b.js".
     */
    @Override
    public ResourceDefinition relative(String location)
    {
        Preconditions.checkNotNull(location);
        if (location.startsWith("/")) {
            return new BowerResource(location);
        } else {
            return new BowerResource(Files.simplifyPath(this.location + "/../" + location));
        }
    }

    @Override
    public Iterable<Header> createHeaders(ResourceResolverContext ctx)
    {
        // The resolver registered under the bower ID must be a BowerResolver, or this assignment
        // throws.
        BowerResolver resolver = ctx.getResolver(BowerResolver.BOWER_RESOLVER_ID);
        String version = resolver.version(location);
        if (resolver.isVersionUrls()) {
            // In URL mode, a resource with no version gets the no-caching headers.
            if (version == null) {
                return NO_CACHING;
            } else {
                return STATIC_VERSIONED_RESOURCE_HEADERS;
            }
        } else {
            // A null version makes toEtag pick a random tag, so the ETag never matches a later
            // request.
            String etag = BowerContext.toEtag(resolver.version(location));
            return Collections.singleton(new Header("ETag", etag));
        }
    }

    @Override
    public int hashCode()
    {
        // Uses the location alone, matching equals, so two resources with the same path are
        // interchangeable as map keys.
        return location.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof BowerResource) {
            BowerResource other = (BowerResource)obj;
            return location.equals(other.location);
        } else {
            return false;
        }
    }

    @Override
    public String toString()
    {
        return "BowerResource [location=" + location + "]";
    }

}
