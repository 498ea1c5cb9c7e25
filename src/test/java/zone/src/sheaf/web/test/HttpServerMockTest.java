/*
 * Drives HttpServerMock, a scripted HTTP server on a free port, with a real HTTP client. JUnit 5
 * creates a new test instance for each test by default, so each test gets its own port and mock,
 * started in @BeforeEach and stopped in @AfterEach. when(...) scripts a response for a method, a
 * path and, if given, a request body. verify(...) checks recorded requests by count and headers
 * and throws AssertionError on a mismatch, and clear() drops what was recorded.
 */
package zone.src.sheaf.web.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.util.StringContentProvider;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import zone.src.sheaf.web.TestSupport;
import zone.src.sheaf.web.test.HttpServerMock.Type;
import zone.src.sheaf.web.test.client.HttpClientExtension;

@ExtendWith(HttpClientExtension.class)
class HttpServerMockTest {

    final int port = TestSupport.freePort();
    final String url = "http://localhost:" + port;
    final HttpServerMock mock = new HttpServerMock(port);

    @BeforeEach
    void start() {
        mock.start();
    }

    @AfterEach
    void stop() {
        mock.stop();
    }

    @Test
    void answersScriptedRequests(HttpClient client) throws Exception {
        mock.when(Type.GET, "/a").respond(200, "text/plain", "hi").header("X-Mock", "1");
        // The body is part of the match: the same path posted with name=y falls through to 404.
        mock.when(Type.POST, "/p", "name=x").respond(201, "text/plain", "made");
        // The test expects a 302 carrying the given Location when false is passed here.
        mock.when(Type.GET, "/r").redirect("http://localhost/elsewhere", false);

        final ContentResponse scripted = client.GET(url + "/a");
        assertEquals("hi", scripted.getContentAsString());
        assertEquals("1", scripted.getHeaders().get("X-Mock"));

        assertEquals("made", client.POST(url + "/p").content(new StringContentProvider("name=x")).send().getContentAsString());
        assertEquals(404, client.POST(url + "/p").content(new StringContentProvider("name=y")).send().getStatus());

        final ContentResponse redirect = client.GET(url + "/r");
        assertEquals(302, redirect.getStatus());
        assertEquals("http://localhost/elsewhere", redirect.getHeaders().get("Location"));

        // A request with no matching script gets 404.
        assertEquals(404, client.GET(url + "/unscripted").getStatus());
    }

    @Test
    void verifiesRecordedRequests(HttpClient client) throws Exception {
        mock.when(Type.GET, "/a").respond(200, "text/plain", "hi");
        client.newRequest(url + "/a").header("X-Test", "t").send();
        client.newRequest(url + "/a").header("X-Test", "t").send();

        // A null expected value passes for a header that the requests never sent.
        mock.verify(Type.GET, "/a").times(2).checkHeader("X-Test", "t").checkHeader("X-None", (String) null);
        mock.verify(Type.POST, "/a").times(0);
        assertThrows(AssertionError.class, () -> mock.verify(Type.GET, "/a").times(1));
        assertThrows(AssertionError.class, () -> mock.verify(Type.GET, "/a").checkHeader("X-Test", "other"));
        // Checking a header on a path with no recorded requests fails rather than passing with
        // nothing to check.
        assertThrows(AssertionError.class, () -> mock.verify(Type.GET, "/b").checkHeader("X-Test", "t"));

        // After clear() the two earlier GET /a requests no longer count, so the count is zero.
        mock.clear();
        mock.verify(Type.GET, "/a").times(0);
    }
}
