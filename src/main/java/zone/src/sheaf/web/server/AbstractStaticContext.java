/*
 * Server context serving files from one or more root URIs, with subclasses choosing the response
 * headers for each request. By default it reports UTF-8 encoding, sends no welcome redirect (null)
 * and ignores query strings. createClasspathUri builds classpath: URIs for roots packaged on the
 * classpath.
 */
package zone.src.sheaf.web.server;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Map;

import zone.src.sheaf.web.header.Header;
import zone.src.sheaf.web.header.Headers;

public abstract class AbstractStaticContext extends AbstractServerContext {

	private URI[] roots;
	
	public AbstractStaticContext(URI root) {
		// A single root, even null, becomes a one-element array.
		this(new URI[] {root});
	}

	public AbstractStaticContext(URI[] roots) {
		// Null roots become an empty array so getResources and getFirstResource never see a null
		// array.
		this.roots = roots == null ? new URI[0] : roots;
	}

	@Override
	public Iterable<URI> getResources() {
		return Arrays.asList(roots);
	}
	
	protected URI getFirstResource() {
		// Null when the context has no roots.
		return roots.length > 0 ? roots[0] : null;
	}

	public abstract Iterable<Header> createHeaders(String contextRelativeUri, String scheme, String fullRequestUri, Headers headers, Map<String, String[]> query, String ifNoneMatch);

	public String getCharacterEncoding(String uri, Map<String, String[]> query) {
		return "UTF-8";
	}

	public String sendWelcome(String scheme, String fullRequestUri, Headers headers) {
		return null;
	}

	public boolean usesQueryString() {
		return false;
	}

	public static URI createClasspathUri(String path) {
		try {
			// "/META-INF/resources/webjars" gives classpath:/META-INF/resources/webjars;
			// characters illegal in a URI raise IllegalArgumentException.
			return new URI("classpath:" + path);
		}
		catch (URISyntaxException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
