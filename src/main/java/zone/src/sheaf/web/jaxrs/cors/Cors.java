package zone.src.sheaf.web.jaxrs.cors;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * Annotation to automatically allow cross origin access to an application or resource.
 * <p>
 * Automatically handles all preflight checks with <code>Origin</code>, <code>Access-Control-Allow-Origin</code> and their variants.
 * 
 * <table>
 * <tr>
 *   <td>Access-Control-Allow-Origin</td>
 *   <td>Returns the origin with the &quot;Origin&quot; header value.</td>
 * </tr>
 * <tr>
 *   <td>Access-Control-Allow-Credentials</td>
 *   <td>&quot;true&quot;.</td>
 * </tr>
 * <tr>
 *   <td>Access-Control-Allow-Header</td>
 *   <td><i>allowHeaders</i></td>
 * </tr>
 * <tr>
 *   <td>Access-Control-Expose-Headers</td>
 *   <td><i>exposeHeaders</i></td>
 * </tr>
 * <tr>
 *   <td>Access-Control-Max-Age</td>
 *   <td><i>maxAge</i></td>
 * </tr>
 * </table>
 * <p>
 * For all events where a webapp/resource should provide cross origin access and support simple, 
 * annotate the application or the resource with <code>@Cors</code>.
 */
@Target({ ElementType.TYPE, ElementType.METHOD, ElementType.ANNOTATION_TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface Cors {
	/**
	 * Whether or not to allow the &quot;Origin&quot;.
	 */
	boolean allowOriginOnly() default false;
	
	/**
	 * The Origin Filter used to validate and determine origin access.
	 */
	Class<? extends OriginFilter> originFilter() default AllOriginsFilter.class;
	
	/**
	 * Whether credentials may be part of the request.
	 */
	boolean allowCredentials() default false;
	
	/**
	 * The headers allowed as part of this cross origin request.
	 */
	String[] allowHeaders() default {};
	
	/**
	 * The headers exposed as part of this cross origin response.
	 */
	String[] exposeHeaders() default {};
	
	/**
	 * The max age allowed for a cached cross origin request. 
	 */
	int maxAge() default 0;
}
