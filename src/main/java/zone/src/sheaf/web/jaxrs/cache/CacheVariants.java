package zone.src.sheaf.web.jaxrs.cache;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Container for one or more {@link Cache}.
 * 
 * When multiple {@link Cache} annotations on the same target then this will automatically occur.
 */
@Target({ ElementType.METHOD, ElementType.ANNOTATION_TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface CacheVariants {
	
	/**
	 * Multiple cache annotations.
	 */
	Cache[] value();
}
