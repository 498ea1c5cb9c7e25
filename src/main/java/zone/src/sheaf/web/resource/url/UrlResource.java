/*
 * Wraps a java.net.URL as a resource definition that ignores the resolver context: external form,
 * href and stream all come straight from the URL. Relative paths resolve against the wrapped URL
 * with the standard URL(context, spec) rules. Equality and hashing compare the URIs of the URLs
 * rather than the URLs themselves.
 */
package zone.src.sheaf.web.resource.url;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import zone.src.sheaf.web.header.Header;
import zone.src.sheaf.web.resource.ResourceDefinition;
import zone.src.sheaf.web.resource.ResourceResolverContext;

public class UrlResource implements ResourceDefinition {
	
	private URL url;

	public UrlResource(URL url) {
		this.url = url;
	}

	public UrlResource(String url) throws MalformedURLException {
		this.url = new URL(url);
	}

	@Override
	public String toExternalForm(ResourceResolverContext ctx) {
		return url.toExternalForm();
	}

	@Override
	public InputStream openStream(ResourceResolverContext ctx) throws IOException {
		return url.openStream();
	}

	@Override
	public String href(ResourceResolverContext ctx) {
		return url.toExternalForm();
	}
	
	@Override
	public ResourceDefinition relative(String path) throws MalformedURLException {
		Preconditions.checkNotNull(path);
		return new UrlResource(new URL(url, path));
	}
	@Override
	public int hashCode() {
		try {
			// A null url hashes to 7, which fits urlEquals treating two nulls as equal; a URL that
			// is not a valid URI throws IllegalStateException here as in equals.
			return this.url == null ? 7 : this.url.toURI().hashCode();
		}
		catch (URISyntaxException e) {
			throw new IllegalStateException(e);
		}
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof UrlResource) {
			UrlResource other = (UrlResource)obj;
			return urlEquals(url, other.url);
		}
		return false;
	}

	@Override
	public String toString() {
		return "URLResource [url=" + url + "]";
	}
	
	@Override
	public Iterable<Header> createHeaders(ResourceResolverContext ctx) {
		// Always throws, so callers must take headers for URL resources from elsewhere.
		throw new IllegalStateException("URLResource::createHeaders call not allowed, headers are external");
	}

	/**
	 * Two nulls are equal and one null is not; otherwise the URIs decide, which avoids URL.equals
	 * and the host name resolution it may perform.
	 */
	public static boolean urlEquals(URL url1, URL url2) {
		if (url1 == null) {
			return url2 == null;
		}
		try {
			return url2 != null && url1.toURI().equals(url2.toURI());
		}
		catch (URISyntaxException e) {
			throw new IllegalStateException(e);
		}
	}
}
