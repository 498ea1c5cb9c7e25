/*
 * Mounts EchoApp in an AppContext at /app, with the hello bower folder as classpath resources, and
 * checks REST routing, static serving and failure at construction.
 */
package zone.src.sheaf.web.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.eclipse.jetty.client.HttpClient;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.extension.RegisterExtension;

import zone.src.sheaf.web.TestSupport;
import zone.src.sheaf.web.test.client.HttpClientExtension;
import zone.src.sheaf.web.test.server.ServerExtension;

@ExtendWith(HttpClientExtension.class)
class AppContextTest {

    static {
        TestSupport.useFreePort();
    }

    /**
     * The echo app with the example bower component's folder as classpath resources, under /app.
     */
    static AppContext context() {
        // The folder is looked up through AppContextTest.class, so the path is a classpath path.
        final AppContext context = new AppContext(AppContextTest.class, "/META-INF/resources/bower/hello", new TestSupport.EchoApp());
        context.setPath("app");
        return context;
    }

    @RegisterExtension
    static final ServerExtension<Server> SERVER = ServerExtension.of(false, context());

    @Test
    void restAppAnswersUnderContextPathAndUrlPatternWithThePathItGotBeforeInit(Server server, HttpClient client) throws Exception {
        // The leading "app" shows the context path was set before init; the rest reports a local
        // plain-HTTP request.
        assertEquals("app 127.0.0.1 http false", client.GET(server.getUrl() + "app/echo/request").getContentAsString());
        // Without the context path in front, the app's URL pattern is not reached.
        assertEquals(404, client.GET(server.getUrl() + "echo/request").getStatus());
    }

    @Test
    void classpathResourcesAreServed(Server server, HttpClient client) throws Exception {
        assertEquals("console.log(\"hello\");\n", client.GET(server.getUrl() + "app/hello.js").getContentAsString());
    }

    @Test
    void aMissingResourcePathFailsAtConstruction() {
        // A folder that is not on the classpath makes the constructor throw NullPointerException,
        // before any request is made.
        assertThrows(NullPointerException.class, () -> new AppContext(AppContextTest.class, "/no/such/folder", new TestSupport.EchoApp()));
    }
}
