package zone.src.sheaf.web.test.client;

import com.google.common.primitives.Bytes;

import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http2.frames.HeadersFrame;

/**
 * The response to one HTTP/2 request: status, headers and content.
 */
public class Http2ContentResponse
{
    private int streamId;

    private int status;

    private final HttpFields headers = new HttpFields();

    private byte[] content = new byte[0];

    public Http2ContentResponse(HeadersFrame request)
    {
        this.streamId = request.getStreamId();
    }

    public int getStreamId()
    {
        return streamId;
    }

    public void setStreamId(int streamId)
    {
        this.streamId = streamId;
    }

    public int getStatus()
    {
        return status;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    public HttpFields getHeaders()
    {
        return headers;
    }

    public byte[] getContent()
    {
        return content;
    }

    /**
     * Called once for each data frame: its bytes are added after those already received.
     */
    public void setContent(byte[] content)
    {
        this.content = Bytes.concat(this.content, content);
    }
}
