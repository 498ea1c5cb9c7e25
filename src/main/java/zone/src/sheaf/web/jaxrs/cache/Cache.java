package zone.src.sheaf.web.jaxrs.cache;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicates how a request may be cached on the client or across a proxy.
 * 
 * It is used on the method or annotation type.
 */
@Target({ ElementType.METHOD, ElementType.ANNOTATION_TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(CacheVariants.class)
public @interface Cache {
	
	/**
	 * Only use private caches such that no intermediate cache should cache the response. 
	 */
	boolean isPrivate() default false;
	
	/**
	 * No cache is allowed. On the client the request needs to be validated. 
	 * If the client requires to validate a request it needs only to include the Etag header based on some criteria.
	 * There is no need to generate a Last-Modified header.
	 */
	boolean isNoCache() default false;
	
	/**
	 * No copy of this response can be stored in the client or any intermediaries.
	 */
	boolean isNoStore() default false;
	
	/**
	 * Indicates no transformation flag is present.
	 *  - this case means that no intermediate server is allowed to transform the response to tailor 
	 *  	a response to the requesting client.
	 */
	boolean isNoTransform() default false;
	
	/**
	 * Once stale the client (or some intermediary) must revalidate before it can be used with the server.
	 * This applies to HTTP 1.1 and later. 
	 * Note that this is a more prescriptive form of the no-cache when there are intermediary proxies.
	 */
	boolean isMustRevalidate() default false;
	
	/**
	 * Forces every private response to be validated by origin server.
	 * The response will only be delivered if necessary (i.e., is modified or stale). 
	 * This applies if the client or intermediary (but not the origin server) is using a cache. 
	 * Only applies to shared caching where multiple users share the same cache.
	 */
	boolean isProxyRevalidate() default false;
	
	/**
	 * Specifies number of seconds this entity is not stale.
	 */
	int maxAge() default -1;
	
	/**
	 * Specifies number of seconds this entity is not stale.
	 */
	int sMaxAge() default -1; //Shared (proxy) Servers only.
	
	/**
	 * Specify valid extensions for caching 
	 */
	String[] extensions() default {};
	
	/**
	 * The response statuses this cache setting is valid for.
	 */
	int[] validFor() default { 200, 203, 206, 300, 301, 304, 410 };
}
