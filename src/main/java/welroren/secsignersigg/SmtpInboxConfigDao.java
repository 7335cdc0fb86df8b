/*
 * Request-scoped CRUD service for SmtpInboxConfig in the IDSERVER module; it delegates to the
 * DaoFactory's SmtpInboxConfigRepository, uses the injected Connection and creates empty
 * SmtpInboxConfig objects as new entities.
 */
package welroren.secsignersigg;

import java.sql.Connection;

import welroren.secpki.bo.SmtpInboxConfig;

@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class SmtpInboxConfigDao extends AbstractDBRepository<SmtpInboxConfig> implements SmtpInboxConfigService {

    @Inject
    private Connection connection;

    @Override
	protected BaseDao<SmtpInboxConfig> dao() {
		return DaoFactory.getDao(SmtpInboxConfigRepository.class);
	}

	@Override
	protected SmtpInboxConfig newEntity() {
		return new SmtpInboxConfig();
	}

	@Override
	protected Connection getConnection() {
		return connection;
	}
}
