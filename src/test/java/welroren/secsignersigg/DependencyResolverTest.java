package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.Test;

import welroren.forms.bo.Field;
import welroren.forms.bo.FieldOption;

class DependencyResolverTest extends DatabaseTest
{
	/** A stateless service that wrongly asks for a request-scoped repository. */
	@Service(module = Module.IDSERVER, scope = Scope.STATELESS)
	public static class StatelessUsingRequestScope
	{
		@Inject
		private FieldRepository fields;
	}

	/** A stateless service that wrongly holds the request's connection. */
	@Service(module = Module.IDSERVER, scope = Scope.STATELESS)
	public static class StatelessUsingConnection
	{
		@Inject
		private Connection connection;
	}

	@Test
	void requestScopedServiceIsBuiltAndWiredFromTheRegistries() throws Exception
	{
		FieldUpdater updater = ServiceLocator.getService(FieldUpdater.class);
		assertSame(updater, ServiceLocator.getService(FieldUpdater.class));

		FieldOption option = new FieldOption();
		Field field = updater.updateField(new Field(), List.of(option));
		assertEquals(field.getId(), option.getFieldId());
		assertNotNull(updater.updateField(new Field(), null).getId());
		FieldOption example = new FieldOption();
		example.setFieldId(field.getId());
		assertEquals(1, service(FieldOptionRepository.class).findByExample(example).size());

		ServiceLocator.getInstance().initThread();
		assertThrows(ConfigException.class, () -> ServiceLocator.getService(FieldUpdater.class));
	}

	@Test
	void statelessServiceMayNotDependOnRequestScope()
	{
		DependencyException e = assertThrows(DependencyException.class, () -> service(StatelessUsingRequestScope.class));
		assertEquals("Illegal scope dependency: \"STATELESS\" depends on \"REQUEST\"", e.getCause().getCause().getMessage());
		assertThrows(DependencyException.class, () -> service(StatelessUsingConnection.class));
	}
}
