/*
 * Static server context that serves webjar files from the classpath root
 * /META-INF/resources/webjars under a configurable context path, "webjars" by default. It pairs
 * that root with a WebjarsResolver rooted at '/' plus the path, and answers every request with the
 * shared static versioned-resource headers whatever the request holds.
 */
package zone.src.sheaf.web.resource.webjars;

import java.util.Map;

import zone.src.sheaf.web.header.Header;
import zone.src.sheaf.web.header.Headers;
import zone.src.sheaf.web.resource.ResourceDefinition;
import zone.src.sheaf.web.server.AbstractStaticContext;
import zone.src.sheaf.web.server.resolver.ResourceResolver;

public class WebjarsContext extends AbstractStaticContext {
	
	public static final String DEFAULT_WEBJARS_CONTEXT_ROOT = "webjars";
	/**
	 * Evaluates to "/webjars", the root WebjarsResolver.create() uses when no path is given.
	 */
	public static final String DEFAULT_WEBJARS_CONTEXT_ROOT_AS_PATH = '/' + DEFAULT_WEBJARS_CONTEXT_ROOT;
	public static final String WEBJARS_RESOURCE_PATH = "/META-INF/resources/webjars";
	/**
	 * Dotted form of WEBJARS_RESOURCE_PATH without its leading slash, used as the package prefix
	 * when WebjarsResolver scans the classpath.
	 */
	public static final String WEBJARS_PACKAGE = "META-INF.resources.webjars";

	private WebjarsResolver resolver;

	public WebjarsContext() {
		this(DEFAULT_WEBJARS_CONTEXT_ROOT);
	}

	public WebjarsContext(String path) {
		super(createClasspathUri(WEBJARS_RESOURCE_PATH));
		// The resolver gets no property context and a root with a leading slash, e.g. "webjars"
		// becomes "/webjars".
		resolver = WebjarsResolver.create(null, '/' + path);
		// setPath accepts only names matching the context-name pattern, so the path passed here
		// must not contain '/'.
		setPath(path);
	}

	@Override
	public ResourceResolver getResourceResolver() {
		return resolver;
	}

	@Override
	public Iterable<Header> createHeaders(String contextRelativeUri, String scheme, String fullRequestUri, Headers headers, Map<String, String[]> query, String ifNoneMatch) {
		return ResourceDefinition.STATIC_VERSIONED_RESOURCE_HEADERS;
	}
}
