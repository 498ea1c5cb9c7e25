/*
 * JUnit 5 parameter resolver that supplies a started Http2SimpleClient to any test parameter of
 * exactly that type. It optionally adds an SSL context factory for https. Each resolved client is
 * stored under a random key in the extension's store, so JUnit destroys it when the owning
 * extension context closes.
 */
package zone.src.sheaf.web.test.client;

import java.util.UUID;

import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.ParameterContext;
import org.junit.jupiter.api.extension.ParameterResolutionException;
import org.junit.jupiter.api.extension.ParameterResolver;

public class Http2SimpleClientExtension implements ParameterResolver
{
    private static final ExtensionContext.Namespace NAMESPACE = ExtensionContext.Namespace.create(Http2SimpleClientExtension.class);

    private SslContextFactory sslContextFactory;

    public Http2SimpleClientExtension()
    {
    }

    public Http2SimpleClientExtension(SslContextFactory sslContextFactory)
    {
        this.sslContextFactory = sslContextFactory;
    }

    @Override
    public boolean supportsParameter(ParameterContext parameterContext, ExtensionContext extensionContext) throws ParameterResolutionException
    {
        // Exact type match, so subclasses or supertypes of the client are not resolved.
        return parameterContext.getParameter().getType() == Http2SimpleClient.class;
    }

    @Override
    public Object resolveParameter(ParameterContext parameterContext, ExtensionContext extensionContext) throws ParameterResolutionException
    {
        Http2SimpleClient client = createClient();

        // A fresh UUID key keeps each client's entry separate, so several parameters never
        // overwrite one another in the store.
        extensionContext.getStore(NAMESPACE).put(UUID.randomUUID().toString(), new ExtensionContext.Store.CloseableResource()
        {
            @Override
            public void close() throws Throwable
            {
                client.destroy();
            }
        });

        return client;
    }

    /**
     * Can also be called directly, in which case nothing registers the client for cleanup and the
     * caller must destroy it.
     */
    public Http2SimpleClient createClient()
    {
        Http2SimpleClient client = new Http2SimpleClient();

        if (sslContextFactory != null)
            client.addBean(sslContextFactory);

        try
        {
            client.start();
        }
        catch (Exception e)
        {
            // A start failure is turned into an AssertionError, so the test is reported as failed.
            throw new AssertionError("Start of HTTP/2 client failed", e);
        }

        return client;
    }

}
