package zone.src.sheaf.web.resource;

import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.List;

import zone.src.sheaf.web.header.Header;

/**
 * <p>A definition of a resource.</p>
 */
public interface ResourceDefinition {

    /**
     * Shared immutable list for responses that must never be cached. Callers may return it
     * directly but must not modify it.
     */
    List<Header> NO_CACHING = ImmutableList.of(Header.HEADER_CACHE_NO_STORE_NO_CACHE_MUST_REVALIDATE, Header.EXPIRES_0);
    /**
     * Far-future expiry is only suitable when the URL carries the version: a new version then
     * yields a new URL, for example a different v parameter.
     */
    List<Header> STATIC_VERSIONED_RESOURCE_HEADERS = ImmutableList.of(Header.HEADER_CACHE_FAR_FUTURE_EXPIRES);

    /**
     * Serialize this resource in external form.
     *
     * @param ctx Context
     *
     * @return never {@code null}
     */
    String toExternalForm(ResourceResolverContext ctx);

    /**
     * Open stream for the resources contents.
     *
     * @param ctx Context
     *
     * @return Must be closed by the caller
     *
     * @throws IOException if any I/O error occurs
     */
    InputStream openStream(ResourceResolverContext ctx) throws IOException;

    /**
     * Produce an href for this resource.
     *
     * @param ctx Context
     *
     * @return never {@code null}
     */
    String href(ResourceResolverContext ctx);

    /**
     * Resolve/navigate relative to another resource location.
     *
     * @param location Location to resolve the given definition against
     *
     * @return never {@code null}
     *
     * @throws MalformedURLException if the resulting relative location cannot be parsed
     */
    ResourceDefinition relative(String location) throws MalformedURLException;

    /**
     * Create headers for this resource.
     *
     * @param ctx Context
     *
     *
     * @return never {@code null}, must return an immutable {@code Iterable}
     */
    Iterable<Header> createHeaders(ResourceResolverContext ctx);

}
