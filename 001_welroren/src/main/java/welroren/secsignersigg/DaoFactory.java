package welroren.secsignersigg;

import java.lang.reflect.Modifier;

/**
 * <p>Hands out data access objects: a DAO class is built with the server's
 * {@link RequestContext} and the current thread's {@link DbContext}; an interface or a
 * {@link Service} class (a repository) is resolved for the current request through the
 * {@link ServiceLocator}.
 */
public final class DaoFactory
{
	private DaoFactory()
	{
	}

	/**
	 * @throws IllegalStateException if the DAO cannot be built or the repository not resolved
	 */
	public static <D> D getDao(Class<D> daoClass)
	{
		try
		{
			if (daoClass.isInterface() || Modifier.isAbstract(daoClass.getModifiers()) || daoClass.isAnnotationPresent(Service.class))
			{
				return ServiceLocator.getService(daoClass);
			}
			return daoClass.getConstructor(RequestContext.class, DbContext.class).newInstance(RequestContext.current(), DbContext.current());
		}
		catch (ConfigException | ReflectiveOperationException e)
		{
			throw new IllegalStateException("Cannot get the DAO " + daoClass.getSimpleName() + ": " + e.getMessage(), e);
		}
	}
}
