package zone.src.sheaf.web.server.resolver;

/**
 * Unchecked; a resource name that can not be resolved.
 */
public class ResolveException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public ResolveException(String message)
    {
        super(message);
    }

    public ResolveException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
