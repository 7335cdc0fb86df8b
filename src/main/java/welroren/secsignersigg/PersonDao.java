/*
 * Request-scoped CRUD service for Person in the IDSERVER module, backed by the DaoFactory's
 * PersonRepository and the Connection injected into each instance.
 */
package welroren.secsignersigg;

import java.sql.Connection;

import welroren.user.bo.Person;

@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class PersonDao extends AbstractDBRepository<Person> implements PersonService {

	@Inject
    private Connection connection;

	@Override
	protected BaseDao<Person> dao() {
		return DaoFactory.getDao(PersonRepository.class);
	}

	@Override
	protected Person newEntity() {
		return new Person();
	}

	@Override
	protected Connection getConnection() {
		return connection;
	}

}
