/*
 * A runtime annotation for types and constructors that holds a class, which defaults to
 * OrgConfigInheritance.class.
 */
package welroren.secsignersigg;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.CONSTRUCTOR})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ServiceBinding {

    Class<?> value() default OrgConfigInheritance.class;
}
