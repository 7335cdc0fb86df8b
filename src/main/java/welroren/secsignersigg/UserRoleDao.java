/*
 * Request-scoped CRUD service for UserRole in the IDSERVER module; it delegates to the
 * DaoFactory's UserRoleRepository and runs on the Connection injected into each instance.
 */
package welroren.secsignersigg;

import java.sql.Connection;

import welroren.user.bo.UserRole;

@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class UserRoleDao extends AbstractDBRepository<UserRole> implements UserRoleService {

	@Inject
    private Connection connection;

	@Override
	protected BaseDao<UserRole> dao() {
		return DaoFactory.getDao(UserRoleRepository.class);
	}

	@Override
	protected UserRole newEntity() {
		return new UserRole();
	}

	@Override
	protected Connection getConnection() {
		return connection;
	}
}
