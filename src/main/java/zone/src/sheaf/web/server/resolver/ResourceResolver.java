/*
 * Maps a resource name to a public link, an input stream, a URL and a version string.
 */
package zone.src.sheaf.web.server.resolver;

import java.io.InputStream;
import java.net.URL;

public interface ResourceResolver
{
    String getId();

    String href(String ref);

    InputStream stream(String ref);

    URL url(String ref);

    String version(String ref);
}
