package welroren.secsignersigg;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * <p>A database connection of the server ({@link RequestContext#openConnection()}): it runs one
 * transaction at a time, which its user commits or rolls back.
 */
public interface ConnectionWrapper extends Connection
{
	/**
	 * Writes the pending changes to the database (commits them).
	 *
	 * @throws IllegalStateException if the database refuses the commit
	 */
	void flushPending();

	/**
	 * Ends the current transaction (committing it), so that the next statements see what other
	 * connections have written since.
	 */
	void refresh();

	/**
	 * Wraps a connection: the two methods above commit it (unless it commits each statement
	 * itself), all others go to it.
	 */
	static ConnectionWrapper wrap(Connection connection)
	{
		// The proxy implements only ConnectionWrapper, and through it Connection. Every call goes
		// through the handler below.
		return (ConnectionWrapper) Proxy.newProxyInstance(ConnectionWrapper.class.getClassLoader(), new Class<?>[] { ConnectionWrapper.class },
			(proxy, method, args) -> {
				try
				{
					// A wrapper is equal only to itself (as the registries compare the objects they hold).
					if (method.getName().equals("equals") && args != null && args.length == 1 && method.getDeclaringClass() == Object.class)
					{
						return proxy == args[0];
					}
					// Identity hash, to agree with the identity equals above.
					if (method.getName().equals("hashCode") && args == null)
					{
						return System.identityHashCode(proxy);
					}
					// Every method except flushPending and refresh goes to the wrapped connection,
					// so only those two reach the commit below.
					if (method.getDeclaringClass() != ConnectionWrapper.class)
					{
						return method.invoke(connection, args);
					}
					// Both methods do the same thing. With auto-commit on, each statement is
					// already committed, so they return without doing anything.
					if (!connection.getAutoCommit())
					{
						connection.commit();
					}
					return null;
				}
				catch (InvocationTargetException e)
				{
					// Unwraps the delegate's exception, so callers see its own SQLException or
					// runtime exception rather than the reflection wrapper.
					throw e.getCause();
				}
				catch (SQLException e)
				{
					// Only reached from getAutoCommit or commit above. SQLExceptions of delegated
					// calls leave through the catch before this one.
					throw new IllegalStateException("Cannot commit: " + e.getMessage(), e);
				}
			});
	}
}
