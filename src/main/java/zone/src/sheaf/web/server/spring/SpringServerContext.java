/*
 * Hosts web apps defined as beans in a Spring annotation-config context built from the given
 * config classes. installWebApps creates that context, starts it through a ContextLoaderListener
 * bound to the servlet context, and then lets the base class install every WebApp bean.
 * destroyWebApps shuts the context down through the same listener and clears both fields, so a
 * later install can start afresh. The context exists only between those two calls.
 */
package zone.src.sheaf.web.server.spring;

import com.google.common.base.Preconditions;

import java.net.URI;
import java.util.Collections;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletException;

import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

import zone.src.sheaf.web.server.AbstractAppContext;
import zone.src.sheaf.web.server.app.WebApp;

public class SpringServerContext extends AbstractAppContext
{
    private Class<?>[] configClasses;

    private AnnotationConfigWebApplicationContext appContext;

    private ContextLoaderListener loader;

    public SpringServerContext(Class<?>... configClasses)
    {
        this.configClasses = configClasses;
    }

    @Override
    protected Iterable<WebApp> getWebApps()
    {
        // Valid only after installWebApps has built the context. Before that, or after destroy,
        // appContext is null and this throws NullPointerException.
        return appContext.getBeansOfType(WebApp.class).values();
    }

    @Override
    protected void installWebApps(ServletContext servletContext) throws ServletException
    {
        initAppContext(servletContext);

        loader = new ContextLoaderListener(appContext);
        // Refreshes the context and publishes it as the root context attribute, so the beans exist
        // before the base class asks for WebApp beans.
        loader.contextInitialized(new ServletContextEvent(servletContext));
        super.installWebApps(servletContext);
    }

    @Override
    protected void destroyWebApps(ServletContext servletContext) throws ServletException
    {
        try
        {
            // loader is null if install never ran or failed before creating it.
            if (loader != null)
                loader.contextDestroyed(new ServletContextEvent(servletContext));
        }
        finally
        {
            appContext = null;
            loader = null;
        }
    }

    public WebApplicationContext getApplicationContext()
    {
        return appContext;
    }

    private void initAppContext(ServletContext servletContext)
    {
        // Installing twice without a destroy in between throws IllegalArgumentException.
        Preconditions.checkArgument(appContext == null);

        appContext = new AnnotationConfigWebApplicationContext();
        appContext.setServletContext(servletContext);
        appContext.register(configClasses);
    }

    @Override
    public Iterable<URI> getResources()
    {
        // This context contributes no static resource bases.
        return Collections.emptyList();
    }
}
