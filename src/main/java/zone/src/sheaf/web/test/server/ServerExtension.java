/*
 * Resolves JUnit test parameters declared as Server by building a server from the supplier,
 * starting it, and stopping and destroying it when the extension context closes. resolveParameter
 * registers a closeable store entry before calling createServer. Both createServer and the store
 * entry go through closeServer, which stops the server, then destroys it and clears the shared
 * server field. The static factories build Jetty servers whose connector settings come from
 * createProperties.
 */
package zone.src.sheaf.web.test.server;

import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.ExtensionContext.Namespace;
import org.junit.jupiter.api.extension.ExtensionContext.Store.CloseableResource;
import org.junit.jupiter.api.extension.ParameterContext;
import org.junit.jupiter.api.extension.ParameterResolutionException;
import org.junit.jupiter.api.extension.ParameterResolver;

import zone.src.sheaf.properties.ApplicationProperties;
import zone.src.sheaf.properties.PropertiesInfo;
import zone.src.sheaf.web.server.Server;
import zone.src.sheaf.web.server.ServerContext;
import zone.src.sheaf.web.server.jetty.JettyServer;

public class ServerExtension<T extends Server> implements ParameterResolver
{
    /**
     * Keeps this extension's store entries apart from those of other extensions.
     */
    private static final Namespace NAMESPACE = Namespace.create(ServerExtension.class);

    /**
     * These names end up in the comma-separated connector list and are substituted into the
     * per-connector property keys.
     */
    public static final String CONNECTOR_INSECURE = "__insecure";
    public static final String CONNECTOR_SECURE = "__secure";

    private Supplier<T> serverSupplier;
    /**
     * Holds the running server; it is null before resolution and after destroyServer, which is
     * what close() checks.
     */
    private T server;

    public ServerExtension(Supplier<T> serverSupplier)
    {
        this.serverSupplier = serverSupplier;
    }

    @Override
    public boolean supportsParameter(ParameterContext parameterContext, ExtensionContext extensionContext)
        throws ParameterResolutionException
    {
        // Only a parameter declared exactly as Server matches, so one typed as JettyServer or
        // another subtype is not resolved here.
        return parameterContext.getParameter().getType() == Server.class;
    }

    @Override
    public Object resolveParameter(ParameterContext parameterContext, ExtensionContext extensionContext)
        throws ParameterResolutionException
    {
        // The store closes this resource, and with it the server, when the extension context ends
        extensionContext.getStore(NAMESPACE).put(UUID.randomUUID().toString(), new CloseableResource()
        {
            @Override
            public void close() throws Throwable
            {
                // Nothing is left to close when a failed start has already closed the server.
                if (server != null)
                {
                    closeServer();
                }
            }
        });
        return createServer();
    }

    public static ServerExtension<Server> of(ServerContext... contexts)
    {
        // Without the flag, the server gets the secure connector.
        return of(true, contexts);
    }

    public static ServerExtension<Server> of(boolean secure, ServerContext... contexts)
    {
        // The supplier defers construction until a parameter is resolved, and each get builds a
        // new server.
        return new ServerExtension<>(() -> secure ? createSecureServer(contexts) : createInsecureServer(contexts));
    }

    private Server createServer()
    {
        // The field is set before init, so a failed start can still be closed through it.
        server = serverSupplier.get();
        try
        {
            server.init();
            server.start(false);
        }
        catch (IOException ex)
        {
            // This stops and destroys the server and clears the field, then fails the test with an
            // AssertionError instead of passing on the IOException.
            closeServer();
            throw new AssertionError("Could not start server", ex);
        }

        return server;
    }

    private void closeServer()
    {
        try
        {
            server.stop();
        } catch (IOException ex)
        {
            throw new IllegalStateException(ex);
        }
        finally
        {
            // Destroy runs even when stop fails, and the stop failure is rethrown unchecked once
            // it has run.
            destroyServer();
        }
    }

    private void destroyServer()
    {
        try
        {
            server.destroy();
        }
        catch (IOException ex)
        {
            throw new IllegalStateException(ex);
        }
        finally
        {
            // Clearing the field in finally leaves it null even when destroy throws, so the
            // store's close() does not try a second time.
            server = null;
        }
    }

    public static JettyServer createInsecureServer(ServerContext... contexts)
    {
        // This builds a single connector named __insecure with its insecure flag set.
        return new JettyServer(
                        createProperties(
                            new ConnectorInfo(CONNECTOR_INSECURE, true)),
                            contexts);
    }

    public static JettyServer createSecureServer(ServerContext... contexts)
    {
        // This is the same single connector under the other name, with the insecure flag false,
        // which also selects the secure default port.
        return new JettyServer(
                        createProperties(
                            new ConnectorInfo(CONNECTOR_SECURE, false)),
                            contexts);
    }

    protected static PropertiesInfo createProperties(ConnectorInfo... ci)
    {
        // Connector settings are layered over the application's own properties.
        PropertiesInfo info = new PropertiesInfo(ApplicationProperties.PROPS);

        StringBuilder names = new StringBuilder();

        for (int i = 0; i != ci.length; i++)
        {
            String name = ci[i].getName();
            boolean insecure = ci[i].isInsecure();

            // A comma goes before every name but the first, so "__insecure" then "__secure" gives
            // "__insecure,__secure".
            if (i != 0)
            {
                names.append(",");
            }
            names.append(name);

            // Substituting the connector name into the keys gives each connector its own port and
            // insecure entries.
            Map<String, String> substitutes =
                ImmutableMap.of(Server.SUBST_CONNECTOR, name);

            info
                .set(Server.WEB_CONNECTOR_PORT,
                    String.valueOf(
                        JettyServer.getDefaultPort(ApplicationProperties.PROPS, insecure)),
                    substitutes);

            info
                .set(Server.WEB_CONNECTOR_INSECURE,
                    String.valueOf(insecure),
                    substitutes);
        }

        // The list is written once, after all names are joined, and an empty array gives an empty
        // list.
        info
            .set(Server.WEB_CONNECTORS, names.toString());

        return info;
    }

    private static class ConnectorInfo
    {
        private String name;
        private boolean insecure;

        ConnectorInfo(String name, boolean insecure)
        {
            this.name = name;
            this.insecure = insecure;
        }

        public String getName()
        {
            return name;
        }

        public boolean isInsecure()
        {
            return insecure;
        }
    }
}
