package welroren.secsignersigg;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>Class is a service to be managed by the {@link DependencyResolver}
 * 
 * <p>Specifies the scope and the module of the given service.
 * 
 * @see Scope
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Service
{
	/**
	 * <p>The scope of the service.
	 * 
	 * <p>Possible values are:
	 * <br>- {@link Scope#STATELESS}
	 * <br>- {@link Scope#REQUEST}
	 *  
	 * @return The scope of the service
	 */
	Scope scope();

	/**
	 * <p>The module of the service.
	 * 
	 * <p>Allowed dependencies are defined in the {@link DependencyResolver}.
	 * 
	 * <p>Possible values are:
	 * <br>- {@link Module#IDSERVER}: The service is allowed to depend on the services in the idserver module
	 * <br>- {@link Module#SIGNATURE_PORTAL}: The service is allowed to depend on the services in the same module and in the idserver module
	 * <br>- {@link Module#PORTAL}: The service is allowed to depend on the services in the same module and in the idserver module
	 * 
	 * @return The module of the service
	 */
	Module module();
}
