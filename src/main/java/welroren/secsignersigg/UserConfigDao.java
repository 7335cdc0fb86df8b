/*
 * Request-scoped CRUD service for UserConfig in the IDSERVER module; it delegates to the DAO from
 * UserConfigService2.userConfigDao() and runs on the injected Connection.
 */
package welroren.secsignersigg;

import java.sql.Connection;

import welroren.user.bo.UserConfig;

@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class UserConfigDao extends AbstractDBRepository<UserConfig> implements UserConfigService {

    @Inject
    private Connection connection;

    @Override
	protected BaseDao<UserConfig> dao() {
		return UserConfigService2.userConfigDao();
	}

	@Override
	protected UserConfig newEntity() {
		return new UserConfig();
	}

	@Override
	protected Connection getConnection() {
		return connection;
	}
}
