package welroren.secsignersigg;

import java.sql.Connection;

import welroren.bo.Org;

/**
 * Request-scoped CRUD service for organisations, delegating to OrgHierarchy.
 */
@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class OrgDao extends AbstractDBRepository<Org> implements OrgService {

	/**
	 * Injected per request; every operation uses this connection.
	 */
	@Inject
    private Connection connection;

	@Override
	protected BaseDao<Org> dao() {
		return DaoFactory.getDao(OrgHierarchy.class);
	}

	@Override
	protected Org newEntity() {
		return new Org();
	}

	@Override
	protected Connection getConnection() {
		return connection;
	}

	/**
	 * The org of the session of the id (the org its user or client belongs to), or null if the
	 * server has no such session or the session no org.
	 */
	public Org findBySessionId(String sessionId, Connection connection) throws java.sql.SQLException {
		final ApplicationSession session = RequestContext.current().getSessionManager().getSession(sessionId);
		return session == null || session.getOrgId() == null ? null : dao().findById(session.getOrgId(), connection);
	}
}
