package welroren.secsignersigg;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * <p>
 * Holds a collection of services that can be injected to resolve dependencies.
 * 
 * <p>
 */
public class ServiceRegistry
{
	/**
	 * Map containing the services
	 */
	private Map<Class<?>, Object> services = new HashMap<>();

	/**
	 * <p>
	 * Registers an instance of a given class.
	 * 
	 * @param c
	 *            The class
	 * @param o
	 *            The instance of that class
	 */
	public <T> void register(@NotNull Class<T> c, T o)
	{
		// The old instance is read before put so that, once it is replaced, its references in
		// other services' injected fields can be swapped.
		Object old = services.get(c);
		services.put(c, o);

		// A first registration touches no fields. Registering null over an instance sets every
		// field that held it to null.
		if (old != null)
		{
			// update all references to the old instance with the new one
			// and replace the old one with the new one.
			updateReferences(old, o);
		}
	}

	/**
	 * Returns the service for the given interface.
	 */
	@SuppressWarnings("unchecked")
	public <T> T get(@NotNull Class<T> c)
	{
		return (T) services.get(c);
	}

	/**
	 * Returns the first instance in a list of services thats assignable to class c
	 */
	@SuppressWarnings("unchecked")
	public <T> T findInstance(@NotNull Class<T> c)
	{
		for (Object instance : services.values())
		{
			if (instance != null && c.isAssignableFrom(instance.getClass()))
			{
				return (T) instance;
			}
		}

		return null;
	}

	/**
	 * Replaces the references to the old instance in the injected fields with the new one
	 */
	public <T> void updateReferences(T oldValue, T newValue)
	{
		for (Object service : services.values())
		{
			try
			{
				// only services need to be updated
				if (service.getClass().getAnnotation(Service.class) == null)
				{
					continue;
				}

				for (Field f : InjectedFields.getInjectedFields(service.getClass()))
				{
					f.setAccessible(true);
					Object type = f.get(service);
					if (type != null && type.equals(oldValue))
					{
						// update
						f.set(service, newValue);

						Log.debug("Updating field " + f.getName() + " in service " + service + " from " + oldValue + " to " + newValue);
					}
				}
			}
			catch (IllegalAccessException e)
			{
				// A failure skips the remaining fields of this service only; the loop goes on with
				// the next service.
				Log.exception(e, "Error while updating field in service " + service + " from " + oldValue + " to " + newValue);
			}
		}
	}
}
