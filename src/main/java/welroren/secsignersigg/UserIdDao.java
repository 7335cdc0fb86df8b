/*
 * Request-scoped CRUD service for UserId in the IDSERVER module, backed by the DaoFactory's
 * UserIdRepository and the Connection injected into each instance.
 */
package welroren.secsignersigg;

import java.sql.Connection;

import welroren.user.bo.UserId;

@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class UserIdDao extends AbstractDBRepository<UserId> implements UserIdService {

    @Inject
    private Connection connection;

    @Override
	protected BaseDao<UserId> dao() {
		return DaoFactory.getDao(UserIdRepository.class);
	}

	@Override
	protected UserId newEntity() {
		return new UserId();
	}

	@Override
	protected Connection getConnection() {
		return connection;
	}
}
