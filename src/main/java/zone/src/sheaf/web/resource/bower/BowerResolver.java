package zone.src.sheaf.web.resource.bower;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

import javax.json.JsonException;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.spi.JsonProvider;

import zone.src.sheaf.properties.ApplicationProperties;
import zone.src.sheaf.utils.StringUtils;
import zone.src.sheaf.web.server.resolver.AbstractResourceResolver;
import zone.src.sheaf.web.server.resolver.ResolveException;

/**
 * <p>Resource locator for bower.</p>
 * <p>
 * The version of a resource is taken from the {@code .bower.json} of its component. It is either appended to the
 * resource location as {@code v} URL parameter or used as ETag.
 * </p>
 *
*/
public class BowerResolver
    extends AbstractResourceResolver
{

    /** Identifier for a BowerResolver */
    public static final String BOWER_RESOLVER_ID = "bower";

    /**
     * Package-visible so BowerContext can read the parameter from the query map.
     */
    static final String PARM_V = "v";
    /**
     * Gives the suffix ?v= that href appends before the encoded version.
     */
    private static final String PARM_V_ASSIGN = '?' + PARM_V + '=';
    private static final String PROP_BOWER_URLS_CACHE = "${_}bower.${ctx>.}urls.cache";
    /**
     * The provider is looked up once and shared by all instances.
     */
    private static final JsonProvider JSON_PROVIDER = JsonProvider.provider();

    /**
     * Version mode. If {@code true}, versions are appended as {@code v} URL parameter to resource locations, if
     * {@code false} versions are delivered as ETags for resources.
     */
    private boolean versionUrls;

    /**
     * Creates new bower locator.
     *
     * @param ctx context representation used in properties, may be {@code null}
     * @param root Context root, usually '/' + {@link BowerContext#DEFAULT_BOWER_CONTEXT_ROOT}, must not be {@code null}
     * @param versionUrls see {@link #versionUrls}
     */
    protected BowerResolver(String ctx, String root, boolean versionUrls) {
        // When ctx is given, it is passed as the ctx substitution for the property key. Otherwise
        // the key is resolved without it.
        super(root, BowerContext.BOWER_RESOURCE_PATH,
            ctx == null
                ? ApplicationProperties.get(PROP_BOWER_URLS_CACHE)
                : ApplicationProperties.get(PROP_BOWER_URLS_CACHE, ImmutableMap.of("ctx", ctx))
            );
        this.versionUrls = versionUrls;
    }

    /**
     * Creates a resource locator for bower.
     *
     * @return not {@code null}
     */
    public static BowerResolver create() {
        // Defaults: no ctx, root /bower, and ETag mode rather than version URLs.
        return create(null, '/' + BowerContext.DEFAULT_BOWER_CONTEXT_ROOT, false);
    }

    /**
     * Creates a resource locator for bower in the default root.
     *
     * @param versionUrls see {@link #versionUrls}
     *
     * @return not {@code null}
     */
    public static BowerResolver create(boolean versionUrls) {
        return create(null, '/' + BowerContext.DEFAULT_BOWER_CONTEXT_ROOT, versionUrls);
    }

    /**
     * Creates a resource locator for bower in given {@code ctx} and {@code root}.
     *
     * @param ctx context representation used in properties, if {@code null}, properties without neighboring context specifier are used
     * @param root context root
     * @param versionUrls see {@link #versionUrls}
     *
     * @return not {@code null}
     */
    public static BowerResolver create(String ctx, String root, boolean versionUrls) {
        return new BowerResolver(ctx, root, versionUrls);
    }

    @Override
    public String getId() {
        return BOWER_RESOLVER_ID;
    }

    /**
     * Uses URL parameter for the version of the resource. Otherwise ETag headers are returned.
     *
     * @return Value of {@link #versionUrls}.
     */
    public boolean isVersionUrls() {
        return versionUrls;
    }

    /**
     * Use {@code v} URL parameter for the version of the resource
     *
     * @param versionUrls New value for {@link #versionUrls}.
     */
    public void setVersionUrls(boolean versionUrls) {
        this.versionUrls = versionUrls;
    }

    @Override
    protected ResourceInfo load(String ref)
    {
        // ref is context-relative and its first segment is the component. For example,
        // /jquery/dist/jquery.js gives componentIdx 7 and the descriptor
        // /META-INF/resources/bower/jquery/.bower.json.
        Preconditions.checkArgument(ref.startsWith("/"), "context url should start with '/': " + ref);
        int componentIdx = ref.indexOf('/', 1);
        // A ref with a single segment such as /jquery names no file inside a component.
        if (componentIdx == -1) {
            throw new IllegalStateException("Not a valid bower resource: " + ref);
        }

        // Extract version from .bower.json or from the resource's modification time and length
        String bowerJson = BowerContext.BOWER_RESOURCE_PATH + ref.substring(0, componentIdx) + "/.bower.json";
        String version = getVersion(bowerJson, ref);

        return new ResourceInfo(ref, version);
    }

    /**
     * Every failure is wrapped in ResolveException. This includes a missing descriptor or
     * resource, which surfaces as NullPointerException, and a root that is not a JSON object.
     */
    protected String getVersion(String bowerJson, String ref) {
        try (InputStream stream = BowerResolver.class.getResourceAsStream(bowerJson);
            JsonReader reader = JSON_PROVIDER.createReader(stream);
        ){
            JsonObject bowerInfo = reader.readObject();
            JsonString version = bowerInfo.getJsonString("_release");
            if (version == null) {
                // A missing _release is an error rather than a null version.
                throw new ResolveException(bowerJson + " has no release information");
            }
            // Marker for an unreleased component. The version is then built from the resource file
            // itself, for example lastModified 1000 and length 512 give 1000.512, so it changes
            // whenever the file changes.
            if ("D-VERSION".equals(version.getString())) {
                // no version available, create from file
                URLConnection connection = BowerResolver.class.getResource(BowerContext.BOWER_RESOURCE_PATH + ref).openConnection();
                return connection.getLastModified() + "." + connection.getContentLengthLong();
            } else {
                return version.getString();
            }
        } catch (IOException | JsonException | ClassCastException | NullPointerException ex) {
            throw new ResolveException(bowerJson + " can not be read/interpreted for extracting release information", ex);
        }
    }

    @Override
    public String href(String originalRef)
    {
        ResourceInfo resInfo = getUnchecked(originalRef);
        if (versionUrls) {
            // The version is URL-encoded because it may hold reserved characters. For example,
            // root /bower, ref /jquery/x.js and version 1.2.0 give /bower/jquery/x.js?v=1.2.0.
            return getRoot() + resInfo.getRef() + PARM_V_ASSIGN + StringUtils.urlEncode(resInfo.getVersion());
        } else {
            return getRoot() + resInfo.getRef();
        }
    }

}
