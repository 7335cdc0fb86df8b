/*
 * Request-scoped CRUD service for UserIdType in the IDSERVER module; it delegates to the
 * DaoFactory's UserIdTypeRepository and runs on the Connection injected into each instance.
 */
package welroren.secsignersigg;

import java.sql.Connection;

import welroren.user.bo.UserIdType;

@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class UserIdTypeDao extends AbstractDBRepository<UserIdType> implements UserIdTypeService {

    @Inject
    private Connection connection;

	@Override
	protected BaseDao<UserIdType> dao() {
		return DaoFactory.getDao(UserIdTypeRepository.class);
	}

	@Override
	protected UserIdType newEntity() {
		return new UserIdType();
	}

	@Override
	protected Connection getConnection() {
		return connection;
	}
}
