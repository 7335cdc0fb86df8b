/*
 * Request-scoped CRUD service for SmtpInboxClient in the IDSERVER module; it delegates to the
 * DaoFactory's SmtpInboxClientRepository, uses the injected Connection and creates empty
 * SmtpInboxClient objects as new entities.
 */
package welroren.secsignersigg;

import java.sql.Connection;

import welroren.secpki.bo.SmtpInboxClient;

@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class SmtpInboxClientDao extends AbstractDBRepository<SmtpInboxClient> implements SmtpInboxClientService {

    @Inject
    private Connection connection;

    @Override
	protected BaseDao<SmtpInboxClient> dao() {
		return DaoFactory.getDao(SmtpInboxClientRepository.class);
	}

	@Override
	protected SmtpInboxClient newEntity() {
		return new SmtpInboxClient();
	}

	@Override
	protected Connection getConnection() {
		return connection;
	}

}
