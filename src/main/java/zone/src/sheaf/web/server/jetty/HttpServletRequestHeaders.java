/*
 * Adapts a servlet request to the Headers interface. A lookup returns the request's first value
 * for that name, or null when it is absent.
 */
package zone.src.sheaf.web.server.jetty;

import javax.servlet.http.HttpServletRequest;

import zone.src.sheaf.web.header.Headers;

public class HttpServletRequestHeaders implements Headers
{
    private HttpServletRequest request;

    public HttpServletRequestHeaders(HttpServletRequest request)
    {
        this.request = request;
    }

    @Override
    public String getHeaderValue(String name)
    {
        return request.getHeader(name);
    }
}
