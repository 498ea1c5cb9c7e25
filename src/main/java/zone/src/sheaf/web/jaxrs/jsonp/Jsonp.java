package zone.src.sheaf.web.jaxrs.jsonp;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * Annotation that indicates the method output should be wrapped with a javascript function call.
 * <p>
 * <b>Example</b> 
 * <p>
 * {@code [ FunctionName ( ActualData ) ]}
 */
@Target({ ElementType.METHOD, ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface Jsonp { }
