package zone.src.sheaf.web.jaxrs.cache;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Specifies which property of a request the response varies.
 * 
 * Some of the accepted values are:
 * 	- Accept
 * 	- Accept-Charset
 * 	- Accept-Encoding
 * 	- Accept-Language
 * 	- Referer
 * 	- User-Agent
 */
@Target({ ElementType.METHOD, ElementType.ANNOTATION_TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface Vary {

	/**
	 * Denote the specific properties which the response varies.
	 */
	String[] value() default {};
	
}
