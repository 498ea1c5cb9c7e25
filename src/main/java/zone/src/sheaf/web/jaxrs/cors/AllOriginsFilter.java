package zone.src.sheaf.web.jaxrs.cors;

/**
 * Allows all origins and is the default for the <code>@Cors</code> origins filter. 
 * <p>
 * Consider implementing your own <code>@Cors(originFilter = ... )</code>
 */
public class AllOriginsFilter implements OriginFilter {

	@Override
	public boolean allowOrigin(final String origin) { 
		// Accepts every origin, including null or empty, because the argument is never read.
		return true; 
	}
}
