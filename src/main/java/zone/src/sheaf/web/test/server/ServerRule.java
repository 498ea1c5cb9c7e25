/*
 * Runs a server around each JUnit test: the rule pulls a new server from a supplier before the
 * test, initializes and starts it, then stops and destroys it afterwards. The static factories
 * build a Jetty server whose properties declare one named connector, marked secure or insecure,
 * with that mode's default port. The server field is the state that setup and teardown share, and
 * server() returns null before setup and after teardown.
 */
package zone.src.sheaf.web.test.server;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.rules.ExternalResource;

import zone.src.sheaf.properties.ApplicationProperties;
import zone.src.sheaf.properties.PropertiesInfo;
import zone.src.sheaf.web.server.Server;
import zone.src.sheaf.web.server.ServerContext;
import zone.src.sheaf.web.server.jetty.JettyServer;

public class ServerRule<T extends Server> extends ExternalResource {
    
    /**
     * Connector names are used as substitution values in the generated properties and joined into
     * the connector list.
     */
    public static final String CONNECTOR_INSECURE = "__insecure";
    public static final String CONNECTOR_SECURE   = "__secure";
    
    private Supplier<T> serverSupplier;
    private T           server;

    public ServerRule(Supplier<T> serverSupplier) {
        this.serverSupplier = serverSupplier;
    }
    
    public static ServerRule<Server> of(ServerContext... contexts) {
        // Defaults to a secure connector.
        return of(true, contexts);
    }
    
    public static ServerRule<Server> of(boolean secure, ServerContext... contexts) {
        return new ServerRule<>(() -> secure ? createSecureServer(contexts) : createInsecureServer(contexts));
    }
    
    @Override
    protected void before() throws IOException {
        // Fails with IllegalArgumentException if a server is still held, so setup must not run
        // twice without teardown in between.
        Preconditions.checkArgument(server == null);
        server = serverSupplier.get();
        try {
            server.init();
            server.start(false);
        } catch(IOException e) {
            // JUnit skips after() when before() throws, so the server is closed here.
            after();
            throw e;
        }
    }
    
    @Override
    protected void after() {
        // Null when setup never obtained a server, so teardown does nothing then.
        if(server != null) {
            try {
                server.stop();
            } catch(IOException e) {
                throw new IllegalStateException(e);
            } finally {
                // Runs in finally so the server is destroyed and the field cleared even when stop
                // fails; a stop failure is rethrown wrapped in IllegalStateException.
                destroyServer();
            }
        }
    }
    
    public T server() {
        return server;
    }
    
    private void destroyServer() {
        try {
            server.destroy();
        } catch(IOException e) {
            throw new IllegalStateException(e);
        } finally {
            // Cleared even if destroy fails, so a later before() still passes its null check.
            server = null;
        }
    }
    
    public static JettyServer createInsecureServer(ServerContext... contexts) {
        return new JettyServer(createProperties(new ConnectorInfo(CONNECTOR_INSECURE, true)), contexts);
    }
    
    public static JettyServer createSecureServer (ServerContext... contexts) {
        // Secure here means the connector's insecure flag is false.
        return new JettyServer(createProperties(new ConnectorInfo(CONNECTOR_SECURE, false)), contexts);
    }
    
    /**
     * Each connector gets its own port and insecure properties, keyed by substituting its name
     * into the connector placeholder.
     */
    protected static PropertiesInfo createProperties(ConnectorInfo... ci) {
        PropertiesInfo info = new PropertiesInfo(ApplicationProperties.PROPS);
        StringBuilder names = new StringBuilder();
        for(int i = 0; i != ci.length; i++) {
            String  name     = ci[i].getName();
            boolean insecure = ci[i].isInsecure();
            // Comma-joins the names, so connectors __insecure then __secure yield
            // "__insecure,__secure".
            if(i != 0) {
                names.append(","); 
            }
            names.append(name);
            Map<String, String> substitutes = ImmutableMap.of(Server.SUBST_CONNECTOR, name);
            // The port is Jetty's default for the connector's security mode, read from the
            // application properties.
            info.set(Server.WEB_CONNECTOR_PORT, 
                    String.valueOf(JettyServer.getDefaultPort(ApplicationProperties.PROPS, insecure)), substitutes);
            info.set(Server.WEB_CONNECTOR_INSECURE, 
                    String.valueOf(insecure), substitutes);
        }
        info.set(Server.WEB_CONNECTORS, names.toString());
        return info;
    }
    
    private static class ConnectorInfo {
        private String  name;
        private boolean insecure;
        
        ConnectorInfo(String name, boolean insecure) {
            this.name     = name;
            this.insecure = insecure;
        }
        
        public String  getName() {
            return name;
        }
        
        public boolean isInsecure() {
            return insecure;
        }
    }
}
