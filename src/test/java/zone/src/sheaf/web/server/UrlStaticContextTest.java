package zone.src.sheaf.web.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.extension.RegisterExtension;

import zone.src.sheaf.web.TestSupport;
import zone.src.sheaf.web.test.client.HttpClientExtension;
import zone.src.sheaf.web.test.server.ServerExtension;

@ExtendWith(HttpClientExtension.class)
class UrlStaticContextTest {

    static final File DIR = TestSupport.tempDir();

    static {
        TestSupport.useFreePort();
    }

    @RegisterExtension
    static final ServerExtension<Server> SERVER = ServerExtension.of(false, new UrlStaticContext(DIR));

    @Test
    void servesFileFromFolder(Server server, HttpClient client) throws Exception {
        Files.write(new File(DIR, "a.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        ContentResponse response = client.GET(server.getUrl() + "a.txt");
        assertEquals(200, response.getStatus());
        assertEquals("hello", response.getContentAsString());
    }
}
