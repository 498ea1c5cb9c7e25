/*
 * Unchecked wrapper so a checked cause can propagate without throws clauses.
 */
package zone.src.sheaf.web.server;

public class ServerException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ServerException(Throwable cause) {
		super(cause);
	}
}
