/*
 * Resource exception whose reported status is HTTP 404 Not Found.
 */
package zone.src.sheaf.web.resource.exception;

import javax.ws.rs.core.Response;

public class NotFoundException extends AbstractResourceException {

	private static final long serialVersionUID = 1L;

	@Override
	public Response.Status getStatus() {
		return Response.Status.NOT_FOUND;
	}
}
