/*
 * Keeps a map from resolver ID to resolver that starts out filled from the resolvers of the given
 * server contexts and can be extended later. Lookups return whatever was stored last under an ID.
 */
package zone.src.sheaf.web.resource;

import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;

import zone.src.sheaf.web.server.ServerContext;
import zone.src.sheaf.web.server.resolver.ResourceResolver;

/**
 * <p>Default context implementation.</p>
 *
 */
public class ResourceResolverContextImpl
    implements ResourceResolverContext
{

    public ResourceResolverContextImpl(ServerContext... ctxs)
    {
        // Create defaults based on existing contexts
        resourceResolvers = initDefaultResolvers(ctxs);
    }

    /**
     * Contexts without a resolver are skipped. If two contexts give the same ID, the later one in
     * the argument order replaces the earlier.
     */
    private static Map<String, ResourceResolver> initDefaultResolvers(
        ServerContext... ctxs)
    {
        Map<String, ResourceResolver> result = new HashMap<>();
        for (ServerContext context : ctxs) {
            ResourceResolver resolver = context.getResourceResolver();
            if (resolver != null) {
                result.put(resolver.getId(), resolver);
            }
        }
        return result;
    }

    /**
     * Provides the resource resolver for given {@code id}.
     */
    private Map<String, ResourceResolver> resourceResolvers;

    /**
     *
     * @param resolver must not be {@code null}
     */
    public <T extends ResourceResolver> void putResolver(T resolver) {
        // Rejects null before its ID is read. A resolver with an already used ID replaces the old
        // one.
        Preconditions.checkNotNull(resolver);
        resourceResolvers.put(resolver.getId(), resolver);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends ResourceResolver> T getResolver(String id) {
        // The cast is unchecked here, so asking for the wrong T fails with a ClassCastException
        // where the caller uses the result.
        return (T) resourceResolvers.get(id);
    }

}
