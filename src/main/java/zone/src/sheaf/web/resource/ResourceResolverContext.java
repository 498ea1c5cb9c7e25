package zone.src.sheaf.web.resource;

import zone.src.sheaf.web.server.resolver.ResourceResolver;

/**
 * <p>Provides resource resolvers.</p>
 */
public interface ResourceResolverContext {

    /**
     *
     * @param id resolver ID, never {@code null}
     *
     * @return matching resolver or {@code null} if none matches
     */
    <T extends ResourceResolver> T getResolver(String id);

}
