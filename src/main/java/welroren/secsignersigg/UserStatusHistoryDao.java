/*
 * Request-scoped CRUD service for UserStatusHistory in the IDSERVER module; it delegates to the
 * DaoFactory's UserStatusHistoryDao2, uses the injected Connection and creates empty
 * UserStatusHistory objects as new entities.
 */
package welroren.secsignersigg;

import java.sql.Connection;

import welroren.user.bo.UserStatusHistory;

@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class UserStatusHistoryDao extends AbstractDBRepository<UserStatusHistory> implements UserStatusHistoryService {

	@Inject
    private Connection connection;

	@Override
	protected BaseDao<UserStatusHistory> dao() {
		return DaoFactory.getDao(UserStatusHistoryDao2.class);
	}

	@Override
	protected UserStatusHistory newEntity() {
		return new UserStatusHistory();
	}

	@Override
	protected Connection getConnection() {
		return connection;
	}
}
