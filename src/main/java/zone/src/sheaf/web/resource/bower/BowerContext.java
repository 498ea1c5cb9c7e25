package zone.src.sheaf.web.resource.bower;

import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import zone.src.sheaf.web.header.Header;
import zone.src.sheaf.web.header.Headers;
import zone.src.sheaf.web.resource.ResourceDefinition;
import zone.src.sheaf.web.resource.exception.NotFoundException;
import zone.src.sheaf.web.server.AbstractStaticContext;
import zone.src.sheaf.web.server.resolver.ResourceResolver;

/**
 * <p>Servlet Context for Bower resources.</p>
 *
 */
public class BowerContext
    extends AbstractStaticContext
{

    /**
     * Default {@link #setPath(String) context root} for {@link BowerContext}: <tt>{@value}</tt>.
     */
    public static final String DEFAULT_BOWER_CONTEXT_ROOT = "bower";

    /**
     * Default {@link #setPath(String)}, as a servlet context path: <tt>{@value}</tt>.
     */
    public static final String DEFAULT_BOWER_CONTEXT_ROOT_AS_PATH = '/' + DEFAULT_BOWER_CONTEXT_ROOT;

    /** The context location for holding resources and static content. */
    public static final String BOWER_RESOURCE_PATH = "/META-INF/resources/bower";

    /** The context location for holding resources and static content given as a package. */
    public static final String BOWER_PACKAGE = "META-INF.resources.bower";

    private final BowerResolver resolver;

    public BowerContext()
    {
        this(DEFAULT_BOWER_CONTEXT_ROOT);
    }

    /**
     *
     * @param path Context path of the bower resources
     */
    public BowerContext(String path)
    {
        // The resolver's hrefs point under the path the context is mounted at.
        this(path, BowerResolver.create(null, '/' + path, false));
    }

    /**
     *
     * @param path Location
     * @param resolver Resolver providing the resource versions
     */
    public BowerContext(String path, BowerResolver resolver) {
        // Content is always read from the classpath under BOWER_RESOURCE_PATH. The path only sets
        // where the context is mounted.
        super(createClasspathUri(BOWER_RESOURCE_PATH));
        setPath(path);
        this.resolver = resolver;
    }

    @Override
    public ResourceResolver getResourceResolver()
    {
        return resolver;
    }

    @Override
    public Iterable<Header> createHeaders(String contextRelativeUri, String scheme, String fullRequestUri, Headers headers, Map<String, String[]> query, String ifNoneMatch)
    {
        // The mode is read on every request, so a later setVersionUrls takes effect for following
        // requests.
        String currentVersion = resolver.version(contextRelativeUri);
        if (resolver.isVersionUrls()) {
            return createHeadersForVersionedRequest(query, currentVersion);
        } else {
            return createHeadersForEtagRequest(query, ifNoneMatch, currentVersion);
        }
    }

    private Iterable<Header> createHeadersForVersionedRequest(Map<String, String[]> parms, String currentVersion) {
        // No known version and no query: nothing identifies the content, so caching is switched
        // off completely.
        if (currentVersion == null && parms.keySet().isEmpty()) {
            // no versioning supported, no caching at all supported
            return ResourceDefinition.NO_CACHING;
        } else {
            // support versioning
            if (parms.keySet().size() != 1) {
                throw new NotFoundException();
            }
            String[] version = parms.get(BowerResolver.PARM_V);
            if (!resolver.isVersionUrls() || version == null || version.length != 1 || !version[0].equals(currentVersion)) {
                throw new NotFoundException();
            }
            return ResourceDefinition.STATIC_VERSIONED_RESOURCE_HEADERS;
        }
    }

    private Iterable<Header> createHeadersForEtagRequest(Map<String, String[]> parms, String ifNoneMatch, String currentVersion)
    {
        // ETag mode accepts no query parameters at all.
        if (!parms.keySet().isEmpty()) {
            throw new NotFoundException();
        }
        String etag = toEtag(currentVersion);
        // Plain string equality: a list of tags or a weak tag in If-None-Match never counts as a
        // match.
        if (ifNoneMatch != null && ifNoneMatch.equals(etag)) {
            return ImmutableList.of(new Header("ETag", etag), Header.HEADER_NOT_MODIFIED);
        } else {
            return Collections.singleton(new Header("ETag", etag));
        }
    }

    /**
     * Produces an ETag for a given {@code tag}.
     * <p>
     * If given {@code tag} is {@code null}, a randomly generated unique ETag is created, that never operates as a cache
     * hit.
     *
     * @param tag A string uniquely identifying a version of a resource, may be {@code null}
     *
     * @return Never {@code null}
     */
    public static String toEtag(String tag) {
        // A random UUID differs on every call, so it never matches a later If-None-Match.
        if (tag == null) {
            tag = UUID.randomUUID().toString();
        }
        // Embedded quotes are backslash-escaped and the whole value is quoted. For example, 1.2.0
        // becomes "1.2.0".
        return '"' + tag.replace("\"", "\\\"") + '"';
    }

    @Override
    public boolean usesQueryString() {
        // The query string must reach createHeaders so that the v parameter can be checked.
        return true;
    }

}
