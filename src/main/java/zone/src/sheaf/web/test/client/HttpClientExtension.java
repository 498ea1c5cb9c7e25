/*
 * JUnit 5 parameter resolver that supplies a started Jetty HttpClient, with redirect following
 * turned off, to test parameters of exactly that type. A client is made per parameter and
 * registered under a random key in the store. The store stops and destroys the client when the
 * extension context closes.
 */
package zone.src.sheaf.web.test.client;

import java.util.UUID;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.ParameterContext;
import org.junit.jupiter.api.extension.ParameterResolutionException;
import org.junit.jupiter.api.extension.ParameterResolver;

public class HttpClientExtension implements ParameterResolver
{
    private static final ExtensionContext.Namespace NAMESPACE = ExtensionContext.Namespace.create(HttpClientExtension.class);

    private SslContextFactory sslContextFactory;

    public HttpClientExtension()
    {
    }

    public HttpClientExtension(SslContextFactory sslContextFactory)
    {
        this.sslContextFactory = sslContextFactory;
    }

    @Override
    public boolean supportsParameter(ParameterContext parameterContext, ExtensionContext extensionContext) throws ParameterResolutionException
    {
        // Exact type match, so subclasses of HttpClient are not resolved.
        return parameterContext.getParameter().getType() == HttpClient.class;
    }

    @Override
    public Object resolveParameter(ParameterContext parameterContext, ExtensionContext extensionContext) throws ParameterResolutionException
    {
        HttpClient client = createClient();

        extensionContext.getStore(NAMESPACE).put(UUID.randomUUID().toString(), new ExtensionContext.Store.CloseableResource()
        {
            @Override
            public void close() throws Throwable
            {
                // The client is stopped before it is destroyed, following Jetty's lifecycle order.
                client.stop();
                client.destroy();
            }
        });

        return client;
    }

    private HttpClient createClient()
    {
        // The factory is null when the no-argument constructor was used.
        HttpClient client = new HttpClient(sslContextFactory);
        // Tests see redirect responses themselves rather than the pages they point to.
        client.setFollowRedirects(false);

        try
        {
            client.start();
        }
        catch (Exception e)
        {
            // A start failure is turned into an AssertionError, so the test is reported as failed.
            throw new AssertionError("Start of HTTP client failed", e);
        }

        return client;
    }

}
