/*
 * Test client that fetches one URI at a time over HTTP/2 using Jetty's low-level HTTP2Client. Each
 * get opens a new session, using TLS when the scheme is https, and sends one GET headers frame on
 * stream 1. It then blocks on a latch until a frame marked end-of-stream arrives or the timeout
 * passes. The response object collects status, headers and body. Call start before any request and
 * destroy when done.
 */
package zone.src.sheaf.web.test.client;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpScheme;
import org.eclipse.jetty.http.HttpURI;
import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.http.MetaData;
import org.eclipse.jetty.http2.api.Session;
import org.eclipse.jetty.http2.api.Stream;
import org.eclipse.jetty.http2.api.server.ServerSessionListener;
import org.eclipse.jetty.http2.client.HTTP2Client;
import org.eclipse.jetty.http2.frames.DataFrame;
import org.eclipse.jetty.http2.frames.HeadersFrame;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.FuturePromise;
import org.eclipse.jetty.util.Promise;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class Http2SimpleClient
{
    private HTTP2Client client;

    /**
     * Milliseconds to wait for the end of a response; session setup has its own fixed five-second
     * wait.
     */
    private int timeout = 5000;

    public Http2SimpleClient()
    {
        client = new HTTP2Client();
    }

    /**
     * An SslContextFactory added here is the one newSession picks up for secure connections.
     */
    public void addBean(Object bean)
    {
        client.addBean(bean);
    }

    public void start() throws Exception
    {
        client.start();
    }

    public void destroy() throws Exception
    {
        client.stop();
        client.destroy();
    }

    public Session newSession(String host, int port, boolean secure) throws InterruptedException, ExecutionException, TimeoutException
    {
        return newSession(host, port, secure, new ServerSessionListener.Adapter());
    }

    public Session newSession(String host, int port, boolean secure, Session.Listener listener) throws InterruptedException, ExecutionException, TimeoutException
    {
        FuturePromise<Session> sessionPromise = new FuturePromise<Session>();
        // When secure is false, or no SslContextFactory bean was added, a null factory is passed
        // to connect.
        client.connect(secure ? client.getBean(SslContextFactory.class) : null, new InetSocketAddress(host, port), listener, sessionPromise);
        // Waits up to five seconds for the session to be established, otherwise throws
        // TimeoutException.
        return sessionPromise.get(5, TimeUnit.SECONDS);
    }

    public Http2ContentResponse get(String uri) throws InterruptedException, ExecutionException, TimeoutException
    {
        return get(new HttpURI(uri));
    }

    public Http2ContentResponse get(HttpURI uri) throws InterruptedException, ExecutionException, TimeoutException
    {
        // Any scheme other than https, including a missing one, gives a cleartext connection.
        Session session = newSession(uri.getHost(), uri.getPort(), HttpScheme.HTTPS.is(uri.getScheme()));
        return ContentListener.responseFor(session, uri, timeout);
    }

    /**
     * Tracks one request stream and releases the waiting caller through the latch once the server
     * ends that stream.
     */
    private static final class ContentListener extends Stream.Listener.Adapter
    {
        private final CountDownLatch latch;

        private final Http2ContentResponse response;

        private ContentListener(CountDownLatch latch, Http2ContentResponse response)
        {
            this.latch = latch;
            this.response = response;
        }

        @Override
        public void onHeaders(Stream stream, HeadersFrame frame)
        {
            // Only frames of the tracked stream, 1, are used; frames for any other stream are
            // ignored.
            if (frame.getStreamId() == response.getStreamId())
            {
                response.setStreamId(frame.getStreamId());
                MetaData.Response metaResponse = (MetaData.Response) frame.getMetaData();
                response.setStatus(metaResponse.getStatus());
                response.getHeaders().add(metaResponse.getFields());

                // A headers frame that ends the stream means the response has no body, so the
                // response completes here.
                if (frame.isEndStream())
                    latch.countDown();
            }
        }

        @Override
        public void onData(Stream stream, DataFrame frame, Callback callback)
        {
            if (frame.getStreamId() == response.getStreamId())
            {
                // Copies the frame's remaining bytes out of its buffer, then signals the callback
                // so the session can go on delivering data.
                byte[] content = new byte[frame.remaining()];
                frame.getData().get(content);
                response.setContent(content);
                callback.succeeded();
                if (frame.isEndStream())
                    latch.countDown();
            }
        }

        private static Http2ContentResponse responseFor(Session session, HttpURI uri, int timeout) throws InterruptedException, TimeoutException
        {
            HttpFields requestFields = new HttpFields();
            MetaData.Request metaData = new MetaData.Request("GET", uri, HttpVersion.HTTP_2, requestFields);

            // Stream id 1 is the first client-initiated stream on a new session. True ends the
            // stream at once, since this GET has no body.
            HeadersFrame headersFrame = new HeadersFrame(1, metaData, null, true);
            Http2ContentResponse response = new Http2ContentResponse(headersFrame);
            response.setStreamId(1);
            CountDownLatch latch = new CountDownLatch(1);
            // The promise adapter discards the created stream, so a failure to open it shows up
            // only as the latch timing out.
            session.newStream(headersFrame, new Promise.Adapter<Stream>(), new ContentListener(latch, response));

            // With the default timeout, this waits up to 5000 ms for an end-of-stream frame.
            if (!latch.await(timeout, TimeUnit.MILLISECONDS))
                throw new TimeoutException("Timed out waiting for: " + uri);

            return response;
        }
    }
}
