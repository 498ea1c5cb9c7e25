package zone.src.sheaf.web.jaxrs.cors;

/**
 * Interface that allows a filter to determine if a request can be made from a particular origin. 
 * 
 * This filter is used especially with <code>@Cors</code>.
 * <p>
 * <b>Note:</b>
 * Since cross origin requests are disabled by default on most browsers, allowing a large swath of origins 
 * relates to a higher level of exposure for your application.
 */
public interface OriginFilter {
	
	/**
	 * Determine if an origin can be trusted.
	 * 
	 * @param origin a request origin
	 */
	boolean allowOrigin(String origin);
	
	/**
	 * The default if no result occurs in the stream. 
	 * 
	 * This should be an origin who definitely isn't allowed and is confirmed as a wrong origin.
	 */
	default String defaultAllowed() { 
		// Returned without consulting allowOrigin, so any implementation should keep this a string
		// its own allowOrigin rejects; otherwise the fallback would grant access.
		return "notallowed"; 
	}
}
