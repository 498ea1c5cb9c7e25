package zone.src.sheaf.web.resource.exception;

import javax.ws.rs.core.Response;

/**
 * Unchecked; the server answers a request that raised it with its status.
 */
public abstract class AbstractResourceException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public abstract Response.Status getStatus();
}
