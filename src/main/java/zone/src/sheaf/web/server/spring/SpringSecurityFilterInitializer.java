package zone.src.sheaf.web.server.spring;

import javax.servlet.ServletContext;

import org.springframework.web.context.ServletContextAware;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.filter.DelegatingFilterProxy;

public class SpringSecurityFilterInitializer implements ServletContextAware
{
    public static final String FILTER_CHAIN_NAME = "springSecurityFilterChain";

    private String[] urlMappings = {"/*"};

    public SpringSecurityFilterInitializer()
    {
    }

    public SpringSecurityFilterInitializer(String... urlMappings)
    {
        this.urlMappings = urlMappings;
    }

    @Override
    public void setServletContext(ServletContext servletContext)
    {
        DelegatingFilterProxy filter = new DelegatingFilterProxy(FILTER_CHAIN_NAME);
        filter.setContextAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE);
        // Null dispatcher types mean REQUEST only. False places this mapping before filter
        // mappings declared in the deployment descriptor.
        servletContext.addFilter(FILTER_CHAIN_NAME, filter).addMappingForUrlPatterns(null, false, urlMappings);
    }
}
