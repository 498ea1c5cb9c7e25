/*
 * Runs an embedded Jetty server built from property settings and a set of server contexts. The
 * flow is: construct, call init to build and open one connector per configured name, then call
 * start to build one handler per context, run any registered configurators and start Jetty.
 * Connectors are plain HTTP/1.1 plus cleartext HTTP/2, or TLS with ALPN and HTTP/2 when ALPN can
 * be loaded. Static contexts are served through a resource servlet whose caching and redirect
 * headers come from the context. Servlet-based contexts become web applications whose context
 * initializer runs during Jetty's configuration phase.
 */
package zone.src.sheaf.web.server.jetty;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.primitives.Ints;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import org.eclipse.jetty.alpn.server.ALPNServerConnectionFactory;
import org.eclipse.jetty.http.HttpContent;
import org.eclipse.jetty.http.HttpField;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpScheme;
import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.http.PreEncodedHttpField;
import org.eclipse.jetty.http2.HTTP2Cipher;
import org.eclipse.jetty.http2.server.HTTP2CServerConnectionFactory;
import org.eclipse.jetty.http2.server.HTTP2ServerConnectionFactory;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.server.AbstractNetworkConnector;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.ForwardedRequestCustomizer;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.ProxyConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.ResourceService;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.HandlerWrapper;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.Loader;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.webapp.AbstractConfiguration;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zone.src.sheaf.properties.ApplicationProperties;
import zone.src.sheaf.properties.PropertiesInfo;
import zone.src.sheaf.web.header.Header;
import zone.src.sheaf.web.resource.exception.AbstractResourceException;
import zone.src.sheaf.web.resource.exception.NotFoundException;
import zone.src.sheaf.web.server.AbstractServletBasedContext;
import zone.src.sheaf.web.server.AbstractStaticContext;
import zone.src.sheaf.web.server.AppContext;
import zone.src.sheaf.web.server.Server;
import zone.src.sheaf.web.server.ServerConfigurator;
import zone.src.sheaf.web.server.ServerContext;
import zone.src.sheaf.web.server.ServerContextInitializer;
import zone.src.sheaf.web.server.ServerException;
import zone.src.sheaf.web.server.ServerInfo;

public class JettyServer implements Server {

    private static final Logger LOG = LoggerFactory.getLogger(JettyServer.class);

    /**
     * Init parameter names that Jetty's DefaultServlet reads; each context handler built in
     * createContext sets them.
     */
    private static final String PARM_DIR_ALLOWED        = "org.eclipse.jetty.servlet.Default.dirAllowed";
    private static final String PARM_USE_FILE_MAPPED_BUFFER = "org.eclipse.jetty.servlet.Default.useFileMappedBuffer";
    private static final String PARM_ACCEPT_RANGES  = "org.eclipse.jetty.servlet.Default.acceptRanges";
    private static final String PARM_WELCOME_SERVLETS  = "org.eclipse.jetty.servlet.Default.welcomeServlets";

    private PropertiesInfo properties;
    /**
     * One entry per context; start turns entry i into handler i, in the same order.
     */
    private ServerContext[]           contexts;
    private String propertyPrefix;
    private Boolean interactive;
    /**
     * Stays null until start builds it, so getServerInfo returns null before then.
     */
    private JettyServerInfo            serverInfo;
    /**
     * Volatile because isStarted and isShutdown may read it from threads other than the one that
     * runs init, start and stop; it is null until init.
     */
    private volatile org.eclipse.jetty.server.Server server;
    /**
     * Set only in the finally block of stop, so it becomes true even when stopping throws.
     */
    private volatile boolean shutdown;
    /**
     * Created on first addConfigurator; start runs the configurators in the order they were added.
     */
    private List<ServerConfigurator> configurators;

    @SuppressWarnings("null")
    public JettyServer(ServerContext... serverContexts) {
        // Uses the application-wide properties and leaves interactive unset, so start falls back
        // to the debug flag.
        this(ApplicationProperties.PROPS, serverContexts, null);
    }

    public JettyServer(PropertiesInfo properties, @Nonnull ServerContext serverContext) {
        this(properties, new ServerContext[]{serverContext});
        // Throws NullPointerException for a null context, but only after the delegate constructor
        // has run and logged the mode.
        Preconditions.checkNotNull(serverContext);
    }

    public JettyServer(PropertiesInfo properties, ServerContext... serverContexts) {
        this(properties, serverContexts, null);
    }

    public JettyServer(PropertiesInfo properties, ServerContext serverContext, Boolean interactive) {
        this(properties, new ServerContext[]{serverContext}, interactive);
    }

    /**
     * Only the array is null-checked; null properties fail at the prefix lookup just below. The
     * mode is logged here, before any Jetty object exists.
     */
    public JettyServer(PropertiesInfo properties, ServerContext[] serverContexts, Boolean interactive) {
        Preconditions.checkNotNull(serverContexts);
        this.properties = properties;
        this.contexts = serverContexts;
        propertyPrefix    = properties.getPrefix();
        this.interactive       = interactive;

        logStatus();
    }

    @Override
    public ServerContext[] getContexts() {
        return contexts;
    }

    @Override
    public ServerInfo getServerInfo() {
        return serverInfo;
    }

    @Override
    public void addConfigurator(ServerConfigurator serverConfigurator) {
        if (configurators==null) {
            configurators = new ArrayList<ServerConfigurator>();
        }
        configurators.add(serverConfigurator);
    }

    /**
     * Testing takes precedence over debug; if neither flag is set the properties must report
     * production, or construction fails with IllegalStateException.
     */
    private void logStatus() {
        final String status;
        if (properties.isTesting()) {
            status = "TESTING";
        } else if (properties.isDebug()) {
            status = "DEBUG";
        } else {
            Preconditions.checkState(properties.isProduction());
            status = "PRODUCTION";
        }

        LOG.info("Server {}* started in {} mode", propertyPrefix, status);
    }

    @Override
    public boolean isStarted() {
        // Copies the volatile field once so the null check and the call use the same instance.
        final org.eclipse.jetty.server.Server theServer = server;
        return theServer != null && theServer.isStarted();
    }

    @Override
    public boolean isShutdown() {
        final org.eclipse.jetty.server.Server theServer = server;
        // A Jetty server that failed to start also counts as shut down, even though stop was never
        // called.
        return shutdown || (theServer != null && theServer.isFailed());
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    @Override
    public void init() throws IOException {
        // init must run before start, which uses this server. With no connector names configured,
        // initConnectors throws IllegalArgumentException.
        server = new org.eclipse.jetty.server.Server();
        initConnectors(server);
        // open all of the connectors before starting the server
        for (final AbstractNetworkConnector conn : Iterables.filter(
                     Arrays.asList(server.getConnectors()), AbstractNetworkConnector.class)) {
            // Opening binds each listening socket now, so a port that is already in use fails here
            // in init rather than during start.
            conn.open();
        }
    }

    @Override
    public void start() throws IOException {
        start(true);
    }

    @Override
    public void start(boolean wait) throws IOException {
        try {
            // Every context is initialised and turned into a handler before any configurator runs.
            // This order lets a configurator wrap the finished handler list through wrapHandler.
            final Handler[] webContexts = initWebAppContexts();
            final HandlerList requestHandlers = new HandlerList();
            requestHandlers.setHandlers(webContexts);
            server.setHandler(requestHandlers);
            // Registers Jetty's JVM shutdown hook, so the server is also stopped when the process
            // exits.
            server.setStopAtShutdown(true);

            runConfigurators();
            // An explicit interactive setting wins; when none was given, debug mode turns on the
            // keypress-to-stop loop.
            startServer(interactive==null ? properties.isDebug() : interactive, wait);
        } catch (RuntimeException e) {
            // Unchecked exceptions pass through unchanged; only checked ones are wrapped in
            // ServerException.
            throw e;
        } catch (Exception e) {
            throw new ServerException(e);
        }
    }

    private void runConfigurators() {
        if (configurators!=null) {
            for (ServerConfigurator configurator : configurators) {
                configurator.configure(this);
            }
        }
    }

    public void wrapHandler (HandlerWrapper handler) {
        // insertHandler puts the wrapper between the server and its current handler. It therefore
        // has to be called after start sets the handler list, which is the case for configurators.
        server.insertHandler(handler);
    }

    @Override
    public void stop() {
        try {
            // Order matters: stop Jetty, wait for its threads to finish, release the sockets that
            // init opened, then destroy the server.
            server.stop();

            server.join();

            for (final AbstractNetworkConnector conn : Iterables.filter(
                        Arrays.asList(server.getConnectors()), AbstractNetworkConnector.class)) {
                conn.close();
            }

            server.destroy();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new ServerException(e);
        } finally {
            shutdown = true;
        }
    }

    @Override
    public void destroy() {}

    protected void initConnectors(org.eclipse.jetty.server.Server server) {
        // A single configuration is shared by all connectors. Settings that createConnector
        // applies to it, such as the secure port or the forwarded-header customizer, affect every
        // connector, and the last secure port set wins.
        final HttpConfiguration httpConfig = new HttpConfiguration();

        final String[] names = getConnectorNames();
        // getConnectorNames returns at least one entry, even if it is null, so this check fails
        // only for an empty split result.
        Preconditions.checkArgument(names.length>=1, "No connectors defined for JettyServer");
        final List<Connector> connectors = new ArrayList<>(names.length * 2);

        for (int idx=0; idx!=names.length; idx++) {
            final ServerConnector connector = createConnector(server, httpConfig, names[idx]);
            connectors.add(connector);
        }

        server.setConnectors(connectors.toArray(new Connector[connectors.size()]));
    }

    protected ServerConnector createConnector(final org.eclipse.jetty.server.Server server, HttpConfiguration httpConfig, String connectorName) {
        // Each per-connector property lookup passes the connector name as a substitution. A null
        // name means no substitutions and plain property keys.
        final Map<String, String> substitutes = connectorName==null ? null : ImmutableMap.of(SUBST_CONNECTOR, connectorName);

        boolean insecure = Boolean.valueOf(properties.get(WEB_CONNECTOR_INSECURE, substitutes));
        int port = getPort(properties, insecure, substitutes);
        // Missing or non-numeric values become null here. A secure connector with no explicit
        // secure port uses its own port, e.g. TLS on 8443 gives secure port 8443. An insecure
        // connector with no setting leaves the shared secure port unchanged.
        Integer securePort = Ints.tryParse(Strings.nullToEmpty(properties.get(WEB_CONNECTOR_SECURE_PORT, substitutes)));
        if (securePort==null && !insecure) {
            securePort = Integer.valueOf(port);
        }
        if (securePort!=null) {
            httpConfig.setSecurePort(securePort);
        }

        if (Boolean.valueOf(properties.get(WEB_CONNECTOR_FORWARDED, substitutes))) {
            httpConfig.addCustomizer(new ForwardedRequestCustomizer());
        }

        boolean proxyProtocol = Boolean.valueOf(properties.get(WEB_CONNECTOR_PROXY_PROTOCOL, substitutes));
        // -1 leaves the acceptor and selector counts to Jetty's own defaults when the property is
        // missing or not a number.
        int acceptors = Optional.fromNullable(Ints.tryParse(Strings.nullToEmpty(properties.get(WEB_CONNECTOR_ACCEPTORS, substitutes)))).or(-1);
        int selectors = Optional.fromNullable(Ints.tryParse(Strings.nullToEmpty(properties.get(WEB_CONNECTOR_SELECTORS, substitutes)))).or(-1);

        ServerConnector connector = insecure
                                    ? createConnector(server, acceptors, selectors, httpConfig, proxyProtocol, substitutes)
                                    : createSslConnector(server, acceptors, selectors, httpConfig, proxyProtocol, substitutes);

        connector.setPort(port);

        // Idle timeout in milliseconds, defaulting to 30000 when the property is unset or
        // unparsable.
        int maxIdleTime = Optional.fromNullable(Ints.tryParse(
                              Strings.nullToEmpty(properties.get(WEB_CONNECTOR_MAX_IDLE_TIME, substitutes)))).or(30000);
        connector.setIdleTimeout(maxIdleTime);
        String bindHost = properties.get(WEB_CONNECTOR_BIND_HOST, substitutes);
        // A null bind host makes Jetty listen on all interfaces.
        connector.setHost(bindHost);
        connector.setName(connectorName);

        return connector;
    }

    protected ServerConnector createConnector(final org.eclipse.jetty.server.Server server, int acceptors, int selectors, HttpConfiguration httpConfig,
                                            boolean proxyProtocol, Map<String, String> substitutes) {
        // HTTP/1.1 and cleartext HTTP/2 connection factories
        final List<ConnectionFactory> factories = new ArrayList<>(3);
        // The PROXY protocol factory must come first so it reads the proxy preamble before any
        // HTTP bytes.
        if (proxyProtocol) {
            factories.add(new ProxyConnectionFactory());
        }

        // For plain connectors behind a proxy that terminates TLS. The configuration is copied
        // first, so the customizer does not leak into the shared configuration used by other
        // connectors. It is inserted at index 0 so it marks the request secure before any other
        // customizer runs.
        if (Boolean.valueOf(properties.get(WEB_CONNECTOR_PROXY_SECURE_CHANNEL, substitutes))) {
            httpConfig = new HttpConfiguration(httpConfig);
            httpConfig.getCustomizers().add(0, new ProxySecureRequestCustomizer(
                                                Optional.fromNullable(Ints.tryParse(Strings.nullToEmpty(properties.get(WEB_CONNECTOR_HSTS_MAX_AGE, substitutes)))).or(-1),
                                                Boolean.valueOf(properties.get(WEB_CONNECTOR_HSTS_INCLUDE_SUBDOMAINS, substitutes))));
        }
        final HttpConnectionFactory http1 = new HttpConnectionFactory(httpConfig);
        factories.add(http1);
        // Each connection first speaks HTTP/1.1; the cleartext HTTP/2 factory is available for
        // connections that upgrade or use the HTTP/2 preface.
        factories.add(new HTTP2CServerConnectionFactory(httpConfig));

        return new ServerConnector(server, null, null, null, acceptors, selectors, factories.toArray(new ConnectionFactory[factories.size()]));
    }

    private ServerConnector createSslConnector(final org.eclipse.jetty.server.Server server, int acceptors, int selectors,
            HttpConfiguration httpConfig, boolean proxyProtocol, Map<String, String> substitutes) {
        // The keystore and passwords come from the global properties, not the per-connector
        // substitutions, so all TLS connectors share the same key material.
        final SslContextFactory sslContextFactory = createSslContextFactory(properties);
        sslContextFactory.setRenegotiationAllowed(false);
        sslContextFactory.setExcludeCipherSuites(new String[] {"TLS_DHE_RSA_WITH_.*SHA.*", "TLS_RSA_WITH_3DES_EDE_CBC_SHA"});

        // HTTPS uses its own copy of the configuration, so the secure-request customizer and HSTS
        // apply only to this connector.
        final HttpConfiguration httpsConfig = getHttpsConfig(httpConfig, substitutes);
        final HttpConnectionFactory http1 = new HttpConnectionFactory(httpsConfig);

        final ServerConnector connector;

        final List<ConnectionFactory> factories = new ArrayList<>(5);
        if (proxyProtocol) {
            factories.add(new ProxyConnectionFactory());
        }
        // The ALPN check constructs a throwaway factory for each secure connector that is built.
        if (isAlpnAvailable()) {
            LOG.info("ALPN and HTTP/2 support enabled on secure port");

            // HTTP/2 from https config
            final HTTP2ServerConnectionFactory http2 = new HTTP2ServerConnectionFactory(httpsConfig);

            // ALPN
            final ALPNServerConnectionFactory alpn = new ALPNServerConnectionFactory();
            // Clients that do not negotiate a protocol through ALPN fall back to HTTP/1.1.
            alpn.setDefaultProtocol(http1.getProtocol());
            // The chain runs TLS, then ALPN negotiation, then HTTP/2 or HTTP/1.1. The TLS factory
            // is told to hand decrypted bytes to the ALPN factory by naming its protocol.
            final SslConnectionFactory ssl = new SslConnectionFactory(sslContextFactory, alpn.getProtocol());

            factories.add(ssl);
            factories.add(alpn);
            factories.add(http2);
            factories.add(http1);
            connector = new ServerConnector(server, null, null, null, acceptors, selectors, factories.toArray(new ConnectionFactory[factories.size()]));
        } else {
            // no ALPN / HTTP/2 on boot classpath
            LOG.warn("For ALPN and HTTP/2 support you need the alpn-boot.jar on the boot classpath. Now running slow in HTTP/1.1 mode");
            // Without ALPN, TLS hands connections straight to HTTP/1.1.
            final SslConnectionFactory ssl = new SslConnectionFactory(sslContextFactory, HttpVersion.HTTP_1_1.asString());
            factories.add(ssl);
            factories.add(http1);
            connector = new ServerConnector(server, null, null, null, acceptors, selectors, factories.toArray(new ConnectionFactory[factories.size()]));
        }
        return connector;
    }

    protected HttpConfiguration getHttpsConfig(HttpConfiguration httpConfig, Map<String, String> substitutes) {
        final HttpConfiguration httpsConfig = new HttpConfiguration(httpConfig);
        // The first argument enables SNI host checking. A max age that is missing or unparsable
        // becomes -1, which sends no HSTS header; otherwise the header is sent, with
        // includeSubDomains when that flag is true.
        httpsConfig.getCustomizers().add(0, new SecureRequestCustomizer(
                                             true,
                                             Optional.fromNullable(Ints.tryParse(Strings.nullToEmpty(properties.get(WEB_CONNECTOR_HSTS_MAX_AGE, substitutes)))).or(-1),
                                             Boolean.valueOf(properties.get(WEB_CONNECTOR_HSTS_INCLUDE_SUBDOMAINS, substitutes))));
        return httpsConfig;
    }

    public static SslContextFactory createSslContextFactory(PropertiesInfo properties) {
        String keystore = getKeyStore(properties);

        // The key manager password falls back to the keystore password, which itself falls back to
        // a built-in value when unset.
        final String keystorePw = Optional.fromNullable(properties.get(WEB_KEYSTORE_PW)).or("password");
        final String keymanagerPw = Optional.fromNullable(properties.get(WEB_KEYMANAGER_PW)).or(keystorePw);

        final SslContextFactory sslContextFactory = new SslContextFactory();
        sslContextFactory.setKeyStorePath(keystore);
        sslContextFactory.setKeyStorePassword(keystorePw);
        sslContextFactory.setKeyManagerPassword(keymanagerPw);
        // The same store serves as both keystore and truststore, with the same password.
        sslContextFactory.setTrustStorePath(keystore);
        sslContextFactory.setTrustStorePassword(keystorePw);
        // Sorts cipher suites so that ones acceptable to HTTP/2 are preferred.
        sslContextFactory.setCipherComparator(HTTP2Cipher.COMPARATOR);
        return sslContextFactory;
    }

    private Handler wrapWithSecurityHandler(Handler handler) {
        // One path spec applies to every context, because this lookup uses no connector
        // substitution.
        final String pathSpec = properties.get(WEB_CONFIDENTIAL_PATHS);
        if (pathSpec!=null) {
            final ConstraintSecurityHandler security = new ConstraintSecurityHandler();

            final Constraint constraint = new Constraint();
            // CONFIDENTIAL requires a secure channel. Jetty redirects matching requests that
            // arrive over an insecure connection to the configured secure port.
            constraint.setDataConstraint(Constraint.DC_CONFIDENTIAL);

            final ConstraintMapping mapping = new ConstraintMapping();
            mapping.setPathSpec(pathSpec);
            mapping.setConstraint(constraint);

            security.addConstraintMapping(mapping);
            security.setHandler(handler);

            return security;
        } else {
            return handler;
        }
    }

    /**
     * Repeats the port resolution of createConnector without building anything, so callers can
     * find a connector's port before init.
     */
    public int getConnectorPort(String connectorName) {
        final Map<String, String> substitutes = connectorName==null ? null : ImmutableMap.of(SUBST_CONNECTOR, connectorName);
        boolean insecure = Boolean.valueOf(properties.get(WEB_CONNECTOR_INSECURE, substitutes));
        return getPort(properties, insecure, substitutes);
    }

    public static int getDefaultPort(PropertiesInfo properties, boolean insecure) {
        return getPort(properties, insecure, null);
    }

    private static int getPort(PropertiesInfo properties, boolean insecure, Map<String, String> substitutes) {
        // Missing or non-numeric port values fall back to the default for the connector type; for
        // example, "abc" on an insecure connector gives DEFAULT_INSECURE_PORT.
        return Optional.fromNullable(Ints.tryParse(Strings.nullToEmpty(properties.get(WEB_CONNECTOR_PORT, substitutes)))).or(insecure ? DEFAULT_INSECURE_PORT : DEFAULT_SECURE_PORT);
    }

    @Override
    public String[] getConnectorNames() {
        final String connectorsProperty = properties.get(WEB_CONNECTORS);
        if (connectorsProperty==null) {
            // With no connector list, there is a single unnamed connector, shown as null, whose
            // properties use the plain keys.
            return new String[] {null};
        } else {
            // Splits on commas and trailing whitespace only. "a, b" gives a and b, while "a,,b"
            // gives a, null and b. Leading whitespace on the first name is kept, and trailing
            // empty entries are dropped by split.
            final String[] result = connectorsProperty.split(",\\s*");
            final HashSet<String> names = new HashSet<String>();
            for (int i=0; i!=result.length; i++) {
                if (result[i].isEmpty()) {
                    // An empty entry becomes the unnamed connector, so two empty entries, or one
                    // plus a missing list elsewhere, count as the same name.
                    result[i] = null;
                }
                // A repeated name throws, so each name maps to exactly one connector and port.
                if (!names.add(result[i])) {
                    throw new IllegalArgumentException("Duplicate ${_}web.connectors defined (" + result[i] + "): " + connectorsProperty);
                }
            }
            return result;
        }
    }

    protected static String getKeyStore(PropertiesInfo properties) {
        // Lookup order is the explicit property, then keystore.jks in the config directory, then a
        // keystore.jks resource next to this class.
        String keystore = properties.get(WEB_KEYSTORE);
        if (keystore==null) {
            final File keystoreFile = new File(properties.getConfigDir(), "keystore.jks");
            if (keystoreFile.exists()) {
                keystore = keystoreFile.getAbsolutePath();
            } else {
                keystore = JettyServer.class.getResource("keystore.jks").toExternalForm();
            }
        }
        return keystore;
    }

    public static boolean isAlpnAvailable() {
        try {
            // The factory's constructor throws IllegalStateException when no ALPN implementation
            // can be loaded; that exception is the only one treated as meaning "unavailable".
            new ALPNServerConnectionFactory(); // throws exception when not available
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    private void startServer(boolean interactive, boolean wait) throws Exception {
        LOG.info(">>> STARTING EMBEDDED JETTY SERVER");
        if (interactive) {
            LOG.info(">>> PRESS ANY KEY TO STOP");
        }
        // In interactive mode, start returns only after a key is pressed and the server has
        // stopped and been destroyed.
        server.start();
        if (interactive) {
            // Polls standard input every 500 ms. Any available byte, or an interrupt, ends the
            // wait and stops the server.
            while (System.in.available() == 0) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    break;
                }
            }
            server.stop();
        }

        // When neither flag is set, the method returns right after Jetty starts, and the caller
        // must call stop later. Otherwise this thread blocks until the server stops and then
        // destroys it.
        if (interactive || wait) {
            try {
                server.join();
            } catch (InterruptedException e) {
                // An interrupt, such as ServerLauncher.stopServer sends, stops the server.
                server.stop();
            }
            server.destroy();
        }
    }

    private Handler[] initWebAppContexts() throws IOException, URISyntaxException, ServletException {
        final Handler[] webContexts = new Handler[contexts.length];
        // Built before the contexts are initialised so each context receives it in init.
        this.serverInfo = new JettyServerInfo(this);

        // All contexts are initialised before any handler is built, so a context's init never sees
        // a partly built server.
        for (int idx=0; idx!=contexts.length; idx++) {
            final ServerContext serverContext = contexts[idx];
            serverContext.init(serverInfo);
        }

        for (int idx=0; idx!=contexts.length; idx++) {
            final ServerContext serverContext = contexts[idx];
            if (serverContext instanceof AbstractStaticContext) {
                webContexts[idx] = createContext((AbstractStaticContext) serverContext);
            } else {
                // Each context must be either a static context or a servlet-based one; any other
                // type fails with IllegalArgumentException.
                Preconditions.checkArgument(serverContext instanceof AbstractServletBasedContext);
                webContexts[idx] = createContext((AbstractServletBasedContext) serverContext);
            }
        }
        return webContexts;
    }

    private Handler createContext (ServerContext context) throws IOException {
        // Static contexts need only a plain servlet handler; servlet-based contexts become full
        // web applications.
        final ServletContextHandler webContext = context instanceof AbstractStaticContext ? new ServletContextHandler() : new WebAppContext();

        // File-mapped buffers are used only when the application is not in debug mode. Directory
        // listings, range requests and welcome servlets are always off.
        webContext.setInitParameter(PARM_USE_FILE_MAPPED_BUFFER, String.valueOf(!ApplicationProperties.isDebug()));
        webContext.setInitParameter(PARM_DIR_ALLOWED, String.valueOf(false));
        webContext.setInitParameter(PARM_ACCEPT_RANGES, String.valueOf(false));
        webContext.setInitParameter(PARM_WELCOME_SERVLETS, String.valueOf(false));
        webContext.setWelcomeFiles(new String[] {});
        webContext.setVirtualHosts(context.getHosts());
        // A context path of "" gives "/", the root context, and "app" gives "/app".
        final String contextPath = "/" + context.getPath();
        webContext.setContextPath(contextPath);

        if (webContext instanceof WebAppContext) {
            configureResources(webContext, context);
            // Takes Jetty's default configuration classes for this server and adds one more slot
            // for the initializer configuration. That configuration therefore runs after all the
            // defaults.
            final Configuration.ClassList configClasses = Configuration.ClassList.serverDefault(server);
            final Configuration[] configurations = new Configuration[configClasses.size()+1];
            int idx = 0;
            for (String configClass : configClasses) {
                try {
                    // Each default configuration is created by reflection. A class that cannot be
                    // loaded or instantiated aborts context creation with IllegalStateException.
                    configurations[idx++] = (Configuration) Loader.loadClass(getClass(), configClass).newInstance();
                } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            configurations[idx++] = new ServerContextInitializerConfiguration(((AbstractServletBasedContext)context).getInitializer());
            ((WebAppContext)webContext).setConfigurations(configurations);
        } else {
            // Every request path of a static context goes to the resource servlet, which resolves
            // files against the context's resource URIs.
            webContext.addServlet(new ServletHolder("default", new ResourceServlet((AbstractStaticContext)context)), "/");
        }
        // The context handler is then optionally wrapped in the confidential-path security
        // handler.
        webContext.setServer(server);
        return wrapWithSecurityHandler(webContext);
    }

    /**
     * Runs a context's initializer as one step of Jetty's web application configuration, and its
     * shutdown hook when the application is torn down. A null initializer makes both steps do
     * nothing.
     */
    public static class ServerContextInitializerConfiguration extends AbstractConfiguration {
        private ServerContextInitializer initializer;
        public ServerContextInitializerConfiguration(ServerContextInitializer initializer) {
            this.initializer = initializer;
        }

        @Override
        public void configure (WebAppContext context) throws ServletException {
            // Extended listener types let the initializer register listener kinds that the servlet
            // API would otherwise reject during startup. The flag is turned off again in finally,
            // even if onStartup throws.
            context.getServletContext().setExtendedListenerTypes(true);
            try {
                if (initializer!=null) {
                    initializer.onStartup(context.getServletContext());
                }
            } finally {
                context.getServletContext().setExtendedListenerTypes(false);
            }
        }

        @Override
        public void destroy (WebAppContext context) throws ServletException {
            if (initializer!=null) {
                initializer.onShutdown(context.getServletContext());
            }
        }
    }

    private void configureResources(final ServletContextHandler webContext, ServerContext context) throws IOException {
        // Insertion order decides lookup priority in the resource collection, and duplicate
        // resources are kept only once.
        final Collection<Resource> jettyResources = new LinkedHashSet<Resource>();
        for (URI resource : context.getResources()) {
            jettyResources.add(webContext.newResource(resource));
        }

        if (!jettyResources.isEmpty()) {
            webContext.setBaseResource(new ResourceCollection (jettyResources.toArray(new Resource[jettyResources.size()])));
            LOG.debug("WebResources for context {}: {}", context.getPath(), jettyResources);
        } else {
            // A context with no resources still gets a base resource, the shared empty one, so the
            // web application has somewhere to resolve against.
            webContext.setBaseResource(webContext.newResource(AppContext.EMPTY_RESOURCE));
            LOG.debug("WebResources for context {}: []", context.getPath());
        }
    }

    /**
     * Returns a link to the first connector.
     */
    @Override
    public String getUrl() {
        // Uses the first configured connector, which is the unnamed one (null) when no list is
        // configured.
        return getUrl(getConnectorNames()[0]);
    }

    @Override
    public String getUrl(String connectorName) {
        final Map<String, String> substitutes = connectorName==null ? null : ImmutableMap.of(SUBST_CONNECTOR, connectorName);
        boolean insecure = Boolean.valueOf(properties.get(WEB_CONNECTOR_INSECURE, substitutes));
        int thePort = getPort(properties, insecure, substitutes);
        // Rejects ports below 1, e.g. a configured 0.
        Preconditions.checkArgument(thePort >=1, "Not a valid port number: " + thePort);
        String hostName = properties.get(WEB_CONNECTOR_BIND_HOST, substitutes);
        if (hostName==null || hostName.trim().isEmpty()) {
            hostName = LOCALHOST;
        }
        // Omits the port only for the scheme's standard port. For example, an insecure connector
        // on 8080 with no bind host gives the HTTP scheme constant, then LOCALHOST, then ":8080/".
        // An insecure connector on 80 drops the port part.
        boolean isDefaultPort = (insecure && thePort==80) || (!insecure && thePort==443);
        return (insecure ? HTTP_SCHEME : HTTPS_SCHEME) +  hostName + (isDefaultPort ? "" : (":" + thePort)) + "/";
    }

    /**
     * Replaces Jetty's conditional-request handling for static contexts. The context decides the
     * response headers, 304 and 301 responses, and welcome redirects.
     */
    private static final class CustomResourceService extends ResourceService {
        private AbstractStaticContext context;

        private CustomResourceService(AbstractStaticContext context) {
            this.context= context;
        }

        @Override
        protected boolean passConditionalHeaders(HttpServletRequest request, HttpServletResponse response, HttpContent content) throws IOException {
            // Pass If-None-Match to the AppContext to allow it to determine if an
            // ETag was generated by the client that matches the current ETag
            final String ifNoneMatch = request.getHeader(HttpHeader.IF_NONE_MATCH.asString());
            // The parameter map is read only for contexts that vary by query string. Otherwise
            // null is passed on.
            final Map<String, String[]> query = context.usesQueryString() ? request.getParameterMap() : null;
            String requestUri = request.getRequestURI();
            // The path inside the context is taken from the raw request URI. The request URI with
            // its query string appended is also passed on, so the context sees the full address.
            String contextRelativeUri = getContextRelativeUri(context.getPath(), requestUri);
            String queryString = request.getQueryString();
            requestUri += queryString==null ? "" : ("?" + queryString);

            try {
                if (contextRelativeUri==null) {
                    // A URI outside this context's path is answered like any other resource
                    // exception, using the status that the exception carries.
                    throw new NotFoundException();
                }
                return passConditionalHeaders(request, response, contextRelativeUri, requestUri, query, ifNoneMatch);
            } catch (AbstractResourceException e) {
                final Response.Status status = e.getStatus();
                // Returning false tells Jetty that the response is complete and no content should
                // be written.
                response.sendError(status.getStatusCode(), status.getReasonPhrase());
                return false;
            }
        }

        private boolean passConditionalHeaders(HttpServletRequest request, HttpServletResponse response, String contextRelativeUri, String requestUri, Map<String, String[]> query, String ifNoneMatch) {
            // The context produces all response headers for this resource, given the client's
            // If-None-Match value.
            final Iterable<Header> headers = context.createHeaders(contextRelativeUri, request.getScheme(), requestUri, new HttpServletRequestHeaders(request), query, ifNoneMatch);
            Header noContentHeader = null;
            for (Header header : headers) {
                // The not-modified marker is never written as a header; it only selects the 304
                // status.
                if (header==Header.HEADER_NOT_MODIFIED) {
                    noContentHeader = header;
                    continue;
                }
                // A Location header is written and also selects a 301 status. If both kinds
                // appear, the last one seen decides the status.
                if ("Location".equalsIgnoreCase(header.getName())) {
                    noContentHeader = header;
                }
                for (String value : header.getValues()) {
                    response.addHeader(header.getName(), value);
                }
            }
            if (noContentHeader!=null) {
                response.setStatus(noContentHeader==Header.HEADER_NOT_MODIFIED
                                   ? Response.Status.NOT_MODIFIED.getStatusCode()
                                   : Response.Status.MOVED_PERMANENTLY.getStatusCode());
                return false;
            }
            // Content will be served, so the character encoding comes from the context for this
            // path and query.
            response.setCharacterEncoding(context.getCharacterEncoding(contextRelativeUri, query));
            return true;
        }


        @Override
        protected void putHeaders(HttpServletResponse response, HttpContent content,
                                  long contentLength) {
            // Zero is treated as unknown and replaced by the content's own length. A negative
            // length after that means no Content-Length header is written.
            if (contentLength == 0) {
                contentLength = content.getContentLengthValue();
            }

            if (contentLength >= 0) {
                response.setHeader(HttpHeader.CONTENT_LENGTH.asString(), Long.toString(contentLength));
            }
            // Set the content-type header unless it has already been set.
            String contentType = content.getContentTypeValue();
            // Keeps a content type that the context already set through its headers in
            // passConditionalHeaders.
            if (contentType != null && (response.getContentType() == null)) {
                response.setContentType(contentType);
            }

            String contentEncoding = content.getContentEncodingValue();
            if (contentEncoding != null) {
                response.setHeader(HttpHeader.CONTENT_ENCODING.asString(), contentEncoding);
            }
        }

        @Override
        protected void sendWelcome(HttpContent content, String pathInContext, boolean endsWithSlash, boolean included, final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
            // Redirect to the welcome location supplied by the context, or refuse
            final String requestUri = request.getRequestURI();
            final String queryString = request.getQueryString();
            final String redirectUri = requestUri + (queryString==null ? "" : ("?" + queryString));
            // The context is given the full request URI with query. A non-null result becomes an
            // empty-bodied redirect, and null gives 403.
            String welcome = context.sendWelcome(request.getScheme(), redirectUri, new HttpServletRequestHeaders(request));
            if (welcome!=null) {
                response.setContentLength(0);
                response.sendRedirect(welcome);
            } else {
                Response.Status status = Response.Status.FORBIDDEN;
                response.sendError(status.getStatusCode(), status.getReasonPhrase());
            }
        }

        /**
         * Strips the context path from a URI. With context "app": "/app/x" gives "/x", "/app"
         * gives "", and "/apple" or "/other" give null. An empty context path returns the URI
         * unchanged.
         */
        private String getContextRelativeUri(String contextPath, String uri) {
            final int contextLength = contextPath.length();
            if (contextLength==0) {
                return uri;
            }
            // Requires a leading slash followed by the context path. The URI must also be strictly
            // longer than the context path, so "app" itself, without a slash, is rejected.
            if (uri == null || uri.length() <= contextLength || uri.charAt(0) != '/' || ! uri.regionMatches(1, contextPath, 0, contextLength)) {
                return null;
            }
            final int idx = contextLength + 1;
            // The character after the context path must be a slash, or the URI must end there;
            // this stops "/apple" from matching context "app".
            if (uri.length()==idx || uri.charAt(idx)=='/') {
                return uri.substring(idx);
            } else {
                return null;
            }
        }
    }

    private static final class ResourceServlet extends DefaultServlet {
        private static final long serialVersionUID = 1L;
        private List<URI> resourceBases = new ArrayList<URI>();
        private ContextHandler contextHandler;

        private ResourceServlet(AbstractStaticContext context) {
            // Copies the context's resource URIs once, at construction, and trims the list to
            // size. Lookups later walk this fixed list.
            super(new CustomResourceService(context));
            context.getResources().forEach(uri -> resourceBases.add(uri));
            ((ArrayList<?>)resourceBases).trimToSize();
        }

        @Override
        protected ContextHandler initContextHandler(ServletContext servletContext) {
            // Kept for alias checks in getResource. It is set when Jetty initialises the servlet,
            // so lookups depend on that init having run.
            this.contextHandler = super.initContextHandler(servletContext);
            return contextHandler;
        }

        @Override
        public Resource getResource(String pathInContext) {
            // Searches the bases in order and returns the first resource that exists and passes
            // Jetty's alias check. It returns null, which means not found, when none matches.
            for (URI base : resourceBases) {
                try {
                    Resource resource;
                    if ("classpath".equals(base.getScheme())) {
                        // Classpath bases are resolved through the class loader after their prefix
                        // is stripped. Every other scheme is resolved as a URI with the path
                        // appended.
                        resource = newClassPathResource(base.toString().substring("classpath:".length()), pathInContext);
                    } else {
                        resource = Resource.newResource(base).addPath(pathInContext);
                    }
                    // A resource that is missing, or that the handler rejects as an alias (for
                    // example a symlink or case variant), moves on to the next base instead of
                    // being served.
                    if (resource == null || !resource.exists()) {
                        continue;
                    }
                    if (!contextHandler.checkAlias(pathInContext, resource)) {
                        continue;
                    }
                    return resource;
                } catch (MalformedURLException e) {
                    // nothing to do
                } catch (IOException e) {
                    // An I/O failure on one base is logged and the search continues with the next
                    // base; a malformed URL is skipped without logging.
                    LOG.error("Can't resolve: {} + {}", base, pathInContext, e);
                }
            }
            return null;
        }

        private Resource newClassPathResource(String base, String pathInContext) {
            Preconditions.checkArgument(pathInContext.startsWith("/"));
            // Trailing slashes are removed so joining does not double the separator. For example,
            // base "static/" and path "/css/a.css" give "static/css/a.css".
            while (base.endsWith("/")) {
                base = base.substring(0, base.length()-1);
            }
            return Resource.newClassPathResource(base + pathInContext);
        }
    }

    /**
     * For plain-HTTP connectors behind a TLS-terminating proxy. Every request on the connector is
     * marked as HTTPS and can carry an HSTS header.
     */
    private static class ProxySecureRequestCustomizer implements HttpConfiguration.Customizer {
            private HttpField hstsHeader;
            ProxySecureRequestCustomizer(final long hstsMaxAgeSeconds, final boolean hstsIncludeSubDomains) {
                // With max age 3600 and subdomains on, the header value is "max-age=3600;
                // includeSubDomains". A negative age disables the header.
                if (hstsMaxAgeSeconds >= 0) {
                    // Pre-encoded once here, so the same field instance is added to each response
                    // without re-encoding.
                    hstsHeader = new PreEncodedHttpField(HttpHeader.STRICT_TRANSPORT_SECURITY,
                                                         String.format("max-age=%d%s", hstsMaxAgeSeconds, hstsIncludeSubDomains ? "; includeSubDomains" : ""));
                } else {
                    hstsHeader = null;
                }
            }

            @Override
            public void customize(Connector connector, HttpConfiguration channelConfig, Request request) {
                // Marking the request secure means confidential-path constraints treat it as
                // already on a secure channel.
                request.setSecure(true);
                request.setScheme(HttpScheme.HTTPS.asString());

                if (hstsHeader != null) {
                    request.getResponse().getHttpFields().add(hstsHeader);
                }
            }

    }

}
