/*
 * Checks that StoreProvider, resolved after an ApplicationSession is registered with the
 * ServiceLocator, gives the same DocumentStore for the same session and a different one for
 * another session.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class StoreProviderTest extends DatabaseTest
{
	/**
	 * The session is registered before service() is called, so the provider returned works for
	 * that session.
	 */
	StoreProvider provider(ApplicationSession session) throws Exception
	{
		ServiceLocator.getInstance().register(ApplicationSession.class, session);
		return service(StoreProvider.class);
	}

	@Test
	void eachSessionKeepsItsOwnStore() throws Exception
	{
		ApplicationSession a = new ApplicationSession("a", 1L, 7L);
		DocumentStore store = provider(a).getStore();
		assertSame(store, provider(a).getStore());
		assertNotSame(store, provider(new ApplicationSession("b", 1L, 8L)).getStore());
	}
}
