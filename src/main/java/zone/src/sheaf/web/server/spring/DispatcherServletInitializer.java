/*
 * When given the servlet context, registers a Spring MVC DispatcherServlet backed by a new, empty
 * annotation-config application context. The servlet is mapped to "/" unless other mappings are
 * passed to the constructor.
 */
package zone.src.sheaf.web.server.spring;

import javax.servlet.ServletContext;
import javax.servlet.ServletRegistration;

import org.springframework.web.context.ServletContextAware;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

public class DispatcherServletInitializer implements ServletContextAware
{
    public static final String DISPATCHER_NAME = "dispatcher";

    private String[] urlMappings = {"/"};

    public DispatcherServletInitializer()
    {
    }

    public DispatcherServletInitializer(String... urlMappings)
    {
        this.urlMappings = urlMappings;
    }

    /**
     * Subclasses can override this to turn async support off for the registered servlet.
     */
    public boolean isAsyncSupported()
    {
        return true;
    }

    @Override
    public void setServletContext(ServletContext servletContext)
    {
        AnnotationConfigWebApplicationContext dispatcherContext = new AnnotationConfigWebApplicationContext();
        ServletRegistration.Dynamic dispatcher = servletContext.addServlet(DISPATCHER_NAME, new DispatcherServlet(dispatcherContext));
        // Load-on-startup 1 makes the container create the servlet when the app starts, instead of
        // on the first request.
        dispatcher.setLoadOnStartup(1);
        dispatcher.setAsyncSupported(isAsyncSupported());
        dispatcher.addMapping(urlMappings);
    }
}
