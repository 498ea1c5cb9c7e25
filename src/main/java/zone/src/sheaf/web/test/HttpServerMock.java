/*
 * Runs an embedded Jetty server that answers scripted HTTP requests and records every request it
 * receives, so tests can check client traffic. A test calls when() to build a request key, then
 * respond or redirect on the returned RequestAction to store a ResponseMock in the handler's map,
 * and can adjust that stored response through ResponseMutator. For each incoming request the
 * handler builds the same kind of key from method, URI and body, appends a RequestInfo with copied
 * headers to its history, then writes the mapped response or a bare 404. verify() returns a
 * RequestCheck that scans that history with JUnit assertions; clear() empties it between checks.
 */
package zone.src.sheaf.web.test;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.junit.Assert;

import zone.src.sheaf.utils.StringUtils;

/**
 * Mock HTTP server, for testing purpose.
 * 
 */
public class HttpServerMock {

    /**
     * HTTP method.
     * 
     */
    public enum Type {
        /**
         * Only these four methods can be matched; handle converts the incoming method name with
         * valueOf, so a request using any other method, such as HEAD, throws
         * IllegalArgumentException there.
         */
        GET, POST, PUT, DELETE
    };

    /**
     * The Jetty server.
     */
    private Server server;

    /**
     * Jetty handler.
     */
    private HandlerMock handler;

    /**
     * Mock request.
     * 
     */
    private class RequestMock {

        private Type method;

        private String path;

        /**
         * Null when no body is part of the key; such a key only matches requests whose body was
         * not read.
         */
        private String data;

        public RequestMock(Type method, String path, String data) {
            this.method = method;
            this.path = path;
            this.data = data;
        }

        @Override
        public String toString() {
            // This text is the whole identity of a key, e.g. "GET /items" or "POST /items\n{a:1}",
            // so method, path and body must all agree exactly.
            return method + " " + path + (data == null ? "" : "\n" + data);
        }

        @Override
        public boolean equals(Object obj) {
            RequestMock req = (RequestMock) obj;
            // Equality goes through toString, which is why the handler's map lookup and the
            // history scans both depend on the same text.
            return req != null && toString().equals(req.toString());
        }

        @Override
        public int hashCode() {
            // Derived from the same text as equals, keeping the two consistent for the HashMap in
            // HandlerMock.
            return toString().hashCode();
        }
    }

    /**
     * Request information, for checking.
     * 
     */
    private final class RequestInfo {
        RequestMock requestMock;

        /**
         * Maps each header name to all its values in arrival order, so a header sent twice holds
         * two entries.
         */
        private Map<String, List<String>> headers = new HashMap<String, List<String>>();

        private RequestInfo(RequestMock requestMock, HttpServletRequest request) {
            this.requestMock = requestMock;

            // Headers are copied while the request is still being handled, so checks can read them
            // after the exchange has finished.
            Enumeration<String> rqHeaders = request.getHeaderNames();
            while (rqHeaders.hasMoreElements()) {
                String header = rqHeaders.nextElement();
                List<String> values = headers.get(header);
                if (values == null) {
                    values = new ArrayList<String>(1);
                    headers.put(header, values);
                }
                Enumeration<String> rqValues = request.getHeaders(header);
                while (rqValues.hasMoreElements()) {
                    values.add(rqValues.nextElement());
                }
            }
        }

    }

    /**
     * Mock response.
     * 
     */
    private class ResponseMock {
        /**
         * The status code is set on the servlet response before any header or body is written.
         */
        private int statusCode;

        private String contentType;

        /**
         * At most one of body and bodyAsBytes is set, by whichever constructor was used; both stay
         * null for a plain redirect.
         */
        private String body;

        private byte[] bodyAsBytes;

        private Map<String, List<String>> headers = new HashMap<String, List<String>>();

        /**
         * Zero, the default, means a fixed-length response; only a positive value turns chunking
         * on.
         */
        private int chunkSize;

        public ResponseMock(int statusCode, String contentType, String body) {
            this.statusCode = statusCode;
            this.contentType = contentType;
            this.body = body;
        }

        public ResponseMock(int statusCode, String contentType, byte[] body) {
            this.statusCode = statusCode;
            this.contentType = contentType;
            this.bodyAsBytes = body;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public String getContentType() {
            return contentType;
        }

        public int getContentLength(HttpServletResponse response) throws UnsupportedEncodingException {
            // Only fixed-length responses have a length; doHandle asks for it only when isChunked
            // is false.
            Preconditions.checkArgument(!isChunked());
            // A String body counts bytes in the response encoding, e.g. "é" gives 2 under UTF-8,
            // not 1.
            return getBodyBytes(response).length;
        }

        public boolean isChunked() {
            return chunkSize > 0;
        }

        public Map<String, List<String>> getHeaders() {
            return headers;
        }

        public void setChunkSize(int size) {
            chunkSize = size;
        }

        public boolean hasBody() {
            return body != null || bodyAsBytes != null;
        }

        public void addHeader(String header, String value) {
            List<String> values = headers.get(header);
            if (values == null) {
                values = new ArrayList<String>(1);
                headers.put(header, values);
            }
            values.add(value);
        }

        public void writeBody(HttpServletResponse response) throws UnsupportedEncodingException, IOException {
            byte[] bytes = getBodyBytes(response);

            if (isChunked()) {
                // The buffer size bounds how much the container holds before flushing; it has to
                // be set before any body bytes go to the output stream.
                response.setBufferSize(chunkSize);
            }
            response.getOutputStream().write(bytes);
        }

        private byte[] getBodyBytes(HttpServletResponse response) throws UnsupportedEncodingException {
            if (body != null) {
                // Uses the response's character encoding, which the earlier setContentType in
                // doHandle may change through a charset parameter, so content type must be set
                // before length and body are computed.
                return body.getBytes(response.getCharacterEncoding());
            } else if (bodyAsBytes != null) {
                return bodyAsBytes;
            } else {
                // An empty array writes nothing, keeping writeBody and getContentLength valid for
                // bodiless responses.
                return new byte[0];
            }
        }
    }

    /**
     * Action for adding request/response.
     * 
     */
    public final class RequestAction {
        RequestMock request;

        private RequestAction(RequestMock request) {
            super();
            this.request = request;
            Preconditions.checkNotNull(request);
        }

        public ResponseMutator respond(int statusCode, String contentType, String body) {
            ResponseMock responseMock = new ResponseMock(statusCode, contentType, body);
            // Registering a second response for an equal key replaces the first one in the
            // handler's map.
            handler.addRequestResponse(request, responseMock);
            return new ResponseMutator(responseMock);
        }

        public ResponseMutator respond(int statusCode, String contentType, byte[] body) {
            ResponseMock responseMock = new ResponseMock(statusCode, contentType, body);
            handler.addRequestResponse(request, responseMock);
            return new ResponseMutator(responseMock);
        }

        public ResponseMutator redirect(String url, boolean permanent) {
            ResponseMock responseMock = new ResponseMock(permanent ? HttpServletResponse.SC_MOVED_PERMANENTLY
                    : HttpServletResponse.SC_MOVED_TEMPORARILY, null, (String) null);
            // The target travels as an ordinary mock header, written out by doHandle's header
            // loop.
            responseMock.addHeader("Location", url);
            handler.addRequestResponse(request, responseMock);
            return new ResponseMutator(responseMock);
        }

        public ResponseMutator redirect(String url, boolean permanent, String contentType, String body) {
            ResponseMock responseMock = new ResponseMock(permanent ? HttpServletResponse.SC_MOVED_PERMANENTLY
                    : HttpServletResponse.SC_MOVED_TEMPORARILY, contentType, body);
            responseMock.addHeader("Location", url);
            handler.addRequestResponse(request, responseMock);
            return new ResponseMutator(responseMock);
        }

    }

    /**
     * Fluent setter over a response that is already registered, so its changes reach every later
     * request matching that key.
     */
    public final class ResponseMutator {
        ResponseMock response;

        private ResponseMutator(ResponseMock response) {
            super();
            this.response = response;
        }

        public ResponseMutator header(String header, String value) {
            response.addHeader(header, value);
            return this;
        }

        public ResponseMutator chunked(int size) {
            // A size of zero or less turns chunking back off.
            response.setChunkSize(size);
            return this;
        }
    }

    /**
     * Checks on the recorded occurrences of a request.
     * 
     */
    public final class RequestCheck {
        private RequestMock request;

        private RequestCheck(RequestMock request) {
            super();
            this.request = request;
            Preconditions.checkNotNull(request);
        }

        public RequestCheck checkHeader(String name, String value) {
            boolean recorded = false;
            // Every recorded request equal to the key must pass the assertions, and at least one
            // must exist, otherwise the final assertTrue fails.
            for (RequestInfo elem : handler.history) {
                if (elem.requestMock.equals(request)) {
                    recorded = true;
                    List<String> values = elem.headers.get(name);
                    // A null expected value asserts that the header was absent.
                    if (value == null) {
                        Assert.assertNull("Header " + name, values);
                    } else {
                        Assert.assertNotNull("Header " + name, values);
                        // A header sent more than once fails here even if one of its values
                        // matches.
                        Assert.assertEquals("Header has multiple values: " + name, 1, values.size());
                        Assert.assertEquals("Header " + name, value, values.get(0));
                    }
                }
            }
            Assert.assertTrue("Not recorded: " + request.toString(), recorded);
            return this;
        }

        public RequestCheck checkHeader(String name, Pattern pattern) {
            boolean recorded = false;
            for (RequestInfo elem : handler.history) {
                if (elem.requestMock.equals(request)) {
                    recorded = true;
                    List<String> values = elem.headers.get(name);
                    if (pattern == null) {
                        Assert.assertNull("Header " + name, values);
                    } else {
                        Assert.assertNotNull("Header " + name, values);
                        Assert.assertEquals("Header has multiple values: " + name, 1, values.size());
                        Matcher matcher = pattern.matcher(values.get(0));
                        // matches() needs the whole value to match, e.g. "text/.*" accepts
                        // "text/html", but "html" does not.
                        Assert.assertTrue("Header " + name + " does not match " + pattern, matcher.matches());
                    }
                }
            }
            Assert.assertTrue("Not recorded: " + request.toString(), recorded);
            return this;
        }

        /**
         * Counts equal records in history; expected may be 0 to assert that a request never
         * occurred.
         */
        public RequestCheck times(int expected) {
            int count = 0;
            for (RequestInfo elem : handler.history) {
                if (elem.requestMock.equals(request)) {
                    count++;
                }
            }
            Assert.assertEquals("Failed times(" + expected + "): " + request.toString(), expected, count);
            return this;
        }
    }

    /**
     * Handler for mocking server.
     * 
     */
    private class HandlerMock extends AbstractHandler {

        /**
         * History of requests.
         */
        List<RequestInfo> history = new CopyOnWriteArrayList<RequestInfo>();

        /**
         * Mocked request - response.
         */
        private Map<RequestMock, ResponseMock> requestResponse = new HashMap<RequestMock, ResponseMock>();

        /**
         * Handles a request.
         * 
         * @see org.eclipse.jetty.server.handler.AbstractHandler#handle(java.lang.String,
         *      org.eclipse.jetty.server.Request,
         *      javax.servlet.http.HttpServletRequest,
         *      javax.servlet.http.HttpServletResponse)
         */
        @Override
        public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
                throws IOException, ServletException {
            String data = null;
            // The body is read only when a positive Content-Length is given; a request without
            // one, such as a chunked upload, gets null data and so matches keys registered without
            // data.
            if (request.getContentLength() > 0) {
                data = StringUtils.toString(request.getReader());
            }
            // getRequestURI leaves out the query string, so "/items?page=2" is matched against the
            // path "/items".
            RequestMock requestMock = new RequestMock(Type.valueOf(request.getMethod()), request.getRequestURI(), data);
            // Recorded before the lookup, so requests answered with 404 still appear in history
            // and in verify checks.
            history.add(new RequestInfo(requestMock, request));
            doHandle(requestMock, response);
        }

        private void doHandle(RequestMock requestMock, HttpServletResponse response) throws IOException,
                ServletException {
            ResponseMock responseMock = requestResponse.get(requestMock);
            if (responseMock != null) {
                response.setStatus(responseMock.getStatusCode());
                if (responseMock.getContentType() != null) {
                    response.setContentType(responseMock.getContentType());
                }
                // Chunked responses get the Transfer-Encoding header and no Content-Length.
                if (responseMock.isChunked()) {
                    response.addHeader("Transfer-Encoding", "chunked");
                } else if (responseMock.hasBody()) {
                    // Comes after setContentType so that the length is measured in the same
                    // encoding writeBody uses.
                    response.setContentLength(responseMock.getContentLength(response));
                }

                // Each stored value is added separately, so repeated headers such as two
                // Set-Cookie values are all sent.
                for (Map.Entry<String, List<String>> header : responseMock.getHeaders().entrySet()) {
                    for (String headerValue : header.getValue()) {
                        response.addHeader(header.getKey(), headerValue);
                    }
                }
                responseMock.writeBody(response);
                // Flushing commits the status and headers even when the body is empty.
                response.flushBuffer();
            } else {
                // An unregistered request gets a 404 with no body or headers of the mock's own.
                response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                response.flushBuffer();
            }
        }

        private void addRequestResponse(RequestMock request, ResponseMock response) {
            // A key equal to an existing one replaces its response.
            requestResponse.put(request, response);
        }
    }

    /**
     * Creates a mock HTTP server.
     * 
     * @param port
     *            the listening port
     */
    public HttpServerMock(int port) {
        server = new Server(port);
        handler = new HandlerMock();
        // This single handler receives every request the server accepts, whatever the path.
        server.setHandler(handler);
    }

    /**
     * Adds a response, to a request.
     * 
     * @param method
     *            HTTP method
     * @param path
     *            HTTP request path
     * @return response
     */
    public RequestAction when(Type method, String path) {
        // Null data means this key only matches requests whose body was not read.
        return new RequestAction(new RequestMock(method, path, null));
    }

    /**
     * Adds a response, to a request.
     * 
     * @param method
     *            HTTP method
     * @param path
     *            HTTP request path
     * @param data
     *            POST data
     * @return response
     */
    public RequestAction when(Type method, String path, String data) {
        return new RequestAction(new RequestMock(method, path, data));
    }

    /**
     * Checks that a request occurred.
     * 
     * @param method
     *            HTTP method
     * @param path
     *            HTTP request path
     * @return checker for conditions
     */
    public RequestCheck verify(Type method, String path) {
        // With null data only requests recorded without a body are checked.
        return verify(method, path, null);
    }

    /**
     * Checks that a request occurred.
     * 
     * @param method
     *            HTTP method
     * @param path
     *            HTTP request path
     * @param data
     *            POST data
     * @return checker for conditions
     */
    public RequestCheck verify(Type method, String path, String data) {
        return new RequestCheck(new RequestMock(method, path, data));
    }

    /**
     * Clears history of recorded requests.
     */
    public void clear() {
        // Only the history is cleared; registered responses stay in place.
        handler.history.clear();
    }

    /**
     * Starts the server.
     */
    public void start() {
        try {
            server.start();
        } catch (RuntimeException e) {
            // Unchecked exceptions pass through as they are; checked ones from Jetty are wrapped
            // so callers need no throws clause.
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Stops the server.
     */
    public void stop() {

        try {
            // Same wrapping rule as start: runtime exceptions are rethrown, checked ones wrapped
            // in RuntimeException.
            server.stop();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
