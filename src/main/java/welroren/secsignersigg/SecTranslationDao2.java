/*
 * Request-scoped CRUD service for SecTranslation in the IDSERVER module; it delegates to the
 * DaoFactory's SecTranslationDao, uses the injected Connection and creates empty SecTranslation
 * objects as new entities.
 */
package welroren.secsignersigg;

import java.sql.Connection;

import welroren.bo.SecTranslation;

@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class SecTranslationDao2 extends AbstractDBRepository<SecTranslation> implements SecTranslationService {

    @Inject
    private Connection connection;

    @Override
	protected BaseDao<SecTranslation> dao() {
		return DaoFactory.getDao(SecTranslationDao.class);
	}

	@Override
	protected SecTranslation newEntity() {
		return new SecTranslation();
	}

	@Override
	protected Connection getConnection() {
		return connection;
	}
}
