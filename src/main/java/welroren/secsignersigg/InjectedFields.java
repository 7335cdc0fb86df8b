package welroren.secsignersigg;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 
 * <p>Returns the list of fields marked as injected.
 * 
 * <p>Only fields are injected, not classes.
 */
public class InjectedFields
{
	/**
	 * <p>Return the fields that need to be injected.
	 * 
	 * <p>Filters the fields by the @Inject annotation.
	 * 
	 * @param <T> The type of the class to return the fields of 
	 * @param c
	 *            The class whose injected fields should be returned
	 * @return The injected fields of the class
	 */
	public static <T> List<Field> getInjectedFields(Class<T> c)
	{
		// getDeclaredFields includes private fields but not inherited ones. @Inject on
		// constructors or methods is ignored here.
		return Arrays.stream(c.getDeclaredFields())
			.filter(field -> field.isAnnotationPresent(Inject.class))
			.collect(Collectors.toList());
	}
}
