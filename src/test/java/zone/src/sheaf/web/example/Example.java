/*
 * Example that mounts five contexts on one Jetty server: a JAX-RS app at /app, a folder with ETags
 * at /files, bower and webjars resource contexts, and a Spring context at /spring. It calls init,
 * prints each connector's URL and then starts the server. The links app reaches the bower and
 * webjars contexts through the resolver context it is given in init.
 */
package zone.src.sheaf.web.example;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.MediaType;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

import zone.src.sheaf.web.resource.ResourceResolverContext;
import zone.src.sheaf.web.resource.bower.BowerContext;
import zone.src.sheaf.web.resource.bower.BowerResource;
import zone.src.sheaf.web.resource.webjars.WebjarsContext;
import zone.src.sheaf.web.resource.webjars.WebjarsResource;
import zone.src.sheaf.web.server.AppContext;
import zone.src.sheaf.web.server.ServerInfo;
import zone.src.sheaf.web.server.UrlStaticContext;
import zone.src.sheaf.web.server.app.RestApp;
import zone.src.sheaf.web.server.jetty.JettyServer;
import zone.src.sheaf.web.server.jetty.LogbackAccessLogConfigurator;
import zone.src.sheaf.web.server.spring.DispatcherServletInitializer;
import zone.src.sheaf.web.server.spring.SpringSecurityFilterInitializer;
import zone.src.sheaf.web.server.spring.SpringServerContext;

/**
 * Starts a server with one context of each kind; the connectors and the run mode come from -D
 * properties (see README). Argument: the folder served under /files.
 */
public class Example {

    public static void main(String[] args) throws IOException {
        // The path becomes the context's URL prefix, so LinksApp answers at app/api/links.
        final AppContext app = new AppContext(new LinksApp());
        app.setPath("app");

        // args[0] is required; with no argument this throws ArrayIndexOutOfBoundsException before
        // anything starts.
        final UrlStaticContext files = new UrlStaticContext(new File(args[0]));
        files.setPath("files");
        // With ETags on, a matching If-None-Match gets a 304, as UrlStaticContextTest checks.
        files.setUsingEtag(true);

        final SpringServerContext spring = new SpringServerContext(SpringConfig.class);
        spring.setPath("spring");

        final JettyServer server = new JettyServer(app, files, new BowerContext(), new WebjarsContext(), spring);
        server.addConfigurator(new LogbackAccessLogConfigurator());
        // init runs before the connector names and URLs are read for printing, and start comes
        // only after they are printed.
        server.init();
        for (String name : server.getConnectorNames()) {
            System.out.println("Connector " + name + ": " + server.getUrl(name));
        }
        // In debug mode this returns when a key is pressed, and the server is stopped.
        server.start();
    }

    /**
     * Answers GET api/links with the hrefs of a bower and a webjars resource.
     */
    public static class LinksApp extends Application implements RestApp {
        private ResourceResolverContext resolvers;

        @Override
        public void init(ServerInfo serverInfo) {
            // getSingletons passes this field to Links, so init has to run before it or Links
            // would get null.
            resolvers = serverInfo.getResourceResolverContext();
        }

        @Override
        public String getName() {
            return "links";
        }

        @Override
        public String[] getUrlPatterns() {
            return new String[] {"/api/*"};
        }

        @Override
        public Application getResourceConfig() {
            return this;
        }

        @Override
        public Set<Object> getSingletons() {
            // A new Links is built on each call, holding the resolver context kept in init.
            return Collections.singleton(new Links(resolvers));
        }
    }

    @Path("links")
    public static class Links {
        private final ResourceResolverContext resolvers;

        Links(ResourceResolverContext resolvers) {
            this.resolvers = resolvers;
        }

        @GET
        @Produces(MediaType.TEXT_PLAIN)
        public String get() {
            // ${version} is filled in by the webjars resolver, giving for example
            // /webjars/jquery/3.7.1/jquery.min.js as in WebjarsTest.
            return new BowerResource("/hello/hello.js").href(resolvers) + "\n"
                   + new WebjarsResource("/jquery/${version}/jquery.min.js").href(resolvers) + "\n";
        }
    }

    @Configuration
    @EnableWebMvc
    public static class SpringConfig {
        @Bean
        public RestApp links() {
            // The Spring context has its own LinksApp bean, separate from the one mounted at /app.
            return new LinksApp();
        }

        @Bean
        public DispatcherServletInitializer dispatcher() {
            return new DispatcherServletInitializer();
        }

        @Bean
        public HelloController hello() {
            return new HelloController();
        }

        @Bean
        public SpringSecurityFilterInitializer security() {
            return new SpringSecurityFilterInitializer();
        }

        /**
         * The application's own filter chain: it sets a security header on every response.
         */
        @Bean
        public Filter springSecurityFilterChain() {
            // OncePerRequestFilter runs doFilterInternal at most once for each request.
            // X-Frame-Options DENY tells browsers not to show the response inside a frame.
            return new OncePerRequestFilter() {
                @Override
                protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
                    throws ServletException, IOException {
                    response.setHeader("X-Frame-Options", "DENY");
                    // The header is set before the chain goes on, so it is in place before
                    // anything later writes the response.
                    chain.doFilter(request, response);
                }
            };
        }
    }

    @RestController
    public static class HelloController {
        @GetMapping("/hello")
        public String hello() {
            return "Hello from Spring MVC\n";
        }
    }
}
