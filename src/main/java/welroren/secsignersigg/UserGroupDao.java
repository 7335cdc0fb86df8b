/*
 * Request-scoped CRUD service for UserGroup in the IDSERVER module; it delegates to the
 * DaoFactory's UserGroupDao2 and runs on the Connection injected into each instance.
 */
package welroren.secsignersigg;

import java.sql.Connection;

import welroren.user.bo.UserGroup;

@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class UserGroupDao extends AbstractDBRepository<UserGroup> implements UserGroupService {

    @Inject
    private Connection connection;

    @Override
	protected BaseDao<UserGroup> dao() {
		return DaoFactory.getDao(UserGroupDao2.class);
	}

	@Override
	protected UserGroup newEntity() {
		return new UserGroup();
	}

	@Override
	protected Connection getConnection() {
		return connection;
	}
}
