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
}
