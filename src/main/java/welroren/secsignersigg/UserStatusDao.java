/*
 * Request-scoped CRUD service for UserStatus in the IDSERVER module; it delegates to the
 * DaoFactory's UserStatusRepository and runs on the Connection injected into each instance.
 */
package welroren.secsignersigg;

import java.sql.Connection;

import welroren.user.bo.UserStatus;

@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class UserStatusDao extends AbstractDBRepository<UserStatus> implements UserStatusService {

	@Inject
    private Connection connection;

	@Override
	protected BaseDao<UserStatus> dao() {
		return DaoFactory.getDao(UserStatusRepository.class);
	}

	@Override
	protected UserStatus newEntity() {
		return new UserStatus();
	}

	@Override
	protected Connection getConnection() {
		return connection;
	}
}
