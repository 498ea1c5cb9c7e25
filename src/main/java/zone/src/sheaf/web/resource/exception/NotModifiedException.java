/*
 * Resource exception whose reported status is HTTP 304 Not Modified, for signalling an unchanged
 * resource.
 */
package zone.src.sheaf.web.resource.exception;

import javax.ws.rs.core.Response;

public class NotModifiedException extends AbstractResourceException {

	private static final long serialVersionUID = 1L;

	@Override
	public Response.Status getStatus() {
		return Response.Status.NOT_MODIFIED;
	}
	
}
