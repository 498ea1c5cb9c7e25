/*
 * Resolves named resources through a Guava loading cache. Each entry is built once per name by the
 * subclass's load and holds a reference path and a version. href prefixes the reference with the
 * public root. stream and url look the reference up on the classpath under resourcePath, relative
 * to the concrete class. Load failures of type ResolveException reach callers unwrapped.
 */
package zone.src.sheaf.web.server.resolver;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.io.InputStream;
import java.net.URL;

public abstract class AbstractResourceResolver implements ResourceResolver
{
    private final String root;

    private final String resourcePath;

    private final LoadingCache<String, ResourceInfo> refs;

    public AbstractResourceResolver(String root, String resourcePath, String cacheSpec)
    {
        this.root = root;
        this.resourcePath = resourcePath;
        // A null spec becomes the empty spec, which builds a cache with default settings;
        // "maximumSize=100", for example, caps it at 100 entries.
        this.refs = CacheBuilder.from(cacheSpec == null ? "" : cacheSpec).build(new CacheLoader<String, ResourceInfo>()
        {
            @Override
            public ResourceInfo load(String key)
            {
                return AbstractResourceResolver.this.load(key);
            }
        });
    }

    /**
     * Called once per name on a cache miss. It must not return null, because Guava rejects a null
     * value with InvalidCacheLoadException.
     */
    protected abstract ResourceInfo load(String name);

    @Override
    public String href(String name)
    {
        // For example, root "/static/" and ref "app-1.js" give "/static/app-1.js".
        return root + getUnchecked(name).ref;
    }

    @Override
    public InputStream stream(String name)
    {
        // getClass() is the concrete subclass, so a path without a leading slash resolves relative
        // to that subclass's package. The result is null when nothing is found.
        return getClass().getResourceAsStream(resourcePath + getUnchecked(name).ref);
    }

    @Override
    public URL url(String name)
    {
        return getClass().getResource(resourcePath + getUnchecked(name).ref);
    }

    @Override
    public String version(String name)
    {
        return getUnchecked(name).version;
    }

    protected String getRoot()
    {
        return root;
    }

    /**
     * The cache wraps exceptions thrown by load. A ResolveException is unwrapped and rethrown so
     * callers see it directly, while other causes propagate still wrapped.
     */
    protected ResourceInfo getUnchecked(String key)
    {
        try
        {
            return refs.getUnchecked(key);
        }
        catch (UncheckedExecutionException e)
        {
            Throwable cause = e.getCause();
            if (cause instanceof ResolveException)
                throw (ResolveException) cause;
            throw e;
        }
    }

    /**
     * Immutable pair of reference path and version, cached per name.
     */
    protected final static class ResourceInfo
    {
        private final String ref;

        private final String version;

        public ResourceInfo(String ref, String version)
        {
            this.ref = ref;
            this.version = version;
        }

        public String getRef()
        {
            return ref;
        }

        public String getVersion()
        {
            return version;
        }

    }

}
