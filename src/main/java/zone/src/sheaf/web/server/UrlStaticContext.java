/*
 * Serves static content from a filesystem directory and, when ETag mode is on, builds a validator
 * for each requested resource from its last-modified time and content length. createHeaders
 * chooses between that path and the no-caching headers. createEtagHeaders resolves the request
 * path against the first resource base and opens a URL connection to read the two values. It adds
 * a not-modified marker when the client's If-None-Match equals the tag. The flag is set through a
 * plain setter and read on every request.
 */
package zone.src.sheaf.web.server;

import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zone.src.sheaf.web.header.Header;
import zone.src.sheaf.web.header.Headers;
import zone.src.sheaf.web.resource.ResourceDefinition;

public class UrlStaticContext extends AbstractStaticContext
{
    private static final Logger LOG = LoggerFactory.getLogger(UrlStaticContext.class);

    /**
     * Defaults to false, so until setUsingEtag(true) is called every response gets the no-caching
     * headers.
     */
    private boolean usingEtag;

    public UrlStaticContext(File path)
    {
        super(path.toURI());
    }

    @Override
    public Iterable<Header> createHeaders(String contextRelativeUri, String scheme, String fullRequestUri, Headers headers, Map<String, String[]> query, String ifNoneMatch)
    {
        return usingEtag ? createEtagHeaders(contextRelativeUri, ifNoneMatch) : ResourceDefinition.NO_CACHING;
    }

    protected Iterable<Header> createEtagHeaders(String uri, String ifNoneMatch)
    {
        URI resourceBase = getFirstResource();

        try
        {
            // The first character, expected to be a leading slash, is dropped so resolve treats
            // the rest as relative to the base. For example, base file:/srv/www/ with "/css/a.css"
            // gives file:/srv/www/css/a.css. An empty URI stands for the base itself.
            URL resourceURL = uri.isEmpty() ? resourceBase.toURL() : resourceBase.resolve(uri.substring(1)).toURL();
            URLConnection conn = resourceURL.openConnection();

            // For example, last-modified 1500 and length 42 give the quoted tag "1500-42".
            String etag = "\"" + conn.getLastModified() + '-' + conn.getContentLength() + "\"";
            // Reading them opened the resource; closing its stream releases the file handle.
            conn.getInputStream().close();

            // This is an exact string match only, so a list of tags or a weak tag sent by the
            // client never matches.
            if (ifNoneMatch != null && ifNoneMatch.equals(etag))
                return ImmutableList.of(new Header("ETag", etag), Header.HEADER_NOT_MODIFIED);

            return Collections.singleton(new Header("ETag", etag));
        }
        catch (IOException e)
        {
            // Any I/O failure, including a malformed URL or a missing file, falls back to the
            // no-caching headers instead of failing the request.
            LOG.warn("Could not resolve {} agains {}. Etag will not be computed", uri, resourceBase);
            return ResourceDefinition.NO_CACHING;
        }
    }

    public boolean isUsingEtag()
    {
        return usingEtag;
    }

    public void setUsingEtag(boolean etag)
    {
        usingEtag = etag;
    }

}
