/*
 * A marker annotation for types, kept at runtime so code can find it through reflection; it has no
 * members.
 */
package welroren.secsignersigg;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface BusinessService { }
