/*
 * Lets a component be told the context path it is mounted under.
 */
package zone.src.sheaf.web.server.app;

public interface ContextPathAware
{
    void setContextPath(String contextPath);
}
