package welroren.secsignersigg;

import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * <p>Hands out data access objects: a DAO class is built with the server's
 * {@link RequestContext} and the current thread's {@link DbContext}; an interface or a
 * {@link Service} class (a repository) is resolved for the current request through the
 * {@link ServiceLocator}.
 */
public final class DaoFactory
{
	/** Checks run before a DAO class is handed out; a check refuses by throwing. */
	private static final Map<Class<?>, Function<Class<?>, Boolean>> checks = new ConcurrentHashMap<>();

	private DaoFactory()
	{
	}

	/**
	 * Makes {@link #getDao(Class)} run the check with the class before it hands out the DAO.
	 */
	public static void addDaoCheck(Class<?> daoClass, Function<Class<?>, Boolean> check)
	{
		// A later check for the same class replaces the earlier one.
		checks.put(daoClass, check);
	}

	/**
	 * @throws IllegalStateException if the DAO cannot be built or the repository not resolved
	 */
	public static <D> D getDao(Class<D> daoClass)
	{
		Function<Class<?>, Boolean> check = checks.get(daoClass);
		if (check != null)
		{
			// The Boolean result is ignored; only an exception thrown by the check stops the DAO
			// from being handed out.
			check.apply(daoClass);
		}
		try
		{
			// Interfaces, abstract classes and @Service classes are not built here; the locator
			// resolves them for the current request.
			if (daoClass.isInterface() || Modifier.isAbstract(daoClass.getModifiers()) || daoClass.isAnnotationPresent(Service.class))
			{
				return ServiceLocator.getService(daoClass);
			}
			// A DAO class needs a public (RequestContext, DbContext) constructor; off a DbContext
			// thread it gets a null DbContext.
			return daoClass.getConstructor(RequestContext.class, DbContext.class).newInstance(RequestContext.current(), DbContext.current());
		}
		catch (ConfigException | ReflectiveOperationException e)
		{
			throw new IllegalStateException("Cannot get the DAO " + daoClass.getSimpleName() + ": " + e.getMessage(), e);
		}
	}
}
