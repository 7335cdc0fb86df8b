/*
 * Request-scoped CRUD service for UserSetting in the IDSERVER module; it delegates to the
 * DaoFactory's UserSettingRepository and runs on the Connection injected into each instance.
 */
package welroren.secsignersigg;

import java.sql.Connection;

import welroren.secpki.bo.UserSetting;

@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class UserSettingDao extends AbstractDBRepository<UserSetting> implements UserSettingService {

    @Inject
    private Connection connection;

	@Override
	protected BaseDao<UserSetting> dao() {
		return DaoFactory.getDao(UserSettingRepository.class);
	}

	@Override
	protected UserSetting newEntity() {
		return new UserSetting();
	}

	@Override
	protected Connection getConnection() {
		return connection;
	}
}
